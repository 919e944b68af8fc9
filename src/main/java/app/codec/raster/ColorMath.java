/*
 * Colour science for ColorConverter: the sRGB target (its primaries and the D65 white point), the
 * matrix from one RGB space to another with Bradford white-point adaptation, and the transfer
 * curves. A transfer code is either (1 << 24) + an ITU-T H.273 transfer characteristic
 * (1 BT.709, 8 linear, 13 sRGB, 17 DCI gamma 2.6) or below 1 << 24 a gamma exponent times
 * 10^7, the encoded value being linear^(code / 10^7).
 */
package app.codec.raster;

import java.util.function.DoubleUnaryOperator;

import org.jpedal.bytes.GroupData;

final class ColorMath {

    static final int TF_709 = (1 << 24) + 1;
    static final int TF_LINEAR = (1 << 24) + 8;
    static final int TF_SRGB = (1 << 24) + 13;
    static final int TF_DCI = (1 << 24) + 17;

    /** The sRGB (BT.709) primaries. */
    static final Primaries SRGB_PRIMARIES = new Primaries(new Chromaticity(0.64, 0.33),
            new Chromaticity(0.30, 0.60), new Chromaticity(0.15, 0.06));

    /** The D65 white point. */
    static final Chromaticity D65_WHITE = new Chromaticity(0.3127, 0.3290);

    private static final double[][] BRADFORD = {{0.8951, 0.2664, -0.1614}, {-0.7502, 1.7135, 0.0367},
            {0.0389, -0.0685, 1.0296}};

    private ColorMath() {}

    /**
     * The matrix taking linear RGB in (primaries, white) to linear RGB in (targetPrimaries,
     * targetWhite), for ColorTransform.transform.
     */
    static float[][] buildTransform(Primaries targetPrimaries, Chromaticity targetWhite, Primaries primaries,
            Chromaticity white) {
        double[][] m = GroupData.multiply(invert(toXYZ(targetPrimaries, targetWhite)),
                GroupData.multiply(adapt(white, targetWhite), toXYZ(primaries, white)));
        float[][] result = new float[3][3];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                result[i][j] = (float) m[i][j];
            }
        }
        return result;
    }

    /** Encoded value to linear light. */
    static DoubleUnaryOperator curveForType(int type) {
        switch (type) {
            case TF_LINEAR:
                return v -> v;
            case TF_SRGB:
                return v -> signed(v, a -> a <= 0.04045 ? a / 12.92 : Math.pow((a + 0.055) / 1.055, 2.4));
            case TF_709:
                return v -> signed(v, a -> a < 0.081 ? a / 4.5 : Math.pow((a + 0.099) / 1.099, 1 / 0.45));
            case TF_DCI:
                return v -> signed(v, a -> Math.pow(a, 2.6));
            default:
                double gamma = gammaOf(type);
                return v -> signed(v, a -> Math.pow(a, 1 / gamma));
        }
    }

    /** Linear light to encoded value: the inverse of curveForType. */
    static DoubleUnaryOperator gammaCurve(int type) {
        switch (type) {
            case TF_LINEAR:
                return v -> v;
            case TF_SRGB:
                return v -> signed(v, a -> a <= 0.0031308 ? a * 12.92 : 1.055 * Math.pow(a, 1 / 2.4) - 0.055);
            case TF_709:
                return v -> signed(v, a -> a < 0.018 ? a * 4.5 : 1.099 * Math.pow(a, 0.45) - 0.099);
            case TF_DCI:
                return v -> signed(v, a -> Math.pow(a, 1 / 2.6));
            default:
                double gamma = gammaOf(type);
                return v -> signed(v, a -> Math.pow(a, gamma));
        }
    }

    private static double gammaOf(int type) {
        if (type <= 0 || type >= 1 << 24) {
            throw new IllegalArgumentException("unsupported transfer function " + type);
        }
        return type / 1e7;
    }

    /** The curve on |v|, with v's sign: out-of-gamut negatives stay negative. */
    private static double signed(double v, DoubleUnaryOperator curve) {
        return v < 0 ? -curve.applyAsDouble(-v) : curve.applyAsDouble(v);
    }

    /** Linear RGB to XYZ for the given primaries, scaled so that RGB (1,1,1) is the white. */
    private static double[][] toXYZ(Primaries primaries, Chromaticity white) {
        double[] r = primaries.red.toXYZ();
        double[] g = primaries.green.toXYZ();
        double[] b = primaries.blue.toXYZ();
        double[][] p = {{r[0], g[0], b[0]}, {r[1], g[1], b[1]}, {r[2], g[2], b[2]}};
        double[] s = apply(invert(p), white.toXYZ());
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                p[i][j] *= s[j];
            }
        }
        return p;
    }

    /** Bradford chromatic adaptation of XYZ from one white to another. */
    private static double[][] adapt(Chromaticity from, Chromaticity to) {
        double[] src = apply(BRADFORD, from.toXYZ());
        double[] dst = apply(BRADFORD, to.toXYZ());
        double[][] scale = new double[3][3];
        for (int i = 0; i < 3; i++) {
            scale[i][i] = dst[i] / src[i];
        }
        return GroupData.multiply(invert(BRADFORD), GroupData.multiply(scale, BRADFORD));
    }

    private static double[] apply(double[][] m, double[] v) {
        double[] out = new double[3];
        for (int i = 0; i < 3; i++) {
            out[i] = m[i][0] * v[0] + m[i][1] * v[1] + m[i][2] * v[2];
        }
        return out;
    }

    private static double[][] invert(double[][] m) {
        double[][] out = new double[3][3];
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                // Cofactor of m[j][i], i.e. the adjugate, transposed on the way.
                int j1 = (j + 1) % 3, j2 = (j + 2) % 3, i1 = (i + 1) % 3, i2 = (i + 2) % 3;
                out[i][j] = m[j1][i1] * m[j2][i2] - m[j1][i2] * m[j2][i1];
            }
        }
        double det = m[0][0] * out[0][0] + m[0][1] * out[1][0] + m[0][2] * out[2][0];
        for (double[] row : out) {
            for (int j = 0; j < 3; j++) {
                row[j] /= det;
            }
        }
        return out;
    }
}
