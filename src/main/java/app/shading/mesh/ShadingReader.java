/*
 * Reads the packed vertex data of a mesh shading (types 4 to 7): fields of any width from 1 to
 * 32 bits, high-order bits first. Also holds the two calculations the mesh code shares: running
 * a shading's functions on a colour value, and a point of a cubic Bezier curve.
 */
package app.shading.mesh;

import java.awt.geom.Point2D;

final class ShadingReader {

    private final byte[] data;

    /** Position in bits from the start of data. */
    private long bitPos;

    ShadingReader(final byte[] data) {
        this.data = data == null ? new byte[0] : data;
    }

    /** True while at least bits more bits are left. */
    boolean hasBits(final int bits) {
        return bitPos + bits <= (long) data.length * 8;
    }

    /** The next field of bits bits as an unsigned value; bits past the end read as 0. */
    long readBits(final int bits) {
        long value = 0;
        for (int i = 0; i < bits; i++) {
            final long byteIndex = bitPos >> 3;
            int bit = 0;
            if (byteIndex < data.length) {
                bit = (data[(int) byteIndex] >> (7 - (int) (bitPos & 7))) & 1;
            }
            value = (value << 1) | bit;
            bitPos++;
        }
        return value;
    }

    /** Skips to the next byte boundary (free-form and patch meshes start each entry on one). */
    void align() {
        bitPos = (bitPos + 7) & ~7L;
    }

    /**
     * The colour components for a value: one function with as many outputs as the colour space
     * has components, or one function per component, each given the same input.
     */
    static float[] applyFunctions(final org.jpedal.g.PdfFunction[] functions, final float[] values) {
        if (functions.length == 1) {
            return functions[0].evaluate(values);
        }
        final float[] out = new float[functions.length];
        for (int i = 0; i < functions.length; i++) {
            out[i] = functions[i].evaluate(values)[0];
        }
        return out;
    }

    /** The point at t of the cubic Bezier curve from p0 to p3 with control points c1 and c2. */
    static Point2D bezierPoint(final float t, final Point2D p0, final Point2D c1, final Point2D c2, final Point2D p3) {
        final double mt = 1 - t;
        final double a = mt * mt * mt, b = 3 * mt * mt * t, c = 3 * mt * t * t, d = (double) t * t * t;
        return new Point2D.Double(a * p0.getX() + b * c1.getX() + c * c2.getX() + d * p3.getX(),
                a * p0.getY() + b * c1.getY() + c * c2.getY() + d * p3.getY());
    }
}
