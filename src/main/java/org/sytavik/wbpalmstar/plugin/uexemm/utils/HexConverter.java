/*
 * Encodes bytes as lowercase hex and decodes hex text back to bytes.
 */
package org.sytavik.wbpalmstar.plugin.uexemm.utils;

/**
 * Bytes to and from hex text (two digits a byte; either case is read).
 */
public class HexConverter {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    public static byte[] hexStringToBinary(String hex) {
        // An odd-length input drops its last character.
        byte[] data = new byte[hex.length() / 2];
        for (int i = 0; i < data.length; i++) {
            // Example: "a3" gives (10 << 4) | 3 = 163, stored as byte -93.
            data[i] = (byte) ((Character.digit(hex.charAt(2 * i), 16) << 4)
                    | Character.digit(hex.charAt(2 * i + 1), 16));
        }
        return data;
    }

    public static String binaryToHexString(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) {
            // The & 0xf strips sign extension: byte -93 shifted right by 4 is -6, and -6 & 0xf is
            // 10, giving "a3".
            sb.append(DIGITS[(b >> 4) & 0xf]).append(DIGITS[b & 0xf]);
        }
        return sb.toString();
    }
}
