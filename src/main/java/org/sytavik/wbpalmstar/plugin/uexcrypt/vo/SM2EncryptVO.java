/*
 * Carries a clear text and a public key as two mutable string fields with plain getters and
 * setters.
 */
package org.sytavik.wbpalmstar.plugin.uexcrypt.vo;

public class SM2EncryptVO {
    /**
     * Both fields start as empty strings rather than null.
     */
    private String clearText = "";
    private String publicKey = "";

    public String getClearText() {
        return clearText;
    }

    public String getPublicKey() {
        return publicKey;
    }

    public void setClearText(String clearText) {
        this.clearText = clearText;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

}
