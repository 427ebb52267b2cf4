/*
 * Two public fields that stay false and null until the caller assigns them.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.vo;

public class LoginPropertyOptionVO {
    public boolean isGetOfflineData;
    public String jwtKey;
}
