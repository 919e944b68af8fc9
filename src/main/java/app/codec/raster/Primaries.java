/*
 * The red, green and blue primaries of an RGB space as CIE xy chromaticities (the transfer
 * function is ColorInfo.type); ColorInfo.primaries is the image's primaries and
 * ColorMath.SRGB_PRIMARIES the sRGB primaries.
 */
package app.codec.raster;

final class Primaries {

    final Chromaticity red;
    final Chromaticity green;
    final Chromaticity blue;

    Primaries(Chromaticity red, Chromaticity green, Chromaticity blue) {
        this.red = red;
        this.green = green;
        this.blue = blue;
    }
}
