/*
 * Stands in for the enterprise mobility management (EMM) server (sign-in, device management,
 * start-report policy); not the real server. Every answer is computed from what was posted and
 * from the settings JSON. The keystores in stubs/certs/ were made once with the JDK keytool:
 *   keytool -genkeypair -alias server -keyalg RSA -keysize 2048 -validity 36500 -dname CN=127.0.0.1
 *     -ext san=ip:127.0.0.1 -storetype PKCS12 -keystore server.p12 -storepass emmserver
 *   keytool -genkeypair -alias client -keyalg RSA -keysize 2048 -validity 36500 -dname CN=emm-client
 *     -storetype PKCS12 -keystore client.p12 -storepass emmclient
 *   keytool -exportcert -alias client -keystore client.p12 -storepass emmclient -file client.cer
 *   keytool -importcert -noprompt -alias client -file client.cer -storetype PKCS12
 *     -keystore clienttrust.p12 -storepass emmserver
 */
package org.sytavik.wbpalmstar.host;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public class EmmServerStandIn {

    private static final String CERTS = "stubs/certs/";
    private static final String REPORT = """
            {"status":"ok","info":"","eraseData":"false","enableScreenShot":true,"pushMes":"1","appParam":"",
            "widgetPlugins":"","widgetWnds":"","reportMethod":"","widgetStatus":"111","closeHints":"",
            "newAppUrl":"","forceUpdate":"false","needConfirm":"false","pkgType":"","strategyId":""}""";

    private final HttpServer http;
    private final HttpsServer https;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "emm-stand-in");
        t.setDaemon(true);
        return t;
    });
    private final JSONObject settings;
    /** loginName -> password, accessToken -> loginName, thirdUserId -> loginName. */
    private final Map<String, String> users = new ConcurrentHashMap<>(), tokens = new ConcurrentHashMap<>(),
            relations = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    /** A refused request: answered as {"code":code,"message":reason}. */
    private static class Fail extends Exception {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    public EmmServerStandIn(String settingsJson) throws Exception {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String text = settingsJson == null || settingsJson.trim().isEmpty() ? "{}" : settingsJson;
        settings = new JSONObject(text.replace("${emm}", getAddress()).replace("${emmca}", getCaAddress()));
        JSONArray list = settings.optJSONArray("users");
        for (int i = 0; list != null && i < list.length(); i++) {
            users.put(list.getJSONObject(i).getString("loginName"), list.getJSONObject(i).optString("password"));
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keyStore("server.p12", "emmserver"), "emmserver".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        tmf.init(keyStore("clienttrust.p12", "emmserver"));
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters p = getSSLContext().getDefaultSSLParameters();
                p.setNeedClientAuth(true);
                params.setSSLParameters(p);
            }
        });
        for (HttpServer s : new HttpServer[]{http, https}) {
            s.createContext("/", this::handle);
            s.setExecutor(pool);
            s.start();
        }
    }

    public String getAddress() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String getCaAddress() {
        return "https://127.0.0.1:" + https.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        https.stop(0);
        pool.shutdownNow();
    }

    private static KeyStore keyStore(String file, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(CERTS + file)) {
            ks.load(in, password.toCharArray());
        }
        return ks;
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        int code;
        try {
            Map<String, String> f = form(new String(ex.getRequestBody().readAllBytes(), UTF_8));
            f.putAll(form(ex.getRequestURI().getRawQuery()));
            int at = path.indexOf("/emm/v4/");
            String name = at < 0 ? "" : path.substring(at + 8);
            if (path.startsWith("/files/")) {
                String dir = settings.optString("filesDir");
                Path file = Paths.get(dir, path.substring(7)).normalize();
                boolean found = !dir.isEmpty() && file.startsWith(Paths.get(dir).normalize()) && Files.isRegularFile(file);
                code = send(ex, found ? 200 : 404, "application/octet-stream", found ? Files.readAllBytes(file) : new byte[0]);
            } else if ("verificationImage".equals(name)) {
                code = send(ex, 200, "image/png", image());
            } else if ("queryCert".equals(name)) {
                boolean ok = settings.optString("certCheckCode", "123456").equals(f.get("checkCode"));
                code = send(ex, ok ? 200 : 403, "application/x-pkcs12", ok ? Files.readAllBytes(Paths.get(CERTS + "client.p12")) : new byte[0]);
            } else if (at >= 0) {
                code = answer(ex, path, name, f);
            } else {
                code = send(ex, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = send(ex, 500, "text/plain", String.valueOf(e).getBytes(UTF_8));
        }
        System.out.println("[emm] " + path + " -> " + code);
    }

    private static int send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
        return status;
    }

    private static Map<String, String> form(String text) {
        Map<String, String> m = new HashMap<>();
        for (String kv : text == null ? new String[0] : text.split("&")) {
            int i = kv.indexOf('=');
            if (!kv.isEmpty()) {
                m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8),
                        i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
            }
        }
        return m;
    }

    /** Answers a JSON endpoint as {"code","message","data"} and returns the v4 code. */
    private int answer(HttpExchange ex, String path, String name, Map<String, String> f) throws Exception {
        JSONObject out = new JSONObject();
        try {
            Object data = data(ex, name, f);
            if (path.startsWith("/grid/") && data instanceof JSONObject) {
                ((JSONObject) data).put("grid", path.split("/")[2]);
            }
            out.put("code", 0).put("message", "ok").put("data", data);
        } catch (Fail e) {
            out.put("code", e.code).put("message", e.getMessage());
        }
        send(ex, 200, "application/json;charset=UTF-8", out.toString().getBytes(UTF_8));
        return out.getInt("code");
    }

    private Object data(HttpExchange ex, String name, Map<String, String> f) throws Exception {
        JSONObject d = new JSONObject();
        String user;
        String value;
        switch (name) {
            case "startReport":
                value = need(f, "appId");
                JSONArray tenants = settings.optJSONArray("tenants");
                boolean known = tenants == null || tenants.length() == 0;
                for (int i = 0; !known && i < tenants.length(); i++) {
                    known = tenants.optString(i).equals(f.get("tenantAccount"));
                }
                if (!known) {
                    throw new Fail(1002, "unknown tenant");
                }
                if (settings.optInt("reportCode") != 0) {
                    throw new Fail(settings.optInt("reportCode"), settings.optString("reportMessage", "report refused"));
                }
                return merge(merge(new JSONObject(REPORT), obj("report", "{}")), obj("reports", "{}").optJSONObject(value));
            case "regist":
                user = need(f, "loginName");
                if (users.putIfAbsent(user, need(f, "password")) != null) {
                    throw new Fail(2001, "loginName already registered");
                }
                return d.put("loginName", user);
            case "login":
                session(d, checkUser(f), f);
                if (ex instanceof HttpsExchange) {
                    X509Certificate cert = (X509Certificate) ((HttpsExchange) ex).getSSLSession().getPeerCertificates()[0];
                    d.put("caUser", cert.getSubjectX500Principal().getName().replaceAll("(?s).*?(?:^|,)CN=([^,]*).*", "$1"));
                }
                return d;
            case "loginProperty":
                value = need(f, "tenantAccount");
                return obj("loginProperty", "{\"loginType\":\"password\",\"needVerifyCode\":false}").put("tenantAccount", value);
            case "logout":
                user = tokenUser(f);
                tokens.remove(f.get("accessToken"));
                return d.put("loginName", user);
            case "changePassword":
                user = tokenUser(f);
                if (!users.get(user).equals(f.get("oldPassword"))) {
                    throw new Fail(2002, "wrong oldPassword");
                }
                users.put(user, need(f, "newPassword"));
                return d.put("loginName", user);
            case "ssoLogin":
                user = need(f, "loginName");
                if (!users.containsKey(user)) {
                    throw new Fail(2004, "unknown loginName");
                }
                return session(d, user, f);
            case "bindUserRelation":
                user = checkUser(f);
                value = need(f, "thirdUserId");
                relations.put(value, user);
                return session(d, user, f).put("thirdUserId", value);
            case "releaseUserRelation":
                value = need(f, "thirdUserId");
                if ((user = relations.remove(value)) == null) {
                    throw new Fail(2005, "thirdUserId not bound");
                }
                return d.put("thirdUserId", value).put("loginName", user);
            case "validateCode":
            case "validateBindCode":
                value = need(f, "bindCode");
                if (!value.equals(settings.optString("bindCode", "123456"))) {
                    throw new Fail(3001, "wrong bindCode");
                }
                return d.put("valid", true);
            case "boundOtherInfo":
                tokenUser(f);
                for (Map.Entry<String, String> e : f.entrySet()) {
                    if (!e.getValue().isEmpty() && !Set.of("accessToken", "softToken", "platform").contains(e.getKey())) {
                        d.put(e.getKey(), e.getValue());
                    }
                }
                if (d.length() == 0) {
                    throw new Fail(1001, "no other info");
                }
                return d;
            case "gridList":
                JSONArray grids = settings.optJSONArray("gridList");
                return grids != null ? grids : new JSONArray().put(new JSONObject().put("jwtKey", "k1")
                        .put("gridHost", getAddress() + "/grid/k1").put("appIds", new JSONArray()));
            case "valitionJwtToken":
                user = ex.getRequestHeaders().getFirst("userId");
                value = ex.getRequestHeaders().getFirst("jwtkey");
                if (user == null || user.isEmpty() || value == null || value.isEmpty()) {
                    throw new Fail(1001, "missing userId or jwtkey header");
                }
                need(f, "jwtToken");
                return d.put("userId", user).put("jwtkey", value).put("valid", true);
            case "subWidgetBindDevice":
                need(f, "appId");
                value = need(f, "childAppId");
                tokenUser(f);
                return d.put("childAppId", value);
            default:
                throw new Fail(404, "unknown request " + name);
        }
    }

    private static String need(Map<String, String> f, String key) throws Fail {
        String v = f.get(key);
        if (v == null || v.isEmpty()) {
            throw new Fail(1001, "missing " + key);
        }
        return v;
    }

    private String checkUser(Map<String, String> f) throws Fail {
        String user = f.get("loginName");
        String password = user == null ? null : users.get(user);
        if (password == null || !password.equals(f.get("password"))) {
            throw new Fail(2002, "wrong loginName or password");
        }
        return user;
    }

    private String tokenUser(Map<String, String> f) throws Fail {
        String user = tokens.get(f.getOrDefault("accessToken", ""));
        if (user == null) {
            throw new Fail(2003, "invalid accessToken");
        }
        return user;
    }

    /** Issues a fresh access token for the user into d. */
    private JSONObject session(JSONObject d, String user, Map<String, String> f) throws Exception {
        String token = UUID.randomUUID().toString();
        tokens.put(token, user);
        return d.put("accessToken", token).put("domainId", "domain-" + f.getOrDefault("tenantAccount", ""))
                .put("loginName", user);
    }

    /** A copy of the settings object under key, or of def when absent. */
    private JSONObject obj(String key, String def) throws Exception {
        JSONObject o = settings.optJSONObject(key);
        return new JSONObject(o == null ? def : o.toString());
    }

    static JSONObject merge(JSONObject to, JSONObject from) throws Exception {
        for (Iterator<String> it = from == null ? null : from.keys(); it != null && it.hasNext(); ) {
            String k = it.next();
            to.put(k, from.get(k));
        }
        return to;
    }

    private byte[] image() throws IOException {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            code.append(chars.charAt(random.nextInt(chars.length())));
        }
        System.setProperty("java.awt.headless", "true");
        BufferedImage img = new BufferedImage(100, 40, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 100, 40);
        g.setColor(Color.DARK_GRAY);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 26));
        g.drawString(code.toString(), 14, 30);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }
}
