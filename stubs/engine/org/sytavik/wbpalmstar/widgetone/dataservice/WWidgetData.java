/*
 * Stand-in for the hybrid-app engine's widget description (the engine is not part of this project).
 */
package org.sytavik.wbpalmstar.widgetone.dataservice;

public class WWidgetData {
    public String m_appId;
    public String m_appkey;
    public String m_ver;
    public String m_channelCode;
    public String m_widgetPath;
    public String m_indexUrl;
    /** 0 for the main widget, anything else for a sub widget. */
    public int m_wgtType;
}
