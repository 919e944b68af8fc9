/*
 * The per-pixel arithmetic of ColorConverter: a 3x3 matrix applied to a colour triple, and a
 * clamp.
 */
package app.codec.raster;

final class ColorTransform {

    private ColorTransform() {}

    /** out = m x in, m given row by row; in and out must be different arrays. */
    static void transform(float[][] m, float[] in, float[] out) {
        for (int i = 0; i < 3; i++) {
            out[i] = m[i][0] * in[0] + m[i][1] * in[1] + m[i][2] * in[2];
        }
    }

    static float clamp(float v, float lo, float hi) {
        return v < lo ? lo : v > hi ? hi : v;
    }
}
