/*
 * A font's TrueType hinting program, built by FontMapper once per font when EmbeddedGlyph.enabled is
 * set. It hands each glyph's points to the hinting interpreter at pixelsPerEm.
 */
package org.jpedal.fonts.truetype.cid;

import org.jpedal.fonts.truetype.EncodingTable;
import org.jpedal.fonts.truetype.HeaderReader;
import org.jpedal.fonts.truetype.StreamReader;
import org.jpedal.fonts.truetype.hinting.GlyphHinter;

public final class CidTable {

    /** the size glyphs are hinted at (the glyph factory passes no size to its glyphs) */
    public static double pixelsPerEm = 16;

    private final GlyphHinter hinter;

    public CidTable(final StreamReader reader, final HeaderReader maxp) {
        hinter = new GlyphHinter(reader, new EncodingTable(reader).getUnitsPerEm(), maxp.getLimits());
    }

    /**
     * hints the points (font units, 4 phantom points last) in place; false when the program fails
     */
    public boolean hint(final int[] x, final int[] y, final boolean[] onCurve, final int[] contourEnds,
                        final byte[] instructions) {
        return hinter.hint(pixelsPerEm, x, y, onCurve, contourEnds, instructions);
    }
}
