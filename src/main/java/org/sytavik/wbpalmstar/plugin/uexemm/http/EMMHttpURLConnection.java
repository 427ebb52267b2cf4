/*
 * Sends every EMM request through the private request method. It opens a connection, applies TLS
 * with the client keys chosen by isCaAuth, and sets timeouts, method, content type and optional
 * headers. It then writes the body and reads a 200 response into the result string or a file. The
 * public methods only choose method, content type and body, while setCertificate and
 * setAppCanCertificate load the client keys into static fields beforehand. The connection in use
 * is published in sConn so that close can abort it from another thread.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.http;

import android.content.Context;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;

import org.json.JSONObject;
import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.HttpRequestHeadVO;
import org.sytavik.wbpalmstar.plugin.uexemm.privatevo.WidgetStartUpVO;
import org.sytavik.wbpalmstar.plugin.uexemm.utils.LogUtils;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.AppCanCertVO;
import org.sytavik.wbpalmstar.plugin.uexemm.vo.EMMWWidgetData;

/**
 * HTTP(S) requests to the EMM server. Each send method answers a WidgetStartUpVO: result = response body
 * and errorCode = HTTP status, or result "" and errorCode = status / -1 when the request failed.
 */
public class EMMHttpURLConnection {

    /**
     * The timeout applies separately to connecting and to each read, so a slow server can take
     * longer than 10 s in all.
     */
    private static final int TIMEOUT = 10 * 1000;
    private static final String FORM = "application/x-www-form-urlencoded";

    /** Request in progress (the latest one started), disconnected by close(). */
    private static volatile HttpURLConnection sConn;
    /** App-wide client certificate (setCertificate), null when off. */
    private static volatile KeyManager[] sAppKeys;
    /** Client certificate of the CA login (setAppCanCertificate). */
    private static volatile KeyManager[] sCaKeys;

    public static void setCertificate(boolean isCertificate, String certPath, String certPwd) {
        // Passing false clears the app keys. A certificate file that fails to load also leaves
        // null, and requests then go out without a client certificate.
        sAppKeys = isCertificate ? loadKeys(certPath, certPwd) : null;
    }

    public static void setAppCanCertificate(AppCanCertVO certVO) {
        sCaKeys = loadKeys(certVO.certPath, certVO.certPwd);
    }

    private static KeyManager[] loadKeys(String path, String pwd) {
        try {
            return Http.loadKeyManagers(path, pwd);
        } catch (Exception e) {
            LogUtils.logError("load client certificate " + path, e);
            return null;
        }
    }

    public static WidgetStartUpVO sendPostRequestByForm(Context context, EMMWWidgetData wData, String url,
                                                        JSONObject params, boolean isCaAuth) {
        return sendPostRequestByForm(context, wData, url, params, isCaAuth, null);
    }

    /**
     * Form POST: each field of params is one form field. headVO (may be null) is sent as headers
     * "userId" and "jwtkey".
     */
    public static WidgetStartUpVO sendPostRequestByForm(Context context, EMMWWidgetData wData, String url,
                                                        JSONObject params, boolean isCaAuth, HttpRequestHeadVO headVO) {
        return request(url, "POST", FORM, toForm(params), isCaAuth, headVO, null);
    }

    public static WidgetStartUpVO sendGetRequest(Context context, EMMWWidgetData wData, String url) {
        return request(url, "GET", null, null, false, null, null);
    }

    /** POST of a raw text body. */
    public static WidgetStartUpVO sendPostRequestByStream(Context context, EMMWWidgetData wData, String url, String body) {
        // A null body becomes an empty POST body.
        byte[] data = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        return request(url, "POST", "text/plain; charset=utf-8", data, false, null, null);
    }

    /**
     * Downloads the response body into file.
     *
     * @return true only for HTTP 200 with the file written; otherwise no file is left
     */
    public static boolean getNetworkFile(Context context, EMMWWidgetData wData, String url, JSONObject params,
                                         String contentType, String method, File file) {
        // GET never sends a body, even when params are given. Any other method sends params as a
        // form, or an empty body when params is null.
        byte[] body = "GET".equalsIgnoreCase(method) ? null : toForm(params);
        return request(url, method, contentType, body, false, null, file).getErrorCode() == 200;
    }

