/*
 * cmap format 12 (segmented coverage): 32-bit code ranges mapped to consecutive glyph ids.
 */
package org.jpedal.f.c.codemap;

import java.util.HashMap;
import java.util.Map;
import org.jpedal.fonts.truetype.StreamReader;

public final class SegmentedCoverageMap implements MappingTable {

    private int[] startCodes = new int[0], endCodes = new int[0], startGlyphs = new int[0];

    @Override
    public boolean readTable(final StreamReader cffData, final int j, final int[] offset, final int[] length) {
        cffData.readUShort();
        offset[j] = cffData.readUnsignedInt();
        length[j] = cffData.readUnsignedInt();
        final int count = cffData.readUnsignedInt();
        if (count < 0 || count > (offset[j] - 16) / 12)
            return false;
        startCodes = new int[count];
        endCodes = new int[count];
        startGlyphs = new int[count];
        for (int k = 0; k < count; k++) {
            startCodes[k] = cffData.readUnsignedInt();
            endCodes[k] = cffData.readUnsignedInt();
            startGlyphs[k] = cffData.readUnsignedInt();
        }
        return true;
    }

    @Override
    public int lookup(final int code) {
        final int glyph = lookupChecked(code);
        return glyph < 0 ? 0 : glyph;
    }

    /** groups are sorted by code: binary search */
    @Override
    public int lookupChecked(final int code) {
        int lo = 0, hi = startCodes.length - 1;
        while (lo <= hi) {
            final int mid = (lo + hi) >>> 1;
            if (code < startCodes[mid])
                hi = mid - 1;
            else if (code > endCodes[mid])
                lo = mid + 1;
            else
                return startGlyphs[mid] + code - startCodes[mid];
        }
        return -1;
    }

    @Override
    public Map asMap() {
        final Map<Integer, Integer> cmap = new HashMap<>();
        for (int k = 0; k < startCodes.length; k++) {
            for (int code = startCodes[k]; code <= endCodes[k] && code >= 0; code++)
                cmap.put(code, startGlyphs[k] + code - startCodes[k]);
        }
        return cmap;
    }
}
