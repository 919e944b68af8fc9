/*
 * LZWDecode: variable-width codes of 9 to 12 bits, 256 clears the table, 257 ends the data.
 * With EarlyChange 1 (the default) the code width grows one code early.
 */
package org.jpedal.io.filter;

import java.io.ByteArrayOutputStream;

/**
 * Pulls codes of the current width from a bit buffer, most significant bit first, and maps each
 * through a table of byte strings that grows by one entry per code. Decoding stops at code 257, at
 * the end of the data, or at a code the table cannot yet hold, and returns what was written up to
 * that point.
 */
public class LZWFilter {

    public static byte[] decode(final byte[] data, final int earlyChange) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 3);
        final byte[][] table = new byte[4096][];
        for (int i = 0; i < 256; i++) {
            table[i] = new byte[]{(byte) i};
        }
        // Codes 256 and 257 are reserved for clear and end, so the first learned string goes into
        // slot 258.
        int tableSize = 258;
        int codeWidth = 9;
        byte[] previous = null;
        long bitBuffer = 0;
        int bitCount = 0;
        int pos = 0;
        while (true) {
            while (bitCount < codeWidth && pos < data.length) {
                bitBuffer = (bitBuffer << 8) | (data[pos++] & 255);
                bitCount += 8;
            }
            if (bitCount < codeWidth) {
                break;
            }
            // Takes the top codeWidth of the bitCount unread bits; older bits still in the buffer
            // are masked off.
            final int code = (int) ((bitBuffer >> (bitCount - codeWidth)) & ((1 << codeWidth) - 1));
            bitCount -= codeWidth;
            if (code == 256) {
                tableSize = 258;
                codeWidth = 9;
                previous = null;
                continue;
            }
            if (code == 257) {
                break;
            }
            final byte[] entry;
            if (code < tableSize && table[code] != null) {
                entry = table[code];
            } else if (previous != null && code == tableSize) {
                entry = new byte[previous.length + 1];
                System.arraycopy(previous, 0, entry, 0, previous.length);
                entry[previous.length] = previous[0];
            } else {
                break; // corrupt code
            }
            out.write(entry, 0, entry.length);
            // Right after a clear nothing is added, and once 4096 entries exist the table stays
            // frozen.
            if (previous != null && tableSize < 4096) {
                final byte[] added = new byte[previous.length + 1];
                System.arraycopy(previous, 0, added, 0, previous.length);
                added[previous.length] = entry[0];
                table[tableSize++] = added;
            }
            previous = entry;
            // With earlyChange 1, a tableSize of 511 gives a limit of 512 and 10-bit codes; with
            // 0, the switch waits until tableSize reaches 512.
            final int limit = tableSize + earlyChange;
            if (limit >= 2048) {
                codeWidth = 12;
            } else if (limit >= 1024) {
                codeWidth = 11;
            } else if (limit >= 512) {
                codeWidth = 10;
            } else {
                codeWidth = 9;
            }
        }
        return out.toByteArray();
    }
}
