/*
 * A CIE 1931 xy chromaticity. Despite the name it is no lookup table: ColorInfo.lookup is the
 * image's white point, ColorMath.blackPoint the D65 white point, and ColorCurve keeps three of
 * them as the primaries.
 */
package app.codec.raster;

final class ColorLookup {

    final double x;
    final double y;

    ColorLookup(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /** The CIE XYZ of this chromaticity at luminance Y = 1. */
    double[] toXYZ() {
        return new double[] {this.x / this.y, 1.0, (1.0 - this.x - this.y) / this.y};
    }
}
