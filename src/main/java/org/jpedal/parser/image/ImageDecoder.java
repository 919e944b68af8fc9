/*
 * Decodes image XObjects and inline images into BufferedImages, for page rendering and for Show
 * Image: samples of 1, 2, 4, 8 or 16 bits through the image's colour space and /Decode array,
 * DCTDecode through ImageIO, stencil masks, colour-key masks, and /Mask and /SMask images (or the
 * opacity channel of JPX and JPEG XL data) joined with app.image.ImageUtils.composeImage. CCITT
 * data is not decoded.
 */
package org.jpedal.parser.image;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.stream.ImageInputStream;

import app.image.ImageUtils;
import org.jpedal.bytes.LogWriter;
import org.jpedal.image2.ImageData;
import org.jpedal.io.filter.StreamFilters;
import org.jpedal.n.d.ag;
import org.jpedal.objects.ColorResources;
import org.jpedal.objects.FontResources;
import org.jpedal.objects.GraphicsState;
import org.jpedal.objects.dictionary.PageInfo;
import org.jpedal.paint.ImageParams;
import org.jpedal.paint.ImageParamsFactory;
import org.jpedal.parser.ImageOptions;
import org.jpedal.parser.ImageOutput;
import org.jpedal.reader.ResourceCache;
import org.jpedal.resources.ImageConverter;

public final class ImageDecoder {

    private static final int COLOR_SPACE = 2087749783;
    private static final int IMAGE_MASK = 1516403337;
    private static final int MASK = 489767739;
    private static final int SMASK = 489767774;
    private static final int SMASK_IN_DATA = 1469020832;
    private static final int WIDTH = 959726687;
    private static final int HEIGHT = 959926393;
    private static final int DEVICE_GRAY = 1568372915;
    private static final int DECODE_PARMS = 1888135062;
    private static final int JBIG2_GLOBALS = 1314558361;

    private final ResourceCache resourceCache;

    /** Only resourceCache is used (to read colour spaces and /Mask and /SMask streams). */
    public ImageDecoder(final ResourceCache resourceCache, final Object renderer, final Object pageData,
                        final FontResources fontResources, final ColorResources colorResources, final Object settings) {
        this.resourceCache = resourceCache;
    }

    /** No image options exist yet. */
    public void setImageOptions(final ImageOptions imageOptions) {
    }

    /** No image output exists yet. */
    public void setImageOutput(final ImageOutput imageOutput) {
    }

