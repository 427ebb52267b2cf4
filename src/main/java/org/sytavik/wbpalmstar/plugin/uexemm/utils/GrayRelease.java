/*
 * Records the strategy id of an offered gray-release update with the root widget's version at that
 * time. A later start compares that version with the running one; a different version counts as
 * the update being installed, and the record is dropped.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.plugin.uexemm.emm.EMMAgent;
import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.EMMStartReportResVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;

/**
 * Gray release: the strategy id of an offered update is kept (prefs "grayRelease", key appId) with
 * the version it was offered to; a later start on another version means that update is installed.
 */
public class GrayRelease {

    private static final String SP_NAME = "grayRelease";

    public static void saveGrayReleaseStrategyId(Context context, EMMStartReportResVO emmStatus, String appId) {
        // A report without a strategy id leaves any earlier record in place.
        if (TextUtils.isEmpty(emmStatus.strategyId)) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            json.put("strategyId", emmStatus.strategyId);
            // The stored version is the root widget's version before any update; a new record
            // overwrites the old one.
            json.put("version", EMMAgent.s_rootWgt.m_ver);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SharedPrefUtils.putString(context, SP_NAME, appId, json.toString());
    }

    public static void checkGrayReleaseNewVersion(Context context, EMMWWidgetData root) {
        if (root == null) {
            return;
        }
        String kept = SharedPrefUtils.getString(context, SP_NAME, root.m_appId, "");
        if (TextUtils.isEmpty(kept)) {
            return;
        }
        JSONObject json;
        try {
            json = new JSONObject(kept);
        } catch (JSONException e) {
            // An unparseable record is treated as empty, so its version "" differs from any
            // non-empty m_ver and the record is removed.
            json = new JSONObject();
        }
        // Example: kept {"strategyId":"s1","version":"1.0"} and m_ver "1.1" log s1 as installed
        // and remove the entry, while m_ver "1.0" keeps it.
        if (!json.optString("version").equals(root.m_ver)) {
            LogUtils.logDebug("gray release " + json.optString("strategyId") + " installed: version " + root.m_ver);
            context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE).edit().remove(root.m_appId).commit();
        }
    }
}
