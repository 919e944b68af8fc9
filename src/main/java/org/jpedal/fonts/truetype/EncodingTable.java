/*
 * The head table: units per em and the loca index format.
 */
package org.jpedal.fonts.truetype;

public class EncodingTable {

    /** units per em, the base glyph widths and outlines are scaled from (1000 when the font has no head) */
    final int unitsPerEm;

    private final int indexFormat;

    public EncodingTable(final StreamReader in) {
        if (in.selectTable(StreamReader.HEAD) != 0) {
            in.skip(18);
            final int units = in.readUShort();
            unitsPerEm = units < 16 ? 1000 : units;
            in.skip(30);
            indexFormat = in.readShort();
        } else {
            unitsPerEm = 1000;
            indexFormat = 0;
        }
    }

    /** 0: loca holds 16-bit offsets/2, 1: 32-bit offsets */
    public int getIndexFormat() {
        return indexFormat;
    }

    public int getUnitsPerEm() {
        return unitsPerEm;
    }
}
