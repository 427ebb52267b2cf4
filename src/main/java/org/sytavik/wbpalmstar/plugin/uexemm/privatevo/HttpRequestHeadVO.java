package org.sytavik.wbpalmstar.plugin.uexemm.privatevo;

/**
 * Sent as the HTTP headers "userId" and "jwtkey".
 */
public class HttpRequestHeadVO {
    public String userId;
    /**
     * Sent under the header name "jwtkey", which is all lower case, unlike this field.
     */
    public String jwtKey;

    public HttpRequestHeadVO(String userId, String jwtKey) {
        this.userId = userId;
        this.jwtKey = jwtKey;
    }
}
