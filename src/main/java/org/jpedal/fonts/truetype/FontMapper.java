/*
 * Loads a TrueType-style font from bytes or a FontData source and turns character codes into
 * cached glyph outlines. readFontData must run first: it builds the table readers in dependency
 * order, builds the CmapTable when there is one, and returns the cache key. getEmbeddedGlyph then
 * resolves a code through the custom code map, the cmap subtable chosen by selectCmap or
 * refreshCmapFlags, and the glyph name index. It builds the glyph from the glyph table or the
 * special-format reader and caches it under the original code. Width, loaded-glyph and
 * char-to-glyph queries reuse the same cmap.
 */
package org.jpedal.fonts.truetype;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.jpedal.bytes.LogWriter;
import org.jpedal.fonts.FontSettings;
import org.jpedal.fonts.common.EmptyGlyph;
import org.jpedal.fonts.common.GlyphFactoryBase;
import org.jpedal.fonts.common.ImageData;
import org.jpedal.fonts.data.FontData;
import org.jpedal.fonts.truetype.cid.CidTable;

public final class FontMapper extends GlyphFactoryBase {

    private GlyphNameIndex glyphNameIndex;

    /**
     * Set by setCodeMap and indexed by character code; a negative entry leaves the code unchanged.
     */
    private int[] codeMap;

    private CidTable cidTable;

    private SpecialFontReader specialFontReader;

    /**
     * Null when the constructor is told that the font does not cache glyphs; handed to every
     * EmbeddedGlyph.
     */
    private    final Map glyphCacheMap;

    /**
     * True when the special reader finds glyph data; glyphs then come from specialFontReader
     * instead of the glyph table.
     */
    private boolean useExtendedFormat;

    /**
     * Copied from readFontData's isExtended flag; when set, custom encoding values win over cmap
     * lookups.
     */
    private boolean preferCustomEncoding;

    private CmapTable cmapTable ;
    
    private StreamReader glyfReader; 
    
    /**
     * Shared with every EmbeddedGlyph this mapper builds.
     */
    private final HashSet seenGlyphs = new HashSet();

    /**
     * Holds the table indices from 0 to 16 whose size is above zero.
     */
    private final HashSet presentTables = new HashSet();

	private EncodingTable encodingTable;

	private HintTable hintTable;

	private GlyphTableReader glyphTable;

	private WidthTable widthTable;

	private MetricsTable metricsTable;
	
    public FontMapper(final boolean doesFontCacheGlyphs) {

        if (doesFontCacheGlyphs)
            glyphCacheMap = new HashMap();
        else
            glyphCacheMap = null;

    }

    /**
     * setup default matrix
     */
    private double[] fontMatrix = {1.0 / 1000, 0, 0, 1.0 / 1000, 0, 0,};

    /**
     * Returned by readFontData and getCacheKey; readFontData replaces it for extended-format
     * fonts.
     */
    private int cacheKey = 1217103210;

	private int unitsPerEm;

