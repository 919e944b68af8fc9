/*
 * ASCII85Decode: groups of five characters '!'..'u' give four bytes, 'z' gives four zero bytes,
 * whitespace is ignored, "~>" ends the data and a final partial group gives one byte fewer than
 * its characters.
 */
package org.jpedal.io.filter;

import java.io.ByteArrayOutputStream;

public class ASCII85Filter {

    public static byte[] decode(final byte[] data) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
        int start = 0;
        if (data.length > 1 && data[0] == '<' && data[1] == '~') {
            start = 2;
        }
        long group = 0;
        int count = 0;
        for (int i = start; i < data.length; i++) {
            final int b = data[i] & 255;
            if (b == '~') {
                break;
            }
            if (b == 'z' && count == 0) {
                out.write(0);
                out.write(0);
                out.write(0);
                out.write(0);
                continue;
            }
            if (b < '!' || b > 'u') {
                continue;
            }
            group = group * 85 + (b - '!');
            count++;
            if (count == 5) {
                write(out, group, 4);
                group = 0;
                count = 0;
            }
        }
        if (count > 1) {
            for (int i = count; i < 5; i++) {
                group = group * 85 + 84;
            }
            write(out, group, count - 1);
        }
        return out.toByteArray();
    }

    private static void write(final ByteArrayOutputStream out, final long group, final int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write((int) (group >> (24 - 8 * i)) & 255);
        }
    }
}
