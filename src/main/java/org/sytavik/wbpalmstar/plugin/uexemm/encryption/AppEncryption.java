package org.sytavik.wbpalmstar.plugin.uexemm.encryption;

/**
 * Callers receive their input back unchanged, null included.
 */
public class AppEncryption {

    /** No decoder is written here; the value stays in its encoded form. */
    public static String decodeStr(String encoded) {
        return encoded;
    }
}
