/*
 * Alias of GroupData under the name the shading code uses.
 */
package org.jpedal.bytes;

import java.awt.geom.AffineTransform;

public class h extends GroupData {

    /** identityMatrix */
    public static float[][] a() {
        return identityMatrix();
    }

    /** multiply */
    public static float[][] a(final float[][] a, final float[][] b) {
        return multiply(a, b);
    }

    /** invert */
    public static float[][] a(final float[][] m) {
        return invert(m);
    }

    /** fromAffine */
    public static float[][] a(final AffineTransform transform) {
        return fromAffine(transform);
    }

    /** transformPointInPlace */
    public static void a(final float[][] m, final float[] point) {
        transformPointInPlace(m, point);
    }
}
