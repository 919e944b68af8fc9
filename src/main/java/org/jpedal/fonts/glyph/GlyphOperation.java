/*
 * One recorded glyph (glyph extraction): its position in page space, glyph code and advance.
 */
package org.jpedal.fonts.glyph;

public final class GlyphOperation {

    public final float x, y, width;
    public final int glyph;

    public GlyphOperation(final float x, final float y, final int glyph, final float width) {
        this.x = x;
        this.y = y;
        this.glyph = glyph;
        this.width = width;
    }
}
