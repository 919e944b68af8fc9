/*
 * Holds one image's raw sample bytes together with its width, height, depth, decode array, palette
 * index and flags, and provides static routines that turn such a holder into a BufferedImage.
 * decodeImage picks the path. Soft-masked data, or one pairing of colour-space values, is built
 * directly as ARGB. A map goes to decodeIndexed, 1-bit data to createPackedImage, and other depths
 * are widened to 8 bits for ImageParams.createImage. decodeWithFilters draws 1x1 and two-row cases
 * straight onto the paint target and marks the holder decoded; otherwise it hands off to
 * ImageDecoder.
 */
package org.jpedal.image2;

import app.image.draw.PixelShapes;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;

import org.jpedal.bytes.LogWriter;
import org.jpedal.paint.ImageParams;
import org.jpedal.paint2.PaintTarget;
import org.jpedal.objects.GraphicsState;
import org.jpedal.bytes.StreamUtils;
import org.jpedal.objects.dictionary.PageInfo;
import org.jpedal.objects.dictionary.PdfArray;
import org.jpedal.render.PageContext;
import org.jpedal.parser.image.ImageDecoder;
import org.jpedal.resources.ImageConverter;

/**
 * raw image samples with the settings read from the image object,
 * plus the static decoders which turn them into images
 */
public class ImageData {

    /**
     * Offsets are only stored and returned here; none of the static decoders read them.
     */
    private int xOffset, yOffset;

    //image data and other data
    private int width, height, bitsPerComponent = -1;
    /**
     * getData2 hands out this same array, so createPackedImage's in-place inversion also changes
     * the holder's samples.
     */
    private byte[] data;
    private int colorSpaceType;

    private boolean alpha;

    /**
     * Starts at 2; only the PageInfo-and-int constructor sets 0, so the value shows which
     * constructor built the holder.
     */
    private int type = 2;

    /**
     * Set true by paths that draw straight to the paint target or take the identical-colour 1-bit
     * shortcut; those paths return no image.
     */
    private boolean decoded;

    /**
     * Filled by readDecodeParams; isInverted compares its first and last values.
     */
    private float[] decodeArray;

    private ImageKind colorSpace = ImageKind.Other;

    private boolean hasSoftMask;

    /**
     * Compared against one fixed value in decodeWithFilters to route a 1x1 inverted image to
     * ImageDecoder.
     */
    private int markerValue;

    /**
     * Stays -1 unless the dictionary carries the palette name; passed on to
     * ImageParams.createImage.
     */
    private int paletteIndex = -1;

