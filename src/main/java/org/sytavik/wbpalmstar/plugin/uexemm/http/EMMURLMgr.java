/*
 * Builds EMM and analytics URLs by joining a host, stored by initUrl without trailing slashes,
 * with a fixed path. EMM paths sit under /emm/v4/, and analytics paths sit at the analytics host's
 * root. Each get...Suffix method returns only the path, for joining with another host, while the
 * other getters prefix the stored host. Several URLs end in a query key with an empty value, and
 * the caller appends the value.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.http;

/**
 * URLs of the EMM server (and the analytics server). A grid host is joined with a ...Suffix() path.
 */
public class EMMURLMgr {

    private static final String V4 = "/emm/v4/";
    /**
     * Both hosts stay empty until initUrl runs, so URLs built before that are bare paths with no
     * host.
     */
    private static String sEmmHost = "";
    private static String sAnalyticsHost = "";

    /**
     * @param analyticsHost null keeps the analytics host set before
     */
    public static void initUrl(String emmHost, String analyticsHost) {
        // A null EMM host becomes "", unlike a null analytics host, which keeps the earlier value.
        sEmmHost = stripSlash(emmHost);
        if (analyticsHost != null) {
            sAnalyticsHost = stripSlash(analyticsHost);
        }
    }

    private static String stripSlash(String host) {
        if (host == null) {
            return "";
        }
        // Every trailing slash is removed: "h//" becomes "h", so getUrlStartReport then gives
        // "h/emm/v4/startReport" without a doubled slash.
        while (host.endsWith("/")) {
            host = host.substring(0, host.length() - 1);
        }
        return host;
    }

    public static String getUrlStartReport() {
        return sEmmHost + getUrlStartReportSuffix();
    }

    /**
     * V4 already ends in a slash, so the path is /emm/v4/startReport.
     */
    public static String getUrlStartReportSuffix() {
        return V4 + "startReport";
    }

    public static String getUrlLogin() {
        return sEmmHost + getUrlLoginSuffix();
    }

    public static String getUrlLoginSuffix() {
        return V4 + "login";
    }

    public static String getUrlGetLoginProperty() {
        return sEmmHost + getUrlGetLoginPropertySuffix();
    }

    public static String getUrlGetLoginPropertySuffix() {
        return V4 + "loginProperty";
    }

    public static String getUrlLogout() {
        return sEmmHost + getUrlLogoutSuffix();
    }

    public static String getUrlLogoutSuffix() {
        return V4 + "logout";
    }

    /**
     * Only a suffix getter exists for this path, so the full URL depends on the host the caller
     * joins it with.
     */
    public static String getSubWidgetBindDeviceSuffix() {
        return V4 + "subWidgetBindDevice";
    }

    public static String getUrlRegist() {
        return sEmmHost + V4 + "regist";
    }

    public static String getUrlSsoLogin() {
        return sEmmHost + V4 + "ssoLogin";
    }

    public static String getUrlBindUserRelation() {
        return sEmmHost + V4 + "bindUserRelation";
    }

    public static String getUrlReleaseUserRelation() {
        return sEmmHost + V4 + "releaseUserRelation";
    }

    /** The caller appends the soft token. */
    public static String getUrlValidateCode() {
        // With token T the caller gets host/emm/v4/validateCode?softToken=T; the token is appended
        // as is, with no URL encoding here.
        return sEmmHost + V4 + "validateCode?softToken=";
    }

    /** The caller appends the soft token. */
    public static String getUrlBoundOtherInfo() {
        return sEmmHost + V4 + "boundOtherInfo?softToken=";
    }

    /** The caller appends the soft token. */
    public static String getUrlValidateBindCode() {
        return sEmmHost + V4 + "validateBindCode?softToken=";
    }

    public static String getUrlGetVerificationImage() {
        return sEmmHost + V4 + "verificationImage";
    }

    public static String getUrlChangePassword() {
        return sEmmHost + V4 + "changePassword";
    }

    public static String getUrlGetGridList() {
        return sEmmHost + V4 + "gridList";
    }

    public static String getUrlValitionJwt() {
        return sEmmHost + V4 + "valitionJwtToken";
    }

    /** The caller appends the check code. */
    public static String getUrlQueryCert() {
        return sEmmHost + V4 + "queryCert?checkCode=";
    }

    /** The caller appends the soft token. */
    public static String getUrlErrorReport() {
        // Unlike the EMM paths, analytics paths sit at the analytics host's root, without
        // /emm/v4/.
        return sAnalyticsHost + "/errorReport?softToken=";
    }

    /** The caller appends the soft token. */
    public static String getUrlAnalyticsEvent() {
        return sAnalyticsHost + "/event?softToken=";
    }
}
