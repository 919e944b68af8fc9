/*
 * Static helpers for 3x3 PDF matrices in the row-vector convention: a point (x, y) maps to
 * x' = m[0][0]x + m[1][0]y + m[2][0], y' = m[0][1]x + m[1][1]y + m[2][1].
 */
package org.jpedal.bytes;

import java.awt.geom.AffineTransform;

public class GroupData {

    protected GroupData() {
    }

    /** A new identity matrix. */
    public static float[][] identityMatrix() {
        return new float[][]{{1, 0, 0}, {0, 1, 0}, {0, 0, 1}};
    }

    /** The product a x b: applying the result equals applying a first, then b. */
    public static float[][] multiply(final float[][] a, final float[][] b) {
        final float[][] result = new float[3][3];
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                result[row][col] = a[row][0] * b[0][col] + a[row][1] * b[1][col] + a[row][2] * b[2][col];
            }
        }
        return result;
    }

    /** The product a x b in double precision. */
    public static double[][] multiply(final double[][] a, final double[][] b) {
        final double[][] result = new double[3][3];
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                result[row][col] = a[row][0] * b[0][col] + a[row][1] * b[1][col] + a[row][2] * b[2][col];
            }
        }
        return result;
    }

    /** The inverse of m, or the identity when m is singular. */
    public static float[][] invert(final float[][] m) {
        final double det = (double) m[0][0] * (m[1][1] * m[2][2] - m[1][2] * m[2][1])
                - (double) m[0][1] * (m[1][0] * m[2][2] - m[1][2] * m[2][0])
                + (double) m[0][2] * (m[1][0] * m[2][1] - m[1][1] * m[2][0]);
        if (det == 0) {
            return identityMatrix();
        }
        final float[][] inv = new float[3][3];
        inv[0][0] = (float) ((m[1][1] * m[2][2] - m[1][2] * m[2][1]) / det);
        inv[0][1] = (float) ((m[0][2] * m[2][1] - m[0][1] * m[2][2]) / det);
        inv[0][2] = (float) ((m[0][1] * m[1][2] - m[0][2] * m[1][1]) / det);
        inv[1][0] = (float) ((m[1][2] * m[2][0] - m[1][0] * m[2][2]) / det);
        inv[1][1] = (float) ((m[0][0] * m[2][2] - m[0][2] * m[2][0]) / det);
        inv[1][2] = (float) ((m[0][2] * m[1][0] - m[0][0] * m[1][2]) / det);
        inv[2][0] = (float) ((m[1][0] * m[2][1] - m[1][1] * m[2][0]) / det);
        inv[2][1] = (float) ((m[0][1] * m[2][0] - m[0][0] * m[2][1]) / det);
        inv[2][2] = (float) ((m[0][0] * m[1][1] - m[0][1] * m[1][0]) / det);
        return inv;
    }

    /** The point (x, y) mapped through m, as a new {x', y'}. */
    public static float[] transformPoint(final float[][] m, final float x, final float y) {
        return new float[]{m[0][0] * x + m[1][0] * y + m[2][0], m[0][1] * x + m[1][1] * y + m[2][1]};
    }

    /** Maps the point {x, y} held in point through m, writing the result back into point. */
    public static void transformPointInPlace(final float[][] m, final float[] point) {
        final float x = point[0];
        final float y = point[1];
        point[0] = m[0][0] * x + m[1][0] * y + m[2][0];
        point[1] = m[0][1] * x + m[1][1] * y + m[2][1];
    }

    /** The matrix as an AffineTransform. */
    public static AffineTransform toAffine(final float[][] m) {
        return new AffineTransform(m[0][0], m[0][1], m[1][0], m[1][1], m[2][0], m[2][1]);
    }

    /** An AffineTransform as a matrix. */
    public static float[][] fromAffine(final AffineTransform transform) {
        return new float[][]{
                {(float) transform.getScaleX(), (float) transform.getShearY(), 0},
                {(float) transform.getShearX(), (float) transform.getScaleY(), 0},
                {(float) transform.getTranslateX(), (float) transform.getTranslateY(), 1}};
    }
}
