/*
 * Decodes image XObjects into BufferedImages. Placeholder: nothing is decoded yet; decodeImage and
 * decode return null (the inspector then says "Cannot load image") until the rendering work
 * decodes images here.
 */
package org.jpedal.parser.image;

import java.awt.image.BufferedImage;

import org.jpedal.image2.ImageData;
import org.jpedal.objects.ColorResources;
import org.jpedal.objects.FontResources;
import org.jpedal.objects.dictionary.PageInfo;
import org.jpedal.paint.ImageParams;
import org.jpedal.parser.ImageOptions;
import org.jpedal.parser.ImageOutput;
import org.jpedal.reader.ResourceCache;

public final class ImageDecoder {

    public ImageDecoder(final ResourceCache resourceCache, final Object renderer, final Object pageData,
                        final FontResources fontResources, final ColorResources colorResources, final Object settings) {
    }

    public void setImageOptions(final ImageOptions imageOptions) {
    }

    public void setImageOutput(final ImageOutput imageOutput) {
    }

    /// The image of {@code imageObject} from its stream data; null until image decoding exists
    public BufferedImage decodeImage(final PageInfo imageObject, final Object graphicsState, final byte[] streamData,
                                     final Object name) {
        return null;
    }

    /// The image of {@code w} x {@code h} samples of {@code bitsPerComponent} bits; null until image decoding exists
    public static BufferedImage decode(final boolean toBufferedImage, final byte[] data, final int w, final int h,
                                       final ImageData imageData, final int bitsPerComponent, final ImageParams imageParams,
                                       final byte[] decodedQuicktime) {
        return null;
    }
}
