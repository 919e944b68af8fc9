/*
 * Pixel reader for TYPE_INT_ARGB_PRE images (premultiplied 0xAARRGGBB ints).
 */
package app.image.io;

import java.awt.image.BufferedImage;

public class IntArgbPrePixelAccess extends IntArgbPixelAccess {

    public IntArgbPrePixelAccess(final BufferedImage image) {
        super(image);
    }

    @Override
    public int getRGB(final int x, final int y) {
        return unpremultiply(super.getRGB(x, y));
    }
}
