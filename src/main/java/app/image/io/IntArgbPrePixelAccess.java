/*
 * Pixel reader for TYPE_INT_ARGB_PRE images (premultiplied 0xAARRGGBB ints).
 */
package app.image.io;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

public class IntArgbPrePixelAccess extends PixelAccess {

    private final int[] data;

    public IntArgbPrePixelAccess(final BufferedImage image) {
        super(image);
        data = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
    }

    @Override
    public int getRGB(final int x, final int y) {
        final int value = data[indexOf(x, y)];
        return unpremultiply(value);
    }
}
