package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

import org.sytavik.wbpalmstar.plugin.uexemm.encryption.MD5Encryption;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;

/**
 * Access tokens (prefs "accessToken") and soft tokens (prefs "softToken"), both keyed by app id.
 */
public class EMMTokenUtils {

    public static String getAccessTokenByAppId(Context context, String appId) {
        return SharedPrefUtils.getString(context, "accessToken", appId);
    }

    public static void saveAccessToken(Context context, String appId, String token) {
        SharedPrefUtils.putString(context, "accessToken", appId, token);
    }

    public static void removeAccessTokenByAppId(Context context, String appId) {
        // Stores "" rather than removing the key. eraseSubAppData is what removes it.
        SharedPrefUtils.putString(context, "accessToken", appId, "");
    }

    /** Made once per device and app (MD5 of a random UUID and the ANDROID_ID), then always the same. */
    public static synchronized String getSoftToken(Context context, EMMWWidgetData wData) {
        String token = SharedPrefUtils.getString(context, "softToken", wData.m_appId);
        // synchronized keeps two first calls from saving two different tokens.
        if (TextUtils.isEmpty(token)) {
            // A null ANDROID_ID is joined as the text "null".
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            token = MD5Encryption.getMD5Code(UUID.randomUUID().toString() + androidId);
            SharedPrefUtils.putString(context, "softToken", wData.m_appId, token);
        }
        return token;
    }
}
