/*
 * Drives the sign-in calls with server settings given per test and checks each answer as the
 * host's callback data. The helpers parse the newest callback, require status ok before returning
 * info, compare exact fail text, and read string resources that must exist. Most tests use
 * startReported so that calls are answered at once; the first test shows what happens before that.
 */
package org.sytavik.wbpalmstar.plugin.uexemm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.FileInputStream;
import java.io.InputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.sytavik.wbpalmstar.engine.universalex.EUExUtil;

/** The sign-in calls through EUExEMM against the EMM stand-in. */
public class SignInTest extends HostTestBase {

    /**
     * Server settings with one user, alice, whose password is secret.
     */
    private static final String ALICE = "{\"users\":[{\"loginName\":\"alice\",\"password\":\"secret\"}]}";
    /**
     * Carries domainName d1; the offline login test below matches on this exact login info.
     */
    private static final String LOGIN = "login {\"loginName\":\"alice\",\"password\":\"secret\",\"domainName\":\"d1\"}";
    /**
     * The second argument holds the certificate settings; the CA test sends this same line three
     * times.
     */
    private static final String CA_LOGIN = "login {\"loginName\":\"alice\",\"password\":\"secret\"} "
            + "{\"isCaAuth\":true,\"caUrl\":\"${emmca}\",\"certPwd\":\"emmclient\"}";

    private static JSONObject json(String callback) throws Exception {
        return new JSONObject(last(callback));
    }

    private static JSONObject info(String callback) throws Exception {
        JSONObject answer = json(callback);
        // The whole answer goes into the message, so a failure shows its info.
        assertEquals(answer.toString(), "ok", answer.getString("status"));
        return answer.getJSONObject("info");
    }

    private static void assertFail(String callback, String info) throws Exception {
        // This is an exact match, so the fail info must be the only content besides the status.
        assertEquals("{\"status\":\"fail\",\"info\":\"" + info + "\"}", last(callback));
    }

    private static String text(String name) {
        String text = EUExUtil.getString(name);
        // A missing resource would read as empty and could let comparisons pass by accident, so it
        // fails here.
        assertFalse(name, text.isEmpty());
        return text;
    }

    @Test
    public void signInCallsBeforeTheReportAnswerOnAppFirstStart() throws Exception {
        start(ALICE);
        run("getLoginProperty", "regist {\"loginName\":\"bob\",\"password\":\"p\"}", LOGIN);
        // Before any report answer, each of the three calls is answered with onAppFirstStart and
        // none with its own callback.
        assertEquals(3, count("onAppFirstStart"));
        assertEquals(0, count("cbGetLoginProperty") + count("cbRegist") + count("cbLogin"));
        run("initEMM", "widgetStartReport {\"tenantAccount\":\"t1\"}", "getTenantAccount");
        // After initEMM and the report, the tenant account t1 is available.
        assertEquals("t1", last("cbGetTenantAccount"));
    }

    @Test
    public void getLoginPropertyAnswersTheServersAndOfflineTheKeptCopy() throws Exception {
        startReported("{\"loginProperty\":{\"loginType\":\"sms\"}}");
        run("getLoginProperty");
        JSONObject info = info("cbGetLoginProperty");
        assertEquals("sms", info.getString("loginType"));
        // tenantAccount comes from the report, because the server's loginProperty holds only
        // loginType.
        assertEquals("t1", info.getString("tenantAccount"));
        run("setEMMHost {\"EMMHost\":\"http://127.0.0.1:9\"}", "getLoginProperty",
                "!network off", "getLoginProperty {\"isGetOfflineData\":false}");
        // The call through the unreachable host and the offline call both still get answers, three
        // in all.
        assertEquals(3, count("cbGetLoginProperty"));
        // The last answer repeats the online info and sets isOfflineLogin to "true".
        assertEquals(info.toString(), info("cbGetLoginProperty").toString());
        assertEquals("true", json("cbGetLoginProperty").getString("isOfflineLogin"));
    }

    @Test
    public void registAddsTheUserAndNeedsALoginName() throws Exception {
        startReported(null);
        run("regist {\"loginName\":\"bob\",\"password\":\"p\"}");
        assertEquals("bob", info("cbRegist").getString("loginName"));
        run("regist {\"loginName\":\"\",\"password\":\"p\"}");
        // An empty loginName is refused with this exact text.
        assertFail("cbRegist", "missing loginName");
    }

