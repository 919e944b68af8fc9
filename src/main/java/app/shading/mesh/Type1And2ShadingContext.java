/*
 * Function-based (type 1) and axial (type 2) shadings. Type 1 colours each point of /Domain
 * (x0 x1 y0 y1, placed by /Matrix) by its two-input function; type 2 colours along the axis
 * /Coords x0 y0 x1 y1, the colour constant on lines across it, and beyond its ends only where
 * /Extend says so.
 */
package app.shading.mesh;

import org.jpedal.n.d.ag;

final class Type1And2ShadingContext extends FunctionShadingContext {

    private final int type;

    /** Axis start and its direction divided by its squared length (type 2). */
    private float x0, y0, dx, dy;

    Type1And2ShadingContext(final int type, final org.jpedal.a.k colorSpace, final float[] bounds, final ag shading,
                            final float[][] ctm, final org.jpedal.g.PdfFunction[] functions, final float[] offset) {
        super(colorSpace, shading, ctm, functions, offset);
        this.type = type;
        final float[] coords = shading.getFloatArray(1061308290); // Coords
        if (type == 2 && coords != null && coords.length >= 4) {
            x0 = coords[0];
            y0 = coords[1];
            final float ax = coords[2] - x0, ay = coords[3] - y0, len2 = ax * ax + ay * ay;
            if (len2 > 0) {
                dx = ax / len2;
                dy = ay / len2;
            }
        }
    }

    @Override
    public int colorAt(final float x, final float y) {
        if (type == 1) {
            if (x < Math.min(domain[0], domain[1]) || x > Math.max(domain[0], domain[1])
                    || y < Math.min(domain[2], domain[3]) || y > Math.max(domain[2], domain[3])) {
                return 0;
            }
            return colorFor(x, y);
        }
        float s = (x - x0) * dx + (y - y0) * dy;
        if (s < 0) {
            if (!extendStart) {
                return 0;
            }
            s = 0;
        } else if (s > 1) {
            if (!extendEnd) {
                return 0;
            }
            s = 1;
        }
        return colorAtParameter(s);
    }

    /** A representative colour: the start of the axis (type 2) or the first corner of the domain. */
    int getRGB() {
        return type == 1 ? colorFor(domain[0], domain[2]) : colorAtParameter(0);
    }
}
