/*
 * Renderer under the short member names the form, soft-mask and image drawing code call; each
 * member calls the PaintTarget member named beside it.
 */
package org.jpedal.paint2;

import java.awt.image.BufferedImage;

import org.jpedal.objects.PathObject;

public interface f extends PaintTarget {

    /** drawPath */
    default void a(final PathObject path, final org.jpedal.n.a_2 gs, final int type) {
        drawPath(path, gs, type);
    }

    /** drawImageData */
    default int a(final int pageNumber, final BufferedImage image, final org.jpedal.n.a_2 gs, final boolean isPrinting,
                  final String cachedImage, final int previousPageNumber) {
        return drawImageData(pageNumber, image, gs, isPrinting, cachedImage, previousPageNumber);
    }
}
