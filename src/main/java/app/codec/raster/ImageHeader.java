/*
 * What ColorConverter needs to know about the decoded samples besides the samples: colour
 * channel count (1 gray, 3 RGB), alpha, the colour encoding or the ICC profile they are in.
 * isXyb() is true when the image was XYB encoded and its samples came out as linear sRGB, so
 * the ICC profile is to be ignored.
 */
package app.codec.raster;

final class ImageHeader {

    private final int channels;
    private final boolean alpha;
    private final ColorInfo colorInfo;
    private final boolean xyb;
    private final byte[] iccProfile;

    /** iccProfile is null when colorInfo describes the samples. */
    ImageHeader(int channels, boolean alpha, ColorInfo colorInfo, boolean xyb, byte[] iccProfile) {
        this.channels = channels;
        this.alpha = alpha;
        this.colorInfo = colorInfo;
        this.xyb = xyb;
        this.iccProfile = iccProfile;
    }

    int getChannels() {
        return this.channels;
    }

    boolean hasAlpha() {
        return this.alpha;
    }

    ColorInfo getColorInfo() {
        return this.colorInfo;
    }

    /** Whether the image was XYB encoded (see the file comment). */
    boolean isXyb() {
        return this.xyb;
    }

    byte[] getIccProfile() {
        return this.iccProfile;
    }
}
