/*
 * A font's TrueType hinting program, built by FontMapper once per font when EmbeddedGlyph.enabled is
 * set. It hands each glyph's points to the hinting interpreter at the size FontMapper sets from the
 * text rendering matrix its glyphs are built for.
 */
package org.jpedal.fonts.truetype.cid;

import org.jpedal.fonts.truetype.EncodingTable;
import org.jpedal.fonts.truetype.HeaderReader;
import org.jpedal.fonts.truetype.StreamReader;
import org.jpedal.fonts.truetype.hinting.GlyphHinter;

public final class CidTable {

    /** the size glyphs are hinted at, in pixels per em (16 until a matrix is set) */
    private double pixelsPerEm = 16;

    private final GlyphHinter hinter;

    public CidTable(final StreamReader reader, final HeaderReader maxp) {
        hinter = new GlyphHinter(reader, new EncodingTable(reader).getUnitsPerEm(), maxp.getLimits());
    }

    /**
     * trm: the text rendering matrix in device pixels; glyphs are hinted at the height of its em,
     * rounded to whole pixels as the programs' MPPEM gives it
     */
    public void setSize(final float[][] trm) {
        pixelsPerEm = Math.round(Math.hypot(trm[1][0], trm[1][1]));
    }

    /**
     * hints the points (font units, 4 phantom points last) in place; false when the program fails
     */
    public boolean hint(final int[] x, final int[] y, final boolean[] onCurve, final int[] contourEnds,
                        final byte[] instructions) {
        return hinter.hint(pixelsPerEm, x, y, onCurve, contourEnds, instructions);
    }
}
