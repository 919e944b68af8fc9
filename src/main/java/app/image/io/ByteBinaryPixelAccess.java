/*
 * Pixel reader for TYPE_BYTE_BINARY images (1, 2 or 4 bit palette indexes packed into bytes,
 * leftmost pixel in the high bits).
 */
package app.image.io;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;

public class ByteBinaryPixelAccess extends PixelAccess {

    private final byte[] data;
    private final IndexColorModel palette;

    public ByteBinaryPixelAccess(final BufferedImage image) {
        super(image);
        data = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        palette = (IndexColorModel) image.getColorModel();
    }

    @Override
    public int getRGB(final int x, final int y) {
        // origin is a bit position here, rowStride is in bytes and pixelStride in bits
        final int bit = origin + y * rowStride * 8 + x * pixelStride;
        final int shift = 8 - pixelStride - (bit & 7);
        final int index = (data[bit >> 3] & 0xff) >> shift & (1 << pixelStride) - 1;
        return palette.getRGB(index);
    }
}