    /**
     * The image of imageObject (an image XObject, or an inline image dictionary with full key,
     * colour-space and filter names) from streamData, its stream with the non-image filters
     * undone. A stencil mask (/ImageMask) comes back as a TYPE_INT_ARGB image in the fill colour of
     * graphicsState (black without one) where it paints, clear elsewhere. Masked images come back
     * with alpha. name (the resource name) is not used. Null when the image cannot be decoded (CCITT
     * data, an unknown colour space).
     */
    public BufferedImage decodeImage(final PageInfo imageObject, final Object graphicsState, byte[] streamData,
                                     final Object name) {
        if (streamData == null) {
            return null;
        }
        String codec = imageCodec(imageObject);
        if ("JBIG2Decode".equals(codec)) {
            // decoded to 1-bit samples, the image goes on as an unfiltered one
            streamData = readJbig2(imageObject, streamData);
            if (streamData == null) {
                return null;
            }
            codec = null;
        }
        if (codec != null && !isJpeg(codec) && !codec.equals("JPXDecode") && !codec.equals("JXLDecode")) {
            LogWriter.logMessage("Image filter " + codec + " is not decoded yet");
            return null;
        }
        final ImageData image = new ImageData(imageObject, streamData);
        final int w = image.getWidth();
        final int h = image.getHeight();
        if (w <= 0 || h <= 0) {
            return null;
        }
        if (imageObject.getBoolean(IMAGE_MASK)) {
            final int rgb = graphicsState instanceof GraphicsState
                    ? ((GraphicsState) graphicsState).fillColorSpace.getColor().getRGB() : 0;
            return stencil(streamData, w, h, image.isInverted(), 0xff000000 | rgb);
        }
        final ImageData opacity = new ImageData(imageObject, null);
        if (codec != null && !(isJpeg(codec) ? readJpeg(image) : readCodec(codec, image, opacity))) {
            return null;
        }
        // JPX and JPEG XL data may carry their own colour space: then the colour channel count picks one
        final byte[] colorSpace = imageObject.getRawValue(COLOR_SPACE) != null || codec == null || isJpeg(codec)
                ? imageObject.getRawValue(COLOR_SPACE) : DEFAULT_SPACES[image.getColorSpaceType()].getBytes(StandardCharsets.ISO_8859_1);
        final ImageParams cs = ImageParamsFactory.create(resourceCache, ImageParamsFactory.toArray(resourceCache, colorSpace));
        if (cs == null) {
            LogWriter.logMessage("No colour space for image " + imageObject.getObjectRef());
            return null;
        }
        // a soft mask wins over /Mask; /Mask is a stencil mask stream or a colour-key array
        final boolean soft = imageObject.getRawValue(SMASK) != null;
        final ag mask = readMask(imageObject, soft ? SMASK : MASK);
        if (mask != null && cs instanceof org.jpedal.a.k) {
            return compose(image, mask, !soft, (org.jpedal.a.k) cs);
        }
        // the opacity channel of JPEG XL data, or of JPX data with /SMaskInData 1 or 2, is the soft mask
        if (opacity.getData2() != null && cs instanceof org.jpedal.a.k
                && (codec.equals("JXLDecode") || imageObject.getInt(SMASK_IN_DATA) > 0)) {
            return compose(image, opacity, new ag((String) null), (org.jpedal.a.k) cs);
        }
        final BufferedImage decoded = decode(true, image.getData2(), w, h, image, image.getBitsPerComponent(), cs, null);
        final int[] colorKey = imageObject.getIntArray(MASK);
        if (decoded == null || colorKey == null || codec != null) {
            return decoded;
        }
        return applyColorKey(decoded, colorKey, streamData, image.getBitsPerComponent(), cs.getComponentCount());
    }

    /**
     * The image of w x h samples of bitsPerComponent bits in imageParams, with the /Decode array of
     * imageData applied; RGBA bytes when imageData has a soft mask. decodedSamples, when not
     * null, holds 8-bit samples already decoded by an image filter and is used instead of data.
     * toBufferedImage is not used: an image is always made. data itself is left unchanged.
     */
    public static BufferedImage decode(final boolean toBufferedImage, final byte[] data, final int w, final int h,
                                       final ImageData imageData, final int bitsPerComponent, final ImageParams imageParams,
                                       final byte[] decodedSamples) {
        byte[] samples = decodedSamples != null ? decodedSamples : data;
        int bpc = decodedSamples != null ? 8 : bitsPerComponent;
        final int comps = imageParams.getComponentCount();
        final float[] decodeArray = imageData.getDecodeArray();
        final boolean hasMap = imageParams.getIndexMap() != null;
        final float max = hasMap ? (1 << bpc) - 1 : 1;
        if (!imageData.getHasSoftMask() && decodeArray != null && !hasDecode(decodeArray, 0, max)) {
            if (hasDecode(decodeArray, max, 0)) {
                // [max 0] for every component: each sample becomes max - sample
                samples = samples.clone();
                for (int i = 0; i < samples.length; i++) {
                    samples[i] ^= (byte) 0xff;
                }
            } else if (!hasMap) {
                final byte[] bytes = ImageConverter.to8Bit(comps, bpc, w, h, samples);
                final BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                final byte[] rgb = pad(imageParams.convertToRGB(bytes, w, h, decodeArray), w * h * 3);
                image.setData(ImageConverter.createRaster(rgb, w, h));
                return image;
            }
        }
        // the packed 1-bit path is for grey data only
        if (bpc == 1 && !hasMap && imageParams.getColorSpaceId() != DEVICE_GRAY) {
            samples = ImageConverter.to8Bit(comps, 1, w, h, samples);
            bpc = 8;
        }
        imageData.setData(samples);
        imageData.setWidth(w);
        imageData.setHeight(h);
        imageData.setBitsPerComponent(bpc);
        imageData.setColorSpaceType(comps);
        return ImageData.decodeImage(imageParams, imageData);
    }

