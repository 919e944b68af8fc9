/*
 * Pixel reader for TYPE_BYTE_GRAY images (one grey byte per pixel, converted like getRGB does).
 */
package app.image.io;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferByte;

public class ByteGrayPixelAccess extends PixelAccess {

    private final byte[] data;

    /** ARGB for each of the 256 grey levels. */
    private final int[] levels = new int[256];

    public ByteGrayPixelAccess(final BufferedImage image) {
        super(image);
        data = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        final ColorModel model = image.getColorModel();
        for (int level = 0; level < 256; level++) {
            levels[level] = model.getRGB(new byte[]{(byte) level});
        }
    }

    @Override
    public int getRGB(final int x, final int y) {
        return levels[data[indexOf(x, y)] & 0xff];
    }
}
