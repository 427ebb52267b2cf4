/*
 * Converts server answers from the v4 code/message/data envelope to the v3 status/info form and
 * reads fields out of v3 results. It also parses the start report, certificate and login-property
 * JSON, resolves widget path schemes and stores the grid list. changeToV3Result and
 * changeToWidgetStartUpInfo both treat code 0 as success, and parseValueFromV3Result and
 * saveGridListInfo act only on results whose status is "ok".
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

import android.content.Context;
import android.text.TextUtils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.sytavik.wbpalmstar.engine.DataHelper;
import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.EMMStartReportResVO;
import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.WidgetStartUpVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.AppCanCertVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.LoginPropertyOptionVO;

/**
 * Client half of the wire format. The server answers v4 {"code","message","data"}; callers read the
 * v3 form {"status":"ok"|"fail","info":...}.
 */
public class EMMDataMgr {

    /** A new object with every field of in plus "platform":"android"; in is left as it is. */
    public static JSONObject putDataToJsonObj(JSONObject in) {
        // Keys are copied one by one into a fresh object and "platform" is put last, so it
        // replaces any platform value the input had.
        JSONObject out = new JSONObject();
        try {
            if (in != null) {
                for (Iterator<String> it = in.keys(); it.hasNext(); ) {
                    String key = it.next();
                    out.put(key, in.opt(key));
                }
            }
            out.put("platform", "android");
        } catch (JSONException e) {
            LogUtils.logError("putDataToJsonObj", e);
        }
        return out;
    }

    public static String changeToV3Result(String v4) {
        try {
            JSONObject json = new JSONObject(v4);
            // A missing code reads as -1 and counts as failure.
            boolean ok = json.optInt("code", -1) == 0;
            // Example: {"code":0,"data":{"a":1}} gives {"status":"ok","info":{"a":1}}, and
            // {"code":5,"message":"x"} gives {"status":"fail","info":"x"}.
            return v3Result(ok, ok ? json.opt("data") : json.optString("message"));
        } catch (JSONException e) {
            // Text that is not a JSON object becomes a failure whose info is that text unchanged.
            return v3Result(false, v4);
        }
    }

    private static String v3Result(boolean ok, Object info) {
        JSONObject json = new JSONObject();
        try {
            // A null info is stored as "", since putting null into a JSONObject would drop the
            // "info" key.
            json.put("status", ok ? "ok" : "fail").put("info", info == null ? "" : info);
        } catch (JSONException e) {
            LogUtils.logError("v3Result", e);
        }
        return json.toString();
    }

    /** code 0: errorCode 0 and result = data; other code: errorCode = code, result = message. */
    public static WidgetStartUpVO changeToWidgetStartUpInfo(String v4) {
        WidgetStartUpVO vo = new WidgetStartUpVO();
        // These defaults remain when the input is empty or not JSON: result "" and errorCode -1.
        vo.setResult("");
        vo.setErrorCode(-1);
        if (!TextUtils.isEmpty(v4)) {
            try {
                JSONObject json = new JSONObject(v4);
                int code = json.optInt("code", -1);
                vo.setErrorCode(code);
                // optString renders an object or array as its JSON text, so data {"x":1} becomes
                // the string {"x":1}.
                vo.setResult(json.optString(code == 0 ? "data" : "message"));
            } catch (JSONException e) {
                LogUtils.logError("changeToWidgetStartUpInfo", e);
            }
        }
        return vo;
    }

    /** info.key of an "ok" v3 result, else "". */
    public static String parseValueFromV3Result(String v3, String key) {
        try {
            JSONObject json = new JSONObject(v3);
            JSONObject info = json.optJSONObject("info");
            // A fail status, or an info that is a string or an array, falls through to "".
            if ("ok".equals(json.optString("status")) && info != null) {
                return info.optString(key);
            }
        } catch (Exception e) {
            LogUtils.logDebug("parseValueFromV3Result: no " + key);
        }
        return "";
    }

    public static String parseAccessToken(String v3) {
        // Gives info.accessToken of an ok v3 result, "" otherwise.
        return parseValueFromV3Result(v3, "accessToken");
    }

    /** A JSON array or object value is kept as its JSON text. */
    public static EMMStartReportResVO parseStartReportJsonResult(String data) throws JSONException {
        // Unlike the other parsers here, this one throws when data is not a JSON object; absent
        // keys become "".
        JSONObject json = new JSONObject(data);
        EMMStartReportResVO vo = new EMMStartReportResVO();
        vo.status = json.optString("status");
        vo.info = json.optString("info");
        vo.eraseData = json.optString("eraseData");
        vo.pushMes = json.optString("pushMes");
        vo.appParam = json.optString("appParam");
        vo.widgetPlugins = json.optString("widgetPlugins");
        vo.widgetWnds = json.optString("widgetWnds");
        vo.reportMethod = json.optString("reportMethod");
        vo.widgetStatus = json.optString("widgetStatus");
        vo.closeHints = json.optString("closeHints");
        vo.newAppUrl = json.optString("newAppUrl");
        vo.forceUpdate = json.optString("forceUpdate");
        vo.needConfirm = json.optString("needConfirm");
        vo.pkgType = json.optString("pkgType");
        vo.strategyId = json.optString("strategyId");
        // Screenshots stay allowed unless the report says otherwise.
        vo.enableScreenShot = json.optBoolean("enableScreenShot", true);
        return vo;
    }

    public static AppCanCertVO parseCertInfoJson(String json) {
        // Maps the JSON text onto AppCanCertVO fields through the shared DataHelper.gson instance.
        return DataHelper.gson.fromJson(json, AppCanCertVO.class);
    }

    public static LoginPropertyOptionVO parseLoginPropertyInfo(String json) {
        return DataHelper.gson.fromJson(json, LoginPropertyOptionVO.class);
    }

    /**
     * wgt://x: widget path + x; res://x: widget path + "wgtRes/" + x; file://x: x; "/x" itself; else "".
     */
    public static String parsePath(Context context, EMMWWidgetData wData, String path) {
        if (path == null) {
            return "";
        } else if (path.startsWith("wgt://")) {
            return wData.m_widgetPath + path.substring(6);
        } else if (path.startsWith("res://")) {
            return wData.m_widgetPath + "wgtRes/" + path.substring(6);
        } else if (path.startsWith("file://")) {
            return path.substring(7);
        }
        // A relative path such as "index.html", or an unknown scheme, yields "".
        return path.startsWith("/") ? path : "";
    }

    /** Keeps the info array of an "ok" grid-list result (read by EMMUtils' grid look-ups). */
    public static void saveGridListInfo(Context context, String v3Result) {
        try {
            JSONObject json = new JSONObject(v3Result);
            JSONArray info = json.optJSONArray("info");
            // When the status is not ok or info is not an array, the list saved earlier is kept.
            if ("ok".equals(json.optString("status")) && info != null) {
                SharedPrefUtils.putString(context, "gridList", "gridList", info.toString());
            }
        } catch (Exception e) {
            LogUtils.logError("saveGridListInfo", e);
        }
    }
}
