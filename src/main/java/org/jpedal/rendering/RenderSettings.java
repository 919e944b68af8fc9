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
    private int pageIndex;
    private boolean inGroup;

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

    /** The page being drawn (1-based). */
    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(final int pageIndex) {
        this.pageIndex = pageIndex;
    }

    /** Set while an annotation appearance (a group of its own) is drawn. */
    public void setInGroup(final boolean inGroup) {
        this.inGroup = inGroup;
    }

    /** Fonts are always read (not skipped) when drawing. */
    public boolean isSkipFonts() {
        return false;
    }

    /** Fonts are kept in the caches between uses. */
    public boolean isCaching() {
        return true;
    }

    /** A run is never aborted half way (a stopped page still lists its commands). */
    public boolean isAborted() {
        return false;
    }
}
