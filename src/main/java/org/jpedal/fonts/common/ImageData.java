/*
 * A glyph built by a glyph factory: its outline in glyph space (y up; the factory's font matrix
 * maps it to text space), its advance width in the same space and its glyph number (glyph id + 1).
 */
package org.jpedal.fonts.common;

import java.awt.geom.GeneralPath;

public class ImageData {

    private final GeneralPath path;

    private float width;

    private int glyphNumber;

    public ImageData(final GeneralPath path, final float width) {
        this.path = path;
        this.width = width;
    }

    public GeneralPath getPath() {
        return path;
    }

    public float getWidth() {
        return width;
    }

    public void setWidth(final float width) {
        this.width = width;
    }

    public int getGlyphNumber() {
        return glyphNumber;
    }

    public void setGlyphNumber(final int glyphNumber) {
        this.glyphNumber = glyphNumber;
    }

    /** true when the glyph could not be built as asked (hinting failed) and should be built plainly */
    public boolean needsFallback() {
        return false;
    }
}
