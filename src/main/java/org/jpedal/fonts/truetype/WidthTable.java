/*
 * The hmtx table: advance width and left side bearing of each glyph (glyphs past the last full
 * entry repeat its advance). getWidth gives the advance in 1000 units per em.
 */
package org.jpedal.fonts.truetype;

public class WidthTable {

    private final int[] advances;

    private final short[] sideBearings;

    private final int unitsPerEm;

    public WidthTable(final StreamReader in, final int glyphCount, final int metricsCount, final int unitsPerEm) {
        this.unitsPerEm = unitsPerEm;
        final int full = Math.min(metricsCount, glyphCount);
        advances = new int[Math.max(full, 1)];
        sideBearings = new short[Math.max(glyphCount, full)];
        final int size = in.getTableSize(StreamReader.HMTX);
        if (in.selectTable(StreamReader.HMTX) != 0) {
            for (int i = 0; i < full && i * 4 + 4 <= size; i++) {
                advances[i] = in.readUShort();
                sideBearings[i] = in.readShort();
            }
            for (int i = full; i < glyphCount && full * 4 + (i - full) * 2 + 2 <= size; i++)
                sideBearings[i] = in.readShort();
        }
    }

    /** advance in font units */
    int getAdvance(final int glyph) {
        return advances[Math.max(0, Math.min(glyph, advances.length - 1))];
    }

    int getSideBearing(final int glyph) {
        return glyph >= 0 && glyph < sideBearings.length ? sideBearings[glyph] : 0;
    }

    /** advance in 1000 units per em */
    public float getWidth(final int glyph) {
        return getAdvance(glyph) * 1000f / unitsPerEm;
    }
}
