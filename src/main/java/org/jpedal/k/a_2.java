/*
 * Alias of ImageConverter under the name composeImage uses.
 */
package org.jpedal.k;

import org.jpedal.resources.ImageConverter;

public class a_2 extends ImageConverter {

    /** to8Bit */
    public static byte[] a(final int comps, final int bpc, final int w, final int h, final byte[] data) {
        return to8Bit(comps, bpc, w, h, data);
    }

    /** expandIndexed */
    public static byte[] a(final byte[] lut, final int w, final int h, final int bpc, final byte[] src,
                           final boolean hasAlpha, final boolean invertIndex) {
        return expandIndexed(lut, w, h, bpc, src, hasAlpha, invertIndex);
    }
}
