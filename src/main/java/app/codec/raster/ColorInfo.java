/*
 * How the decoded samples are encoded when no ICC profile is used: white point (lookup),
 * primaries (curve) and the transfer function (type, a ColorMath transfer code).
 */
package app.codec.raster;

final class ColorInfo {

    final ColorLookup lookup;
    final ColorCurve curve;
    final int type;

    ColorInfo(ColorLookup lookup, ColorCurve curve, int type) {
        this.lookup = lookup;
        this.curve = curve;
        this.type = type;
    }
}
