/*
 * Settings of one interpreter run: the image options handed to the image decoder and the page
 * being drawn.
 */
package org.jpedal.rendering;

import org.jpedal.parser.ImageOptions;

public class RenderSettings {

    private ImageOptions options;
    private int pageIndex;

    public void setOptions(final ImageOptions options) {
        this.options = options;
    }

    public ImageOptions getOptions() {
        return options;
    }

    /** The page being drawn (1-based). */
    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(final int pageIndex) {
        this.pageIndex = pageIndex;
    }

    /** Set while an annotation appearance (a group of its own) is drawn; nothing here depends on it. */
    public void setInGroup(final boolean inGroup) {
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