    /** True when every pair of the /Decode array is [min max]. */
    private static boolean hasDecode(final float[] decode, final float min, final float max) {
        for (int i = 0; i + 1 < decode.length; i += 2) {
            if (decode[i] != min || decode[i + 1] != max) {
                return false;
            }
        }
        return true;
    }

    /** data lengthened with zeros to length bytes. */
    private static byte[] pad(final byte[] data, final int length) {
        return data.length >= length ? data : java.util.Arrays.copyOf(data, length);
    }

    /** The first image filter (DCT, JPX, JBIG2, CCITT, JPEG XL) of obj, or null. */
    private static String imageCodec(final PageInfo obj) {
        for (final String filter : StreamFilters.getFilters(obj)) {
            if (StreamFilters.isImageFilter(filter)) {
                return filter;
            }
        }
        return null;
    }

    private static boolean isJpeg(final String filter) {
        return filter.equals("DCTDecode") || filter.equals("DCT");
    }

    /** The /SMask or /Mask stream of obj read as a dictionary (with its stream), or null. */
    private ag readMask(final PageInfo obj, final int key) {
        final byte[] ref = obj.getRawValue(key);
        if (ref == null || ref.length == 0 || ref[0] < '0' || ref[0] > '9') {
            return null;
        }
        final ag mask = new ag(new String(ref, java.nio.charset.StandardCharsets.ISO_8859_1).trim());
        resourceCache.readObject(mask);
        return mask.getStatus() == PageInfo.STATUS_DICTIONARY ? mask : null;
    }

    /**
     * The image joined with its soft mask, or with its stencil /Mask when explicit is set (where
     * the stencil would paint, the image shows).
     */
    private BufferedImage compose(final ImageData image, final ag maskObj, final boolean explicit, final org.jpedal.a.k cs) {
        byte[] maskData = resourceCache.readStream(maskObj, false, true, false, false, false,
                maskObj.getObjectKey(resourceCache.getDecryption()));
        final ImageData mask = new ImageData(maskObj, maskData == null ? new byte[0] : maskData);
        final String codec = imageCodec(maskObj);
        if (codec != null && !(isJpeg(codec) && readJpeg(mask))) {
            LogWriter.logMessage("Mask filter " + codec + " is not decoded yet");
            return decode(true, image.getData2(), image.getWidth(), image.getHeight(), image, image.getBitsPerComponent(), cs, null);
        }
        if (explicit) {
            // composeImage reads samples as alpha: a stencil's paint bit 0 becomes 1
            mask.setBitsPerComponent(1);
            maskData = mask.getData2().clone();
            for (int i = 0; i < maskData.length; i++) {
                maskData[i] ^= (byte) 0xff;
            }
            mask.setData(maskData);
        }
        return compose(image, mask, maskObj, cs);
    }

    /** The image joined with the 8-bit or 1-bit alpha samples of mask, maskObj giving its /Matte and /Decode. */
    private BufferedImage compose(final ImageData image, final ImageData mask, final ag maskObj, final org.jpedal.a.k cs) {
        final ag size = new ag((String) null);
        final byte[] rgba = ImageUtils.composeImage(image, mask, mask.getData2(), size, maskObj, cs, 1, new int[3]);
        image.setHasSoftMask(true);
        return decode(true, rgba, size.getInt(WIDTH), size.getInt(HEIGHT), image, 8, cs, null);
    }

