/*
 * The ICCBased colour space: colours go through the embedded profile (java.awt.color) when it
 * loads, else through the /Alternate space or the device space for the component count.
 */
package org.jpedal.a;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import org.jpedal.bytes.LogWriter;
import org.jpedal.paint.ImageParams;
import org.jpedal.paint.RgbColor;

/**
 * The constructor tries to build a java.awt ICC colour space from the profile bytes and keeps it
 * only if its component count equals n. Otherwise profile stays null, and setColor and
 * convertToRGB hand everything to alternate. With a profile, single colours go through
 * ColorSpace.toRGB, and images go through one ColorConvertOp on a one-row image.
 */
public class IccBased extends k {

    /** The profile's colour space, or null when the alternate is used. */
    private final ColorSpace profile;

    private final ImageParams alternate;

    public IccBased(final byte[] profileData, final int n, final ImageParams alternate) {
        super(1247168582, n);
        this.alternate = alternate;
        ColorSpace cs = null;
        if (profileData != null) {
            try {
                final ColorSpace loaded = new ICC_ColorSpace(ICC_Profile.getInstance(profileData));
                // A profile whose component count differs from n is dropped, so the raster built
                // below has exactly n bands per pixel whenever a profile is used.
                if (loaded.getNumComponents() == n) {
                    cs = loaded;
                }
            } catch (final RuntimeException e) {
                LogWriter.logMessage("ICC profile not usable: " + e.getMessage());
            }
        }
        profile = cs;
    }

    @Override
    public int getAlternateSpaceId() {
        // Reports the alternate's id even when the profile is in use.
        return alternate.getColorSpaceId();
    }

    @Override
    public void setColor(final float[] components) {
        if (profile == null) {
            alternate.setColor(components);
            currentColor = alternate.getColor();
            return;
        }
        final float[] in = new float[componentCount];
        for (int c = 0; c < componentCount; c++) {
            // Each component is clamped to the minimum and maximum that the profile space reports
            // for it.
            in[c] = Math.max(profile.getMinValue(c), Math.min(profile.getMaxValue(c), components[c]));
        }
        final float[] rgb = profile.toRGB(in);
        currentColor = new RgbColor(toByte(rgb[0]), toByte(rgb[1]), toByte(rgb[2]));
    }

    @Override
    public byte[] convertToRGB(final byte[] data, final int w, final int h, final float[] decode) {
        if (profile == null) {
            return alternate.convertToRGB(data, w, h, decode);
        }
        final int n = componentCount;
        final int count = Math.min(data.length / n, w * h);
        final byte[] samples = new byte[count * n];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = (byte) decodeSample(data[i] & 0xff, decode, i % n);
        }
        final int[] offsets = new int[n];
        for (int c = 0; c < n; c++) {
            offsets[c] = c;
        }
        // All pixels go in one row. For example, 2 pixels with n = 4 give eight bytes, scanline
        // stride 8, pixel stride 4 and band offsets 0..3.
        final WritableRaster raster = Raster.createInterleavedRaster(new DataBufferByte(samples, samples.length), count, 1,
                count * n, n, offsets, null);
        final BufferedImage src = new BufferedImage(new ComponentColorModel(profile, false, false, ComponentColorModel.OPAQUE,
                DataBuffer.TYPE_BYTE), raster, false, null);
        final BufferedImage dst = new BufferedImage(count, 1, BufferedImage.TYPE_3BYTE_BGR);
        // A ColorConvertOp built with null converts from the source image's colour model to the
        // destination image's sRGB space.
        new ColorConvertOp(null).filter(src, dst);
        final byte[] bgr = ((DataBufferByte) dst.getRaster().getDataBuffer()).getData();
        final byte[] rgb = new byte[count * 3];
        for (int i = 0; i < rgb.length; i += 3) {
            // TYPE_3BYTE_BGR stores blue, green and red for each pixel, so each triple is reversed
            // into RGB order.
            rgb[i] = bgr[i + 2];
            rgb[i + 1] = bgr[i + 1];
            rgb[i + 2] = bgr[i];
        }
        return rgb;
    }
}
