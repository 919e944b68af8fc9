/*
 * Image placement under the short name the soft-mask code uses, with the factory that sizes a
 * mask image for a box at the renderer's device resolution.
 */
package org.jpedal.image2;

public class h extends ImagePlacement {

    /** Largest side of an image made for a placement. */
    private static final int MAX_SIDE = 4096;

    public h(final float x, final float y, final float scaleX, final float scaleY, final int width, final int height) {
        super(x, y, scaleX, scaleY, width, height);
    }

    /**
     * The placement of the box bbox (x1 y1 x2 y2, in the space matrix maps onto the page) in an
     * image with one pixel per device pixel of renderer: pixel (0, 0) at the box's (minX, minY),
     * rows towards larger y.
     */
    public static h a(final float[] bbox, final float[][] matrix, final org.jpedal.paint2.f renderer) {
        final float x1 = Math.min(bbox[0], bbox[2]), y1 = Math.min(bbox[1], bbox[3]);
        final float w = Math.max(1e-3f, Math.abs(bbox[2] - bbox[0])), h = Math.max(1e-3f, Math.abs(bbox[3] - bbox[1]));
        final float deviceScale = renderer instanceof org.jpedal.paint2.RenderState
                ? ((org.jpedal.paint2.RenderState) renderer).getScaleFactor() : 1;
        final int pixelW = side(w * Math.hypot(matrix[0][0], matrix[0][1]) * deviceScale);
        final int pixelH = side(h * Math.hypot(matrix[1][0], matrix[1][1]) * deviceScale);
        return new h(x1, y1, pixelW / w, pixelH / h, pixelW, pixelH);
    }

    private static int side(final double pixels) {
        return (int) Math.max(1, Math.min(MAX_SIDE, Math.ceil(pixels)));
    }

    /** getX */
    public float a() {
        return getX();
    }

    /** getY */
    public float b() {
        return getY();
    }

    /** The width in user units. */
    public float c() {
        return getWidth() / Math.abs(getScaleX());
    }

    /** The height in user units. */
    public float d() {
        return getHeight() / Math.abs(getScaleY());
    }

    /** getWidth */
    public int e() {
        return getWidth();
    }

    /** getHeight */
    public int f() {
        return getHeight();
    }
}
