/*
 * Hex text for byte data: two lower-case hex digits per byte.
 */
package org.jpedal.bytes;

public class HexUtils {

    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    /** {0x0A, 0xFF} gives "0aff"; null gives an empty string. */
    public static String toHexString(final byte[] data) {
        if (data == null) {
            return "";
        }
        final char[] text = new char[data.length * 2];
        for (int i = 0; i < data.length; i++) {
            text[i * 2] = DIGITS[(data[i] >> 4) & 15];
            text[i * 2 + 1] = DIGITS[data[i] & 15];
        }
        return new String(text);
    }
}
