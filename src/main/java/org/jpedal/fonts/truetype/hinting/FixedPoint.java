/*
 * 26.6 fixed point, the unit of the TrueType interpreter's coordinates and distances: 64 units
 * make one pixel.
 */
package org.jpedal.fonts.truetype.hinting;

final class FixedPoint {

    private FixedPoint() {
    }

    /** Pixels to 26.6, rounded to the nearest unit (1.0 gives 64). */
    static int fromDouble(final double pixels) {
        return (int) Math.round(pixels * 64);
    }
}