    @Test
    public void loginSavesTheTokenAndRemoveAccessTokenEmptiesIt() throws Exception {
        startReported(ALICE);
        run("login {\"loginName\":\"alice\",\"password\":\"bad\"}");
        assertFail("cbLogin", "wrong loginName or password");
        run(LOGIN, "getAccessToken");
        String token = info("cbLogin").getString("accessToken");
        assertFalse(token.isEmpty());
        assertEquals(token, last("cbGetAccessToken"));
        // After removeAccessToken, getAccessToken answers with empty text.
        run("removeAccessToken", "getAccessToken");
        assertEquals("", last("cbGetAccessToken"));
        // Text that is not JSON gets the same answer as a wrong password.
        run("login \"not json\"");
        assertFail("cbLogin", "wrong loginName or password");
    }

    @Test
    public void offlineLoginAnswersTheKeptResultOnlyForTheSameLoginInfo() throws Exception {
        startReported(ALICE);
        run(LOGIN);
        String online = info("cbLogin").toString();
        run("!network off", LOGIN);
        // With the network off, the same LOGIN is still answered, with the online info and
        // isOfflineLogin set to "true".
        assertEquals(2, count("cbLogin"));
        assertEquals(online, info("cbLogin").toString());
        assertEquals("true", json("cbLogin").getString("isOfflineLogin"));
        run("login {\"loginName\":\"alice\",\"password\":\"other\",\"domainName\":\"d1\"}");
        // A different password while offline is refused with the offline-login error text.
        assertFail("cbLogin", text("plugin_uexemm_offline_login_error"));
    }

    @Test
    public void caLoginAsksForTheCheckCodeOnceAndLogsInWithTheCertificate() throws Exception {
        startReported(ALICE);
        run(CA_LOGIN);
        assertNotNull(host.showingDialog());
        // The code typed first ends in the get_cert_file text as the whole callback, without a
        // login.
        run("!type 000", "!click OK");
        assertEquals(text("plugin_uexemm_get_cert_file"), last("cbLogin"));
        run(CA_LOGIN, "!type 123456", "!click OK");
        // A second attempt with another code logs in as the certificate's user emm-client.
        assertEquals("emm-client", info("cbLogin").getString("caUser"));
        run(CA_LOGIN);
        // The third CA login shows no dialog and still logs in, so after one successful attempt
        // the code is not asked again.
        assertNull(host.showingDialog());
        assertEquals(3, count("cbLogin"));
        assertEquals("emm-client", info("cbLogin").getString("caUser"));
    }

    @Test
    public void gridLoginGoesToTheGridHostOfItsJwtKey() throws Exception {
        startReported("{\"users\":[{\"loginName\":\"alice\",\"password\":\"secret\"}],"
                + "\"gridList\":[{\"jwtKey\":\"k1\",\"gridHost\":\"${emm}/grid/g1\",\"appIds\":[]}]}");
        run("getGridList");
        JSONObject grid = json("cbGetGridList").getJSONArray("info").getJSONObject(0);
        // ${emm} in gridHost comes back as the server's address.
        assertEquals(host.server.getAddress() + "/grid/g1", grid.getString("gridHost"));
        run("login {\"loginName\":\"alice\",\"password\":\"secret\",\"jwtKey\":\"k1\"} \"1\"");
        // jwtKey k1 with the second argument "1" sends the login to grid g1.
        assertEquals("g1", info("cbLogin").getString("grid"));
    }

    @Test
    public void changePasswordNeedsTheOldOne() throws Exception {
        startReported(ALICE);
        run(LOGIN, "changePassword {\"oldPassword\":\"nope\",\"newPassword\":\"s2\"}");
        // A wrong oldPassword fails even while the user is logged in.
        assertFail("cbChangePassword", "wrong oldPassword");
        run("changePassword {\"oldPassword\":\"secret\",\"newPassword\":\"s2\"}");
        assertEquals("alice", info("cbChangePassword").getString("loginName"));
    }

