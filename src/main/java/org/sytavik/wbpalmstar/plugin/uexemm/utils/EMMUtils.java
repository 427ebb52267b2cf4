package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.MD5Encryption;
import org.sytavik.wbpalmstar.plugin.uexemm.encryption.RC4Encryption;
import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.EMMStartReportResVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;

/**
 * Saved EMM state: hosts, tenant account, grid list look-ups, domain ids, certificates, offline login.
 */
public class EMMUtils {

    /** Keys that EMMAgent's login adds to the caller's login info and offline login does not have. */
    private static final List<String> LOGIN_ADDED_KEYS = Arrays.asList("isFirstLogin", "tenantAccount", "softToken", "appId");
    /** Key of the offline login result; must equal the literal in EMMAgent.offLineLogin. */
    private static final String RC4_KEY = "RC4_KEY_PLACEHOLDER";

    private static String sAnalyticsHost = "";

    /** The host set by setEMMHost, else the string resource plugin_uexemm_emm_host. */
    public static String getEMMHost(Context context) {
        // Side effect: this refreshes the value getAnalyticsHost returns.
        sAnalyticsHost = EUExUtil.getString("plugin_uexemm_analytics_host");
        String host = SharedPrefUtils.getString(context, "app", "emmHost");
        return TextUtils.isEmpty(host) ? EUExUtil.getString("plugin_uexemm_emm_host") : host;
    }

    /** Analytics host read by the last getEMMHost call ("" before). */
    public static String getAnalyticsHost() {
        return sAnalyticsHost;
    }

    /** Entry of the saved grid list whose jwtKey is value (byAppId false) or whose appIds hold value. */
    private static JSONObject findGrid(Context context, String value, boolean byAppId) {
        try {
            // No saved list reads as "[]", so nothing is found. An unparsable list is logged and
            // gives null.
            JSONArray list = new JSONArray(SharedPrefUtils.getString(context, "gridList", "gridList", "[]"));
            for (int i = 0; i < list.length(); i++) {
                // An element that is not an object throws, which ends the whole search with null.
                JSONObject grid = list.getJSONObject(i);
                // The first matching entry wins. An empty value matches the first grid that has no
                // jwtKey, because optString gives "".
                if (!byAppId) {
                    if (grid.optString("jwtKey").equals(value)) {
                        return grid;
                    }
                    continue;
                }
                JSONArray appIds = grid.optJSONArray("appIds");
                for (int j = 0; appIds != null && j < appIds.length(); j++) {
                    if (appIds.optString(j).equals(value)) {
                        return grid;
                    }
                }
            }
        } catch (JSONException e) {
            LogUtils.logError("findGrid", e);
        }
        return null;
    }

    public static String getGridHost(Context context, String jwtKey) {
        JSONObject grid = findGrid(context, jwtKey, false);
        return grid == null ? "" : grid.optString("gridHost");
    }

    public static String getJwtKeyForAppid(Context context, String appId) {
        JSONObject grid = findGrid(context, appId, true);
        return grid == null ? "" : grid.optString("jwtKey");
    }

    /** 1 (grid service) when the saved grid list holds appId, else 0. */
    public static int getServiceTypeForAppid(Context context, String appId) {
        return findGrid(context, appId, true) == null ? 0 : 1;
    }

    public static String getTenantAccount(Context context) {
        return SharedPrefUtils.getString(context, "app", "tenantAccount");
    }

    /**
     * @param keepSaved true keeps an account saved before (the new one is saved only when none is)
     */
    public static void saveTenantAccount(Context context, String account, boolean keepSaved) {
        // Example: with "t1" saved, keepSaved true leaves "t1" and keepSaved false saves the new
        // account.
        if (!keepSaved || TextUtils.isEmpty(getTenantAccount(context))) {
            SharedPrefUtils.putString(context, "app", "tenantAccount", account);
        }
    }

    /** No tenant account yet. */
    public static boolean isAppFirstStart(String tenantAccount) {
        return TextUtils.isEmpty(tenantAccount);
    }

    public static String getDomainIdByAppId(Context context, String appId) {
        return SharedPrefUtils.getString(context, "domainId", appId);
    }

    public static void setDomainIdByAppId(Context context, String appId, String domainId) {
        SharedPrefUtils.putString(context, "domainId", appId, domainId);
    }

