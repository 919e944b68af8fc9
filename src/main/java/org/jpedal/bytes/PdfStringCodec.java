/*
 * PDF string helpers: searching byte data, and turning the bytes of a PDF text string into Java
 * text (UTF-16BE or UTF-8 with their byte order marks, otherwise PDFDocEncoding).
 */
package org.jpedal.bytes;

import java.nio.charset.StandardCharsets;

public class PdfStringCodec {

    /**
     * PDFDocEncoding for bytes 0x18-0x1F and 0x80-0x9F, where it differs from ISO-8859-1; the
     * other bytes are the same in both.
     */
    private static final char[] LOW = {'\u02d8', '\u02c7', '\u02c6', '\u02d9', '\u02dd', '\u02db', '\u02da', '\u02dc'};
    private static final char[] HIGH = {
        '\u2022', '\u2020', '\u2021', '\u2026', '\u2014', '\u2013', '\u0192', '\u2044',
        '\u2039', '\u203a', '\u2212', '\u2030', '\u201e', '\u201c', '\u201d', '\u2018',
        '\u2019', '\u201a', '\u2122', '\ufb01', '\ufb02', '\u0141', '\u0152', '\u0160',
        '\u0178', '\u017d', '\u0131', '\u0142', '\u0153', '\u0161', '\u017e', '\ufffd'};

    /** Index of the first occurrence of pattern in data, or -1. */
    public static int indexOf(final byte[] data, final byte[] pattern) {
        return indexOf(data, pattern, 0);
    }

    /** Index of the first occurrence of pattern in data at or after from, or -1. */
    public static int indexOf(final byte[] data, final byte[] pattern, final int from) {
        return indexOf(data, pattern, from, data.length);
    }

    /** Index of the first occurrence of pattern lying wholly within data[from, to), or -1. */
    public static int indexOf(final byte[] data, final byte[] pattern, final int from, final int to) {
        outer:
        for (int i = Math.max(0, from); i <= Math.min(to, data.length) - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** Decodes the bytes of a PDF text string. */
    public static String decodeText(final byte[] data) {
        if (data.length >= 2 && (data[0] & 255) == 0xFE && (data[1] & 255) == 0xFF) {
            return new String(data, 2, data.length - 2, StandardCharsets.UTF_16BE);
        }
        if (data.length >= 3 && (data[0] & 255) == 0xEF && (data[1] & 255) == 0xBB && (data[2] & 255) == 0xBF) {
            return new String(data, 3, data.length - 3, StandardCharsets.UTF_8);
        }
        final char[] text = new char[data.length];
        for (int i = 0; i < data.length; i++) {
            final int b = data[i] & 255;
            if (b >= 0x18 && b <= 0x1F) {
                text[i] = LOW[b - 0x18];
            } else if (b >= 0x80 && b <= 0x9F) {
                text[i] = HIGH[b - 0x80];
            } else {
                text[i] = (char) b;
            }
        }
        return new String(text);
    }
}
