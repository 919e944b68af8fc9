/*
 * The DeviceRGB colour space: red, green and blue components, each 0..1.
 */
package org.jpedal.a;

import org.jpedal.paint.RgbColor;

/**
 * The samples already hold red, green and blue, so convertToRGB only passes each byte through
 * decodeSample.
 */
public class Rgb extends k {

    public Rgb() {
        super(1785221209, 3);
    }

    @Override
    public void setColor(final float[] components) {
        currentColor = new RgbColor(toByte(components[0]), toByte(components[1]), toByte(components[2]));
    }

    @Override
    public byte[] convertToRGB(final byte[] data, final int w, final int h, final float[] decode) {
        // count is measured in bytes, not pixels; i % 3 gives the component index for the Decode
        // lookup.
        final int count = Math.min(data.length, w * h * 3);
        final byte[] rgb = new byte[count];
        for (int i = 0; i < count; i++) {
            rgb[i] = (byte) decodeSample(data[i] & 0xff, decode, i % 3);
        }
        return rgb;
    }
}
