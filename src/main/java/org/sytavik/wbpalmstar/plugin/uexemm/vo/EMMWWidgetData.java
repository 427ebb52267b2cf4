package org.sytavik.wbpalmstar.plugin.uexemm.vo;

/**
 * The plug-in's copy of the engine's widget data.
 */
public class EMMWWidgetData {
    public String m_appId;
    public String m_appkey;
    public String m_ver;
    public String m_channelCode;
    public String m_widgetPath;
    public int m_wgtType;
}
