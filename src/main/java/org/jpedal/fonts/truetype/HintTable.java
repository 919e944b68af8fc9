/*
 * The loca table: the start of each glyph in glyf (glyphCount+1 offsets; all 0 without loca).
 */
package org.jpedal.fonts.truetype;

/**
 * Offsets in the short format are stored halved, hence the doubling; count is capped by both the
 * array length and the table size.
 */
public class HintTable {

    private final int[] offsets;

    public HintTable(final StreamReader in, final int glyphCount, final int indexFormat) {
        offsets = new int[glyphCount + 1];
        final int size = in.getTableSize(StreamReader.LOCA);
        if (in.selectTable(StreamReader.LOCA) != 0) {
            final int count = Math.min(offsets.length, size / (indexFormat == 0 ? 2 : 4));
            for (int i = 0; i < count; i++)
                offsets[i] = indexFormat == 0 ? in.readUShort() * 2 : in.readUnsignedInt();
            // Entries past the table's end repeat the last offset read, giving those glyphs zero
            // length; starting at 1 keeps i - 1 in range.
            for (int i = Math.max(count, 1); i < offsets.length; i++)
                offsets[i] = offsets[i - 1];
        }
    }

    public int[] getOffsets() {
        return offsets;
    }
}
