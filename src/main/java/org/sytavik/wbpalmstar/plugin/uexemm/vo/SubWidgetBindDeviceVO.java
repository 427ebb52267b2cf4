/*
 * The field names match the setSubWidgetIsBindDevice argument used in FirstRunTest.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.vo;

public class SubWidgetBindDeviceVO {
    public String appId;
    public boolean isBindDevice;
}
