/*
 * A paint that places an image: the image is stretched over a viewport rectangle and that
 * rectangle is mapped onto the page by a matrix (3x3, row-vector convention). Pixel (0, 0) lies
 * at the viewport's (x, y) corner and rows go towards larger y. The soft-mask code fills paths
 * with it.
 */
package org.jpedal.paint;

import java.awt.Graphics2D;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;

import org.jpedal.bytes.GroupData;
import org.jpedal.objects.GraphicsState;

public class v implements ColorSpec {

    private final BufferedImage image;
    /** Image pixels onto page space. */
    private final AffineTransform imageToPage;

    public v(final BufferedImage image, final Rectangle2D.Float viewport, final float[][] matrix) {
        this.image = image;
        imageToPage = GroupData.toAffine(matrix);
        imageToPage.translate(viewport.x, viewport.y);
        imageToPage.scale(viewport.width / image.getWidth(), viewport.height / image.getHeight());
    }

    @Override
    public PaintContext createContext(final ColorModel cm, final Rectangle deviceBounds, final Rectangle2D userBounds,
                                      final AffineTransform xform, final RenderingHints hints) {
        final AffineTransform imageToDevice = new AffineTransform(xform);
        imageToDevice.concatenate(imageToPage);
        return new PaintContext() {
            @Override
            public void dispose() {
            }

            @Override
            public ColorModel getColorModel() {
                return ColorModel.getRGBdefault();
            }

            @Override
            public Raster getRaster(final int x, final int y, final int w, final int h) {
                final BufferedImage tile = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
                final Graphics2D g = tile.createGraphics();
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.translate(-x, -y);
                g.drawImage(image, imageToDevice, null);
                g.dispose();
                return tile.getRaster();
            }
        };
    }

    @Override
    public int getTransparency() {
        return Transparency.TRANSLUCENT;
    }

    /** The colour of the image's first pixel, as a representative. */
    @Override
    public int getRGB() {
        return image.getRGB(0, 0);
    }

    @Override
    public void applyHints(final GraphicsState gs) {
    }

    /** The placement is fixed when the paint is made. */
    @Override
    public void setTransform(final float[][] transform) {
    }

    @Override
    public boolean supportsTiling() {
        return false;
    }

    @Override
    public boolean isOpaque() {
        return false;
    }
}