    @Test
    public void ssoLoginAndBindUserRelationSaveTheirTokenAndReleaseEndsTheBinding() throws Exception {
        startReported(ALICE);
        run("ssoLogin {\"loginName\":\"bob\"}");
        // ssoLogin accepts only users in the settings, and bob is not there.
        assertFail("cbSsoLogin", "unknown loginName");
        run("ssoLogin {\"loginName\":\"alice\"}", "getAccessToken");
        // Each successful ssoLogin or bindUserRelation replaces the saved access token with its
        // own.
        assertEquals(info("cbSsoLogin").getString("accessToken"), last("cbGetAccessToken"));
        run("bindUserRelation {\"loginName\":\"alice\",\"password\":\"secret\"}");
        assertFail("cbBindUserRelation", "missing thirdUserId");
        run("bindUserRelation {\"loginName\":\"alice\",\"password\":\"secret\",\"thirdUserId\":\"wx1\"}", "getAccessToken");
        assertEquals(info("cbBindUserRelation").getString("accessToken"), last("cbGetAccessToken"));
        run("releaseUserRelation {\"thirdUserId\":\"wx1\"}");
        assertEquals("alice", info("cbReleaseUserRelation").getString("loginName"));
        run("releaseUserRelation {\"thirdUserId\":\"wx1\"}");
        // Releasing the same binding twice fails the second time, so a release ends the binding.
        assertFail("cbReleaseUserRelation", "thirdUserId not bound");
    }

    @Test
    public void validateBindCodeAndBoundOtherInfoAnswerTheServersCheck() throws Exception {
        startReported("{\"users\":[{\"loginName\":\"alice\",\"password\":\"secret\"}],\"bindCode\":\"777\"}");
        run("validateBindCode {\"bindCode\":\"777\"}");
        // These calls answer in the raw code/data form, not status/info; the settings' bindCode
        // 777 is valid and another code gives code 3001.
        assertEquals(true, json("cbValidateBindCode").getJSONObject("data").getBoolean("valid"));
        run("validateBindCode {\"bindCode\":\"123456\"}");
        assertEquals(3001, json("cbValidateBindCode").getInt("code"));
        run(LOGIN, "getAccessToken");
        String token = last("cbGetAccessToken");
        run("boundOtherInfo {\"accessToken\":\"" + token + "\",\"phone\":\"123\"}");
        assertEquals("123", json("cbBoundOtherInfo").getJSONObject("data").getString("phone"));
        run("boundOtherInfo {\"accessToken\":\"" + token + "\"}");
        // Without phone, boundOtherInfo answers with code 1001.
        assertEquals(1001, json("cbBoundOtherInfo").getInt("code"));
    }

    @Test
    public void logoutEndsTheTokenOnTheServer() throws Exception {
        startReported(ALICE);
        run(LOGIN, "logout");
        assertEquals("alice", json("cbLogout").getJSONObject("data").getString("loginName"));
        run("logout");
        // A second logout, after the token has ended, answers with code 2003.
        assertEquals(2003, json("cbLogout").getInt("code"));
    }

    @Test
    public void verificationImageIsAPngFileAndSoftTokenStaysTheSame() throws Exception {
        startReported(null);
        run("getVerificationImage");
        try (InputStream in = new FileInputStream(info("cbGetVerificationImage").getString("imagePath"))) {
            // The image file must begin with the PNG signature bytes.
            assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, in.readNBytes(4));
        }
        run("getSoftToken");
        String token = last("cbGetSoftToken");
        assertFalse(token.isEmpty());
        run("getSoftToken");
        assertEquals(2, count("cbGetSoftToken"));
        // Two getSoftToken calls give the same non-empty token.
        assertEquals(token, last("cbGetSoftToken"));
    }

    @Test
    public void valitionJwtTokenSendsUserIdAndJwtKeyHeaders() throws Exception {
        startReported(null);
        run("valitionJwtToken {\"jwtToken\":\"abc\",\"jwtkey\":\"k1\",\"userId\":\"u1\"}");
        JSONObject info = info("cbValitionJwtToken");
        assertEquals("u1", info.getString("userId"));
        // The answer echoes back the userId and jwtkey that the call sent.
        assertEquals("k1", info.getString("jwtkey"));
        run("valitionJwtToken {\"jwtToken\":\"abc\",\"jwtkey\":\"\",\"userId\":\"u1\"}");
        // An empty jwtkey is refused with this text.
        assertFail("cbValitionJwtToken", "missing userId or jwtkey header");
    }
}