    /**
     * return a glyph for this font
     */
    @Override
    public final ImageData getEmbeddedGlyph(final String glyphName, final float[][] Trm,
                                  final int charGlyph, final String otfDir, final float glyphWidth,
                                  final String embeddedFontID) {
    	
        int decodedGlyph = charGlyph;

        boolean paramsChanged = false;

        if (Trm != null) {

			// Only the four scale and skew entries are compared, not the translation. A change
			// stores the new matrix and calls flush before the cache lookup.
			paramsChanged = ((currentTrm[0][0] != Trm[0][0])
                    | (currentTrm[1][0] != Trm[1][0])
                    | (currentTrm[0][1] != Trm[0][1]) | (currentTrm[1][1] != Trm[1][1]));

            if (paramsChanged) { //flush current glyphs
                currentTrm = Trm;
                if (cidTable != null)
                    cidTable.setSize(Trm);

                flush();
            }

        }

        // check cache to see if already there
        ImageData glyph = getCachedGlyph(decodedGlyph);

        // lookup and add to cache
        if (glyph == null) {

            int testGlyph = decodedGlyph;

            int mapValue = -1;

			// Step one remaps the code through codeMap when encoding differences exist or there is
			// no cmap. Out-of-range codes and negative entries keep the code; for example,
			// codeMap[65] = 3 turns 65 into 3.
			if (useCodeMap && (hasEncodingDifferences() || cmapTable == null)) {

                if (codeMap.length > testGlyph) {

                    mapValue = codeMap[testGlyph];

                }

                if (mapValue >= 0)
                    testGlyph = mapValue;

            }

            int finalGlyph = -1;
            // see if we have mapping in font first (can be overruled below)

            // if diff encoding, try this first
            if ((preferCustomEncoding && hasEncodingDifferences()) || cmapTable == null) {

                finalGlyph = testGlyph;
            } else
                finalGlyph = cmapTable.mapCharacter(glyphName, testGlyph);

			//reset to custom value if not found
            if (preferCustomEncoding && finalGlyph == -1) {
                finalGlyph = testGlyph;
            }

            // lookup glyph in names
			if ((finalGlyph <= 0 || (cmapTable == null && glyphNameIndex != null)) && glyphName != null && !glyphName.contains("notdef")) {

                finalGlyph = glyphNameIndex.getIndex(glyphName);

                // special case for symbolic with no cmap
                if (useExtendedFormat && finalGlyph == -1) {
                    // For extended fonts an unknown name falls back to the code itself, except a
                    // glyph named space at code 32, which becomes glyph 0.
                    if ((testGlyph == 32) && "space".equals(glyphName))
                        finalGlyph = 0;
                    else
                        finalGlyph = testGlyph;
                }

                else if (finalGlyph == -1) //force -1 to point to notdef as fallback
                    finalGlyph = 0;

            }

            // ensure if above gives no/invalid value we use diff coding value
			if (finalGlyph < 0 && preferCustomEncoding && codeMap != null && testGlyph < codeMap.length)
				finalGlyph = codeMap[testGlyph];

            try {

                if (useExtendedFormat) {

                    glyph = specialFontReader.getGlyph(glyphName, Trm, finalGlyph, otfDir, glyphWidth, embeddedFontID);

			        // The width is reset through getGlyphWidth only when a cmap exists, since that
			        // method looks codes up in it; it is handed the code, not the resolved glyph.
			        if (glyph != null && cmapTable!=null)
			        	glyph.setWidth(getGlyphWidth(glyphName, testGlyph));

                } else
                    glyph = createGlyph(finalGlyph, glyphName, otfDir);

            } catch (final Exception e) {

                // Any failure leaves a null glyph, and that null is still cached below under the
                // code.
                glyph = null;
                LogWriter.logErrorWithCause(e,
                        "Exception: " + e.getMessage());

            }

            // save back for next time
            cacheGlyph(
                    decodedGlyph, glyph);

        }

        return glyph;

    }

    private ImageData createGlyph(final int finalGlyph,
                                       final String glyphName, final String otfDir) {

		ImageData glyph = null;

        // -1 means no glyph index was resolved, and the method returns null.
        final boolean isValid = finalGlyph!= -1;
        
        try {
        
        if (isValid) {
	        final int offset = glyphTable.getOffset(finalGlyph);
	
	        // An offset of -1 from the glyph table means there is no outline data for this index.
	        final boolean isDone = offset == -1;
            if (!isDone) {
            	if(EmbeddedGlyph.enabled){
            		// The scale passed is unitsPerEm/1000, so 2048 gives 2.048. The first build
            		// uses the CID table; if it reports needsFallback, the glyph is rebuilt with
            		// glyphFlags instead.
            		glyph = new EmbeddedGlyph(glyphTable, glyfReader, widthTable, finalGlyph, this.unitsPerEm/1000f,cidTable,seenGlyphs,glyphCacheMap);
            	
            		if(glyph.needsFallback())
            			glyph = new EmbeddedGlyph(glyphTable, glyfReader, widthTable, finalGlyph, this.unitsPerEm/1000f,glyphFlags ,seenGlyphs,glyphCacheMap);
            	}else
            		glyph = new EmbeddedGlyph(glyphTable, glyfReader, widthTable, finalGlyph, this.unitsPerEm/1000f,glyphFlags ,seenGlyphs,glyphCacheMap);

            // special case for space if we need to remap
        	}else if ((" ".equals(glyphName) || " ".equals(otfDir))){
        		// A space with no outline gets an empty glyph numbered finalGlyph+1.
        		glyph = new EmptyGlyph(0,0,0,0, glyphFlags);
        		glyph.setGlyphNumber(finalGlyph+1);
        	}
        }
        
        } catch (final Exception e) {
            //tell user and log
            LogWriter.logErrorWithCause(e, "Exception " + e);
        }


        return glyph;
    }

