/*
 * Fills the device rectangles Java2D asks a shading context for: each pixel centre is taken to page
 * space and then to shading space, coloured there by the context (or given the /Background colour
 * where it paints nothing, for shading patterns), cut to the shading's /BBox and faded by a
 * luminosity soft mask when one is set.
 */
package app.shading.mesh;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import org.jpedal.n.d.ag;

final class ShadingRaster {

    /** The colour of a shading at a point of shading space, as ARGB; 0 where it paints nothing. */
    interface Source {
        int colorAt(float x, float y);
    }

    /** x min, y min, x max, y max of /BBox in shading space, or null. */
    private final float[] bbox;

    /** /Background as opaque ARGB (0 without one), and whether it is painted. */
    private final int background;
    private boolean backgroundPainted;

    private BufferedImage mask;

    /** Page-space point of the mask image's first pixel, and mask pixels per page unit. */
    private float maskX, maskY, maskScale = 1;

    ShadingRaster(final ag shading, final org.jpedal.a.k colorSpace) {
        final float[] box = shading.getFloatArray(303185736); // BBox
        bbox = box == null || box.length < 4 ? null : new float[]{Math.min(box[0], box[2]), Math.min(box[1], box[3]),
            Math.max(box[0], box[2]), Math.max(box[1], box[3])};
        final float[] components = shading.getFloatArray(1921025959); // Background
        int rgb = 0;
        if (components != null && colorSpace != null) {
            colorSpace.setColor(components);
            rgb = colorSpace.getColor().getRGB() | 0xff000000;
        }
        background = rgb;
    }

    /** Paints /Background where the shading paints nothing (shading patterns; sh ignores it). */
    void paintBackground() {
        backgroundPainted = true;
    }

    /** A soft-mask image whose luminosity scales the alpha; pixel (0,0) is at page point (x, y). */
    void setMask(final BufferedImage image, final float x, final float y, final float scale) {
        mask = image;
        maskX = x;
        maskY = y;
        maskScale = scale > 0 ? scale : 1;
    }

    /** The w x h pixels at device (x, y); toPage maps device to page space, toShading page to shading. */
    Raster paint(final int x, final int y, final int w, final int h, final float[][] toPage, final float[][] toShading,
                 final Source source) {
        final float[][] m = org.jpedal.bytes.GroupData.multiply(toPage, toShading);
        final int[] pixels = new int[w * h];
        for (int j = 0, i = 0; j < h; j++) {
            final float dy = y + j + 0.5f;
            for (int k = 0; k < w; k++, i++) {
                final float dx = x + k + 0.5f;
                final float sx = m[0][0] * dx + m[1][0] * dy + m[2][0];
                final float sy = m[0][1] * dx + m[1][1] * dy + m[2][1];
                if (bbox != null && (sx < bbox[0] || sx > bbox[2] || sy < bbox[1] || sy > bbox[3])) {
                    continue;
                }
                int argb = source.colorAt(sx, sy);
                if (argb == 0 && backgroundPainted) {
                    argb = background;
                }
                if (mask != null && argb != 0) {
                    argb = applyMask(argb, toPage[0][0] * dx + toPage[1][0] * dy + toPage[2][0],
                        toPage[0][1] * dx + toPage[1][1] * dy + toPage[2][1]);
                }
                pixels[i] = argb;
            }
        }
        final WritableRaster raster = ColorModel.getRGBdefault().createCompatibleWritableRaster(w, h);
        raster.setDataElements(0, 0, w, h, pixels);
        return raster;
    }

    /** argb with its alpha scaled by the mask luminosity at page point (px, py); 0 off the mask. */
    private int applyMask(final int argb, final float px, final float py) {
        final int mx = (int) Math.floor((px - maskX) * maskScale), my = (int) Math.floor((py - maskY) * maskScale);
        if (mx < 0 || my < 0 || mx >= mask.getWidth() || my >= mask.getHeight()) {
            return 0;
        }
        final int p = mask.getRGB(mx, my);
        final int lum = (int) (0.3f * ((p >> 16) & 255) + 0.59f * ((p >> 8) & 255) + 0.11f * (p & 255)) * (p >>> 24) / 255;
        return ((argb >>> 24) * lum / 255) << 24 | (argb & 0xffffff);
    }
}
