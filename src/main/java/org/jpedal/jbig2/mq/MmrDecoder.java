/*
 * MMR (T.6, two-dimensional) decoding of a generic region (T.88 6.2.6): mode codes and the white
 * and black run codes of T.4, looked up through CodeTable. Decoded 1 pixels are black, as in JBIG2.
 */
package org.jpedal.jbig2.mq;

import java.util.Arrays;

import org.jpedal.jbig2.Jbig2Exception;
import org.jpedal.jbig2.image.Bitmap;
import org.jpedal.jbig2.io.ByteSource;

/**
 * All decoding tables are built once when the class loads; decode keeps its state in locals and
 * shares only these static tables.
 */
final class MmrDecoder {

    /**
     * Mode values are positions in MODES, because build gives the first group step 1 from 0: read
     * returns 0 for pass, 1 for horizontal, 2 to 8 for the vertical modes, 9 for EOL and 10 for
     * extension.
     */
    private static final int PASS = 0;
    private static final int HORIZONTAL = 1;
    private static final int VERTICAL = 2;
    private static final int EOL = 9;
    private static final int EXTENSION = 10;

    /** Mode codes: pass, horizontal, V0, VR1 to VR3, VL1 to VL3, EOL, extension. */
    private static final String[] MODES = {"0001", "001", "1", "011", "000011", "0000011", "010", "000010",
        "0000010", "000000000001", "0000001"};

    /**
     * Index i is the code of a white run of exactly i pixels, 0 to 63; readRun treats any run
     * below 64 as the end of a run.
     */
    private static final String[] WHITE_TERMINATING = {"00110101", "000111", "0111", "1000", "1011", "1100",
        "1110", "1111", "10011", "10100", "00111", "01000", "001000", "000011", "110100", "110101", "101010",
        "101011", "0100111", "0001100", "0001000", "0010111", "0000011", "0000100", "0101000", "0101011",
        "0010011", "0100100", "0011000", "00000010", "00000011", "00011010", "00011011", "00010010",
        "00010011", "00010100", "00010101", "00010110", "00010111", "00101000", "00101001", "00101010",
        "00101011", "00101100", "00101101", "00000100", "00000101", "00001010", "00001011", "01010010",
        "01010011", "01010100", "01010101", "00100100", "00100101", "01011000", "01011001", "01011010",
        "01011011", "01001010", "01001011", "00110010", "00110011", "00110100"};

    /** Runs 64 to 1728 in steps of 64. */
    private static final String[] WHITE_MAKEUP = {"11011", "10010", "010111", "0110111", "00110110", "00110111",
        "01100100", "01100101", "01101000", "01100111", "011001100", "011001101", "011010010", "011010011",
        "011010100", "011010101", "011010110", "011010111", "011011000", "011011001", "011011010", "011011011",
        "010011000", "010011001", "010011010", "011000", "010011011"};

    /**
     * Black runs 0 to 63 by index, as for white.
     */
    private static final String[] BLACK_TERMINATING = {"0000110111", "010", "11", "10", "011", "0011", "0010",
        "00011", "000101", "000100", "0000100", "0000101", "0000111", "00000100", "00000111", "000011000",
        "0000010111", "0000011000", "0000001000", "00001100111", "00001101000", "00001101100", "00000110111",
        "00000101000", "00000010111", "00000011000", "000011001010", "000011001011", "000011001100",
        "000011001101", "000001101000", "000001101001", "000001101010", "000001101011", "000011010010",
        "000011010011", "000011010100", "000011010101", "000011010110", "000011010111", "000001101100",
        "000001101101", "000011011010", "000011011011", "000001010100", "000001010101", "000001010110",
        "000001010111", "000001100100", "000001100101", "000001010010", "000001010011", "000000100100",
        "000000110111", "000000111000", "000000100111", "000000101000", "000001011000", "000001011001",
        "000000101011", "000000101100", "000001011010", "000001100110", "000001100111"};

