/*
 * The red, green and blue primaries of an RGB space as CIE xy chromaticities. Despite the name
 * it holds no tone curve (the transfer function is ColorInfo.type); ColorInfo.curve is the
 * image's primaries and ColorMath.whitePoint the sRGB primaries.
 */
package app.codec.raster;

final class ColorCurve {

    final ColorLookup red;
    final ColorLookup green;
    final ColorLookup blue;

    ColorCurve(ColorLookup red, ColorLookup green, ColorLookup blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }
}
