/*
 * The Separation and DeviceN colour spaces: tints go through the tint transform (a PDF Function)
 * into the alternate space. Colours met in images are cached by their sample bytes.
 */
package org.jpedal.a;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.jpedal.paint.ImageParams;

/**
 * setColor pads or trims the tints to the component count, evaluates the tint transform and sets
 * the result on the alternate, whose colour becomes currentColor. convertToRGB calls setColor once
 * for each distinct sample tuple in the image and reuses the packed colour for repeats.
 */
public class Separation extends k {

    private final ImageParams alternate;

    private final org.jpedal.g.PdfFunction tintTransform;

    /** True for the Separation colorant /None, which never marks the page. */
    public final boolean isNone;

    public Separation(final int family, final int n, final ImageParams alternate, final org.jpedal.g.PdfFunction tintTransform,
                      final boolean isNone) {
        super(family, n);
        this.isNone = isNone;
        this.alternate = alternate.copy();
        this.tintTransform = tintTransform;
    }

    @Override
    public int getAlternateSpaceId() {
        return alternate.getColorSpaceId();
    }

    @Override
    public void setColor(final float[] components) {
        final float[] in = new float[componentCount];
        System.arraycopy(components, 0, in, 0, Math.min(components.length, componentCount));
        // With no tint transform the output is empty and the alternate gets all zeros; extra
        // outputs are dropped, and missing ones stay 0.
        final float[] out = tintTransform == null ? new float[0] : tintTransform.evaluate(in);
        final float[] alt = new float[alternate.getComponentCount()];
        System.arraycopy(out, 0, alt, 0, Math.min(out.length, alt.length));
        alternate.setColor(alt);
        currentColor = alternate.getColor();
    }

    @Override
    public byte[] convertToRGB(final byte[] data, final int w, final int h, final float[] decode) {
        final int n = componentCount;
        final int count = Math.min(data.length / n, w * h);
        final byte[] rgb = new byte[count * 3];
        final Map<String, Integer> cache = new HashMap<>();
        final float[] tints = new float[n];
        for (int i = 0; i < count; i++) {
            // The key is the n sample bytes as an ISO-8859-1 string, one char per byte, so two
            // pixels share a key only when all their bytes match; the cache lasts for this call
            // only.
            final String key = new String(data, i * n, n, StandardCharsets.ISO_8859_1);
            Integer color = cache.get(key);
            if (color == null) {
                for (int c = 0; c < n; c++) {
                    tints[c] = decodeSample(data[i * n + c] & 0xff, decode, c) / 255f;
                }
                setColor(tints);
                // setColor also replaces currentColor, so after the loop it holds the last newly
                // computed colour.
                color = currentColor.getRGB();
                cache.put(key, color);
            }
            // The packed int is split with red in bits 16..23, green in 8..15 and blue in 0..7;
            // for example, 0xFF8040 gives 255, 128, 64.
            rgb[3 * i] = (byte) (color >> 16);
            rgb[3 * i + 1] = (byte) (color >> 8);
            rgb[3 * i + 2] = (byte) (int) color;
        }
        return rgb;
    }
}