    /**
     * Black makeup runs 64 to 1728 in steps of 64, matching WHITE_MAKEUP.
     */
    private static final String[] BLACK_MAKEUP = {"0000001111", "000011001000", "000011001001", "000001011011",
        "000000110011", "000000110100", "000000110101", "0000001101100", "0000001101101", "0000001001010",
        "0000001001011", "0000001001100", "0000001001101", "0000001110010", "0000001110011", "0000001110100",
        "0000001110101", "0000001110110", "0000001110111", "0000001010010", "0000001010011", "0000001010100",
        "0000001010101", "0000001011010", "0000001011011", "0000001100100", "0000001100101"};

    /** Runs 1792 to 2560 in steps of 64, for both colours. */
    private static final String[] EXTENDED_MAKEUP = {"00000001000", "00000001100", "00000001101", "000000010010",
        "000000010011", "000000010100", "000000010101", "000000010110", "000000010111", "000000011100",
        "000000011101", "000000011110", "000000011111"};

    /** A code table and the value of each of its rows. */
    private record Codes(CodeTable table, int[] values) {
    }

    /**
     * One group starting at 0 with step 1, so each mode decodes to its MODES index.
     */
    private static final Codes modeCodes = build(new String[][] {MODES}, new int[] {0}, 1);
    /**
     * Indexed by colour, 0 white and 1 black, as readRun uses it; both colours share the extended
     * makeup codes.
     */
    private static final Codes[] runCodes = {
        build(new String[][] {WHITE_TERMINATING, WHITE_MAKEUP, EXTENDED_MAKEUP}, new int[] {0, 64, 1792}, 64),
        build(new String[][] {BLACK_TERMINATING, BLACK_MAKEUP, EXTENDED_MAKEUP}, new int[] {0, 64, 1792}, 64)};

    /** Group g holds the values start[g], start[g] + step, ... (step 1 in the first group). */
    private static Codes build(final String[][] groups, final int[] start, final int step) {
        int n = 0;
        for (final String[] g : groups) {
            n += g.length;
        }
        // The n code rows plus one closing row.
        final int[][] rows = new int[n + 1][];
        int r = 0;
        for (int g = 0; g < groups.length; g++) {
            for (int i = 0; i < groups[g].length; i++) {
                final String code = groups[g][i];
                // Each row is {value, bit length, 0, code bits}, and the length keeps the leading
                // zeros that parseInt drops: WHITE_MAKEUP entry 2, 010111, becomes value 64 + 2 *
                // 64 = 192, length 6, code 23.
                rows[r++] = new int[] {start[g] + i * (g == 0 ? 1 : step), code.length(), 0, Integer.parseInt(code, 2)};
            }
        }
        // CodeTable wants the lengths in order
        Arrays.sort(rows, 0, n, (a, b) -> a[1] - b[1]);
        // An extra last row {0, 0, -1, 0} follows the n sorted code rows and gets no entry in
        // values.
        rows[n] = new int[] {0, 0, -1, 0};
        // values is filled after the sort, so values[k] is the run or mode of sorted row k, which
        // is what read looks up with the row number the table returns.
        final int[] values = new int[n];
        for (int i = 0; i < n; i++) {
            values[i] = rows[i][0];
        }
        return new Codes(CodeTable.build(rows), values);
    }

    private MmrDecoder() {
    }

