/*
 * The maxp table: the glyph count and, for the hinting program, the 13 limits of version 1.0.
 */
package org.jpedal.fonts.truetype;

public class HeaderReader {

    private int glyphCount;

    /** maxPoints .. maxComponentDepth, zeros for a version 0.5 table */
    private final int[] limits = new int[13];

    public HeaderReader(final StreamReader in) {
        if (in.selectTable(StreamReader.MAXP) != 0) {
            final int version = in.readUnsignedInt();
            glyphCount = in.readUShort();
            if (version >= 0x10000) {
                for (int i = 0; i < limits.length; i++)
                    limits[i] = in.readUShort();
            }
        }
    }

    public int getGlyphCount() {
        return glyphCount;
    }

    public int[] getLimits() {
        return limits.clone();
    }
}
