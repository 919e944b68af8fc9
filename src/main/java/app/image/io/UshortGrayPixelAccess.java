/*
 * Pixel reader for TYPE_USHORT_GRAY images (16-bit grey, converted like getRGB does).
 */
package app.image.io;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferUShort;

public class UshortGrayPixelAccess extends PixelAccess {

    private final short[] data;
    private final ColorModel model;

    public UshortGrayPixelAccess(final BufferedImage image) {
        super(image);
        data = ((DataBufferUShort) image.getRaster().getDataBuffer()).getData();
        model = image.getColorModel();
    }

    @Override
    public int getRGB(final int x, final int y) {
        // The sample goes through the image's colour model instead of a shift, so the grey value
        // is converted as BufferedImage.getRGB converts it. A one-element array is made for each
        // pixel.
        return model.getRGB(new short[]{data[indexOf(x, y)]});
    }
}
