/*
 * Converts the engine's WWidgetData into the plugin's EMMWWidgetData by assigning the six fields
 * below one to one; a null argument throws at the first read.
 */
package org.sytavik.wbpalmstar.plugin.uexemm;

import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;
import org.sytavik.wbpalmstar.widgetone.dataservice.WWidgetData;

public class EngineWDataManager {

    public static EMMWWidgetData wWidgetData2Plugin(WWidgetData data) {
        EMMWWidgetData wData = new EMMWWidgetData();
        wData.m_appId = data.m_appId;
        wData.m_appkey = data.m_appkey;
        wData.m_ver = data.m_ver;
        wData.m_channelCode = data.m_channelCode;
        wData.m_widgetPath = data.m_widgetPath;
        wData.m_wgtType = data.m_wgtType;
        return wData;
    }
}
