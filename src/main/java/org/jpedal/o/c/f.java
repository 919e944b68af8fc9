/*
 * The render-to-image statics of org.jpedal.image2.SubbandInfo under the short name the soft-mask
 * and shading code call.
 */
package org.jpedal.o.c;

import java.awt.image.BufferedImage;

import org.jpedal.image2.SubbandInfo;
import org.jpedal.n.d.ag;

public class f {

    /** renderWithTransform; the resource table is not passed on (the image-options slot gets null). */
    public static BufferedImage a(final ag form, final org.jpedal.image2.h placement, final float[][] matrix,
                                  final org.jpedal.k.p cache, final org.jpedal.rendering.l context,
                                  final org.jpedal.rendering.o resources, final int maxPixel, final float scaling,
                                  final boolean useGroupAlpha, final org.jpedal.n.a_2 gs) {
        return SubbandInfo.renderWithTransform(form, placement, matrix, cache, context, null, maxPixel, scaling, useGroupAlpha, gs);
    }

    /** renderScaled */
    public static BufferedImage a(final ag form, final float x1, final float x2, final float y1, final float y2,
                                  final org.jpedal.k.p cache, final org.jpedal.o.l context, final int maxPixel,
                                  final float scaling, final boolean useGroupAlpha, final float renderScaling) {
        return SubbandInfo.renderScaled(form, x1, x2, y1, y2, cache, context, maxPixel, scaling, useGroupAlpha, renderScaling);
    }
}
