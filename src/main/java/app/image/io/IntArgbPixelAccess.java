/*
 * Pixel reader for TYPE_INT_ARGB images (0xAARRGGBB ints).
 */
package app.image.io;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

/**
 * Reads a pixel as the int at indexOf(x, y) in the raster's int buffer, returned as stored;
 * IntArgbPrePixelAccess unpremultiplies this same value.
 */
public class IntArgbPixelAccess extends PixelAccess {

    private final int[] data;

    public IntArgbPixelAccess(final BufferedImage image) {
        super(image);
        data = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
    }

    @Override
    public int getRGB(final int x, final int y) {
        final int value = data[indexOf(x, y)];
        return value;
    }
}
