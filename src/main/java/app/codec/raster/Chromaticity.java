/*
 * A CIE 1931 xy chromaticity: ColorInfo.white is the image's white point, ColorMath.D65_WHITE
 * the D65 white point, and Primaries keeps three of them as the primaries.
 */
package app.codec.raster;

final class Chromaticity {

    final double x;
    final double y;

    Chromaticity(double x, double y) {
        this.x = x;
        this.y = y;
    }

    /** The CIE XYZ of this chromaticity at luminance Y = 1. */
    double[] toXYZ() {
        return new double[] {this.x / this.y, 1.0, (1.0 - this.x - this.y) / this.y};
    }
}
