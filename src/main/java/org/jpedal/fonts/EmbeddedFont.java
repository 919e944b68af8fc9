/*
 * A font drawn from its embedded font program (FontFile2, or an OpenType FontFile3): its glyphs
 * come from the program's glyph reader rather than from a substitute.
 */
package org.jpedal.fonts;

import org.jpedal.fonts.common.GlyphFactoryBase;

public class EmbeddedFont extends FontInfo {

    public EmbeddedFont(final GlyphFactoryBase glyphs) {
        this.glyphs = glyphs;
    }

    /** Embedded fonts belong to their document and are kept in its caches. */
    public boolean isTemporary() {
        return false;
    }
}
