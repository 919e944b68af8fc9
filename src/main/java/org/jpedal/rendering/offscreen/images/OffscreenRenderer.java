/*
 * Renders a form (for example an annotation appearance) into a new ARGB image for an area of a
 * given size, at 4 pixels per unit (AnnotationPainter draws it back at 1/4 scale): the form's BBox
 * fills the image.
 */
package org.jpedal.rendering.offscreen.images;

import java.awt.image.BufferedImage;

import org.jpedal.image2.ImagePlacement;
import org.jpedal.image2.SubbandInfo;
import org.jpedal.objects.dictionary.PageInfo;
import org.jpedal.parser.ImageOptions;
import org.jpedal.reader.ResourceCache;

public final class OffscreenRenderer {

    private OffscreenRenderer() {
    }

    /** The form drawn into a 4w x 4h image (null when it has no BBox); matrix (or null) maps its content first. */
    public static BufferedImage renderImage(final PageInfo form, final int page, final int w, final int h,
                                            final ResourceCache cache, final float[][] matrix, final ImageOptions options) {
        final float[] bbox = form.getFloatArray(303185736);
        if (bbox == null || bbox.length != 4) {
            return null;
        }
        return SubbandInfo.renderWithTransform(form, ImagePlacement.fitBox(bbox, 4 * w, 4 * h), matrix, cache,
                new org.jpedal.rendering.l(page, 0, 0, 0, true, true), options, 1, 1, false, null);
    }
}
