/*
 * Pixel reader for TYPE_4BYTE_ABGR_PRE images (premultiplied alpha, blue, green, red bytes).
 */
package app.image.io;

import java.awt.image.BufferedImage;

public class FourByteAbgrPrePixelAccess extends FourByteAbgrPixelAccess {

    public FourByteAbgrPrePixelAccess(final BufferedImage image) {
        super(image);
    }

    @Override
    public int getRGB(final int x, final int y) {
        return unpremultiply(super.getRGB(x, y));
    }
}
