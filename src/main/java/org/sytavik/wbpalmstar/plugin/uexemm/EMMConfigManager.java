/*
 * Builds the plugin's EMMConfigVO from an optional XML resource, found by name in the host app's
 * package. The three flags start as true. The parser is then advanced to the root element, and
 * readBoolean sets each flag from that element's attributes. A parse failure is logged and keeps
 * the values already set.
 */
package org.sytavik.wbpalmstar.plugin.uexemm;

import android.content.Context;
import android.content.res.XmlResourceParser;

import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMConfigVO;
import org.xmlpull.v1.XmlPullParser;

/**
 * Reads res/xml/plugin_uexemm_config.xml: the first element's attributes isExitApp,
 * isShowUpgradeAuto and isShowUpgradeManual. A missing file or attribute means true.
 */
public class EMMConfigManager {

    public static EMMConfigVO getEMMConfigByXML(Context context) {
        EMMConfigVO config = new EMMConfigVO();
        config.isExitApp = true;
        config.isShowUpgradeAuto = true;
        config.isShowUpgradeManual = true;
        // getIdentifier answers 0 when no resource of that name exists, and only then is parsing
        // skipped.
        int id = context.getResources().getIdentifier("plugin_uexemm_config", "xml", context.getPackageName());
        if (id == 0) {
            LogUtils.logError("plugin_uexemm_config.xml not found, defaults used");
            return config;
        }
        try (XmlResourceParser parser = context.getResources().getXml(id)) {
            int event = parser.getEventType();
            // A document without any element reaches END_DOCUMENT here and keeps the defaults.
            while (event != XmlPullParser.START_TAG && event != XmlPullParser.END_DOCUMENT) {
                event = parser.next();
            }
            if (event == XmlPullParser.START_TAG) {
                config.isExitApp = readBoolean(parser, "isExitApp");
                config.isShowUpgradeAuto = readBoolean(parser, "isShowUpgradeAuto");
                config.isShowUpgradeManual = readBoolean(parser, "isShowUpgradeManual");
            }
        } catch (Exception e) {
            LogUtils.logError("getEMMConfigByXML", e);
        }
        return config;
    }

    private static boolean readBoolean(XmlResourceParser parser, String name) {
        String value = parser.getAttributeValue(null, name);
        // Parsing ignores case: "TRUE" gives true, while "yes" or an empty value gives false.
        return value == null || Boolean.parseBoolean(value);
    }
}
