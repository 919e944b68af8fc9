/*
 * Parses a TrueType cmap table into one MappingTable per subtable and turns character codes or
 * glyph names into glyph indices through one selected subtable. The constructor reads the subtable
 * directory and builds a reader for each recognised format. Subtables with an unknown format, or
 * that fail to read, are marked MISSING_TABLE_PTR so that both selectors skip them. selectSubtable
 * or chooseSubtable must run before mapCharacter or containsCode. Both set selectedSubtable and
 * the symbolic, Unicode and glyph-name flags, and those flags decide how mapCharacter rewrites its
 * input before the lookup.
 */
package org.jpedal.fonts.truetype;

import java.util.HashMap;
import java.util.Map;

import org.jpedal.bytes.LogWriter;
import org.jpedal.fonts.GlyphLists;
import org.jpedal.f.c.codemap.HighByteMap;
import org.jpedal.f.c.codemap.MappingTable;
import org.jpedal.f.c.codemap.RangeMap;
import org.jpedal.f.c.codemap.SegmentedCoverageMap;
import org.jpedal.f.c.codemap.SegmentedMap;
import org.jpedal.f.c.codemap.SingleByteMap;

public final class CmapTable extends ValueBase {

    /**
     * Format priority used by chooseSubtable: a format listed earlier wins, so a format 4 subtable
     * is taken before a format 0 one when both are present.
     */
    private static final int[] subtableOrder = {1, 4, 0, 2, 6, 12};

    private boolean useGlyphNames;

    private boolean useUnicode;

    private static final int UNICODE = 0;
    private static final int MACINTOSH = 1;
    private static final int WINDOWS = 3;

    private static final int UNICODE_DEFAULT = 0;
    private static final int UNICODE_V2_0_BMP_ONLY = 3;

    private boolean symbolicMode;
    /**
     * In symbolic mode a code from 0 to 0xff is OR'ed with each prefix in this order, so 0x41 is
     * tried as 0xf041, 0xf141, 0xf241 and finally 0x0041.
     */
    private static final int[] symbolPrefixes = {0xf000, 0xf100, 0xf200, 0x0000};

    private static final int SINGLE_BYTE_MAPPING = 0;
    private static final int HIGH_BYTE_MAPPING = 2;
    private static final int SEGMENT_MAPPING = 4;
    private static final int SEGMENTED_COVERAGE = 12;
    private static final int TRIMMED_TABLE_MAPPING = 6;

    private static final int MISSING_TABLE_PTR = -1;

    private int[] subtableFormats;
    /**
     * Every readTable call receives offsets and lengths, together with the index of its subtable,
     * so these arrays are shared by all readers.
     */
    private int[] offsets;
    private int[] lengths;
    /**
     * segCountX2Values through reservedPadValues are sized by the subtable count and passed to every
     * SegmentedMap, so all format 4 readers share the same arrays.
     */
    private int[] segCountX2Values;
    private int[] searchRangeValues;
    private int[] entrySelectorValues;
    private int[] rangeShiftValues;
    private int[] reservedPadValues;
    /**
     * Key set of the selected subtable, built once by the first containsCode call from whichever
     * subtable is selected at that moment.
     */
    private Map glyphCache;

    private static final Map glyphNameToCode = new HashMap();

    static {
        // Names and codes are paired by position, so both arrays must keep the same length and
        // order.
        final String[] names = {"notequal", "infinity", "lessequal",
                "greaterequal", "partialdiff", "summation", "product",
                "pi", "integral", "Omega", "radical", "approxequal",
                "Delta", "lozenge", "Euro", "apple"};
        final int[] codes = {173, 176, 178, 179, 182, 183, 184, 185, 186,
                189, 195, 197, 198, 215, 219, 240};
        for (int i = 0; i < names.length; i++)
            glyphNameToCode.put(names[i], codes[i]);

        // Runs once when the class loads, before any GlyphLists lookup that mapCharacter makes.
        GlyphLists.loadTable(2);

    }

    private int selectedSubtable;
    private int subtableCount;

    private int[] platformIds;
    private int[] subtableOffsets;
    private MappingTable[] subtables;
    private int[] encodingIds;