    public static boolean getNetworkFile(Context context, EMMWWidgetData wData, String url, String method, File file) {
        return getNetworkFile(context, wData, url, null, null, method, file);
    }

    /** Disconnects the request in progress, which then fails. */
    public static void close() {
        // The field is read once into a local, so a request ending meanwhile cannot leave a null
        // between the check and the use.
        HttpURLConnection conn = sConn;
        if (conn != null) {
            conn.disconnect();
        }
    }

    /**
     * Each key and value is URL-encoded in UTF-8 and joined with & and =, so {"a":"x y","b":1}
     * becomes a=x+y&b=1. Field order follows the JSONObject's key order, and null params give an
     * empty body.
     */
    private static byte[] toForm(JSONObject params) {
        StringBuilder form = new StringBuilder();
        if (params != null) {
            for (Iterator<String> it = params.keys(); it.hasNext(); ) {
                String key = it.next();
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(key, StandardCharsets.UTF_8)).append('=')
                        .append(URLEncoder.encode(params.optString(key), StandardCharsets.UTF_8));
            }
        }
        return form.toString().getBytes(StandardCharsets.UTF_8);
    }

    /** One request; file null: the body goes into result, else into file. */
    private static WidgetStartUpVO request(String url, String method, String contentType, byte[] body,
                                           boolean isCaAuth, HttpRequestHeadVO headVO, File file) {
        WidgetStartUpVO vo = new WidgetStartUpVO();
        vo.setResult("");
        // These are the failure defaults, so an exception before any status is known answers ""
        // with -1.
        vo.setErrorCode(-1);
        HttpURLConnection conn = null;
        try {
            LogUtils.logDebug(method + " " + url);
            conn = (HttpURLConnection) new URL(url).openConnection();
            // The connection is published before TLS setup and connecting, so close can reach this
            // request from the start.
            sConn = conn;
            if (conn instanceof HttpsURLConnection) {
                // isCaAuth picks the CA login keys, otherwise the app-wide keys; with no keys and
                // trust checking on, initTls leaves the connection unchanged.
                Http.initTls((HttpsURLConnection) conn, isCaAuth ? sCaKeys : sAppKeys);
            }
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            conn.setRequestMethod(method);
            if (contentType != null) {
                conn.setRequestProperty("Content-Type", contentType);
            }
            if (headVO != null) {
                // Null header values are sent as empty strings.
                conn.setRequestProperty("userId", headVO.userId == null ? "" : headVO.userId);
                conn.setRequestProperty("jwtkey", headVO.jwtKey == null ? "" : headVO.jwtKey);
            }
            if (body != null) {
                // Output must be enabled before getOutputStream, which the body needs.
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body);
                }
            }
            // getResponseCode sends the request and waits for the status line.
            int status = conn.getResponseCode();
            // Only exactly 200 counts as success: another status such as 204 answers that status
            // with result "".
            if (status != 200) {
                LogUtils.logError(url + " HTTP " + status);
                vo.setErrorCode(status);
                return vo;
            }
            try (InputStream in = conn.getInputStream()) {
                if (file == null) {
                    vo.setResult(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                } else {
                    // REPLACE_EXISTING lets the download overwrite a file already at that path.
                    Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            vo.setErrorCode(status);
        } catch (Exception e) {
            LogUtils.logError(url, e);
            vo.setResult("");
            vo.setErrorCode(-1);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            // sConn is cleared only when it still points at this connection, so a newer request
            // started meanwhile stays reachable by close.
            if (sConn == conn) {
                sConn = null;
            }
            // This runs for every non-200 outcome, including exceptions, so a partly written
            // download does not remain.
            if (file != null && vo.getErrorCode() != 200) {
                file.delete();
            }
        }
        return vo;
    }
}