    /** The JBIG2 data of obj, with its /JBIG2Globals, as PDF 1-bit samples (0 black); null, logged, when unreadable. */
    private byte[] readJbig2(final PageInfo obj, final byte[] data) {
        try {
            final PageInfo parms = obj.getDict(DECODE_PARMS);
            final byte[] globalsRef = parms == null ? null : parms.getRawValue(JBIG2_GLOBALS);
            byte[] globals = null;
            if (globalsRef != null) {
                final PageInfo globalsObject = new PageInfo(new String(globalsRef, StandardCharsets.ISO_8859_1).trim());
                resourceCache.readObject(globalsObject);
                globals = resourceCache.readStream(globalsObject, false, true, false, false, false,
                        globalsObject.getObjectKey(resourceCache.getDecryption()));
            }
            final org.jpedal.jbig2.Jbig2PageDecoder decoder = new org.jpedal.jbig2.Jbig2PageDecoder();
            decoder.setData(data);
            decoder.decodeStream(new org.jpedal.jbig2.Jbig2Input(globals));
            return decoder.getPageImage(1).toPdfSamples();
        } catch (final Exception ex) {
            LogWriter.logMessage("JBIG2Decode image not read: " + ex.getMessage());
            return null;
        }
    }

    /** Colour spaces by component count for JPX and JPEG XL data without /ColorSpace. */
    private static final String[] DEFAULT_SPACES = {null, "/DeviceGray", null, "/DeviceRGB", "/DeviceCMYK"};

    /**
     * Replaces the JPX or JPEG XL data of image by its 8-bit interleaved colour samples (the colour
     * channel count kept as its colour-space type), and sets the 8-bit samples of its opacity
     * channel, if any, as the data of opacity; false, logged, when they cannot be read.
     */
    private static boolean readCodec(final String codec, final ImageData image, final ImageData opacity) {
        try {
            final int comps;
            final byte[] samples;
            byte[] alpha = null;
            if (codec.equals("JPXDecode")) {
                final boolean[] hasAlpha = new boolean[1];
                final Raster raster = app.codec.jpeg2000.JpxDecoder.decodeRaster(image.getData2(), hasAlpha);
                final int bands = raster.getNumBands();
                comps = bands - (hasAlpha[0] ? 1 : 0);
                image.setWidth(raster.getWidth());
                image.setHeight(raster.getHeight());
                final int[] pixels = raster.getPixels(0, 0, raster.getWidth(), raster.getHeight(), (int[]) null);
                samples = new byte[pixels.length / bands * comps];
                alpha = hasAlpha[0] ? new byte[pixels.length / bands] : null;
                for (int i = 0, j = 0; i < pixels.length; i++) {
                    if (i % bands < comps) {
                        samples[j++] = (byte) pixels[i];
                    } else {
                        alpha[i / bands] = (byte) pixels[i];
                    }
                }
            } else {
                // the size is the image dictionary's
                final app.codec.ImageDecoder jxl = new app.codec.ImageDecoder();
                samples = jxl.decodeBytes(image.getData2());
                alpha = jxl.getAlpha();
                comps = jxl.getColorType() == 16 ? 1 : 3;
            }
            if (comps >= DEFAULT_SPACES.length || DEFAULT_SPACES[comps] == null) {
                LogWriter.logMessage(codec + " image with " + comps + " components not drawn");
                return false;
            }
            image.setData(samples);
            image.setBitsPerComponent(8);
            image.setColorSpaceType(comps);
            opacity.setData(alpha);
            opacity.setWidth(image.getWidth());
            opacity.setHeight(image.getHeight());
            opacity.setBitsPerComponent(8);
            return true;
        } catch (final Exception ex) {
            LogWriter.logMessage(codec + " image not read: " + ex.getMessage());
            return false;
        }
    }