    /**
     * Converts index-map data to an image. The map is first converted to 8-bit colour values
     * unless ImageParams reports it already converted. Special cases are then tried before
     * ImageConverter.convertIndexed handles the general case. Returns null when the 1-bit
     * identical-colour shortcut is taken or when conversion throws, because the exception is only
     * logged.
     */
    public static BufferedImage decodeIndexed(final ImageParams imageParams, final ImageData imageData) {
        BufferedImage image = null;

        final int w = imageData.getWidth();
        final int h = imageData.getHeight();
        final int bitDepth = imageData.getBitsPerComponent();
        final byte[] imageDataBytes = imageData.getData2();
        final byte[] map = imageParams.getIndexMap();
        LogWriter.logMessage("Indexed " + w + ' ' + h);
        //indexed map as we now want 8 bit
        byte[] mapValuesAsBytes = map;
        if (!imageParams.isMapConverted()) {
            mapValuesAsBytes = imageParams.convertMap(map);
        }

        //quick check and exit if we really can
        if (bitDepth == 8 && imageParams.getIndexMode() == 0 && imageParams.getColorSpaceId() == 1785221209 &&
                imageParams.getAlternateSpaceId() != 1247168582) {
            // With 8-bit samples and these colour-space identifiers, a map and samples that are
            // all zero bytes give a 1x1 transparent ARGB image instead of a full decode. The
            // samples are scanned only if the map held no non-zero byte.
            boolean isBlank = true;

            for (byte b : mapValuesAsBytes) {
                if (b != 0) {
                    isBlank = false;
                    break;
                }
            }
            if (isBlank) {
                for (byte b : imageDataBytes) {
                    if (b != 0) {
                        isBlank = false;
                        break;
                    }
                }
            }

            if (isBlank) {
                return new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
            }
        }

        try {

            //1 bit image whose two map colours are identical
            if (bitDepth == 1 && mapValuesAsBytes.length == 6 && mapValuesAsBytes[0] == mapValuesAsBytes[3] && mapValuesAsBytes[1] == mapValuesAsBytes[4] && mapValuesAsBytes[2] == mapValuesAsBytes[5]) {

                // A 6-byte map holds two RGB entries; when they match, every pixel would be one
                // colour, so no image is built and null comes back with the holder marked decoded.
                imageData.markDecoded(true);
            } else if (bitDepth == 8 && w == 1 && h == 1 && mapValuesAsBytes[0] == (byte) 255 && mapValuesAsBytes[1] == (byte) 255 && mapValuesAsBytes[2] == (byte) 255 && isAllZero(imageDataBytes)) {
                // A single 8-bit pixel with sample 0 picks the first map entry, which is white
                // here, so the 1x1 RGB raster is set to white directly.
                image = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB);

                image.createGraphics().setPaint(Color.CYAN);
                image.setData(ImageConverter.createRaster(new byte[]{(byte) 255, (byte) 255, (byte) 255}, 1, 1));

            } else {
                image = ImageConverter.convertIndexed(bitDepth, w, h, imageDataBytes, mapValuesAsBytes, false, false);
            }
        } catch (final Exception e) {
            // Exceptions are logged and swallowed, leaving image null for the caller.
            LogWriter.logMessage("Exception: " + e.getMessage());
        }
        return image;
    }

    /**
     * Stops at the first non-zero byte; an empty array counts as all zero.
     */
    private static boolean isAllZero(final byte[] data) {
        boolean allZero = true;
        for (byte datum : data) {
            if (datum != 0) {
                allZero = false;
                break;
            }
        }
        return allZero;
    }

    /**
     * Builds a TYPE_BYTE_BINARY image from packed rows of (w + 7) / 8 bytes. For one colour-space
     * identifier every input byte is flipped first, and this changes the caller's array. Input at
     * least as long as the image buffer is copied straight in, and the unused low bits of each
     * row's last byte are then cleared. Shorter input is wrapped in a packed raster instead.
     */
    public static BufferedImage createPackedImage(int w, int h, byte[] data, final ImageParams imageParams, int orientation) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY);
        final DataBufferByte db = new DataBufferByte(data, data.length);

        //invert data for this colour space
        if (imageParams.getColorSpaceId() == -2073385820) {
            int dataLength = data.length;
            for (int ii = 0; ii < dataLength; ii++) {
                data[ii] = (byte) (data[ii] ^ 255);
            }
        }
        //handle packed images
        final byte[] image_data = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
        if (data.length >= image_data.length) {
            System.arraycopy(data, 0, image_data, 0, image_data.length);

            //clear the padding bits at the end of each row
            final int leftOver = w & 7;
            if (leftOver != 0) {
                final int length = (w + 7) >> 3;
                // Keeps only the leftOver high bits: for w = 10, leftOver is 2, rows are (10 + 7)
                // >> 3 = 2 bytes, and the mask is (byte)(255 << 6) = 0xC0.
                final byte mask = (byte) (255 << 8 - leftOver);
                // Starts at the last byte of the first row and steps one row length at a time, so
                // exactly each row's final byte is masked.
                for (int ii = length - 1; ii < image_data.length; ii += length) {
                    image_data[ii] &= mask;
                }
            }
        } else {
            // Shorter data is wrapped as a 1-bit packed raster of w by h and set onto the image.
            image.setData(Raster.createPackedRaster(db, w, h, 1, null));
        }
        return image;
    }

    /**
     * Tests run in a fixed order. First comes ARGB assembly, taken when there is a soft mask, or
     * when ImageParams' colour-space identifier has one particular value and the holder's
     * colour-space type is 4. Next, any index map sends the data to decodeIndexed. Then a depth of
     * 1 goes to createPackedImage. Otherwise the samples are converted to 8 bits and given to
     * ImageParams.createImage with the palette index.
     */
    public static BufferedImage decodeImage(final ImageParams imageParams, final ImageData imageData) {

        BufferedImage image;
        final int cs = imageData.getColorSpaceType();
        final int w = imageData.getWidth();
        final int h = imageData.getHeight();
        final int bitDepth = imageData.getBitsPerComponent();
        byte[] data = imageData.getData2();
        final int requiredCS = imageParams.getColorSpaceId();

        final boolean hasSoftMask = imageData.getHasSoftMask();

        boolean useOriginalType = hasSoftMask || (requiredCS == 1785221209 && cs == 4);
        final byte[] map = imageParams.getIndexMap();

        //build ARGB directly for soft masked data
        if (useOriginalType) {
            image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            // Writes straight into the image's int buffer, one packed ARGB int per pixel.
            final int[] image_data = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();

            //if dataBuffer is equal or bigger
            if (data.length >= ((long) image_data.length << 2)) {
                // Each pixel reads four bytes in R, G, B, A order: bytes 10, 20, 30, 255 become
                // 0xFF0A141E. The size test above shifts a long so that length times 4 cannot
                // overflow int.
                int index = 0;

                //put the data onto the BufferedImage
                for (int i = 0; i < image_data.length; ++i) {
                    //AWT uses ARGB
                    image_data[i] = ((data[index + 3] & 0xff) << 24) |
                            ((data[index] & 0xff) << 16) |
                            ((data[index + 1] & 0xff) << 8) |
                            (data[index + 2] & 0xff);

                    index += 4;
                }
            } else {
                // With fewer bytes than the int buffer needs, the data is laid out as a four-band
                // interleaved raster with row stride w * 4 and copied in through setData.
                final DataBufferByte db = new DataBufferByte(data, data.length);
                image.setData(Raster.createInterleavedRaster(db, w, h, w << 2, 4, new int[]{0, 1, 2, 3}, null));
            }

        } else if ((map != null)) {
            image = decodeIndexed(imageParams, imageData);
        } else if (bitDepth == 1) {
            image = createPackedImage(w, h, data, imageParams, 1);
        } else {
            if (bitDepth != 8) {
                // ImageConverter widens the samples to one byte per component, because createImage
                // on this path is given 8-bit data.
                data = ImageConverter.to8Bit(cs, bitDepth, w, h, data);
            }

            image = imageParams.createImage(data, w, h, imageData.getPaletteIndex());
        }
        return image;
    }

    /**
     * Chooses between drawing straight onto the paint target and decoding to an image.
     * ImageDecoder.decode is asked for a BufferedImage only when the page renders to an image and
     * RenderFlags.fastPath is off. The direct-draw branches return null and mark the holder
     * decoded. decodedSamples is passed through to ImageDecoder unchanged.
     */
    public static BufferedImage decodeWithFilters(final PageContext pageContext, final GraphicsState graphicsState, final PaintTarget v, final ImageData imageData, ImageParams imageParams, final byte[] decodedSamples) {
        BufferedImage image = null;

        final int w = imageData.getWidth();
        final int h = imageData.getHeight();

        final int bitDepth = imageData.getBitsPerComponent();
        byte[] data = imageData.getData2();

        //handle single inverted pixel with the marker set
        if (w == 1 && h == 1 && imageData.isInverted() && imageData.getMarkerValue() == 6420) {

            // This test runs before the single-pixel drawing below, so an inverted 1x1 image
            // carrying the marker value is decoded rather than drawn as a shape.
            boolean convertToBufferedImage = pageContext.isRenderingToImage() && !RenderFlags.fastPath;

            image = ImageDecoder.decode(convertToBufferedImage, data, 1, 1, imageData, bitDepth, imageParams, decodedSamples);

        } //single pixel streams are drawn directly
        else if (w == 1 && h == 1 && data.length > 0 && data[0] != (byte) 0x80) {
            // A 1x1 image whose first byte exists and is not 0x80 is drawn as one pixel from the
            // graphics state; empty data or a leading 0x80 fall through to the later checks.
            PixelShapes.drawSinglePixel(graphicsState, v, pageContext);
            imageData.markDecoded(true);
        }
        //two row 1 bit images which pass the row check are drawn directly
        else if (h == 2 && bitDepth == 1 && ImageClassifier.isBlankRows(data, h)) {
            // Both rows go to PixelShapes.drawRows only when ImageClassifier.isBlankRows accepts
            // the data for height 2.
            PixelShapes.drawRows(data, 2, graphicsState, v, pageContext);
            imageData.markDecoded(true);
        } else {
            boolean convertToBufferedImage = pageContext.isRenderingToImage() && !RenderFlags.fastPath;
            image = ImageDecoder.decode(convertToBufferedImage, data, w, h, imageData, bitDepth, imageParams, decodedSamples);

        }
        return image;
    }

    /**
     * Size and depth keep their starting values (0, 0 and -1) until the setters are called.
     */
    public ImageData(final byte[] data) {
        this.data = data;
    }


    /**
     * Reads width, height and depth from the dictionary by key; a depth of -1 leaves the field as
     * it is. readDecodeParams runs after the depth is set because it may override it.
     */
    public ImageData(final PageInfo pageInfo, final byte[] data) {
        this.data = data;

        width = pageInfo.getInt(959726687);
        height = pageInfo.getInt(959926393);
        final int bPC = pageInfo.getInt(-1344207655);

        if (bPC != -1) {
            bitsPerComponent = bPC;
        }

        //set if decodeArray found
        readDecodeParams(pageInfo);

    }

    /**
     * When depth is not already 8, every filter in the array is scanned, and either of two filter
     * identifiers forces depth 8 whatever else is listed. The decode array is then read, and an
     * optional palette name is parsed to an int.
     */
    private void readDecodeParams(PageInfo pageInfo) {
        //some filters always give 8 bits per component
        if (bitsPerComponent != 8) {
            PdfArray filter = pageInfo.getArray(1011108731);
            if (filter != null && filter.hasMoreTokens()) {
                while (filter.hasMoreTokens()) {
                    int filterType = filter.nextValue(true);
                    if (filterType == 1399277700 || filterType == 1532708996) {
                        bitsPerComponent = 8;
                    }
                }
            }
        }

        decodeArray = pageInfo.getFloatArray(859785322);

        final String indexedVal = pageInfo.getName(1144346498);
        if (indexedVal != null) {
            paletteIndex = StreamUtils.toInt(indexedVal);
        }

    }

    /**
     * Builds a holder with no samples and type 0. bitsPerComponent is still -1 here, so the filter
     * scan in readDecodeParams always runs.
     */
    public ImageData(PageInfo pageInfo, int i) {
        //dummy value to stop Duplicate name
        type = 0;

        //set if decodeArray found
        readDecodeParams(pageInfo);
    }

    public void setAlpha(boolean alpha) {
        this.alpha = alpha;
    }

    public boolean isAlpha() {
        return alpha;
    }

    public int getType() {
        return type;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getBitsPerComponent() {
        return bitsPerComponent;
    }

    public void setBitsPerComponent(final int bitsPerComponent) {
        this.bitsPerComponent = bitsPerComponent;
    }

    public void setWidth(final int width) {
        this.width = width;
    }

    public void setHeight(final int height) {
        this.height = height;
    }

    /**
     * Returns the stored array itself, not a copy; unpackBits is the copying accessor.
     */
    public byte[] getData2() {
        return data;
    }

    /**
     * get a copy of the bytes, unpacking 1 bit images to one byte per pixel
     *
     * @return unpacked bytes
     */
    public byte[] unpackBits() {

        // Each set bit becomes 0xFF and each clear bit 0, most significant bit first, in an array
        // eight times the input length.
        if (bitsPerComponent == 1) {

            byte[] array = new byte[data.length << 3];
            int i = 0;

            for (byte data1 : data) { //for each byte in data
                for (int j = 7; j >= 0; j--) { //for each bit
                    if (((data1 >> j) & 1) == 1) { //mask it out
                        array[i] = (byte) 0xff; //set
                    }
                    i++;
                    //reached the end of a row
                    if (i % width == 0) {
                        // Ends a byte early once the output index reaches a multiple of width. For
                        // width 10, a row's second byte yields only 2 pixels. Width must be
                        // non-zero, because i % 0 throws.
                        break;
                    }

                }
            }
            return array;
        } else {
            // Other depths get a full copy, so the caller can change it without touching the
            // stored samples.
            byte[] array = new byte[data.length];
            System.arraycopy(data, 0, array, 0, data.length);
            return array;
        }
    }

    public void setData(final byte[] data) {
        this.data = data;
    }

    public void setXOffset(final int xOffset) {
        this.xOffset = xOffset;
    }

    public void setYOffset(final int yOffset) {
        this.yOffset = yOffset;
    }

    public int getXOffset() {
        return xOffset;
    }

    public int getYOffset() {
        return yOffset;
    }

    public void setColorSpaceType(final int colorspaceType) {
        this.colorSpaceType = colorspaceType;
    }

    public int getColorSpaceType() {
        return colorSpaceType;
    }

    public boolean isDecoded() {
        return decoded;
    }

    public void markDecoded(final boolean decoded) {
        this.decoded = decoded;
    }

    public float[] getDecodeArray() {
        return decodeArray;
    }

    public void setColorSpace(final ImageKind colorSpace) {
        this.colorSpace = colorSpace;
    }

    public ImageKind getColorSpace() {
        return colorSpace;
    }

    public void setHasSoftMask(final boolean hasSoftMask) {
        this.hasSoftMask = hasSoftMask;

    }

    public boolean getHasSoftMask() {
        return hasSoftMask;
    }

    public void setMarkerValue(final int value) {
        markerValue = value;

    }

    public int getMarkerValue() {
        return markerValue;
    }

    /**
     * True when the decode array runs high to low, such as [1 0]; a null array counts as not
     * inverted.
     */
    public boolean isInverted() {
        if (decodeArray != null && decodeArray[0] > decodeArray[decodeArray.length - 1]) {
            return true;
        }
        return false;
    }

    public int getPaletteIndex() {
        return paletteIndex;
    }
}
