/*
 * Base of the glyph factories (FontMapper for TrueType/OpenType): the text matrix the cached glyphs
 * were built for, the glyph cache keyed by character code, the PDF encoding's state (code map,
 * differences) and the operations a font object calls.
 */
package org.jpedal.fonts.common;

import java.util.HashMap;
import java.util.Map;

import org.jpedal.fonts.data.FontData;
import org.jpedal.fonts.truetype.ValueBase;
import org.jpedal.fonts.truetype.cid.CidTable;

public abstract class GlyphFactoryBase {

    /** the text rendering matrix of the cached glyphs; a different scale flushes the cache */
    public float[][] currentTrm = new float[3][3];

    /** set by setCodeMap: codes go through the code map before the font's cmap */
    protected boolean useCodeMap;

    /** the hinting program of glyphs built plainly (FontMapper's unhinted and fallback builds): none */
    protected final CidTable glyphFlags = null;

    public int glyphCount;

    /** the PDF font's name (BaseFont), set before readFontData */
    public String fontName;

    private boolean encodingDifferences;

    private final Map<Integer, ImageData> glyphs = new HashMap<>();

    public void flush() {
        glyphs.clear();
    }

    public ImageData getCachedGlyph(final int code) {
        return glyphs.get(code);
    }

    public void cacheGlyph(final int code, final ImageData glyph) {
        glyphs.put(code, glyph);
    }

    public boolean hasEncodingDifferences() {
        return encodingDifferences;
    }

    /** the PDF font maps codes itself (/Differences, or a CID font's CIDToGIDMap): codes bypass the cmap */
    public void setEncodingDifferences(final boolean differences) {
        encodingDifferences = differences;
    }

    public abstract ImageData getEmbeddedGlyph(String glyphName, float[][] Trm, int charGlyph, String otfDir,
                                               float glyphWidth, String embeddedFontID);

    public abstract void selectCmap(int platform);

    public abstract int mapCharToGlyph(int code);

    public abstract boolean isGlyphLoaded(String decimalCode);

    public abstract void setCodeMap(int[] codeMap);

    public abstract int readFontData(boolean isExtended, byte[] fontBytes, FontData source);

    public abstract double[] getFontMatrix();

    public abstract int getCacheKey();

    public abstract ValueBase getCharMap(int i);
}
