/*
 * Parses a JPEG XL stream by handing it to libjxl through Debian's libjpegxl-java, reached by
 * reflection so the build needs no such jar: at run time the class path must hold
 * org.jpeg.jpegxl.jar and java.library.path the directory of libjxl_jni (see README). Without
 * them parse() fails with an IOException and the reason is logged once. The decoder's
 * half-float RGBA samples become float planes; the ICC profile libjxl gives for the samples
 * becomes an ImageHeader: a profile libjxl wrote itself names its colour encoding in its
 * description (e.g. RGB_D65_SRG_Per_SRG, Gra_D65_Rel_Lin), which is read into a ColorInfo;
 * any other profile is kept for ColorConverter's ICC path.
 */
package app.codec.raster;

import org.jpedal.bytes.LogWriter;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public final class StreamParser {

    private static final String WRAPPER = "org.jpeg.jpegxl.wrapper.";

    /** The wrapper's Decoder.decode(Buffer, PixelFormat) and Decoder.decodeInfo(Buffer). */
    private static Method decode;
    private static Method decodeInfo;

    /** PixelFormat.RGBA_F16: four little-endian half floats per pixel. */
    private static Object rgbaF16;

    /** ImageData's package-private width, height, pixels and icc. */
    private static Field width;
    private static Field height;
    private static Field pixels;
    private static Field icc;

    /** Why the wrapper cannot be used, or null. */
    private static String unavailable;

    static {
        try {
            Class<?> decoder = Class.forName(WRAPPER + "Decoder");
            Class<?> format = Class.forName(WRAPPER + "PixelFormat");
            Class<?> imageData = Class.forName(WRAPPER + "ImageData");
            decode = decoder.getMethod("decode", Buffer.class, format);
            decodeInfo = decoder.getMethod("decodeInfo", Buffer.class);
            rgbaF16 = format.getField("RGBA_F16").get(null);
            width = accessible(imageData, "width");
            height = accessible(imageData, "height");
            pixels = accessible(imageData, "pixels");
            icc = accessible(imageData, "icc");
            System.loadLibrary("jxl_jni");
        } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
            unavailable = "JPEG XL images need Debian's libjpegxl-java (org.jpeg.jpegxl.jar on the class path, "
                    + "libjxl_jni on java.library.path): " + e;
            LogWriter.logMessage(unavailable);
        }
    }

    private final InputStream in;

    public StreamParser(InputStream in) {
        this.in = in;
    }

    /** Decodes the whole stream. */
    public ColorConverter parse() throws IOException {
        if (unavailable != null) {
            throw new IOException(unavailable);
        }
        byte[] data = this.in.readAllBytes();
        ByteBuffer buffer = ByteBuffer.allocateDirect(data.length);
        buffer.put(data).flip();
        Object image;
        boolean alpha;
        try {
            Object info = decodeInfo.invoke(null, buffer);
            alpha = info.getClass().getField("alphaBits").getInt(info) > 0;
            image = decode.invoke(null, buffer, rgbaF16);
        } catch (InvocationTargetException e) {
            throw new IOException("JPEG XL stream not decoded: " + e.getCause().getMessage(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
        try {
            int w = width.getInt(image);
            int h = height.getInt(image);
            ImageHeader header = readHeader(bytes((ByteBuffer) icc.get(image)), alpha);
            ByteBuffer samples = ((ByteBuffer) pixels.get(image)).order(ByteOrder.LITTLE_ENDIAN);
            return new ColorConverter(toPlanes(samples, w, h, header.getChannels(), alpha), header);
        } catch (IllegalAccessException e) {
            throw new IOException(e);
        }
    }

    /**
     * Splits RGBA half floats into [channel][row][column] planes: the colour channels (only red
     * for gray, which libjxl repeats in green and blue), then alpha if present.
     */
    private static float[][][] toPlanes(ByteBuffer samples, int w, int h, int channels, boolean alpha) {
        int[] sources = channels == 1 ? new int[] {0, 3} : new int[] {0, 1, 2, 3};
        float[][][] planes = new float[channels + (alpha ? 1 : 0)][h][w];
        for (int c = 0; c < planes.length; c++) {
            for (int y = 0; y < h; y++) {
                float[] row = planes[c][y];
                for (int x = 0; x < w; x++) {
                    row[x] = halfToFloat(samples.getShort(((y * w + x) * 4 + sources[c]) * 2));
                }
            }
        }
        return planes;
    }

    /** IEEE 754 binary16 to float. */
    private static float halfToFloat(short half) {
        int exponent = (half >> 10) & 0x1f;
        int mantissa = half & 0x3ff;
        float value;
        if (exponent == 0) {
            value = mantissa * 0x1p-24f;
        } else if (exponent == 31) {
            value = mantissa == 0 ? Float.POSITIVE_INFINITY : Float.NaN;
        } else {
            value = Float.intBitsToFloat((exponent + 112) << 23 | mantissa << 13);
        }
        return half < 0 ? -value : value;
    }

    /** The header for samples in the given ICC profile. */
    private static ImageHeader readHeader(byte[] profile, boolean alpha) throws IOException {
        ICC_Profile icc;
        try {
            icc = ICC_Profile.getInstance(profile);
        } catch (IllegalArgumentException e) {
            throw new IOException("JPEG XL stream with an unreadable ICC profile", e);
        }
        int space = icc.getColorSpaceType();
        if (space != ColorSpace.TYPE_GRAY && space != ColorSpace.TYPE_RGB) {
            throw new IOException("JPEG XL colour space not supported: " + space);
        }
        int channels = space == ColorSpace.TYPE_GRAY ? 1 : 3;
        ColorInfo described = describe(description(icc), channels);
        if (described == null) {
            return new ImageHeader(channels, alpha, new ColorInfo(ColorMath.D65_WHITE, ColorMath.SRGB_PRIMARIES,
                    ColorMath.TF_SRGB), false, profile);
        }
        // libjxl hands out XYB-encoded images it cannot return to their own profile as linear
        // sRGB; an image stored as linear sRGB goes the same way with the same result.
        boolean xyb = channels == 3 && described.type == ColorMath.TF_LINEAR
                && described.primaries == ColorMath.SRGB_PRIMARIES && described.white == ColorMath.D65_WHITE;
        return new ImageHeader(channels, alpha, described, xyb, null);
    }

    /**
     * The colour encoding named by a profile description that libjxl writes,
     * colourspace_white[_primaries]_intent_transfer, or null for any other description.
     */
    private static ColorInfo describe(String description, int channels) {
        String[] parts = description.split("_");
        if (parts.length != (channels == 1 ? 4 : 5) || !parts[0].equals(channels == 1 ? "Gra" : "RGB")) {
            return null;
        }
        Chromaticity white;
        switch (parts[1]) {
            case "D65":
                white = ColorMath.D65_WHITE;
                break;
            case "EER":
                white = new Chromaticity(1 / 3.0, 1 / 3.0);
                break;
            case "DCI":
                white = new Chromaticity(0.314, 0.351);
                break;
            default:
                return null;
        }
        Primaries primaries = ColorMath.SRGB_PRIMARIES;
        if (channels == 3) {
            switch (parts[2]) {
                case "SRG":
                    break;
                case "202":
                    primaries = new Primaries(new Chromaticity(0.708, 0.292), new Chromaticity(0.170, 0.797),
                            new Chromaticity(0.131, 0.046));
                    break;
                case "DCI":
                    primaries = new Primaries(new Chromaticity(0.680, 0.320), new Chromaticity(0.265, 0.690),
                            new Chromaticity(0.150, 0.060));
                    break;
                default:
                    return null;
            }
        }
        String transfer = parts[parts.length - 1];
        int type;
        switch (transfer) {
            case "SRG":
                type = ColorMath.TF_SRGB;
                break;
            case "Lin":
                type = ColorMath.TF_LINEAR;
                break;
            case "709":
                type = ColorMath.TF_709;
                break;
            case "DCI":
                type = ColorMath.TF_DCI;
                break;
            default:
                // A plain gamma is written g<exponent>, e.g. g0.45455.
                try {
                    type = transfer.startsWith("g") ? (int) Math.round(Double.parseDouble(transfer.substring(1)) * 1e7) : 0;
                } catch (NumberFormatException e) {
                    type = 0;
                }
                if (type <= 0 || type >= 1 << 24) {
                    return null;
                }
        }
        return new ColorInfo(white, primaries, type);
    }

    /** The profile description ('desc' tag, as mluc or as ICC v2 text), or "". */
    private static String description(ICC_Profile icc) {
        byte[] tag = icc.getData(ICC_Profile.icSigProfileDescriptionTag);
        if (tag == null || tag.length < 12) {
            return "";
        }
        ByteBuffer b = ByteBuffer.wrap(tag);
        String type = new String(tag, 0, 4, StandardCharsets.US_ASCII);
        if (type.equals("mluc") && tag.length >= 28) {
            int length = b.getInt(20);
            int offset = b.getInt(24);
            if (offset >= 0 && length >= 0 && offset + length <= tag.length) {
                return new String(tag, offset, length, StandardCharsets.UTF_16BE);
            }
        } else if (type.equals("desc")) {
            int length = b.getInt(8);
            if (length > 0 && 12 + length <= tag.length) {
                return new String(tag, 12, length - 1, StandardCharsets.US_ASCII);
            }
        }
        return "";
    }

    private static byte[] bytes(ByteBuffer buffer) {
        byte[] result = new byte[buffer.capacity()];
        buffer.get(0, result);
        return result;
    }

    private static Field accessible(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
