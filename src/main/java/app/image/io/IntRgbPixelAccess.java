/*
 * Pixel reader for TYPE_INT_RGB images (0x00RRGGBB ints, always opaque).
 */
package app.image.io;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

/**
 * Reads a pixel as the int at indexOf(x, y) with alpha forced to 255, as this layout stores no
 * alpha.
 */
public class IntRgbPixelAccess extends PixelAccess {

    private final int[] data;

    public IntRgbPixelAccess(final BufferedImage image) {
        super(image);
        data = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
    }

    @Override
    public int getRGB(final int x, final int y) {
        final int value = data[indexOf(x, y)];
        // E.g. 0x00112233 becomes 0xFF112233.
        return 0xff000000 | value;
    }
}
