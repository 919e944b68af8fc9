/*
 * A JBIG2 Huffman table (T.88 Annex B): lines of prefix length, range length and range low, with
 * optional lower-range, upper-range and OOB lines. Codes are assigned as B.3 says and looked up
 * through CodeTable. Holds the standard tables B.1 to B.15 and reads user tables (segment type 53).
 */
package org.jpedal.jbig2.mq;

import java.util.Arrays;

import org.jpedal.jbig2.Jbig2Exception;
import org.jpedal.jbig2.io.ByteSource;

final class HuffmanTable {

    /** What decode returns for the OOB line. */
    static final int OOB = Integer.MIN_VALUE;

    /**
     * The standard tables: flags (1 an OOB line, 2 a lower-range line, 4 an upper-range line),
     * then prefix length, range length, range low per line, the ranged lines in the order lower,
     * upper, OOB after the others.
     */
    private static final int[][] STANDARD = {
        {4, 1, 4, 0, 2, 8, 16, 3, 16, 272, 3, 32, 65808},
        {5, 1, 0, 0, 2, 0, 1, 3, 0, 2, 4, 3, 3, 5, 6, 11, 6, 32, 75, 6, 0, 0},
        {7, 8, 8, -256, 1, 0, 0, 2, 0, 1, 3, 0, 2, 4, 3, 3, 5, 6, 11, 8, 32, -257, 7, 32, 75, 6, 0, 0},
        {4, 1, 0, 1, 2, 0, 2, 3, 0, 3, 4, 3, 4, 5, 6, 12, 5, 32, 76},
        {6, 7, 8, -255, 1, 0, 1, 2, 0, 2, 3, 0, 3, 4, 3, 4, 5, 6, 12, 7, 32, -256, 6, 32, 76},
        {6, 5, 10, -2048, 4, 9, -1024, 4, 8, -512, 4, 7, -256, 5, 6, -128, 5, 5, -64, 4, 5, -32, 2, 7, 0,
            3, 7, 128, 3, 8, 256, 4, 9, 512, 4, 10, 1024, 6, 32, -2049, 6, 32, 2048},
        {6, 4, 9, -1024, 3, 8, -512, 4, 7, -256, 5, 6, -128, 5, 5, -64, 4, 5, -32, 4, 5, 0, 5, 5, 32,
            5, 6, 64, 4, 7, 128, 3, 8, 256, 3, 9, 512, 3, 10, 1024, 5, 32, -1025, 5, 32, 2048},
        {7, 8, 3, -15, 9, 1, -7, 8, 1, -5, 9, 0, -3, 7, 0, -2, 4, 0, -1, 2, 1, 0, 5, 0, 2, 6, 0, 3,
            3, 4, 4, 6, 1, 20, 4, 4, 22, 4, 5, 38, 5, 6, 70, 5, 7, 134, 6, 7, 262, 7, 8, 390,
            6, 10, 646, 9, 32, -16, 9, 32, 1670, 2, 0, 0},
        {7, 8, 4, -31, 9, 2, -15, 8, 2, -11, 9, 1, -7, 7, 1, -5, 4, 1, -3, 3, 1, -1, 3, 1, 1, 5, 1, 3,
            6, 1, 5, 3, 5, 7, 6, 2, 39, 4, 5, 43, 4, 6, 75, 5, 7, 139, 5, 8, 267, 6, 8, 523,
            7, 9, 779, 6, 11, 1291, 9, 32, -32, 9, 32, 3339, 2, 0, 0},
        {7, 7, 4, -21, 8, 0, -5, 7, 0, -4, 5, 0, -3, 2, 2, -2, 5, 0, 2, 6, 0, 3, 7, 0, 4, 8, 0, 5,
            2, 6, 6, 5, 5, 70, 6, 5, 102, 6, 6, 134, 6, 7, 198, 6, 8, 326, 6, 9, 582, 6, 10, 1094,
            7, 11, 2118, 8, 32, -22, 8, 32, 4166, 2, 0, 0},
        {4, 1, 0, 1, 2, 1, 2, 4, 0, 4, 4, 1, 5, 5, 1, 7, 5, 2, 9, 6, 2, 13, 7, 2, 17, 7, 3, 21,
            7, 4, 29, 7, 5, 45, 7, 6, 77, 7, 32, 141},
        {4, 1, 0, 1, 2, 0, 2, 3, 1, 3, 5, 0, 5, 5, 1, 6, 6, 1, 8, 7, 0, 10, 7, 1, 11, 7, 2, 13,
            7, 3, 17, 7, 4, 25, 8, 5, 41, 8, 32, 73},
        {4, 1, 0, 1, 3, 0, 2, 4, 0, 3, 5, 0, 4, 4, 1, 5, 3, 3, 7, 6, 1, 15, 6, 2, 17, 6, 3, 21,
            6, 4, 29, 6, 5, 45, 7, 6, 77, 7, 32, 141},
        {0, 3, 0, -2, 3, 0, -1, 1, 0, 0, 3, 0, 1, 3, 0, 2},
        {6, 7, 4, -24, 6, 2, -8, 5, 1, -4, 4, 0, -2, 3, 0, -1, 1, 0, 0, 3, 0, 1, 4, 0, 2, 5, 1, 3,
            6, 2, 5, 7, 4, 9, 7, 32, -25, 7, 32, 25}
    };

    private static final HuffmanTable[] standardTables = new HuffmanTable[STANDARD.length];

