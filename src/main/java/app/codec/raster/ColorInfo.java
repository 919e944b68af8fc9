/*
 * How the decoded samples are encoded when no ICC profile is used: white point, primaries and
 * the transfer function (type, a ColorMath transfer code).
 */
package app.codec.raster;

final class ColorInfo {

    final Chromaticity white;
    final Primaries primaries;
    final int type;

    ColorInfo(Chromaticity white, Primaries primaries, int type) {
        this.white = white;
        this.primaries = primaries;
        this.type = type;
    }
}
