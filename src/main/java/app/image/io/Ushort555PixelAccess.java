/*
 * Pixel reader for TYPE_USHORT_555_RGB images (5 bits each for red, green and blue).
 */
package app.image.io;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;

public class Ushort555PixelAccess extends PixelAccess {

    private final short[] data;

    public Ushort555PixelAccess(final BufferedImage image) {
        super(image);
        data = ((DataBufferUShort) image.getRaster().getDataBuffer()).getData();
    }

    @Override
    public int getRGB(final int x, final int y) {
        // Masking with 0xffff undoes the sign extension of the short, so the top red bit isn't
        // smeared into the higher bits.
        final int value = data[indexOf(x, y)] & 0xffff;
        final int r = value >> 10 & 31;
        final int g = value >> 5 & 31;
        final int b = value & 31;
        // Each 5-bit field widens to 8 bits by shifting left 3 and copying its top 3 bits into the
        // low ones: 31 gives 248|7 = 255 and 0 gives 0. Alpha is always opaque.
        return 0xff000000 | (r << 3 | r >> 2) << 16 | (g << 3 | g >> 2) << 8 | (b << 3 | b >> 2);
    }
}
