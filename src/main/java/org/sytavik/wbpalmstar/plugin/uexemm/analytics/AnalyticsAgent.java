package org.sytavik.wbpalmstar.plugin.uexemm.analytics;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.SharedPrefUtils;

/**
 * Platform-3 analytics: events are kept in memory per appId until an analytics thread sends them.
 */
public class AnalyticsAgent {

    public static AnalyticsThread analyticsThread;
    public static SubWidgetAnalyticsThread subWidgetReportThread;

    /**
     * Kept events per appId, in the order they were set or ended; every access holds the class
     * lock.
     */
    private static final Map<String, JSONArray> sEvents = new HashMap<>();
    /** Begun, not yet ended events, by appId, id and key. */
    private static final Map<String, Map<String, Object>> sOpen = new HashMap<>();

    private static Map<String, Object> event(String id, String key, String attr) {
        Map<String, Object> e = new HashMap<>();
        e.put("id", id);
        e.put("key", key);
        e.put("attr", attr);
        e.put("time", System.currentTimeMillis());
        return e;
    }

    private static void keep(String appId, Map<String, Object> event) {
        JSONArray list = sEvents.get(appId);
        if (list == null) {
            list = new JSONArray();
            sEvents.put(appId, list);
        }
        list.put(new JSONObject(event));
    }

    public static synchronized void setEvent(String appId, String id, String attr) {
        keep(appId, event(id, null, attr));
    }

    public static synchronized void beginEvent(String appId, String id, String key, String attr) {
        // A newline separates appId, id and key. Beginning the same triple again replaces the open
        // event and its start time.
        sOpen.put(appId + "\n" + id + "\n" + key, event(id, key, attr));
    }

    /** Ends a begun event: it is kept with its duration in milliseconds. */
    public static synchronized void endEvent(String appId, String id, String key) {
        Map<String, Object> e = sOpen.remove(appId + "\n" + id + "\n" + key);
        // An end without a matching begin is ignored.
        if (e != null) {
            // event() boxes time as a Long, so the cast holds; begun at 1000 and ended at 4500
            // gives duration 3500.
            e.put("duration", System.currentTimeMillis() - (Long) e.get("time"));
            keep(appId, e);
        }
    }

    /** Takes (and forgets) the kept events of appId as {"appId","events"} JSON text; null when none. */
    static synchronized String takeEvents(String appId) {
        // The list is removed here, so events taken are gone even if the send that follows fails.
        JSONArray list = sEvents.remove(appId);
        if (list == null) {
            return null;
        }
        Map<String, Object> body = new HashMap<>();
        body.put("appId", appId);
        body.put("events", list);
        return new JSONObject(body).toString();
    }

    /** The saved error report (prefs "analytics", key "error"), handed on once; "" when none. */
    public static String getError(Context context) {
        String error = SharedPrefUtils.getString(context, "analytics", "error", "");
        // Nothing is written back when no report is saved.
        if (!error.isEmpty()) {
            SharedPrefUtils.putString(context, "analytics", "error", "");
        }
        return error;
    }
}
