/*
 * Draws tiny images (a single pixel, or a few uniform rows) as filled shapes in the fill colour
 * instead of decoding them. The image occupies the unit square mapped through the CTM.
 */
package app.image.draw;

import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

import org.jpedal.bytes.GroupData;
import org.jpedal.objects.GraphicsState;
import org.jpedal.objects.PathObject;
import org.jpedal.paint2.PaintTarget;
import org.jpedal.render.PageContext;

public final class PixelShapes {

    private PixelShapes() {
    }

    /** Fills the whole image area. */
    public static void drawSinglePixel(final GraphicsState gs, final PaintTarget target, final PageContext pageContext) {
        fillBand(0, 1, gs, target, pageContext);
    }

    /**
     * Fills the rows of a uniform 1-bit image whose bits are clear (a clear bit paints under the
     * default Decode of an image mask). Row 0 is the top of the image.
     */
    public static void drawRows(final byte[] data, final int rows, final GraphicsState gs, final PaintTarget target,
                                final PageContext pageContext) {
        final int rowLength = data.length / rows;
        for (int row = 0; row < rows; row++) {
            if (data[row * rowLength] == 0) {
                // image space has y down from the top; the unit square has y up
                fillBand(1f - (row + 1f) / rows, 1f - (float) row / rows, gs, target, pageContext);
            }
        }
    }

    /** Fills the strip of the unit square between y0 and y1. */
    private static void fillBand(final float y0, final float y1, final GraphicsState gs, final PaintTarget target,
                                 final PageContext pageContext) {
        if (!pageContext.isRendering()) {
            return;
        }
        final GeneralPath band = new GeneralPath(new Rectangle2D.Float(0, y0, 1, y1 - y0));
        band.transform(GroupData.toAffine(gs.CTM));
        gs.setFillType(2);
        target.drawPath(new PathObject(band), gs, 70);
    }
}
