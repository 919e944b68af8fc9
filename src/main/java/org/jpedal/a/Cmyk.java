/*
 * The DeviceCMYK colour space: cyan, magenta, yellow and black components, each 0..1, shown as
 * RGB by the plain complement formula.
 */
package org.jpedal.a;

import org.jpedal.paint.RgbColor;

/**
 * setColor and convertToRGB both reduce to toRgb on 0..255 values. setColor converts its four
 * components with toByte first; convertToRGB passes each image byte through decodeSample with its
 * component index.
 */
public class Cmyk extends k {

    public Cmyk() {
        super(1498837125, 4);
    }

    @Override
    public void setColor(final float[] components) {
        final int[] rgb = toRgb(toByte(components[0]), toByte(components[1]), toByte(components[2]), toByte(components[3]));
        currentColor = new RgbColor(rgb[0], rgb[1], rgb[2]);
    }

    @Override
    public byte[] convertToRGB(final byte[] data, final int w, final int h, final float[] decode) {
        // Four bytes make one pixel; a trailing partial pixel and any pixels beyond w*h are left
        // out.
        final int count = Math.min(data.length / 4, w * h);
        final byte[] rgb = new byte[count * 3];
        for (int i = 0, in = 0, out = 0; i < count; i++, in += 4) {
            final int[] c = toRgb(decodeSample(data[in] & 0xff, decode, 0), decodeSample(data[in + 1] & 0xff, decode, 1),
                    decodeSample(data[in + 2] & 0xff, decode, 2), decodeSample(data[in + 3] & 0xff, decode, 3));
            rgb[out++] = (byte) c[0];
            rgb[out++] = (byte) c[1];
            rgb[out++] = (byte) c[2];
        }
        return rgb;
    }

    /** RGB 0..255 for CMYK 0..255. */
    private static int[] toRgb(final int c, final int m, final int y, final int kk) {
        final int white = 255 - kk;
        // Black scales the complement of each ink, with integer division. For example, C=0, M=128,
        // Y=255, K=64 gives white 191 and RGB 191, 95, 0.
        return new int[]{(255 - c) * white / 255, (255 - m) * white / 255, (255 - y) * white / 255};
    }
}
