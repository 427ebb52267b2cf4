/*
 * Checks the app's signing certificate against a configured fingerprint and builds the
 * start-report JSON from widget data, device facts and saved values. checkAppSign logs each
 * failure and returns false instead of throwing. The message builders swallow JSON errors and
 * return whatever was filled in.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;

/**
 * App signature check and the start-report message.
 */
public class SafetyVerify {

    /**
     * Compares the SHA-1 of the signing certificate with string plugin_uexemm_app_sign (hex, colons
     * allowed). An empty expected value or a missing signature fails.
     */
    public static boolean checkAppSign(Context context) {
        // Colons are stripped, so "AB:CD:..." and "abcd..." compare equal under the case-blind
        // check below.
        String expected = EUExUtil.getString("plugin_uexemm_app_sign").replace(":", "");
        try {
            Signature[] signs = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if (expected.isEmpty() || signs == null || signs.length == 0) {
                LogUtils.logError("checkAppSign: no expected signature or no app signature");
                return false;
            }
            StringBuilder sb = new StringBuilder();
            // Only the first signer is hashed; a SHA-1 digest is 20 bytes, which gives 40 hex
            // digits to compare.
            for (byte b : MessageDigest.getInstance("SHA-1").digest(signs[0].toByteArray())) {
                // %02x on a byte pads to two digits and prints negative values unsigned, so -1
                // becomes "ff".
                sb.append(String.format("%02x", b));
            }
            boolean ok = expected.equalsIgnoreCase(sb.toString());
            if (!ok) {
                LogUtils.logError("checkAppSign: signature mismatch");
            }
            return ok;
        } catch (Exception e) {
            // Reached when the package lookup or the digest fails; the check then counts as
            // failed.
            LogUtils.logError("checkAppSign", e);
            return false;
        }
    }

    /**
     * Each value comes from wData, from saved preferences or from Build; ip falls back to empty
     * text if it was never saved.
     */
    public static JSONObject getStartAuthorizeMsgExV4(Context context, EMMWWidgetData wData) {
        JSONObject json = new JSONObject();
        try {
            json.put("appId", wData.m_appId);
            json.put("appKey", wData.m_appkey);
            json.put("version", wData.m_ver);
            json.put("channelCode", wData.m_channelCode);
            json.put("widgetType", wData.m_wgtType);
            json.put("tenantAccount", EMMUtils.getTenantAccount(context));
            json.put("softToken", EMMTokenUtils.getSoftToken(context, wData));
            json.put("deviceModel", Build.MODEL);
            json.put("osVersion", Build.VERSION.RELEASE);
            json.put("platform", "android");
            json.put("ip", SharedPrefUtils.getString(context, "app", "ipLocation", ""));
        } catch (JSONException e) {
            // Keys put before the failure stay in the returned object.
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Rebuilds the object on every call, so the soft token and the saved ip are read again each
     * time.
     */
    public static String getStartAuthorizeMsgEx(Context context, EMMWWidgetData wData) {
        return getStartAuthorizeMsgExV4(context, wData).toString();
    }
}
