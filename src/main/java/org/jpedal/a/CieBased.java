/*
 * The CIE-based colour spaces CalGray, CalRGB and Lab: components are taken to CIE XYZ through
 * the space's Gamma, Matrix or Range and WhitePoint, then shown as sRGB (the white point scaled to
 * D65's).
 */
package org.jpedal.a;

import org.jpedal.objects.dictionary.ObjectUtils;
import org.jpedal.objects.dictionary.PageInfo;
import org.jpedal.paint.RgbColor;

/**
 * Each colour, from setColor or from an image pixel in convertToRGB, goes through toRgb. toRgb
 * builds CIE XYZ from the parameters the constructor read, divides by the space's white point,
 * multiplies by D65, then applies the XYZ-to-sRGB matrix and the sRGB curve. The constructor keeps
 * a default for any WhitePoint, Gamma, Matrix or Range entry that is missing or has the wrong
 * length.
 */
public class CieBased extends k {

    public static final int CAL_GRAY = ObjectUtils.getIntKey("CalGray");
    public static final int CAL_RGB = ObjectUtils.getIntKey("CalRGB");
    public static final int LAB = ObjectUtils.getIntKey("Lab");

    /**
     * The target white of the final scaling: white is divided out and these values are multiplied
     * in, so a colour equal to the source white lands on D65.
     */
    private static final float[] D65 = {0.9505f, 1, 1.089f};

    /** XYZ (D65) to linear sRGB. */
    private static final float[] TO_SRGB = {3.2404542f, -1.5371385f, -0.4985314f, -0.9692660f, 1.8760108f, 0.0415560f,
        0.0556434f, -0.2040259f, 1.0572252f};

    /**
     * Starts at D65, so with no WhitePoint the scaling in toRgb leaves XYZ unchanged; a WhitePoint
     * is copied into it.
     */
    private final float[] white = {0.9505f, 1, 1.089f};
    private float[] gamma = {1, 1, 1};
    private float[] matrix = {1, 0, 0, 0, 1, 0, 0, 0, 1};
    private float[] range = {-100, 100, -100, 100};

    public CieBased(final int family, final PageInfo params) {
        super(family, family == CAL_GRAY ? 1 : 3);
        if (params != null) {
            final float[] wp = params.getFloatArray(ObjectUtils.getIntKey("WhitePoint"));
            if (wp != null && wp.length == 3) {
                System.arraycopy(wp, 0, white, 0, 3);
            }
            final float[] g = params.getFloatArray(ObjectUtils.getIntKey("Gamma"));
            if (g != null && g.length == 3) {
                gamma = g;
            } else if (params.getRawValue(ObjectUtils.getIntKey("Gamma")) != null) {
                final float single = params.getFloat(ObjectUtils.getIntKey("Gamma"));
                gamma = new float[]{single, single, single};
            }
            final float[] m = params.getFloatArray(ObjectUtils.getIntKey("Matrix"));
            if (m != null && m.length == 9) {
                matrix = m;
            }
            final float[] r = params.getFloatArray(ObjectUtils.getIntKey("Range"));
            if (r != null && r.length == 4) {
                range = r;
            }
        }
    }

    @Override
    public void setColor(final float[] components) {
        final int[] rgb = toRgb(components);
        currentColor = new RgbColor(rgb[0], rgb[1], rgb[2]);
    }

    @Override
    public byte[] convertToRGB(final byte[] data, final int w, final int h, final float[] decode) {
        final int n = componentCount;
        // Only whole pixels are kept: bytes after the last full group of n, and pixels beyond w*h,
        // are dropped.
        final int count = Math.min(data.length / n, w * h);
        final byte[] rgb = new byte[count * 3];
        final float[] comps = new float[n];
        for (int i = 0; i < count; i++) {
            for (int c = 0; c < n; c++) {
                final float v = (data[i * n + c] & 0xff) / 255f;
                if (decode != null && decode.length >= 2 * c + 2) {
                    comps[c] = decode[2 * c] + v * (decode[2 * c + 1] - decode[2 * c]);
                } else if (getColorSpaceId() == LAB) {
                    // With no Decode, Lab L spans 0..100 and a and b span Range. For example, byte
                    // 128 gives v of about 0.502, and with the default Range a = -100 + 0.502 *
                    // 200, about 0.4.
                    comps[c] = c == 0 ? v * 100 : range[2 * c - 2] + v * (range[2 * c - 1] - range[2 * c - 2]);
                } else {
                    comps[c] = v;
                }
            }
            final int[] c = toRgb(comps);
            rgb[3 * i] = (byte) c[0];
            rgb[3 * i + 1] = (byte) c[1];
            rgb[3 * i + 2] = (byte) c[2];
        }
        return rgb;
    }

    /** sRGB 0..255 for components in this space. */
    private int[] toRgb(final float[] comps) {
        final float[] xyz = new float[3];
        if (getColorSpaceId() == CAL_GRAY) {
            // Negative input is clamped to 0 before the power. For example, 0.5 with Gamma 2.2
            // gives Y of about 0.218, and XYZ is that fraction of the white point.
            final float y = (float) Math.pow(Math.max(0, comps[0]), gamma[0]);
            xyz[0] = y * white[0];
            xyz[1] = y * white[1];
            xyz[2] = y * white[2];
        } else if (getColorSpaceId() == CAL_RGB) {
            for (int c = 0; c < 3; c++) {
                final float v = (float) Math.pow(Math.max(0, comps[c]), gamma[c]);
                for (int j = 0; j < 3; j++) {
                    // Matrix is read as three XYZ triples, one per component: component c adds its
                    // gamma-corrected value times entries 3c..3c+2.
                    xyz[j] += v * matrix[3 * c + j];
                }
            }
        } else {
            final float l = (comps[0] + 16) / 116f;
            final float[] f = {l + comps[1] / 500f, l, l - comps[2] / 200f};
            for (int j = 0; j < 3; j++) {
                xyz[j] = white[j] * (f[j] >= 6 / 29f ? f[j] * f[j] * f[j] : 108 / 841f * (f[j] - 4 / 29f));
            }
        }
        final int[] rgb = new int[3];
        for (int j = 0; j < 3; j++) {
            float linear = 0;
            for (int c = 0; c < 3; c++) {
                linear += TO_SRGB[3 * j + c] * xyz[c] / white[c] * D65[c];
            }
            linear = Math.max(0, Math.min(1, linear));
            final double encoded = linear <= 0.0031308 ? 12.92 * linear : 1.055 * Math.pow(linear, 1 / 2.4) - 0.055;
            rgb[j] = (int) Math.round(encoded * 255);
        }
        return rgb;
    }
}
