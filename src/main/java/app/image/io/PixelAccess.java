/*
 * Reads single pixels of a BufferedImage as non-premultiplied ARGB. Each subclass reads one
 * storage layout straight from the raster's data buffer; ImageUtils.forImageType picks the class.
 */
package app.image.io;

import java.awt.image.BufferedImage;
import java.awt.image.ComponentSampleModel;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.SampleModel;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;

public abstract class PixelAccess {

    protected final BufferedImage image;

    /** Offset of element (0, 0) in the data buffer, and the distance between rows and pixels. */
    protected final int origin;
    protected final int rowStride;
    protected final int pixelStride;

    protected PixelAccess(final BufferedImage image) {
        this.image = image;

        final WritableRaster raster = image.getRaster();
        final SampleModel model = raster.getSampleModel();
        final int tx = -raster.getSampleModelTranslateX();
        final int ty = -raster.getSampleModelTranslateY();
        final int bufferOffset = raster.getDataBuffer().getOffset();

        if (model instanceof SinglePixelPackedSampleModel) {
            rowStride = ((SinglePixelPackedSampleModel) model).getScanlineStride();
            pixelStride = 1;
            origin = bufferOffset + ty * rowStride + tx;
        } else if (model instanceof ComponentSampleModel) {
            rowStride = ((ComponentSampleModel) model).getScanlineStride();
            pixelStride = ((ComponentSampleModel) model).getPixelStride();
            origin = bufferOffset + ty * rowStride + tx * pixelStride;
        } else if (model instanceof MultiPixelPackedSampleModel) {
            final MultiPixelPackedSampleModel packed = (MultiPixelPackedSampleModel) model;
            rowStride = packed.getScanlineStride();
            pixelStride = packed.getPixelBitStride();
            // bit offset of pixel (0, 0) from the start of its row, plus the first row's element
            origin = (bufferOffset + ty * rowStride) * 8 + packed.getDataBitOffset() + tx * pixelStride;
        } else {
            rowStride = 0;
            pixelStride = 0;
            origin = 0;
        }
    }

    /** The pixel at x, y as non-premultiplied ARGB. */
    public abstract int getRGB(int x, int y);

    /** Element index of pixel x, y in the data buffer (packed and component layouts). */
    protected final int indexOf(final int x, final int y) {
        return origin + y * rowStride + x * pixelStride;
    }

    /** Turns a premultiplied ARGB value into a non-premultiplied one. */
    protected static int unpremultiply(final int argb) {
        final int a = argb >>> 24;
        if (a == 0 || a == 255) {
            return a == 0 ? 0 : argb;
        }
        final int r = Math.min(255, ((argb >> 16 & 0xff) * 255 + a / 2) / a);
        final int g = Math.min(255, ((argb >> 8 & 0xff) * 255 + a / 2) / a);
        final int b = Math.min(255, ((argb & 0xff) * 255 + a / 2) / a);
        return a << 24 | r << 16 | g << 8 | b;
    }
}
