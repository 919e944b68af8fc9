/*
 * cmap format 2 (high-byte mapping through subheaders): one-byte codes whose subheader key is 0,
 * two-byte codes (high byte first) through the high byte's subheader.
 */
package org.jpedal.f.c.codemap;

import java.util.HashMap;
import java.util.Map;
import org.jpedal.fonts.truetype.StreamReader;

public final class HighByteMap implements MappingTable {

    /** the subtable from subHeaderKeys on, as 16-bit words */
    private int[] words = new int[0];

    @Override
    public boolean readTable(final StreamReader cffData, final int j, final int[] offset, final int[] length) {
        offset[j] = cffData.readUShort();
        length[j] = cffData.readUShort();
        if (offset[j] < 6 + 512 + 8)
            return false;
        words = new int[(offset[j] - 6) / 2];
        for (int k = 0; k < words.length; k++)
            words[k] = cffData.readUShort();
        return true;
    }

    @Override
    public int lookup(final int code) {
        final int glyph = lookupChecked(code);
        return glyph < 0 ? 0 : glyph;
    }

    @Override
    public int lookupChecked(final int code) {
        if (code < 0 || code > 0xffff)
            return -1;
        final int high = code >> 8;
        final int sub = high == 0 ? 0 : words[high] / 8;
        if (high == 0 ? words[code] != 0 : sub == 0)
            return -1;
        final int low = high == 0 ? code : code & 255;
        final int header = 256 + sub * 4;
        final int first = word(header), count = word(header + 1), delta = word(header + 2);
        if (low < first || low >= first + count)
            return -1;
        final int glyph = word(header + 3 + word(header + 3) / 2 + low - first);
        return glyph == 0 ? 0 : (glyph + delta) & 0xffff;
    }

    private int word(final int i) {
        return i >= 0 && i < words.length ? words[i] : 0;
    }

    @Override
    public Map asMap() {
        final Map<Integer, Integer> cmap = new HashMap<>();
        for (int code = 0; code <= 0xffff; code++) {
            final int glyph = lookupChecked(code);
            if (glyph >= 0)
                cmap.put(code, glyph);
        }
        return cmap;
    }
}
