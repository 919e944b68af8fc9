/*
 * Pixel reader for TYPE_INT_BGR images (0x00BBGGRR ints, always opaque).
 */
package app.image.io;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

/**
 * Reads a pixel from the int at indexOf(x, y), swapping its red and blue bytes and forcing alpha
 * to 255.
 */
public class IntBgrPixelAccess extends PixelAccess {

    private final int[] data;

    public IntBgrPixelAccess(final BufferedImage image) {
        super(image);
        data = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
    }

    @Override
    public int getRGB(final int x, final int y) {
        final int value = data[indexOf(x, y)];
        // E.g. 0x00332211 gives 0xFF112233; the top byte is dropped.
        return 0xff000000 | (value & 0xff) << 16 | value & 0xff00 | value >> 16 & 0xff;
    }
}
