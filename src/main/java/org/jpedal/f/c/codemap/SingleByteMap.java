/*
 * Holds a fixed 256-entry table mapping each byte code to a one-byte glyph; readTable fills it,
 * then lookup, lookupChecked and asMap read it.
 */
package org.jpedal.f.c.codemap;

import java.util.HashMap;
import java.util.Map;
import org.jpedal.fonts.truetype.StreamReader;

public final class SingleByteMap implements MappingTable {

    private final int[] table=new int[256];

    public SingleByteMap(){

    }

    @Override
    public final boolean readTable(final StreamReader cffData, final int j,
                                   final int[] offset, final int[] length){

        // Any value other than 262 makes readTable return false before it reads the length or the
        // table, so every entry stays 0.
        offset[j] =cffData.readUShort();

        //only the fixed size table is accepted
        if(offset[j]!=262) //0x106
            return false;

        length[j] =cffData.readUShort();

        for (int k = 0; k < 256; k++) {
            table[k] =cffData.readUByte();
        }

        return true;
    }

    @Override
    public final int lookupChecked(final int code) {
        if(code<0 || code>255) //0-255
            return -1;
        else
            return table[code];
    }

    /** each code mapped to a glyph other than 0 */
    @Override
    public final Map asMap() {
        final Map<Integer,Integer> cmap=new HashMap<Integer, Integer>();
        for (int k = 0; k < 256; k++) {
            if (table[k] != 0)
                cmap.put(k, table[k]);
        }
        return cmap;
    }

    @Override
    public final int lookup(int code) {
        // An out-of-range code falls back to entry 0 instead of failing, whereas lookupChecked
        // answers -1 for it.
        if(code<0 || code>255) //0-255
            code=0;

        return table[code];
    }
}
