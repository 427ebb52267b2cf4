package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads and sets one field of a JSON object given as text.
 */
public class StringUtils {

    /**
     * A missing key, or text that is null, empty or not an object, gives the empty string.
     */
    public static String getString(String jsonText, String key) {
        return toJson(jsonText).optString(key, "");
    }

    /** Returns the JSON text with key set; empty or invalid text starts from a new object. */
    public static String putString(String jsonText, String key, String value) {
        JSONObject json = toJson(jsonText);
        try {
            json.put(key, value);
        } catch (JSONException e) {
            LogUtils.logError("putString", e);
        }
        return json.toString();
    }

    private static JSONObject toJson(String jsonText) {
        if (jsonText != null && !jsonText.isEmpty()) {
            try {
                return new JSONObject(jsonText);
            } catch (JSONException e) {
                // Bad text is only logged, so callers get an empty object instead of an exception.
                LogUtils.logDebug("not a JSON object: " + jsonText);
            }
        }
        return new JSONObject();
    }
}
