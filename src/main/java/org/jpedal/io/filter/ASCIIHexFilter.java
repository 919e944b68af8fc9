/*
 * ASCIIHexDecode: pairs of hex digits, whitespace ignored, '>' ends the data; an odd last digit
 * is read as if followed by 0.
 */
package org.jpedal.io.filter;

import java.io.ByteArrayOutputStream;

public class ASCIIHexFilter {

    public static byte[] decode(final byte[] data) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 1);
        int high = -1;
        for (final byte b : data) {
            if (b == '>') {
                break;
            }
            final int digit = Character.digit(b, 16);
            if (digit < 0) {
                continue;
            }
            if (high < 0) {
                high = digit;
            } else {
                out.write((high << 4) | digit);
                high = -1;
            }
        }
        if (high >= 0) {
            out.write(high << 4);
        }
        return out.toByteArray();
    }
}
