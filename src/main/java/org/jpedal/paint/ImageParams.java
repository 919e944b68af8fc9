/*
 * A PDF colour space: it knows its family (as the key hash of the family name) and the current
 * colour set in it, and turns samples in the space into RGB for images.
 */
package org.jpedal.paint;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

public abstract class ImageParams implements Cloneable {

    /** Key hash of the family name, e.g. 1785221209 for DeviceRGB. */
    private final int colorSpaceId;

    /** Colour components per sample. */
    protected final int componentCount;

    /** Current colour (or pattern/shading paint) set in this space. */
    protected ColorSpec currentColor = new RgbColor(0, 0, 0);

    protected ImageParams(final int colorSpaceId, final int componentCount) {
        this.colorSpaceId = colorSpaceId;
        this.componentCount = componentCount;
    }

    public int getColorSpaceId() {
        return colorSpaceId;
    }

    public int getComponentCount() {
        return componentCount;
    }

    /** Key hash of the alternate or base family; -1 for families without one. */
    public int getAlternateSpaceId() {
        return -1;
    }

    /** The palette of an indexed space, or null. */
    public byte[] getIndexMap() {
        return null;
    }

    /** True when getIndexMap already holds RGB triples. */
    public boolean isMapConverted() {
        return false;
    }

    /** A palette of samples in this space as RGB triples. */
    public byte[] convertMap(final byte[] map) {
        return convertToRGB(map, map.length / componentCount, 1, null);
    }

    /** 0 for the normal index mapping of a palette. */
    public int getIndexMode() {
        return 0;
    }

    /**
     * An RGB image from 8-bit samples in this space, one row after another. The rendering
     * intent is not used by the device families.
     */
    public BufferedImage createImage(final byte[] data, final int w, final int h, final int intent) {
        final byte[] rgb = convertToRGB(data, w, h, null);
        final BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        final int[] pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        final int count = Math.min(pixels.length, rgb.length / 3);
        for (int i = 0, ptr = 0; i < count; i++, ptr += 3) {
            pixels[i] = (rgb[ptr] & 0xff) << 16 | (rgb[ptr + 1] & 0xff) << 8 | rgb[ptr + 2] & 0xff;
        }
        return image;
    }

    /**
     * 8-bit samples in this space (w x h pixels) as RGB triples. A Decode array, when given,
     * maps each component from [0, 255] onto its pair of values first.
     */
    public abstract byte[] convertToRGB(byte[] data, int w, int h, float[] decode);

    /** Sets the current colour from components in this space (each 0..1). */
    public abstract void setColor(float[] components);

    /** Sets the current colour to a paint (pattern or shading). */
    public void setColor(final ColorSpec color) {
        currentColor = color;
    }

    public ColorSpec getColor() {
        return currentColor;
    }

    /** An independent copy (the current colour is immutable and is shared). */
    public ImageParams copy() {
        try {
            return (ImageParams) super.clone();
        } catch (final CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sample value v of component comp after the Decode array (0..255). */
    protected static int decodeSample(final int v, final float[] decode, final int comp) {
        if (decode == null || decode.length < 2 * comp + 2) {
            return v;
        }
        final float min = decode[2 * comp];
        final float max = decode[2 * comp + 1];
        return toByte(min + v / 255f * (max - min));
    }

    /** A colour component 0..1 as 0..255, clamped. */
    protected static int toByte(final float value) {
        final int v = Math.round(value * 255);
        return v < 0 ? 0 : Math.min(v, 255);
    }
}
