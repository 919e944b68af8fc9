/*
 * The Indexed colour space: one component, an index into a palette of colours in a base space.
 */
package org.jpedal.a;

import org.jpedal.paint.ImageParams;
import org.jpedal.paint.RgbColor;

public class Indexed extends k {

    private final ImageParams base;

    /** The palette as RGB triples. */
    private final byte[] palette;

    public Indexed(final ImageParams base, final int hival, final byte[] lookup) {
        super(895578984, 1);
        this.base = base;
        final int n = base.getComponentCount();
        final byte[] entries = new byte[(hival + 1) * n];
        System.arraycopy(lookup, 0, entries, 0, Math.min(lookup.length, entries.length));
        palette = base.convertToRGB(entries, hival + 1, 1, null);
    }

    @Override
    public int getAlternateSpaceId() {
        return base.getColorSpaceId();
    }

    @Override
    public byte[] getIndexMap() {
        return palette;
    }

    @Override
    public boolean isMapConverted() {
        return true;
    }

    @Override
    public byte[] convertMap(final byte[] map) {
        return palette;
    }

    @Override
    public void setColor(final float[] components) {
        final int entry = 3 * Math.max(0, Math.min(palette.length / 3 - 1, Math.round(components[0])));
        currentColor = new RgbColor(palette[entry] & 0xff, palette[entry + 1] & 0xff, palette[entry + 2] & 0xff);
    }

    /** Samples are 8-bit palette indexes (an inverting Decode is undone by the image decoder). */
    @Override
    public byte[] convertToRGB(final byte[] data, final int w, final int h, final float[] decode) {
        final int count = Math.min(data.length, w * h);
        final int last = palette.length / 3 - 1;
        final byte[] rgb = new byte[count * 3];
        for (int i = 0; i < count; i++) {
            System.arraycopy(palette, 3 * Math.min(last, data[i] & 0xff), rgb, 3 * i, 3);
        }
        return rgb;
    }
}
