/*
 * Colour space under the short name and member names the form, soft-mask, shading and image code
 * use; each member calls the ImageParams member named beside it. The colour-space families of
 * this package extend it.
 */
package org.jpedal.a;

import org.jpedal.paint.ColorSpec;
import org.jpedal.paint.ImageParams;

public abstract class k extends ImageParams {

    protected k(final int colorSpaceId, final int componentCount) {
        super(colorSpaceId, componentCount);
    }

    /** getIndexMap */
    public byte[] d() {
        return getIndexMap();
    }

    /** convertMap */
    public byte[] a(final byte[] map) {
        return convertMap(map);
    }

    /** convertToRGB */
    public byte[] b(final byte[] data, final int w, final int h, final float[] decode) {
        return convertToRGB(data, w, h, decode);
    }

    /** setColor from components */
    public void a(final float[] components) {
        setColor(components);
    }

    /** setColor from a paint */
    public void a(final ColorSpec color) {
        setColor(color);
    }

    /** getColor */
    public ColorSpec b() {
        return getColor();
    }

    /** getColorSpaceId */
    public int e() {
        return getColorSpaceId();
    }
}
