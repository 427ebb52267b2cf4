/*
 * The field names match the keys of the valitionJwtToken argument used in SignInTest.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.vo;

public class ValitionJwtTokenVO {
    public String jwtToken;
    public String jwtkey;
    public String userId;
}
