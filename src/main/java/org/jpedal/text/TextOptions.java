/*
 * What the glyph code does with each glyph. This build draws text: it extracts neither text nor
 * glyphs; an invisible pass positions glyph outlines without painting them (text clipping).
 */
package org.jpedal.text;

public final class TextOptions {

    private final boolean invisible;

    public TextOptions(final boolean invisible) {
        this.invisible = invisible;
    }

    public boolean isInvisible() {
        return invisible;
    }

    public boolean isExtractingGlyphs() {
        return false;
    }

    public boolean isExtractingText() {
        return false;
    }
}
