/*
 * Pixel reader for TYPE_BYTE_INDEXED images (one palette index byte per pixel).
 */
package app.image.io;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;

/**
 * Reads a pixel as the palette entry for its index byte, found at indexOf(x, y) in the raster's
 * byte buffer.
 */
public class ByteIndexedPixelAccess extends PixelAccess {

    private final byte[] data;
    private final IndexColorModel palette;

    public ByteIndexedPixelAccess(final BufferedImage image) {
        super(image);
        data = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        palette = (IndexColorModel) image.getColorModel();
    }

    @Override
    public int getRGB(final int x, final int y) {
        // Masking turns signed bytes back into indexes 128..255, e.g. byte -1 into 255.
        return palette.getRGB(data[indexOf(x, y)] & 0xff);
    }
}
