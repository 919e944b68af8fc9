/*
 * Where content rendered into an offscreen image comes from: the user-space origin (x, y) that
 * maps to the image's top-left corner, the scales from user space to pixels, and the image size.
 */
package org.jpedal.image2;

public class ImagePlacement {

    private final float x, y, scaleX, scaleY;
    private final int width, height;

    public ImagePlacement(final float x, final float y, final float scaleX, final float scaleY, final int width, final int height) {
        this.x = x;
        this.y = y;
        this.scaleX = scaleX;
        this.scaleY = scaleY;
        this.width = width;
        this.height = height;
    }

    /**
     * The placement that draws the box (x1 y1 x2 y2 in user space) into a width x height image,
     * its top edge at the image's top row.
     */
    public static ImagePlacement fitBox(final float[] box, final int width, final int height) {
        final float x1 = Math.min(box[0], box[2]), x2 = Math.max(box[0], box[2]);
        final float y1 = Math.min(box[1], box[3]), y2 = Math.max(box[1], box[3]);
        return new ImagePlacement(x1, y2, width / Math.max(1e-6f, x2 - x1), -height / Math.max(1e-6f, y2 - y1), width, height);
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getScaleX() {
        return scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