    /**
     * choose the cmap subtable for the given platform
     */
    @Override
    public final void selectCmap(final int type) {

        // Without a cmap this does nothing, and codes are then used directly as glyph indices.
        if (cmapTable != null)
            cmapTable.chooseSubtable(type, useExtendedFormat);

    }

    /**
     * select the Windows or Mac subtable with default encoding if present
     */
    public final void refreshCmapFlags() {

        // useExtendedFormat is passed as the isStandard argument, so it also decides whether
        // glyph-name lookups stay off after chooseSubtable.
        if (cmapTable != null)
            cmapTable.selectSubtable(useExtendedFormat);
    }

    /**
     * map a char to a code
     */
    @Override
    public final int mapCharToGlyph(final int unicode) {

        int finalGlyph;
        // With no cmap the code is returned as the glyph index; a cmap miss returns -1.
        if (cmapTable == null)
            finalGlyph = unicode;
        else
            finalGlyph = cmapTable.mapCharacter(null, unicode);

        return finalGlyph;
    }

    /**
     * return true if the glyph is present
     */
    @Override
    public final boolean isGlyphLoaded(final String glyphName) {


        // The name must be a decimal number; Integer.parseInt throws NumberFormatException
        // otherwise.
        final Integer key = Integer.parseInt(glyphName);

        boolean isLoaded;

        // With a cmap the key is checked against the codes of the selected subtable, otherwise
        // against the glyph table's indices.
        if (cmapTable != null)
            isLoaded = cmapTable.containsCode(key);
        else
            isLoaded = glyphTable.containsGlyph(key);

        return isLoaded;
    }

    /**
     * return the width of this glyph (1000 if it cannot be read).
     */
    private float getGlyphWidth(final String gid, final int glyphID) {

        int ptr = -1;

        float glyphWidth = 1000;

        try {

                // Resolution mirrors getEmbeddedGlyph. The cmap is asked first, then the name
                // index for non-positive results, and a name that is not found maps to glyph 0.
                // Any exception keeps the 1000 default.
                ptr = cmapTable.mapCharacter(gid, glyphID);

                if (ptr <= 0) {
                    ptr = glyphNameIndex.getIndex(gid);
                    if(ptr<0)
                    	ptr=0;
                }

            glyphWidth = widthTable.getWidth(ptr);
        } catch (final Exception e) {
            //remember all errors
            LogWriter
                    .logErrorWithCause(e, "Attempting to read width " + e);
        }
        return glyphWidth;
    }

    /**
     * flag to test differences in encoding
     */
    @Override
    public final void setCodeMap(final int[] newCodeMap) {

        // getEmbeddedGlyph applies the map only while encoding differences exist or there is no
        // cmap.
        useCodeMap = true;
        codeMap = newCodeMap;

    }

