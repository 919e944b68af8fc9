/*
 * Alias of ImagePlacement under the name the soft-mask code uses.
 */
package org.jpedal.image2;

public class h extends ImagePlacement {

    public h(final float x, final float y, final float scaleX, final float scaleY, final int width, final int height) {
        super(x, y, scaleX, scaleY, width, height);
    }
}
