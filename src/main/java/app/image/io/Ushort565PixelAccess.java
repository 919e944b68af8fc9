/*
 * Pixel reader for TYPE_USHORT_565_RGB images (5 bits red, 6 green, 5 blue).
 */
package app.image.io;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferUShort;

public class Ushort565PixelAccess extends PixelAccess {

    private final short[] data;

    public Ushort565PixelAccess(final BufferedImage image) {
        super(image);
        data = ((DataBufferUShort) image.getRaster().getDataBuffer()).getData();
    }

    @Override
    public int getRGB(final int x, final int y) {
        final int value = data[indexOf(x, y)] & 0xffff;
        final int r = value >> 11 & 31;
        // Green is the 6-bit field in bits 5 to 10, and red takes bits 11 to 15.
        final int g = value >> 5 & 63;
        final int b = value & 31;
        // Green shifts left 2 and copies its top 2 bits, so 63 gives 252|3 = 255. Red and blue
        // widen from 5 bits as in the 555 reader.
        return 0xff000000 | (r << 3 | r >> 2) << 16 | (g << 2 | g >> 4) << 8 | (b << 3 | b >> 2);
    }
}
