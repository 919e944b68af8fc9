/*
 * Pattern dictionaries (T.88 6.7, 7.4.4) and halftone regions (6.6, 7.4.5): the patterns are cut
 * from one collective bitmap, and a halftone region places them by a Gray-coded grey-scale image.
 */
package org.jpedal.jbig2.mq;

import org.jpedal.jbig2.Jbig2Exception;
import org.jpedal.jbig2.image.Bitmap;
import org.jpedal.jbig2.io.ByteSource;

final class HalftoneDecoder {

    private HalftoneDecoder() {
    }

    /** The patterns of the pattern dictionary segment data in. */
    static Bitmap[] readPatterns(final ByteSource in) throws Jbig2Exception {
        final int flags = in.readByte();
        // Bit 0 selects MMR coding and bits 1-2 the generic region template.
        final int template = (flags >> 1) & 3;
        final int pw = in.readByte();
        final int ph = in.readByte();
        // The stored value is the last pattern index, so one is added; a stored 0xFFFFFFFF gives a
        // count of 0, which the check rejects.
        final int count = in.readInt() + 1;
        // The collective bitmap is count * pw pixels wide, capped at 2^24 so bad data cannot force
        // a huge allocation.
        if (pw == 0 || count <= 0 || (long) count * pw > 1 << 24) {
            throw new Jbig2Exception("Bad pattern dictionary");
        }
        final Bitmap collective;
        if ((flags & 1) != 0) {
            collective = MmrDecoder.decode(in, count * pw, ph);
        } else {
            final MqDecoder mq = new MqDecoder(in);
            mq.setContextA(template, null);
            mq.init();
            // The first adaptive pixel sits at (-pw, 0), the same spot in the previous pattern of
            // the collective bitmap.
            collective = RegionDecoder.generic(mq, count * pw, ph, template, false, new int[] {-pw, 0, -3, -1, 2, -2, -2, -2}, null);
        }
        final Bitmap[] patterns = new Bitmap[count];
        for (int i = 0; i < count; i++) {
            // Pattern i covers columns i * pw to i * pw + pw - 1, e.g. with pw 4 pattern 2 spans x
            // 8 to 11.
            patterns[i] = collective.extract(i * pw, 0, pw, ph);
        }
        return patterns;
    }

    /** The w x h region of the halftone region segment data in, after its region information. */
    static Bitmap readHalftone(final ByteSource in, final int w, final int h, final Bitmap[] patterns) throws Jbig2Exception {
        final int flags = in.readByte();
        final boolean mmr = (flags & 1) != 0;
        final int template = (flags >> 1) & 3;
        // Bits 4-6 give the combination operator, bit 3 enables skipping and bit 7 the default
        // pixel filled in below.
        final int combOp = (flags >> 4) & 7;
        final int gw = in.readInt();
        final int gh = in.readInt();
        final int gx = in.readInt();
        final int gy = in.readInt();
        final int rx = in.readShort();
        final int ry = in.readShort();
        // The grid must fit the gray array, capped at 2^26 cells.
        if (gw < 0 || gh < 0 || (long) gw * gh > 1 << 26) {
            throw new Jbig2Exception("Bad halftone grid");
        }
        final Bitmap region = new Bitmap(w, h);
        if ((flags & 0x80) != 0) {
            region.fill(1);
        }
        // Every pattern was cut with the same size, so the first gives the cell size.
        final int pw = patterns[0].getWidth();
        final int ph = patterns[0].getHeight();
        Bitmap skip = null;
        if ((flags & 8) != 0) {
            // the grid cells whose pattern falls wholly outside the region
            skip = new Bitmap(gw, gh);
            for (int m = 0; m < gh; m++) {
                for (int n = 0; n < gw; n++) {
                    // Grid positions carry 8 fraction bits; e.g. gx 512, rx 1024, n 1, m 0 gives x
                    // = 1536 >> 8 = 6.
                    final int x = (int) ((gx + (long) m * ry + (long) n * rx) >> 8);
                    final int y = (int) ((gy + (long) m * rx - (long) n * ry) >> 8);
                    if (x + pw <= 0 || x >= w || y + ph <= 0 || y >= h) {
                        skip.setPixel(n, m);
                    }
                }
            }
        }
        // the grey-scale image, bit planes from the highest, Gray coded (C.5)
        final int bits = SymbolDecoder.log2(patterns.length);
        final int[] gray = new int[gw * gh];
        MqDecoder mq = null;
        if (!mmr) {
            mq = new MqDecoder(in);
            mq.setContextA(template, null);
            mq.init();
        }
        // The first adaptive pixel is (3, -1) for templates 0 and 1 and (2, -1) for templates 2
        // and 3.
        final int[] at = {template <= 1 ? 3 : 2, -1, -3, -1, 2, -2, -2, -2};
        Bitmap previous = null;
        for (int j = bits - 1; j >= 0; j--) {
            final Bitmap plane;
            if (mmr) {
                plane = MmrDecoder.decode(in, gw, gh);
                // Each MMR bit plane starts on a byte boundary.
                in.alignByte();
            } else {
                plane = RegionDecoder.generic(mq, gw, gh, template, false, at, skip);
            }
            if (previous != null) {
                // XOR with the plane above turns the Gray code into binary: Gray bits 1, 1 give
                // binary 1, 0.
                plane.combine(previous, 0, 0, Bitmap.XOR);
            }
            previous = plane;
            for (int m = 0; m < gh; m++) {
                for (int n = 0; n < gw; n++) {
                    gray[m * gw + n] |= plane.getPixel(n, m) << j;
                }
            }
        }
        for (int m = 0; m < gh; m++) {
            for (int n = 0; n < gw; n++) {
                final int x = (int) ((gx + (long) m * ry + (long) n * rx) >> 8);
                final int y = (int) ((gy + (long) m * rx - (long) n * ry) >> 8);
                // Gray values past the last pattern are clamped to it, e.g. 7 with 5 patterns uses
                // pattern 4.
                region.combine(patterns[Math.min(gray[m * gw + n], patterns.length - 1)], x, y, combOp);
            }
        }
        return region;
    }
}
