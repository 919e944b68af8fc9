/*
 * Parses a segmented code-to-glyph table and resolves codes by scanning its segments in
 * lookupSegment. readTable writes header values into the caller's arrays at slot j and fills this
 * object's segment and glyph index arrays, so it must run before lookup, lookupChecked or asMap. A
 * code found in no segment yields the default passed to lookupSegment: -1 for lookup and
 * lookupChecked, and 0 inside asMap.
 */
package org.jpedal.f.c.codemap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.jpedal.fonts.truetype.StreamReader;

public final class SegmentedMap implements MappingTable {

    private int segmentCount;
    private int[] startCode;
    private int[] endCode;
    private int[] delta;
    private int[] idRangeOffset;

    private int[] glyphIndexArray;
    private final int[] segCount_X_twoValues;
    private final int[] searchRangeValues;
    private final int[] entrySelectorValues;
    private final int[] rangeShiftValues;
    private final int[] reservedPadValues;

    /**
     * The header arrays belong to the caller and are shared; each readTable call writes only slot
     * j of each one.
     */
    public SegmentedMap(int[] segCount_X_twoValues,
                        int[] searchRangeValues,
                        int[] entrySelectorValues,
                        int[] rangeShiftValues,
                        int[] reservedPadValues){

        this.segCount_X_twoValues=segCount_X_twoValues;
        this.searchRangeValues=searchRangeValues;
        this.entrySelectorValues=entrySelectorValues;
        this.rangeShiftValues=rangeShiftValues;
        this.reservedPadValues=reservedPadValues;
    }

    @Override
    public final boolean readTable(final StreamReader cffData, final int j,
                                   final int[] offset, final int[] length){

        offset[j] =cffData.readUShort();

        length[j] =cffData.readUShort();

        segCount_X_twoValues[j] =cffData.readUShort();
        segmentCount=segCount_X_twoValues[j]/2;
        searchRangeValues[j] =cffData.readUShort();
        entrySelectorValues[j] =cffData.readUShort();
        rangeShiftValues[j] =cffData.readUShort();

        //adjust offset for as we read end codes
        offset[j] = Math.max(offset[j], 16 +(segmentCount << 3));

        //read back codes
        endCode=new int[segmentCount];
        for (int k = 0; k < segmentCount; k++) {
            endCode[k]=cffData.readUShort();
        }

        // One 2-byte value sits between the end codes and the start codes, so it is read here to
        // keep the stream aligned.
        reservedPadValues[j]=cffData.readUShort();

        startCode=new int[segmentCount];
        for (int k = 0; k < segmentCount; k++) {
            startCode[k]=cffData.readUShort();
        }

        delta=new int[segmentCount];
        for (int k = 0; k < segmentCount; k++) {
            delta[k]=cffData.readUShort();
        }

        idRangeOffset=new int[segmentCount];
        for (int k = 0; k < segmentCount; k++) {
            idRangeOffset[k]=cffData.readUShort();
        }

        // Whatever offset covers beyond a 16-byte fixed part and 8 bytes per segment (four 2-byte
        // arrays) counts as glyph index words. Raising offset to at least 16+8*segmentCount keeps
        // this from going negative: offset 40 with 2 segments gives (40-32)/2 = 4 entries.
        int glyphIndexSize=(offset[j]-16- (segmentCount << 3))/2;

        glyphIndexArray=new int[glyphIndexSize];
        for (int k = 0; k < glyphIndexSize; k++)   {
            glyphIndexArray[k]=cffData.readUShort();
        }

        return true;
    }

    /**
     * Return the glyph value for a given Unicode character code, if not found look again for offset range
     */
    @Override
    public final int lookup(final int charCode) {
        int glyphValue=lookupSegment(charCode, -1);

        //try for offset if not found (symbol codes only: 0x00-0xFF and 0xF000-0xF0FF)
        if(glyphValue==-1) {
            // For symbol codes, F000-F0FF retry as 0-255 and 0-255 retry as F000-F0FF. The default
            // stays -1, so a miss on both tries returns -1.
            if(charCode>=61440 && charCode<=61695) //F000-F0FF
                glyphValue=lookupSegment(charCode-61440, glyphValue);
            else if(charCode>=0 && charCode<=255)
                glyphValue=lookupSegment(charCode+61440, glyphValue);
        }

        return glyphValue;
    }

    @Override
    public final int lookupChecked(final int charCode) {
        return lookupSegment(charCode,-1);
    }

    @Override
    public final Map asMap() {
        final Map<Integer,Integer> cmap=new HashMap<Integer, Integer>();

        final List<Integer> keys=new ArrayList<Integer>();

        //build map of values as List
        for(int i=0;i<segmentCount;i++){
            int start=startCode[i];
            int end=endCode[i];

            // Every code from start to end inclusive is listed; 65..67 gives diff 3. A code shared
            // by two segments is listed twice, and the map keeps a single entry for it.
            int diff=end-start+1;
            for(int k=0;k<diff;k++)
                keys.add(start+k);
        }

        //convert to map
        for(final Integer key:keys){
            // Each key came from a segment, so the default 0 never applies here.
            final int index=lookupSegment(key, 0);
            cmap.put(key, index);
        }

        return cmap;
    }

    private int lookupSegment(final int charCode, int glyphValue) {

        // The first segment in array order whose start..end range holds the code wins, and the
        // loop stops there.
        for(int i=0;i<segmentCount;i++){
            if(endCode[i]>=charCode && startCode[i]<=charCode){

                // delta was read unsigned, so the remainder by 65536 wraps the sum as a 16-bit
                // value: code 65 with delta 65507 gives 65572 % 65536 = 36.
                if(idRangeOffset[i]==0)
                    glyphValue= (charCode +delta[i])%65536;

                else {
                    // get index into glyphIndex array
                    int glyphIndex = charCode - startCode[i];

                    //make sure range index
                    int start=(idRangeOffset.length - i);

                    //index is difference between range offset and second field of idRange Offset
                    glyphIndex = (idRangeOffset[i] / 2) + glyphIndex - start;

                    //if in range, add start - if not no value for key
                    if (glyphIndex >= 0 && glyphIndex < glyphIndexArray.length) {
                        // The index treats idRangeOffset[i] as a byte offset from its own slot.
                        // Halving turns it into words, and subtracting segmentCount-i skips the
                        // rest of the idRangeOffset array. For example, 2 segments, i 0, offset 4
                        // and a code 1 past start give 2+1-2 = 1. A stored 0 keeps the value 0
                        // without delta.
                        glyphValue = glyphIndexArray[glyphIndex];
                        if (glyphValue != 0) {
                            glyphValue = (delta[i] + glyphValue) % 65536;
                        }
                    } else {
                        glyphValue = 0;
                    }
                }
                break;
            }
        }

        return glyphValue;
    }
}
