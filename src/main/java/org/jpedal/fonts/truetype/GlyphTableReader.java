/*
 * The glyf table: its bytes and where each glyph starts in them.
 */
package org.jpedal.fonts.truetype;

public class GlyphTableReader {

    private final byte[] tableData;

    private final int[] offsets;

    private final int glyphCount;

    public GlyphTableReader(final StreamReader in, final int glyphCount, final int[] offsets) {
        this.glyphCount = glyphCount;
        this.offsets = offsets;
        tableData = in.readTable(StreamReader.GLYF);
    }

    /** start of the glyph in the table data, -1 when it has no outline (or is out of range) */
    public int getOffset(final int glyph) {
        if (glyph < 0 || glyph >= glyphCount || offsets[glyph] >= offsets[glyph + 1]
                || offsets[glyph] >= tableData.length)
            return -1;
        return offsets[glyph];
    }

    public boolean containsGlyph(final Integer glyph) {
        return getOffset(glyph) != -1;
    }

    public byte[] getTableData() {
        return tableData;
    }
}