    /**
     * Replaces the JPEG data of image with its 8-bit samples (components interleaved), as
     * ImageIO reads them. Four-component data is taken as stored (Adobe CMYK stays inverted, as a
     * /Decode array may undo), and YCCK data (Adobe transform 2) is turned back into that CMYK.
     * False when ImageIO cannot read it.
     */
    private static boolean readJpeg(final ImageData image) {
        final Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("jpeg");
        if (!readers.hasNext()) {
            return false;
        }
        final ImageReader reader = readers.next();
        try (ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(image.getData2()))) {
            reader.setInput(in);
            // CMYK and YCCK data (no raw image type) are read as they are stored, other data as RGB or grey
            final ImageTypeSpecifier rawType = reader.getRawImageType(0);
            final Raster raster = rawType == null || rawType.getNumBands() == 4
                    ? reader.readRaster(0, null) : reader.read(0).getRaster();
            final int w = raster.getWidth();
            final int h = raster.getHeight();
            final int[] pixels = raster.getPixels(0, 0, w, h, (int[]) null);
            final byte[] samples = new byte[pixels.length];
            final boolean ycck = raster.getNumBands() == 4 && adobeTransform(image.getData2()) == 2;
            for (int i = 0; i < pixels.length; i += raster.getNumBands()) {
                if (ycck) {
                    final float y = pixels[i];
                    final float cb = pixels[i + 1] - 128;
                    final float cr = pixels[i + 2] - 128;
                    pixels[i] = 255 - clamp(y + 1.402f * cr);
                    pixels[i + 1] = 255 - clamp(y - 0.344136f * cb - 0.714136f * cr);
                    pixels[i + 2] = 255 - clamp(y + 1.772f * cb);
                }
                for (int b = 0; b < raster.getNumBands(); b++) {
                    samples[i + b] = (byte) pixels[i + b];
                }
            }
            image.setData(samples);
            image.setWidth(w);
            image.setHeight(h);
            image.setBitsPerComponent(8);
            return true;
        } catch (final Exception ex) {
            LogWriter.logMessage("JPEG image not read: " + ex.getMessage());
            return false;
        } finally {
            reader.dispose();
        }
    }

    private static int clamp(final float v) {
        return v < 0 ? 0 : v > 255 ? 255 : Math.round(v);
    }

    /** The transform byte of the JPEG's Adobe APP14 segment, -1 without one. */
    private static int adobeTransform(final byte[] jpeg) {
        int p = 2;
        while (p + 4 < jpeg.length && (jpeg[p] & 0xff) == 0xff) {
            final int marker = jpeg[p + 1] & 0xff;
            final int length = (jpeg[p + 2] & 0xff) << 8 | jpeg[p + 3] & 0xff;
            if (marker == 0xee && length >= 12 && p + 15 < jpeg.length && jpeg[p + 4] == 'A' && jpeg[p + 5] == 'd') {
                return jpeg[p + 15];
            }
            if (marker == 0xda) {
                break;
            }
            p += 2 + length;
        }
        return -1;
    }

    /**
     * A TYPE_INT_ARGB stencil mask from 1-bit samples, argb where sample 0 paints (1 with an
     * inverted /Decode).
     */
    private static BufferedImage stencil(final byte[] data, final int w, final int h, final boolean inverted, final int argb) {
        final BufferedImage mask = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        final int[] pixels = ((DataBufferInt) mask.getRaster().getDataBuffer()).getData();
        final int rowBits = (w + 7) >> 3 << 3;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                if ((ImageConverter.readSample(data, y * rowBits + x, 1) == 0) != inverted) {
                    pixels[y * w + x] = argb;
                }
            }
        }
        return mask;
    }

    /**
     * image with pixels made clear whose raw samples all lie in the ranges of the colour-key
     * array key (min and max per component).
     */
    private static BufferedImage applyColorKey(final BufferedImage image, final int[] key, final byte[] data,
                                               final int bpc, final int comps) {
        final int w = image.getWidth();
        final int h = image.getHeight();
        final BufferedImage masked = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        final int rowBits = (w * comps * bpc + 7) >> 3 << 3;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                boolean inKey = key.length >= 2 * comps;
                for (int c = 0; c < comps && inKey; c++) {
                    final int v = ImageConverter.readSample(data, y * rowBits + (x * comps + c) * bpc, bpc);
                    inKey = v >= key[2 * c] && v <= key[2 * c + 1];
                }
                final int rgb = image.getRGB(x, y) & 0xffffff;
                masked.setRGB(x, y, inKey ? rgb : 0xff000000 | rgb);
            }
        }
        return masked;
    }
}
