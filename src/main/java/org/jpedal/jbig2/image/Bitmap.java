/*
 * A JBIG2 bitmap: 1 = black, rows packed 8 pixels a byte, highest bit first, each row starting on
 * a byte. combine places another bitmap with the T.88 combination operators.
 */
package org.jpedal.jbig2.image;

import java.util.Arrays;

public final class Bitmap {

    public static final int OR = 0;
    public static final int AND = 1;
    public static final int XOR = 2;
    public static final int XNOR = 3;
    public static final int REPLACE = 4;

    private final int width;
    private final int height;
    private final int stride;
    private final byte[] data;

    public Bitmap(final int width, final int height) {
        this.width = width;
        this.height = height;
        this.stride = (width + 7) >> 3;
        this.data = new byte[stride * height];
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /** The pixel at (x, y), 0 outside the bitmap. */
    public int getPixel(final int x, final int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            return 0;
        }
        return (data[y * stride + (x >> 3)] >> (7 - (x & 7))) & 1;
    }

    /** Sets the pixel at (x, y) to 1; outside the bitmap nothing happens. */
    public void setPixel(final int x, final int y) {
        if (x >= 0 && y >= 0 && x < width && y < height) {
            data[y * stride + (x >> 3)] |= (byte) (0x80 >> (x & 7));
        }
    }

    public void fill(final int value) {
        Arrays.fill(data, (byte) (value == 0 ? 0 : 0xff));
    }

    public void copyRow(final int from, final int to) {
        System.arraycopy(data, from * stride, data, to * stride, stride);
    }

    /** Combines src into this bitmap with its top left corner at (x, y), clipped to this bitmap. */
    public void combine(final Bitmap src, final int x, final int y, final int op) {
        final int x0 = Math.max(0, x);
        final int x1 = Math.min(width, x + src.width);
        final int y1 = Math.min(height, y + src.height);
        for (int dy = Math.max(0, y); dy < y1; dy++) {
            final int sy = dy - y;
            for (int dx = x0; dx < x1; ) {
                // the bits of one destination byte at a time
                final int n = Math.min(8 - (dx & 7), x1 - dx);
                final int shift = 8 - (dx & 7) - n;
                final int mask = ((1 << n) - 1) << shift;
                final int s = src.getBits(dx - x, sy, n) << shift;
                final int i = dy * stride + (dx >> 3);
                int d = data[i] & 0xff;
                switch (op) {
                    case OR -> d |= s;
                    case AND -> d &= s | ~mask;
                    case XOR -> d ^= s;
                    case XNOR -> d ^= ~s & mask;
                    default -> d = (d & ~mask) | s;
                }
                data[i] = (byte) d;
                dx += n;
            }
        }
    }

    /** n (at most 8) pixels from (x, y) to the right, the first in the highest bit. */
    private int getBits(final int x, final int y, final int n) {
        final int i = y * stride + (x >> 3);
        int v = (data[i] & 0xff) << 8;
        if ((x >> 3) + 1 < stride) {
            v |= data[i + 1] & 0xff;
        }
        return (v >> (16 - (x & 7) - n)) & ((1 << n) - 1);
    }

    /** A copy of the w x h area at (x, y); parts outside this bitmap are 0. */
    public Bitmap extract(final int x, final int y, final int w, final int h) {
        final Bitmap b = new Bitmap(w, h);
        b.combine(this, -x, -y, REPLACE);
        return b;
    }

    /**
     * The pixels as PDF image samples of 1 bit (the output of the /JBIG2Decode filter): rows
     * packed as here, but 0 = black and 1 = white, as DeviceGray reads them.
     */
    public byte[] toPdfSamples() {
        final byte[] out = new byte[data.length];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) ~data[i];
        }
        return out;
    }
}