    /**
     * Decodes a width x height bitmap from in. A row of EOFB (or the end of the data) ends the
     * bitmap early, leaving the rest white; an EOFB after the last row is read too.
     */
    static Bitmap decode(final ByteSource in, final int width, final int height) throws Jbig2Exception {
        final Bitmap b = new Bitmap(width, height);
        // The first row is coded against an imaginary all-white line: with refCount 0 there are no
        // changes, so b1 and b2 both fall back to width.
        int[] ref = {width, width};
        int refCount = 0;
        // cur collects the changing elements of the row being decoded; width + 4 leaves room for
        // the two entries a horizontal code adds after the count check below.
        int[] cur = new int[width + 4];
        for (int y = 0; y < height; y++) {
            int count = 0;
            // a0 starts at -1, the imaginary pixel before the row; start clamps it to 0 for
            // filling.
            int a0 = -1;
            int color = 0;
            int i = 0;
            while (a0 < width) {
                // count grows by at most 2 per code, so stopping past width + 1 keeps cur (width +
                // 4 long) in bounds and ends rows that record more changes than they have pixels.
                if (count > width + 1) {
                    throw new Jbig2Exception("Bad MMR data");
                }
                final int mode = read(modeCodes, in);
                // EOL here is the first half of EOFB; -1 means no code matched. Either way the
                // bitmap is returned with its remaining rows untouched.
                if (mode == EOL || mode < 0) {
                    return b;
                }
                if (mode == EXTENSION) {
                    throw new Jbig2Exception("MMR uncompressed mode is not supported");
                }
                // b1: the first change on the reference line right of a0 to the colour opposite a0's
                i = Math.max(0, i - 1);
                while (i < refCount && (ref[i] <= a0 || (i & 1) != color)) {
                    i++;
                }
                // Past the last reference change, b1 and b2 are width, so a code near the end of
                // the row lands on the right edge.
                final int b1 = i < refCount ? ref[i] : width;
                final int b2 = i + 1 < refCount ? ref[i + 1] : width;
                final int start = Math.max(a0, 0);
                // Pass: fill up to b2 in a0's colour, record no change and keep the colour.
                if (mode == PASS) {
                    fill(b, y, start, b2, color);
                    a0 = b2;
                } else if (mode == HORIZONTAL) {
                    // Horizontal: two runs, first in a0's colour and then in the other, which
                    // brings the colour back to a0's, so it is not flipped; both run ends are
                    // clamped to width.
                    final int r1 = readRun(in, color);
                    final int r2 = readRun(in, 1 - color);
                    final int a1 = Math.min(width, start + r1);
                    final int a2 = Math.min(width, a1 + r2);
                    fill(b, y, start, a1, color);
                    fill(b, y, a1, a2, 1 - color);
                    cur[count++] = a1;
                    cur[count++] = a2;
                    a0 = a2;
                } else {
                    // V0, VR1..VR3, VL1..VL3
                    final int d = mode <= 5 ? mode - VERTICAL : 5 - mode;
                    // a1 is clamped between start and width, so an offset can neither move left of
                    // a0 nor go past the row.
                    final int a1 = Math.max(start, Math.min(width, b1 + d));
                    fill(b, y, start, a1, color);
                    cur[count++] = a1;
                    a0 = a1;
                    color = 1 - color;
                }
            }
            // The finished row's changes become the reference line; the old reference array is
            // reused for the next row unless it is the initial two-entry one, which is replaced.
            final int[] t = ref;
            ref = cur;
            cur = t.length >= width + 4 ? t : new int[width + 4];
            refCount = count;
        }
        // an EOFB after the rows
        final int pos = in.getPosition();
        // EOFB is two EOL codes; unless both are present the position is set back, so the bytes
        // after the bitmap are left unread.
        if (read(modeCodes, in) != EOL || read(modeCodes, in) != EOL) {
            in.setPosition(pos);
        }
        return b;
    }

    private static int read(final Codes codes, final ByteSource in) {
        final int row = codes.table.read(in);
        // A row of -1 from the table (no code) passes through as -1; otherwise the row number
        // picks the value from the sorted values.
        return row < 0 ? -1 : codes.values[row];
    }

    /**
     * Makeup codes (64 and up) are summed until a terminating code below 64 arrives: a white run
     * of 1800 is extended makeup 1792 followed by terminating 8.
     */
    private static int readRun(final ByteSource in, final int color) throws Jbig2Exception {
        int total = 0;
        while (true) {
            final int run = read(runCodes[color], in);
            if (run < 0) {
                throw new Jbig2Exception("Bad MMR run code");
            }
            total += run;
            if (run < 64) {
                return total;
            }
        }
    }

    /**
     * Only black (1) is written; a white run leaves its pixels as they are.
     */
    private static void fill(final Bitmap b, final int y, final int from, final int to, final int color) {
        if (color == 1) {
            for (int x = from; x < to; x++) {
                b.setPixel(x, y);
            }
        }
    }
}