    private final int[] rangeLength;
    private final int[] rangeLow;
    private final int lowerLine;
    private final int upperLine;
    private final int oobLine;
    private final CodeTable codes;
    /** The line of each CodeTable row. */
    private final int[] rowLines;

    /** The lines with the given prefix lengths (0 = no code), range lengths and range lows. */
    HuffmanTable(final int[] prefixLength, final int[] rangeLength, final int[] rangeLow,
                 final int lowerLine, final int upperLine, final int oobLine) throws Jbig2Exception {
        this.rangeLength = rangeLength;
        this.rangeLow = rangeLow;
        this.lowerLine = lowerLine;
        this.upperLine = upperLine;
        this.oobLine = oobLine;
        final int n = prefixLength.length;
        int maxLength = 0;
        for (final int p : prefixLength) {
            maxLength = Math.max(maxLength, p);
        }
        if (maxLength > 31) {
            throw new Jbig2Exception("Huffman code longer than 31 bits");
        }
        // B.3: the codes of each length follow on from the shorter ones, in line order
        final int[] count = new int[maxLength + 1];
        for (final int p : prefixLength) {
            count[p]++;
        }
        final int[] next = new int[maxLength + 1];
        int first = 0;
        for (int len = 1; len <= maxLength; len++) {
            first = (first + (len > 1 ? count[len - 1] : 0)) << 1;
            next[len] = first;
        }
        final long[] order = new long[n];
        int rows = 0;
        for (int i = 0; i < n; i++) {
            if (prefixLength[i] > 0) {
                order[rows++] = ((long) prefixLength[i] << 32) | i;
            }
        }
        Arrays.sort(order, 0, rows);
        final int[][] table = new int[rows + 1][];
        rowLines = new int[rows];
        final int[] code = new int[n];
        for (int i = 0; i < n; i++) {
            if (prefixLength[i] > 0) {
                code[i] = next[prefixLength[i]]++;
            }
        }
        for (int r = 0; r < rows; r++) {
            final int line = (int) order[r];
            rowLines[r] = line;
            table[r] = new int[] {line, prefixLength[line], 0, code[line]};
        }
        table[rows] = new int[] {0, 0, -1, 0};
        codes = CodeTable.build(table);
    }

    /** Standard table B.number, number 1 to 15. */
    static synchronized HuffmanTable standard(final int number) throws Jbig2Exception {
        if (standardTables[number - 1] == null) {
            final int[] t = STANDARD[number - 1];
            final int lines = (t.length - 1) / 3;
            final int[][] cols = new int[3][lines];
            for (int i = 0; i < lines; i++) {
                for (int c = 0; c < 3; c++) {
                    cols[c][i] = t[1 + 3 * i + c];
                }
            }
            final int flags = t[0];
            final int oob = (flags & 1) != 0 ? lines - 1 : -1;
            final int upper = (flags & 4) != 0 ? lines - 1 - (oob >= 0 ? 1 : 0) : -1;
            final int lower = (flags & 2) != 0 ? upper - 1 : -1;
            standardTables[number - 1] = new HuffmanTable(cols[0], cols[1], cols[2], lower, upper, oob);
        }
        return standardTables[number - 1];
    }

    /** A user table from the data of a tables segment (T.88 7.4.13, B.2). */
    static HuffmanTable read(final ByteSource in) throws Jbig2Exception {
        final int flags = in.readByte();
        final int prefixBits = ((flags >> 1) & 7) + 1;
        final int rangeBits = ((flags >> 4) & 7) + 1;
        final int low = in.readInt();
        final int high = in.readInt();
        final int[][] lines = new int[3][8];
        int n = 0;
        for (long cur = low; ; ) {
            final boolean ranged = cur >= high;
            if (n + 3 > lines[0].length) {
                for (int c = 0; c < 3; c++) {
                    lines[c] = Arrays.copyOf(lines[c], 2 * n + 3);
                }
            }
            if (ranged) {
                // the lower-range, upper-range and (with HTOOB) OOB lines
                lines[0][n] = in.readBits(prefixBits);
                lines[1][n] = 32;
                lines[2][n++] = low - 1;
                lines[0][n] = in.readBits(prefixBits);
                lines[1][n] = 32;
                lines[2][n++] = high;
                if ((flags & 1) != 0) {
                    lines[0][n++] = in.readBits(prefixBits);
                }
                break;
            }
            lines[0][n] = in.readBits(prefixBits);
            lines[1][n] = in.readBits(rangeBits);
            lines[2][n] = (int) cur;
            cur += 1L << lines[1][n++];
        }
        final int upper = (flags & 1) != 0 ? n - 2 : n - 1;
        return new HuffmanTable(Arrays.copyOf(lines[0], n), Arrays.copyOf(lines[1], n), Arrays.copyOf(lines[2], n),
                upper - 1, upper, (flags & 1) != 0 ? n - 1 : -1);
    }

    /** The next value from in, or OOB. */
    int decode(final ByteSource in) throws Jbig2Exception {
        final int row = codes.read(in);
        if (row < 0) {
            throw new Jbig2Exception("Bad Huffman code");
        }
        final int line = rowLines[row];
        if (line == oobLine) {
            return OOB;
        }
        final int offset = in.readBits(rangeLength[line]);
        return line == lowerLine ? rangeLow[line] - offset : rangeLow[line] + offset;
    }
}