    /**
     * read the lower case name of each font in the file for the given mode
     */
    public static String[] getFontNames(final FontData fontData, final int mode) {

        // Mode 2 reads the PostScript name, 3 the family name and 4 the full name. Any other mode
        // throws on the first font.
        final StreamReader reader = new StreamReader(fontData);
        final int fontCount = reader.getFontCount();
        final String[] names = new String[fontCount];

        for (int i = 0; i < fontCount; i++) {

            // Each font in a collection must be selected before its NameTable is read from the
            // shared reader.
            reader.selectFont(i);
            final NameTable table = new NameTable(reader);

            final String name;
            switch (mode) {
                case 2:
                    name = table.getString(NameTable.POSTSCRIPT_NAME);
                    break;
                case 3:
                    name = table.getString(NameTable.FAMILY_NAME);
                    break;
                case 4:
                    name = table.getString(NameTable.FULL_NAME);
                    break;
                default:
                    throw new RuntimeException("Unsupported mode " + mode + ". Unable to resolve font names");
            }

            if (name == null)
                names[i] = null;
            else
                names[i] = name.toLowerCase();
        }

        // Closed only after every font's name has been read.
        fontData.close();

        return names;
    }

   /**
     * read the font tables
     */
    @Override
    public final int readFontData(boolean isExtended,
                       byte[] fontBytes, FontData map) {
    	
        //flag type of subtable
        preferCustomEncoding = isExtended;

        //open streamReader
        final StreamReader reader;
        // Bytes take precedence over the FontData source when both are given.
        if(fontBytes!=null)
            reader = new StreamReader(fontBytes);
        else
            reader = new StreamReader(map);

        //select font in file if an index is declared for this font
        Integer requiredEncoding = null;
        
        // A per-font index from FontSettings.cmapEncodings, keyed by the lower-cased font name,
        // chooses which font of a collection to read; otherwise font 0 is read.
        if (FontSettings.cmapEncodings != null )
            requiredEncoding = FontSettings.cmapEncodings.get(fontName.toLowerCase());

        if (requiredEncoding != null)
           reader.setFontIndex(requiredEncoding);
        else
            reader.setFontIndex(0);

        //record which tables are present
        for (int i = 0; i <= 16; i++) {
            if (reader.getTableSize(i) > 0)
                presentTables.add(i);
        }
        
       encodingTable=new EncodingTable(reader);

       glyphNameIndex = new GlyphNameIndex(reader);

       final HeaderReader tableHeader = new HeaderReader(reader);

       // Order matters. glyphCount from the header sizes the hint, glyph and width tables. The
       // hint table's offsets locate glyphs. The encoding table supplies the index format and the
       // base offset.
       glyphCount = tableHeader.getGlyphCount();

       hintTable=new HintTable(reader,glyphCount,encodingTable.getIndexFormat());

       glyphTable = new GlyphTableReader(reader,glyphCount,hintTable.getOffsets());

       specialFontReader = new SpecialFontReader(reader,preferCustomEncoding);
       // Extended fonts switch to a different cache key and take the reader's font matrix in place
       // of the default 1/1000 scale.
       useExtendedFormat=specialFontReader.hasGlyphData();
       if(useExtendedFormat){
       	cacheKey = 1133081971;
       	fontMatrix=specialFontReader.readFontMatrix();
       }

		if(EmbeddedGlyph.enabled)
			cidTable=new CidTable(reader, tableHeader);

       metricsTable=new MetricsTable(reader);

       widthTable=new WidthTable(reader,glyphCount,metricsTable.getMetricsCount(),encodingTable.unitsPerEm);
       
        final int cmapOffset= reader.selectTable(StreamReader.CMAP);
        // A cmap is built only when its table is found and holds more than the 4-byte version and
        // count header. Otherwise cmapTable stays null and codes map directly.
        if (cmapOffset != 0 && reader.getTableSize(StreamReader.CMAP) > 4) {
        	cmapTable = new CmapTable(reader, cmapOffset);
        }

        this.unitsPerEm=encodingTable.getUnitsPerEm();
        
        glyfReader= new StreamReader(glyphTable.getTableData(), true);

        //close if used
        if(map!=null)
            map.close();

       return cacheKey;
    }

    @Override
	public final double[] getFontMatrix() {

        return fontMatrix;
    }

    @Override
    public final int getCacheKey() {

        return cacheKey;
    }

	@Override
	public final ValueBase getCharMap(int i) {
		// Returns the cmap whatever i is, and null when the font had none.
		return cmapTable;
	}

}