    /**
     * Expects the reader positioned at the start of the cmap table. With cmapOffset 0 it logs and
     * returns, leaving every array null: the table then has zero subtables, and mapCharacter gives -1
     * (as it does when no subtable has a supported format).
     */
    public CmapTable(final StreamReader in, final int cmapOffset) {

        if (cmapOffset == 0) {
            LogWriter.logMessage("No CMAP table found");
            return;
        }
        //table version, not used
        in.readUShort();

        //read table header to identify subtables
        subtableCount = in.readUShort();
        // All per-subtable arrays take the directory count, so a count of 0 gives empty arrays and
        // no subtables.
        subtableOffsets = new int[subtableCount];
        platformIds = new int[subtableCount];
        encodingIds = new int[subtableCount];
        subtableFormats = new int[subtableCount];
        searchRangeValues = new int[subtableCount];
        entrySelectorValues = new int[subtableCount];
        rangeShiftValues = new int[subtableCount];
        reservedPadValues = new int[subtableCount];
        segCountX2Values = new int[subtableCount];
        offsets = new int[subtableCount];
        lengths = new int[subtableCount];
        subtables = new MappingTable[subtableCount];

        // Each directory record holds a platform ID, an encoding ID and a 32-bit offset from the
        // table start, read in that order.
        for (int i = 0; i < subtableCount; i++) {
            platformIds[i] = in.readUShort();
            encodingIds[i] = in.readUShort();
            subtableOffsets[i] = in.readUnsignedInt();
        }

        for (int i = 0; i < subtableCount; i++) {

            //move to the start of this subtable
            in.selectTable(StreamReader.CMAP);

            // selectTable(CMAP) returns the reader to the cmap start, so skipping the stored offset
            // lands on this subtable wherever the previous subtable's read stopped.
            in.skip(subtableOffsets[i]);

            //save subtable format
            subtableFormats[i] = in.readUShort();

            MappingTable mappingTable = null;

            boolean isAvailable = false;
            // A format with no case leaves mappingTable null, and isAvailable stays false.
            switch (subtableFormats[i]) {
            case SINGLE_BYTE_MAPPING:
                mappingTable = new SingleByteMap();
                break;
            case HIGH_BYTE_MAPPING:
                mappingTable = new HighByteMap();
                break;
            case SEGMENT_MAPPING:
                mappingTable = new SegmentedMap(segCountX2Values, searchRangeValues,
                        entrySelectorValues, rangeShiftValues, reservedPadValues);
                break;
            case TRIMMED_TABLE_MAPPING:
                mappingTable = new RangeMap();
                break;
            case SEGMENTED_COVERAGE:
                mappingTable = new SegmentedCoverageMap();
                break;
            }

            if(mappingTable != null) {
            	isAvailable = mappingTable.readTable(in, i, offsets, lengths);
            }

            // Format -1 never equals an entry of subtableOrder, and selectSubtable tests for it
            // directly, so neither selector picks this entry.
            if (!isAvailable){
                subtableFormats[i] = MISSING_TABLE_PTR;
            }

            // Stored even when null; mapCharacter then returns -1 for a selected null entry
            // outside symbolic mode.
            subtables[i] = mappingTable;
        }
    }

    protected CmapTable() {
    }

    /**
     * map a character code or glyph name through the selected subtable.
     */
    final int mapCharacter(final String glyphCode, int candidate) {

        // no cmap subtables, or none usable (selection gave -1)
        if (subtables == null || selectedSubtable < 0 || selectedSubtable >= subtables.length)
            return -1;

        // Unicode mode ignores the incoming code and always derives it from the glyph name.
        // Glyph-name mode does so only for a non-null name other than notdef.
        if (useUnicode) {
            candidate = GlyphLists.getUnicodeValue(glyphCode, 0);
        } else if (useGlyphNames && glyphCode != null && !"notdef".equals(glyphCode)) {
            candidate = GlyphLists.getGlyphCode(glyphCode);
        }

        if (symbolicMode) {
            int retval = -1;
            // Only single-byte codes are widened with the prefixes. A mapped value above zero
            // returns at once, a 0 is remembered, and if no prefix gives either the result stays
            // -1.
            if (candidate >= 0 && candidate <= 0xff) {
                for (final int symbolPrefix : symbolPrefixes) {
                    final int newCandidate = candidate | symbolPrefix;
                    final int mapped = subtables[selectedSubtable].lookupChecked(newCandidate);
                    if (mapped > 0) return mapped;
                    if (mapped == 0) retval = 0;
                }
            } else {
                // Codes above 0xff, or negative ones, are looked up unchanged.
                retval = subtables[selectedSubtable].lookup(candidate);
            }
            return retval;
        }

        if(subtables[selectedSubtable]!=null)
            return subtables[selectedSubtable].lookup(candidate);
        else
            return -1;
    }

