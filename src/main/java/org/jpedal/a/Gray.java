/*
 * The DeviceGray colour space: one component, 0 black to 1 white.
 */
package org.jpedal.a;

import org.jpedal.paint.RgbColor;

/**
 * Both paths give equal red, green and blue: setColor goes through toByte, and convertToRGB copies
 * each decoded byte three times.
 */
public class Gray extends k {

    public Gray() {
        super(1568372915, 1);
    }

    @Override
    public void setColor(final float[] components) {
        final int grey = toByte(components[0]);
        currentColor = new RgbColor(grey, grey, grey);
    }

    @Override
    public byte[] convertToRGB(final byte[] data, final int w, final int h, final float[] decode) {
        // There is one byte per pixel, so the output holds three bytes for each of at most w*h
        // input bytes.
        final int count = Math.min(data.length, w * h);
        final byte[] rgb = new byte[count * 3];
        for (int i = 0, ptr = 0; i < count; i++) {
            final byte grey = (byte) decodeSample(data[i] & 0xff, decode, 0);
            rgb[ptr++] = grey;
            rgb[ptr++] = grey;
            rgb[ptr++] = grey;
        }
        return rgb;
    }
}