    /** Path saved by EMMThread.saveCaCert for this login name, "" when none or the file is gone. */
    public static String getCertPathByLoginName(Context context, String loginName) {
        // Keyed by the MD5 of the login name, so the name itself is not stored.
        String path = SharedPrefUtils.getString(context, "cert_infor", MD5Encryption.getMD5Code(loginName));
        return !TextUtils.isEmpty(path) && new File(path).exists() ? path : "";
    }

    /**
     * Keeps a login result for EMMAgent.offLineLogin, keyed by domainName: the MD5 of the login info as
     * the caller gave it (without the keys the login added) and the RC4-encrypted result in hex.
     */
    public static void saveLoginResult(Context context, JSONObject loginInfo, String loginResult) {
        JSONObject callerInfo = new JSONObject();
        try {
            for (Iterator<String> it = loginInfo.keys(); it.hasNext(); ) {
                String key = it.next();
                // Dropping these keys makes the MD5 match the one offLineLogin computes from the
                // caller's unchanged login info.
                if (!LOGIN_ADDED_KEYS.contains(key)) {
                    callerInfo.put(key, loginInfo.opt(key));
                }
            }
        } catch (JSONException e) {
            LogUtils.logError("saveLoginResult", e);
            return;
        }
        // A missing domainName saves under key "".
        String domainName = loginInfo.optString("domainName");
        SharedPrefUtils.putString(context, "loginInfo", domainName, MD5Encryption.getMD5Code(callerInfo.toString()));
        // Default charset, as offLineLogin decodes with new String(byte[]).
        byte[] data = loginResult.getBytes();
        SharedPrefUtils.putString(context, "loginResult", domainName,
                HexConverter.binaryToHexString(RC4Encryption.os_encrypt(data, data.length, RC4_KEY)));
    }

    public static String getWidgetReportResult(Context context, EMMWWidgetData wData) {
        return SharedPrefUtils.getString(context, "reportResult", wData.m_appId);
    }

    public static void saveWidgetReportResult(Context context, EMMWWidgetData wData, String result) {
        SharedPrefUtils.putString(context, "reportResult", wData.m_appId, result);
    }

    /** Saves {widgetStatus, closeHints, baseMsg, url} of the last report under the app id. */
    public static void saveWidgetStatus(Context context, EMMStartReportResVO status, String baseMsg, String url,
                                        EMMWWidgetData wData) {
        JSONObject json = new JSONObject();
        try {
            json.put("widgetStatus", status.widgetStatus).put("closeHints", status.closeHints)
                    .put("baseMsg", baseMsg).put("url", url);
        } catch (JSONException e) {
            LogUtils.logError("saveWidgetStatus", e);
        }
        SharedPrefUtils.putString(context, "widgetStatus", wData.m_appId, json.toString());
    }

    public static void saveMainAppId(Context context, String appId) {
        SharedPrefUtils.putString(context, "app", "mainAppId", appId);
    }

    /** The main app id; there is one main app, so it is the same for every child app id. */
    public static String getMainAppId(Context context, String childAppId) {
        return SharedPrefUtils.getString(context, "app", "mainAppId");
    }

    public static boolean getSubWidgetIsBindDevice(Context context, String appId) {
        return SharedPrefUtils.getBoolean(context, "subWidgetBindDevice", appId, false);
    }

    public static void setSubWidgetIsBindDevice(Context context, String appId, boolean isBindDevice) {
        SharedPrefUtils.putBoolean(context, "subWidgetBindDevice", appId, isBindDevice);
    }

    public static boolean isAppStorePluginExist(Context context) {
        try {
            // Checked by reflection, so this plugin builds and runs without the app-store plugin.
            Class.forName("org.sytavik.wbpalmstar.plugin.uexappstoremgr.EUExAppStoreMgr");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static boolean isWidgetStartReportSuccess(int errorCode) {
        return errorCode == 0;
    }

    /** {"errorCode":code,"errorInfo":msg} */
    public static String getErrorCallbackMsg(int code, String msg) {
        JSONObject json = new JSONObject();
        try {
            json.put("errorCode", code).put("errorInfo", msg);
        } catch (JSONException e) {
            LogUtils.logError("getErrorCallbackMsg", e);
        }
        return json.toString();
    }
}