    /**
     * select a glyph map so that it matches extended (custom) or standard
     */
    public final void selectSubtable(final boolean isStandard) {
        // windows keeps the first Windows entry with encoding 0 and windows0 the first Macintosh
        // entry with encoding 0; later matches are ignored and missing subtables are skipped.
        int windows = -1, windows0 = -1;
        int length;
        if (platformIds == null) {
            length = 0;
        } else
            length = platformIds.length;
        for (int i = 0; i < length; i++) {
            if (subtableFormats[i] == MISSING_TABLE_PTR || subtables[i] == null)
                continue;
            if ((windows == -1)
                    && (platformIds[i] == WINDOWS)
                    && (encodingIds[i] == UNICODE_DEFAULT))
                windows = i;
            else if ((windows0 == -1)
                    && (platformIds[i] == MACINTOSH)
                    && (encodingIds[i] == UNICODE_DEFAULT))
                windows0 = i;
        }
        // With neither found, selection falls back to format priority through chooseSubtable,
        // using the Macintosh platform ID.
        if ((windows == -1) && (windows0 == -1)) {
            chooseSubtable(MACINTOSH, isStandard);
            return;
        }
        // A Windows match is preferred and switches symbolic mode on, while a Macintosh match uses
        // plain lookups. Both name-based flags are cleared, so mapCharacter then uses the incoming
        // code as it is.
        selectedSubtable = windows != -1 ? windows : windows0;
        symbolicMode = windows != -1;
        useUnicode = useGlyphNames = false;
    }

    /**
     * pick a subtable in format order, preferring a Windows one with encoding 1 for platform 2
     */
    public final void chooseSubtable(final int platformID,
                                     final boolean isStandard) {

        // The first pass takes, in format priority, a Windows subtable with encoding 1, and only
        // when the caller asks for platform 2. The inner break stops at the first such index of
        // the current format, and the outer check ends the search.
        selectedSubtable = -1;

        symbolicMode = false;

        final int length = platformIds == null ? 0 : platformIds.length;
        for (final int aSubtableOrder : subtableOrder) {
            if (selectedSubtable != -1) break;
            for (int i = 0; i < length; i++) {
                if (subtableFormats[i] != aSubtableOrder) continue;
                if ((platformIds[i] == WINDOWS)) {
                    if ((platformID == 2)
                            && (encodingIds[i] == 1)) {
                        selectedSubtable = i;
                        break;
                    }
                }
            }
        }
        // Otherwise the first usable subtable of the highest-priority format present is taken,
        // whatever its platform.
        if (selectedSubtable == -1) {
            for (final int aSubtableOrder : subtableOrder) {
                if (selectedSubtable != -1) break;
                for (int i = 0; i < length; i++) {
                    if (subtableFormats[i] != aSubtableOrder) continue;
                    selectedSubtable = i;
                    break;
                }
            }
        }
        updateFlags(platformID, isStandard);
    }

    private void updateFlags(final int platformID, final boolean isStandard) {

        // no usable subtable: mapCharacter answers -1
        if (selectedSubtable == -1)
            return;

        // Flags are only switched on here, except that the final step can clear glyph names;
        // selectSubtable is what clears both.
        final int encoding = encodingIds[selectedSubtable];
        final int platform = platformIds[selectedSubtable];

		 // A Macintosh subtable requested as platform 2 maps through the Unicode value of the
		 // glyph name. Encoding 3 or 1, or a Unicode-platform subtable requested as platform 2,
		 // maps through the glyph code of the name instead.
		 if (platform == MACINTOSH && platformID == 2) useUnicode = true;
		 else if (((encoding == UNICODE_V2_0_BMP_ONLY) || (encoding == 1))&&platformID!=TRIMMED_TABLE_MAPPING)
		 useGlyphNames = true;
		 else if(platform==UNICODE && platformID==2)
		 useGlyphNames = true;

        // don't use glyph names for StandardEncoding
        if (useGlyphNames && isStandard) useGlyphNames = false;

    }

    /**
     * used to map names into decodes
     *
     * @return true if the selected subtable maps this code
     */
    public final boolean containsCode(final Integer key) {
        // Later calls reuse the cached key set, so a subtable chosen after the first call does not
        // change the answer.
        if (subtables == null || selectedSubtable < 0 || selectedSubtable >= subtables.length
                || subtables[selectedSubtable] == null)
            return false;
        if (glyphCache == null) glyphCache = subtables[selectedSubtable].asMap();
        return glyphCache.containsKey(key);
    }
}
