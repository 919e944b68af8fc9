package org.jpedal.f.c.codemap;

import java.util.HashMap;
import java.util.Map;
import org.jpedal.fonts.truetype.StreamReader;

public interface MappingTable {
    boolean readTable(final StreamReader cffData, final int j,
                      final int[] offset, final int[] length);

    /**glyph mapped to the given code*/
    int lookup(final int glyphID);

    /**lookup but check to see if it exists first*/
    default int lookupChecked(final int charCode) {
        return lookup(charCode);
    }

    /**every mapped code with its glyph*/
    default Map asMap(){
        return new HashMap();     
    }
}
