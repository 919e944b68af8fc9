/*
 * Zero-coding context labels for the JPEG 2000 bit-plane decoder (T.800 Table D.1), one table per
 * kind of subband.
 */
package app.codec.jpeg2000.core;

/**
 * Each table maps a neighbourhood byte to a context label 0-8. The byte counts the significant
 * neighbours of a coefficient: 1 per horizontal (0-2), 4 per vertical (0-2) and 16 per diagonal
 * neighbour (0-4), so it runs from 0 to 74.
 */
public final class ContextConstants {

    /** HH subbands. */
    public static final byte[] type3Contexts = new byte[75];

    /** HL subbands (horizontally high-pass): the vertical neighbours weigh most. */
    public static final byte[] type2Contexts = new byte[75];

    /** LL and LH subbands: the horizontal neighbours weigh most. */
    public static final byte[] defaultContexts = new byte[75];

    static {
        for (int d = 0; d <= 4; d++) {
            for (int v = 0; v <= 2; v++) {
                for (int h = 0; h <= 2; h++) {
                    final int index = (d << 4) | (v << 2) | h;
                    defaultContexts[index] = (byte) label(h, v, d);
                    type2Contexts[index] = (byte) label(v, h, d);
                    type3Contexts[index] = (byte) diagonalLabel(h + v, d);
                }
            }
        }
    }

    private ContextConstants() {
    }

    /** Table D.1 for LL and LH, with main the count in the dominant direction. */
    private static int label(final int main, final int other, final int d) {
        if (main == 2) {
            return 8;
        }
        if (main == 1) {
            return other > 0 ? 7 : (d > 0 ? 6 : 5);
        }
        if (other > 0) {
            return other == 2 ? 4 : 3;
        }
        return d >= 2 ? 2 : d;
    }

    /** Table D.1 for HH, from the horizontal plus vertical count and the diagonal count. */
    private static int diagonalLabel(final int hv, final int d) {
        if (d >= 3) {
            return 8;
        }
        if (d == 2) {
            return hv > 0 ? 7 : 6;
        }
        if (d == 1) {
            return hv >= 2 ? 5 : (hv == 1 ? 4 : 3);
        }
        return hv >= 2 ? 2 : hv;
    }
}
