/*
 * Carries a cipher text and a private key as two mutable string fields with plain getters and
 * setters.
 */
package org.sytavik.wbpalmstar.plugin.uexcrypt.vo;

public class SM2DecryptVO {
    /**
     * Both fields start as empty strings, not null, until set.
     */
    private String cipherText = "";
    private String privateKey = "";

    public String getCipherText() {
        return cipherText;
    }

    public String getPrivateKey() {
        return privateKey;
    }

    public void setCipherText(String cipherText) {
        this.cipherText = cipherText;
    }

    public void setPrivateKey(String privateKey) {
        this.privateKey = privateKey;
    }
}
