/*
 * Static conversions of image samples: unpacking 1, 2, 4 and 16 bit samples to 8 bits, expanding
 * palette indexes through an RGB palette, and wrapping RGB bytes as a raster or image.
 */
package org.jpedal.resources;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;

public class ImageConverter {

    protected ImageConverter() {
    }

    /** RGB triples, row after row, as a 3-band raster. */
    public static Raster createRaster(final byte[] rgb, final int w, final int h) {
        return Raster.createInterleavedRaster(new DataBufferByte(rgb, rgb.length), w, h, w * 3, 3, new int[]{0, 1, 2}, null);
    }

    /**
     * Samples of bpc bits (comps per pixel, each row starting on a byte) as one byte per sample,
     * scaled to 0..255; 16-bit samples keep their high byte. 8-bit data is returned as it is.
     */
    public static byte[] to8Bit(final int comps, final int bpc, final int w, final int h, final byte[] data) {
        if (bpc == 8) {
            return data;
        }
        final int samplesPerRow = w * comps;
        final byte[] out = new byte[samplesPerRow * h];
        if (bpc == 16) {
            for (int i = 0; i < out.length && 2 * i < data.length; i++) {
                out[i] = data[2 * i];
            }
            return out;
        }
        final int rowBytes = (samplesPerRow * bpc + 7) >> 3;
        final int max = (1 << bpc) - 1;
        int outPtr = 0;
        for (int row = 0; row < h; row++) {
            final int rowStart = row * rowBytes * 8;
            for (int s = 0; s < samplesPerRow; s++) {
                final int value = readSample(data, rowStart + s * bpc, bpc);
                out[outPtr++] = (byte) (value * 255 / max);
            }
        }
        return out;
    }

    /**
     * Palette indexes of bpc bits (each row starting on a byte) as the palette entries they name:
     * 3 bytes (RGB) per pixel, or 4 (RGBA) when hasAlpha is set. invertIndex reads each index as
     * maxIndex - index (a Decode array of [max 0]). Indexes past the palette take its last entry.
     */
    public static byte[] expandIndexed(final byte[] lut, final int w, final int h, final int bpc, final byte[] src,
                                       final boolean hasAlpha, final boolean invertIndex) {
        final int entry = hasAlpha ? 4 : 3;
        final byte[] out = new byte[w * h * entry];
        final int rowBits = ((w * bpc + 7) >> 3) * 8;
        final int max = (1 << bpc) - 1;
        int outPtr = 0;
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                final int bit = row * rowBits + col * bpc;
                if ((bit + bpc + 7) >> 3 > src.length) {
                    return out;
                }
                int index = bpc == 8 ? src[bit >> 3] & 0xff : readSample(src, bit, bpc);
                if (invertIndex) {
                    index = max - index;
                }
                final int lutPtr = Math.min(index, lut.length / entry - 1) * entry;
                if (lutPtr >= 0) {
                    System.arraycopy(lut, lutPtr, out, outPtr, entry);
                }
                outPtr += entry;
            }
        }
        return out;
    }

    /** An image from palette indexes and an RGB (or RGBA with hasAlpha) palette. */
    public static BufferedImage convertIndexed(final int bpc, final int w, final int h, final byte[] data, final byte[] map,
                                               final boolean hasAlpha, final boolean invertIndex) {
        final byte[] pixels = expandIndexed(map, w, h, bpc, data, hasAlpha, invertIndex);
        final BufferedImage image = new BufferedImage(w, h, hasAlpha ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        final int[] out = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        for (int i = 0, ptr = 0; i < out.length; i++) {
            final int rgb = (pixels[ptr] & 0xff) << 16 | (pixels[ptr + 1] & 0xff) << 8 | pixels[ptr + 2] & 0xff;
            if (hasAlpha) {
                out[i] = (pixels[ptr + 3] & 0xff) << 24 | rgb;
                ptr += 4;
            } else {
                out[i] = rgb;
                ptr += 3;
            }
        }
        return image;
    }

    /**
     * The sample of count bits (1, 2, 4, 8 or 16) starting at bit position bit, most significant
     * bit first; 0 past the data.
     */
    public static int readSample(final byte[] data, final int bit, final int count) {
        final int pos = bit >> 3;
        if (pos + (count >> 4) >= data.length) {
            return 0;
        }
        if (count == 16) {
            return (data[pos] & 0xff) << 8 | data[pos + 1] & 0xff;
        }
        final int shift = 8 - count - (bit & 7);
        return (data[pos] & 0xff) >> shift & (1 << count) - 1;
    }
}
