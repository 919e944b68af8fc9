/*
 * Reads a table that gives one 16-bit glyph for each code in a contiguous run from a first code,
 * and answers lookups from an array indexed directly by code. readTable must run first, since it
 * builds the array. lookup answers 0 outside the array, while lookupChecked answers -1 below the
 * first code or past the end.
 */
package org.jpedal.f.c.codemap;

import java.util.HashMap;
import java.util.Map;
import org.jpedal.fonts.truetype.StreamReader;

/**
 * maps a range of codes to glyphs, -1 if not in range
 */
public final class RangeMap implements MappingTable {

    /**
     * definitions
     */
    private int firstCode=-1, count=-1;

    /**
     * table of values
     */
    private int[] values;

    public RangeMap(){

    }

    @Override
    public final boolean readTable(final StreamReader cffData, final int j,
                                   final int[] offset, final int[] length){

        offset[j] =cffData.readUShort();

        length[j] =cffData.readUShort();

        firstCode=cffData.readUShort();
        count=cffData.readUShort();

        // Sized firstCode+count so that a code indexes the array directly; slots below firstCode
        // stay 0. For example, firstCode 32 and count 3 give length 35, with entries at 32..34.
        values=new int[firstCode+count];
        for (int k = 0; k < count; k++)
            values[k +firstCode]=cffData.readUShort();

        return true;
    }

    /**
     * return each value mapped
     */
    @Override
    public final Map asMap() {
        final Map<Integer,Integer> cmap=new HashMap<Integer, Integer>();
        
        for(int i=0;i<count;i++)
            cmap.put(firstCode +i,values[firstCode +i]);

        return cmap;
    }

    /**
     * Return the Glyph ID for a given Unicode character code
     */
    @Override
    public final int lookupChecked(final int code) {

        if(code<firstCode || code>=values.length)
            return -1;
        else
            return values[code];
    }

    @Override
    public final int lookup(final int code) {
        if(code<0 || code>=values.length)
            return 0;
        else
            return values[code];
    }
}
