/*
 * Pixel reader for any other image type, through BufferedImage.getRGB.
 */
package app.image.io;

import java.awt.image.BufferedImage;

public class GenericPixelAccess extends PixelAccess {

    public GenericPixelAccess(final BufferedImage image) {
        super(image);
    }

    @Override
    public int getRGB(final int x, final int y) {
        return image.getRGB(x, y);
    }
}
