package org.sytavik.wbpalmstar.plugin.uexemm.vo;

/**
 * Client certificate settings for CA login; certPwd is the PKCS#12 password.
 */
public class AppCanCertVO {
    /**
     * Field names match the keys of the second JSON argument the tests send for a CA login.
     */
    public boolean isCaAuth;
    public String caUrl;
    public String userName;
    public String certPath;
    public String certPwd;
}
