/*
 * Pixel reader for TYPE_4BYTE_ABGR images (alpha, blue, green, red bytes).
 */
package app.image.io;

import java.awt.image.BufferedImage;
import java.awt.image.ComponentSampleModel;
import java.awt.image.DataBufferByte;

public class FourByteAbgrPixelAccess extends PixelAccess {

    private final byte[] data;

    /** Byte offsets of the red, green, blue (and alpha) samples within one pixel. */
    private final int[] bandOffsets;

    public FourByteAbgrPixelAccess(final BufferedImage image) {
        super(image);
        data = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        bandOffsets = ((ComponentSampleModel) image.getRaster().getSampleModel()).getBandOffsets();
    }

    @Override
    public int getRGB(final int x, final int y) {
        final int index = indexOf(x, y);
        return (data[index + bandOffsets[3]] & 0xff) << 24 | (data[index + bandOffsets[0]] & 0xff) << 16
                | (data[index + bandOffsets[1]] & 0xff) << 8 | data[index + bandOffsets[2]] & 0xff;
    }
}
