/*
 * Settings of one interpreter run: the image options handed to the image decoder, the output
 * scaling and the pixel limit the caller asked for.
 */
package org.jpedal.rendering;

import org.jpedal.parser.ImageOptions;

public class RenderSettings {

    private ImageOptions options;
    private float scaling = 1;
    private int maxPixel;

    public void setOptions(final ImageOptions options) {
        this.options = options;
    }

    public ImageOptions getOptions() {
        return options;
    }

    public void setScaling(final float scaling) {
        this.scaling = scaling;
    }

    public float getScaling() {
        return scaling;
    }

    public void setMaxPixel(final int maxPixel) {
        this.maxPixel = maxPixel;
    }

    public int getMaxPixel() {
        return maxPixel;
    }
}
