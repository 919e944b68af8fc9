/*
 * Literal-string helpers: reads the bytes of a (...) string with its escapes undone, and tells
 * whether a byte is escaped by a backslash.
 */
package org.jpedal.pdf;

import java.io.ByteArrayOutputStream;

public class LiteralStrings {

    /**
     * Reads the literal string in data[start, end) (the bytes between the parentheses) and undoes
     * its escapes: \n \r \t \b \f \( \) \\, octal \ddd, and a backslash before a line end
     * (which joins the lines). When keepLineEnds is false, an unescaped CR or CR LF becomes LF as
     * the PDF rules say; binary strings (passwords, IDs) pass true to keep every byte.
     */
    public static byte[] readText(final int end, final byte[] data, final int start, final boolean keepLineEnds) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(0, end - start));
        int ptr = start;
        while (ptr < end && ptr < data.length) {
            final byte b = data[ptr];
            if (b == '\\' && ptr + 1 < end) {
                ptr++;
                final byte c = data[ptr];
                switch (c) {
                    case 'n' -> out.write('\n');
                    case 'r' -> out.write('\r');
                    case 't' -> out.write('\t');
                    case 'b' -> out.write('\b');
                    case 'f' -> out.write('\f');
                    case '\r' -> {
                        if (ptr + 1 < end && data[ptr + 1] == '\n') {
                            ptr++;
                        }
                    }
                    case '\n' -> { }
                    default -> {
                        if (c >= '0' && c <= '7') {
                            int value = 0;
                            int count = 0;
                            while (count < 3 && ptr < end && data[ptr] >= '0' && data[ptr] <= '7') {
                                value = value * 8 + data[ptr] - '0';
                                ptr++;
                                count++;
                            }
                            out.write(value & 255);
                            continue;
                        }
                        // \( \) \\ and any other byte stand for themselves
                        out.write(c);
                    }
                }
                ptr++;
            } else if (b == '\r' && !keepLineEnds) {
                out.write('\n');
                ptr++;
                if (ptr < end && data[ptr] == '\n') {
                    ptr++;
                }
            } else {
                out.write(b);
                ptr++;
            }
        }
        return out.toByteArray();
    }

    /** True when the byte at pos follows an odd number of backslashes. */
    public static boolean isEscaped(final byte[] data, final int pos) {
        int count = 0;
        for (int i = pos - 1; i >= 0 && data[i] == '\\'; i--) {
            count++;
        }
        return (count & 1) == 1;
    }
}
