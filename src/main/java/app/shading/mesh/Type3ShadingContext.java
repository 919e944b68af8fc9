/*
 * Radial shadings (type 3): the colour at a point is that of the largest circle through it of the
 * family blended from /Coords x0 y0 r0 to x1 y1 r1, with s in 0..1, or beyond either end where
 * /Extend allows and the radius stays non-negative.
 */
package app.shading.mesh;

import org.jpedal.n.d.ag;

final class Type3ShadingContext extends FunctionShadingContext {

    private final float cx, cy, r0, cdx, cdy, dr;

    /** cdx^2 + cdy^2 - dr^2: the s^2 term of the circle equation. */
    private final float a;

    Type3ShadingContext(final org.jpedal.a.k colorSpace, final float[] bounds, final ag shading, final float[][] ctm,
                        final org.jpedal.g.PdfFunction[] functions) {
        super(colorSpace, shading, ctm, functions, null);
        final float[] c = shading.getFloatArray(1061308290); // Coords
        final float[] coords = c != null && c.length >= 6 ? c : new float[6];
        cx = coords[0];
        cy = coords[1];
        r0 = coords[2];
        cdx = coords[3] - coords[0];
        cdy = coords[4] - coords[1];
        dr = coords[5] - coords[2];
        a = cdx * cdx + cdy * cdy - dr * dr;
    }

    @Override
    public int colorAt(final float x, final float y) {
        final float px = x - cx, py = y - cy;
        // |p - c(s)| = r(s): a s^2 - 2 b s + c = 0
        final float b = px * cdx + py * cdy + r0 * dr, c = px * px + py * py - r0 * r0;
        final float s1, s2;
        if (a == 0) {
            if (b == 0) {
                return 0;
            }
            s1 = s2 = c / (2 * b);
        } else {
            final float disc = b * b - a * c;
            if (disc < 0) {
                return 0;
            }
            final float root = (float) Math.sqrt(disc);
            s1 = Math.max((b + root) / a, (b - root) / a);
            s2 = Math.min((b + root) / a, (b - root) / a);
        }
        final int color = circleColor(s1);
        return color != 0 || s1 == s2 ? color : circleColor(s2);
    }

    /** The colour for s when its circle is painted (in 0..1, or extended with r >= 0), else 0. */
    private int circleColor(final float s) {
        if (r0 + s * dr < 0) {
            return 0;
        }
        if (s >= 0 && s <= 1) {
            return colorAtParameter(s);
        }
        if (s > 1 ? extendEnd : extendStart) {
            return colorAtParameter(s > 1 ? 1 : 0);
        }
        return 0;
    }
}
