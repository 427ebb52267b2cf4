package org.sytavik.wbpalmstar.plugin.uexemm.http;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * TLS settings shared by every EMM request: server trust check and client certificates.
 */
public class Http {

    /**
     * On by default; one setting for all requests, read once per connection.
     */
    private static volatile boolean sCheckTrust = true;

    private static final TrustManager[] TRUST_ALL = {new X509TrustManager() {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }};

    /**
     * @param checkTrust false: any server certificate and host name is accepted; true: platform default trust
     */
    public static void setCheckTrustCert(boolean checkTrust) {
        sCheckTrust = checkTrust;
    }

    /** Key managers of the PKCS#12 file at path (pwd is the store and key password). */
    static KeyManager[] loadKeyManagers(String path, String pwd) throws Exception {
        // A null password is taken as empty.
        char[] password = pwd == null ? new char[0] : pwd.toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(path)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        // The same password unlocks the key entry inside the store.
        factory.init(keyStore, password);
        return factory.getKeyManagers();
    }

    /** Sets up the connection's TLS: client keys (may be null) and the trust rule. */
    static void initTls(HttpsURLConnection conn, KeyManager[] keyManagers) throws GeneralSecurityException {
        // Read once so the trust managers and the host name check follow the same value.
        boolean checkTrust = sCheckTrust;
        if (keyManagers == null && checkTrust) {
            // No client keys and default trust: the connection keeps its default socket factory.
            return;
        }
        SSLContext context = SSLContext.getInstance("TLS");
        // Null trust managers mean the platform's default trust.
        context.init(keyManagers, checkTrust ? null : TRUST_ALL, null);
        conn.setSSLSocketFactory(context.getSocketFactory());
        if (!checkTrust) {
            conn.setHostnameVerifier((host, session) -> true);
        }
    }
}
