/*
 * Arithmetic decoding of generic regions (T.88 6.2.5: templates 0 to 3, TPGDON, AT pixels, skip)
 * and generic refinement regions (6.3.5: templates 0 and 1, TPGRON) with an MqDecoder's
 * headerCtxA and headerCtxB statistics. Context bits are numbered as in the standard, which
 * matters for the typical-prediction contexts.
 */
package org.jpedal.jbig2.mq;

import org.jpedal.jbig2.image.Bitmap;

final class RegionDecoder {

    /** The contexts that code SLTP, by generic template. */
    private static final int[] GENERIC_SLTP = {0x9B25, 0x0795, 0x00E5, 0x0195};
    private static final int[] REFINE_SLTP = {0x0100, 0x0040};

    private RegionDecoder() {
    }

    /**
     * A w x h generic region; at holds the AT pixels as x, y pairs (4 pairs for template 0, 1
     * otherwise). Pixels set in skip (or null) are left 0 and not decoded.
     */
    static Bitmap generic(final MqDecoder mq, final int w, final int h, final int template, final boolean tpgdon,
                          final int[] at, final Bitmap skip) {
        final Bitmap b = new Bitmap(w, h);
        final ContextStore stats = mq.headerCtxA;
        int ltp = 0;
        for (int y = 0; y < h; y++) {
            if (tpgdon) {
                ltp ^= mq.decodeBit(GENERIC_SLTP[template], stats);
                if (ltp == 1) {
                    if (y > 0) {
                        b.copyRow(y - 1, y);
                    }
                    continue;
                }
            }
            for (int x = 0; x < w; x++) {
                if (skip != null && skip.getPixel(x, y) != 0) {
                    continue;
                }
                final int c = switch (template) {
                    case 0 -> b.getPixel(x - 1, y) | b.getPixel(x - 2, y) << 1 | b.getPixel(x - 3, y) << 2
                            | b.getPixel(x - 4, y) << 3 | b.getPixel(x + at[0], y + at[1]) << 4
                            | b.getPixel(x + 2, y - 1) << 5 | b.getPixel(x + 1, y - 1) << 6 | b.getPixel(x, y - 1) << 7
                            | b.getPixel(x - 1, y - 1) << 8 | b.getPixel(x - 2, y - 1) << 9
                            | b.getPixel(x + at[2], y + at[3]) << 10 | b.getPixel(x + at[4], y + at[5]) << 11
                            | b.getPixel(x + 1, y - 2) << 12 | b.getPixel(x, y - 2) << 13
                            | b.getPixel(x - 1, y - 2) << 14 | b.getPixel(x + at[6], y + at[7]) << 15;
                    case 1 -> b.getPixel(x - 1, y) | b.getPixel(x - 2, y) << 1 | b.getPixel(x - 3, y) << 2
                            | b.getPixel(x + at[0], y + at[1]) << 3 | b.getPixel(x + 2, y - 1) << 4
                            | b.getPixel(x + 1, y - 1) << 5 | b.getPixel(x, y - 1) << 6 | b.getPixel(x - 1, y - 1) << 7
                            | b.getPixel(x - 2, y - 1) << 8 | b.getPixel(x + 2, y - 2) << 9
                            | b.getPixel(x + 1, y - 2) << 10 | b.getPixel(x, y - 2) << 11 | b.getPixel(x - 1, y - 2) << 12;
                    case 2 -> b.getPixel(x - 1, y) | b.getPixel(x - 2, y) << 1 | b.getPixel(x + at[0], y + at[1]) << 2
                            | b.getPixel(x + 1, y - 1) << 3 | b.getPixel(x, y - 1) << 4 | b.getPixel(x - 1, y - 1) << 5
                            | b.getPixel(x - 2, y - 1) << 6 | b.getPixel(x + 1, y - 2) << 7 | b.getPixel(x, y - 2) << 8
                            | b.getPixel(x - 1, y - 2) << 9;
                    default -> b.getPixel(x - 1, y) | b.getPixel(x - 2, y) << 1 | b.getPixel(x - 3, y) << 2
                            | b.getPixel(x - 4, y) << 3 | b.getPixel(x + at[0], y + at[1]) << 4
                            | b.getPixel(x + 1, y - 1) << 5 | b.getPixel(x, y - 1) << 6 | b.getPixel(x - 1, y - 1) << 7
                            | b.getPixel(x - 2, y - 1) << 8 | b.getPixel(x - 3, y - 1) << 9;
                };
                if (mq.decodeBit(c, stats) != 0) {
                    b.setPixel(x, y);
                }
            }
        }
        return b;
    }

    /**
     * A w x h refinement of ref, whose pixel (x - dx, y - dy) lines up with (x, y); at holds the
     * two AT pixels of template 0 as x, y pairs, the first in the new bitmap, the second in ref.
     */
    static Bitmap refine(final MqDecoder mq, final int w, final int h, final int template, final Bitmap ref,
                         final int dx, final int dy, final boolean tpgron, final int[] at) {
        final Bitmap b = new Bitmap(w, h);
        final ContextStore stats = mq.headerCtxB;
        int ltp = 0;
        for (int y = 0; y < h; y++) {
            if (tpgron) {
                ltp ^= mq.decodeBit(REFINE_SLTP[template], stats);
            }
            for (int x = 0; x < w; x++) {
                final int rx = x - dx;
                final int ry = y - dy;
                if (ltp == 1) {
                    // typical prediction: a pixel whose 3 x 3 reference neighbourhood is one colour
                    final int v = ref.getPixel(rx, ry);
                    boolean same = true;
                    for (int j = -1; j <= 1 && same; j++) {
                        for (int i = -1; i <= 1 && same; i++) {
                            same = ref.getPixel(rx + i, ry + j) == v;
                        }
                    }
                    if (same) {
                        if (v != 0) {
                            b.setPixel(x, y);
                        }
                        continue;
                    }
                }
                final int c;
                if (template == 0) {
                    c = b.getPixel(x - 1, y) | b.getPixel(x + 1, y - 1) << 1 | b.getPixel(x, y - 1) << 2
                            | b.getPixel(x + at[0], y + at[1]) << 3 | ref.getPixel(rx + 1, ry + 1) << 4
                            | ref.getPixel(rx, ry + 1) << 5 | ref.getPixel(rx - 1, ry + 1) << 6
                            | ref.getPixel(rx + 1, ry) << 7 | ref.getPixel(rx, ry) << 8 | ref.getPixel(rx - 1, ry) << 9
                            | ref.getPixel(rx + 1, ry - 1) << 10 | ref.getPixel(rx, ry - 1) << 11
                            | ref.getPixel(rx + at[2], ry + at[3]) << 12;
                } else {
                    c = b.getPixel(x - 1, y) | b.getPixel(x + 1, y - 1) << 1 | b.getPixel(x, y - 1) << 2
                            | b.getPixel(x - 1, y - 1) << 3 | ref.getPixel(rx + 1, ry + 1) << 4
                            | ref.getPixel(rx, ry + 1) << 5 | ref.getPixel(rx + 1, ry) << 6 | ref.getPixel(rx, ry) << 7
                            | ref.getPixel(rx - 1, ry) << 8 | ref.getPixel(rx, ry - 1) << 9;
                }
                if (mq.decodeBit(c, stats) != 0) {
                    b.setPixel(x, y);
                }
            }
        }
        return b;
    }
}
