/*
 * A PDF font as the text code uses it: its kind (Subtype hash; a Type 0 font takes its
 * descendant's), name, widths (/Widths with /FirstChar and /MissingWidth, or /W and /DW by CID),
 * the glyph name and Unicode text of each code (base encoding, /Differences, /ToUnicode), the CID
 * tables of a Type 0 font, the Type 3 glyph procedures and the glyph cache that gives outlines.
 */
package org.jpedal.fonts;

import java.util.HashMap;
import java.util.Map;

import org.jpedal.bytes.StreamUtils;
import org.jpedal.fonts.common.GlyphFactoryBase;
import org.jpedal.fonts.glyph.GlyphCache;
import org.jpedal.objects.dictionary.ObjectUtils;
import org.jpedal.objects.dictionary.PageInfo;
import org.jpedal.objects.dictionary.PdfArray;
import org.jpedal.reader.ResourceCache;

public class FontInfo {

    /** Subtype hashes. */
    public static final int TYPE0 = 1228944676, TYPE3 = 1228944679, TRUETYPE = 1217103210;

    private static final int SUBTYPE = 1147962727, BASE_FONT = 678461817, FIRST_CHAR = 1283093660, WIDTHS = 876896124,
        ENCODING = 1232564598, DIFFERENCES = 1954328750, BASE_ENCODING = 1537782955, FONT_DESCRIPTOR = -1044665361,
        FLAGS = 1009858393, MISSING_WIDTH = -1884569950, FONT_WEIGHT = 2004579768, DESCENDANT_FONTS = -1547306032,
        W = 39, DW = 5159, CID_TO_GID_MAP = 946823533, TO_UNICODE = 1919185554, FONT_MATRIX = -2105119560,
        CHAR_PROCS = 2054190454, RESOURCES = 2004251818, WIN_ANSI = 1524428269, MAC_ROMAN = -1511664170,
        STANDARD = -1595087640;

    /** Codes are decoded without the font's encoding (never set for PDF fonts). */
    public boolean ignoreEncoding;

    /** The CMap name of a Type 0 font ("Identity-H", or "Embedded"), null for simple fonts. */
    public String cmapName;

    public boolean isDoubleByte;

    /** The embedded font program's glyph reader, or null (substituted or Type 3). */
    public GlyphFactoryBase glyphs;

    private String fontName = "";
    private int fontType = -1;
    private int flags;
    private float weight;
    private int baseEncoding = GlyphLists.STANDARD;
    private boolean hasDifferences;
    private final String[] glyphNames = new String[256];

    private float[] widths;
    private int firstChar;
    private float missingWidth;

    private FontData cidData;
    private final Map<Integer, Float> cidWidths = new HashMap<>();
    private Map<Integer, String> toUnicode;
    private final Map<Integer, String> cidText = new HashMap<>();

    private float[][] fontMatrix;
    private PageInfo dictionary, descriptor, charProcs, resources;

    private GlyphCache glyphCache;

    /** Reads the font dictionary font (descendant fonts and streams through cache). */
    public void readFont(final PageInfo font, final ResourceCache cache) {
        dictionary = font;
        fontType = font.getConstant(SUBTYPE);
        final String baseFont = font.getName(BASE_FONT);
        fontName = baseFont == null ? "" : baseFont;
        final PageInfo unicodeMap = font.getDict(TO_UNICODE);
        if (unicodeMap != null && unicodeMap.getBytes() != null) {
            toUnicode = FontData.readToUnicode(unicodeMap.getBytes());
        }
        if (fontType == TYPE0) {
            readType0(font, cache);
            return;
        }
        readDescriptor(font.getDict(FONT_DESCRIPTOR));
        firstChar = font.getInt(FIRST_CHAR);
        widths = font.getFloatArray(WIDTHS);
        if (fontType == TYPE3) {
            final float[] m = font.getFloatArray(FONT_MATRIX);
            fontMatrix = m != null && m.length == 6 ? new float[][]{{m[0], m[1], 0}, {m[2], m[3], 0}, {m[4], m[5], 1}}
                : new float[][]{{0.001f, 0, 0}, {0, 0.001f, 0}, {0, 0, 1}};
            charProcs = font.getDict(CHAR_PROCS);
            resources = font.getDict(RESOURCES);
        }
        readEncoding(font);
    }

    private void readDescriptor(final PageInfo descriptor) {
        this.descriptor = descriptor;
        if (descriptor != null) {
            flags = descriptor.getInt(FLAGS);
            weight = descriptor.getFloat(FONT_WEIGHT);
            missingWidth = descriptor.getFloat(MISSING_WIDTH) / 1000f;
        }
    }

    /** The base encoding (named, or the symbolic defaults) and its /Differences. */
    private void readEncoding(final PageInfo font) {
        final String name = FontNames.normalise(fontName).toLowerCase();
        if (name.startsWith("symbol")) {
            baseEncoding = GlyphLists.SYMBOL;
        } else if (name.startsWith("zapfdingbats")) {
            baseEncoding = GlyphLists.DINGBATS;
        } else if (fontType == TRUETYPE) {
            baseEncoding = GlyphLists.WIN_ANSI;
        }
        int encoding = font.getConstant(ENCODING);
        final PageInfo dict = encoding == -1 ? font.getDict(ENCODING) : null;
        if (dict != null) {
            encoding = dict.getConstant(BASE_ENCODING);
        }
        if (encoding == WIN_ANSI) {
            baseEncoding = GlyphLists.WIN_ANSI;
        } else if (encoding == MAC_ROMAN) {
            baseEncoding = GlyphLists.MAC_ROMAN;
        } else if (encoding == STANDARD) {
            baseEncoding = GlyphLists.STANDARD;
        }
        System.arraycopy(GlyphLists.getEncoding(baseEncoding), 0, glyphNames, 0, 256);
        final PdfArray differences = dict == null ? null : dict.getArray(DIFFERENCES);
        int code = 0;
        while (differences != null && differences.hasMoreTokens()) {
            final byte[] value = differences.getNextValueAsBytes(true);
            if (value.length > 0 && value[0] == '/') {
                if (code >= 0 && code < 256) {
                    glyphNames[code] = new String(PageInfo.decodeName(value, 1, value.length - 1), java.nio.charset.StandardCharsets.ISO_8859_1);
                    hasDifferences = true;
                }
                code++;
            } else if (value.length > 0) {
                code = StreamUtils.parseInt(0, value.length, value);
            }
        }
    }

    private void readType0(final PageInfo font, final ResourceCache cache) {
        isDoubleByte = true;
        cidData = new FontData();
        final int encoding = font.getConstant(ENCODING);
        final PageInfo cmap = encoding == -1 ? font.getDict(ENCODING) : null;
        if (cmap != null && cmap.getBytes() != null) {
            cidData.readCMap(cmap.getBytes());
            cmapName = "Embedded";
        } else {
            cmapName = font.getName(ENCODING);
        }
        final byte[][] descendants = font.getRefArray(DESCENDANT_FONTS);
        final PageInfo cidFont = descendants == null || descendants.length == 0 ? null : cache.resolveObject(descendants[0]);
        if (cidFont == null) {
            return;
        }
        fontType = cidFont.getConstant(SUBTYPE);
        readDescriptor(cidFont.getDict(FONT_DESCRIPTOR));
        missingWidth = cidFont.getRawValue(DW) == null ? 1 : cidFont.getFloat(DW) / 1000f;
        readCidWidths(cidFont.getRefArray(W));
        final PageInfo gidMap = cidFont.getDict(CID_TO_GID_MAP);
        final byte[] map = gidMap == null ? null : gidMap.getBytes();
        if (map != null) {
            cidData.cidToGlyph = new int[map.length / 2];
            for (int i = 0; i < cidData.cidToGlyph.length; i++) {
                cidData.cidToGlyph[i] = (map[2 * i] & 255) << 8 | (map[2 * i + 1] & 255);
            }
        }
        if (toUnicode != null) {
            for (final Map.Entry<Integer, String> e : toUnicode.entrySet()) {
                if (e.getKey() < cidData.codeToCid.length) {
                    cidText.put(cidData.codeToCid[e.getKey()], e.getValue());
                }
            }
        }
    }

    /** /W: "c [w1 w2 ...]" and "cFirst cLast w" entries. */
    private void readCidWidths(final byte[][] entries) {
        for (int i = 0; entries != null && i + 1 < entries.length; i++) {
            final int first = StreamUtils.parseInt(0, entries[i].length, entries[i]);
            if (entries[i + 1].length > 0 && entries[i + 1][0] == '[') {
                final byte[][] list = PageInfo.splitArray(entries[i + 1], 0);
                for (int j = 0; j < list.length; j++) {
                    cidWidths.put(first + j, StreamUtils.parseFloat(0, list[j].length, list[j]) / 1000f);
                }
                i++;
            } else if (i + 2 < entries.length) {
                final int last = StreamUtils.parseInt(0, entries[i + 1].length, entries[i + 1]);
                final float w = StreamUtils.parseFloat(0, entries[i + 2].length, entries[i + 2]) / 1000f;
                for (int c = first; c <= last && c - first < 65536; c++) {
                    cidWidths.put(c, w);
                }
                i += 2;
            }
        }
    }

    /** Sets the name of a font whose dictionary has none (the name may imply the Symbol or ZapfDingbats encoding). */
    public void setFontName(final String name) {
        fontName = name;
        if (cidData == null) {
            readEncoding(dictionary != null ? dictionary : new PageInfo((String) null));
        }
    }

    public String getFontName() {
        return fontName;
    }

    public int getFontType() {
        return fontType;
    }

    /** The FontDescriptor (of the descendant font for Type 0), or null. */
    public PageInfo getDescriptor() {
        return descriptor;
    }

    /** FontDescriptor /Flags. */
    public int getFlags() {
        return flags;
    }

    /** FontDescriptor /FontWeight (0 when absent). */
    public float getWeight() {
        return weight;
    }

    public boolean isFontEmbedded() {
        return glyphs != null;
    }

    public boolean isCIDFont() {
        return cidData != null;
    }

    public boolean isSingleByte() {
        return !isDoubleByte;
    }

    /** True when /Encoding has /Differences (glyph names then decide the glyphs). */
    public boolean hasDifferences() {
        return hasDifferences;
    }

    /** The CID tables of a Type 0 font, null for simple fonts. */
    public FontData getFontData() {
        return cidData;
    }

    public GlyphCache getGlyphCache() {
        return glyphCache;
    }

    public void setGlyphCache(final GlyphCache glyphCache) {
        this.glyphCache = glyphCache;
    }

    /**
     * Width in text space per font unit of size (glyph width / 1000; Type 3: times the font
     * matrix) of a code (CID for Type 0 fonts), -1 when the font lists none; -1 gives the
     * default width (/MissingWidth, /DW).
     */
    public float getWidth(final int code) {
        if (code == -1) {
            return missingWidth;
        }
        if (cidData != null) {
            final Float w = cidWidths.get(code);
            return w == null ? -1 : w;
        }
        final int i = code - firstChar;
        if (widths == null || i < 0 || i >= widths.length) {
            return -1;
        }
        return fontMatrix != null ? widths[i] * fontMatrix[0][0] : widths[i] / 1000f;
    }

    /** The width as listed (glyph units), 0 when none. */
    public int getRawWidth(final int code) {
        final float w = getWidth(code);
        return w < 0 ? 0 : Math.round(fontMatrix != null ? w / fontMatrix[0][0] : w * 1000);
    }

    /** The advance of a code in text space per unit of font size, from the widths or else the font. */
    public float getAdvance(final int code) {
        if (cidData != null) {
            final float w = getWidth(cid(code));
            return w >= 0 ? w : missingWidth;
        }
        // a listed width may be negative (a Type 3 font matrix that mirrors x)
        final int i = code - firstChar;
        if (widths != null && i >= 0 && i < widths.length) {
            return getWidth(code);
        }
        return widths == null && glyphCache != null ? glyphCache.getAdvance(code) : missingWidth;
    }

    /** 1 when the two bytes form one code (two-byte fonts), else 0. */
    public int getByteMode(final int first, final int second, final boolean escaped) {
        return isDoubleByte ? 1 : 0;
    }

    /** The base encoding (GlyphLists.STANDARD, MAC_ROMAN, WIN_ANSI, SYMBOL, DINGBATS). */
    public int getEncodingType() {
        return baseEncoding;
    }

    /** The glyph name of a single-byte code, or null. */
    public String getGlyphName(final int code) {
        return code >= 0 && code < 256 && cidData == null ? glyphNames[code] : null;
    }

    /** The Unicode text of a code (ToUnicode, else the glyph name), null when unknown. */
    public String getUnicodeValue(final int code) {
        if (toUnicode != null && toUnicode.get(code) != null) {
            return toUnicode.get(code);
        }
        final int u = GlyphLists.getUnicodeValue(getGlyphName(code), -1);
        return u < 0 ? null : new String(Character.toChars(u));
    }

    /** The Unicode text of a glyph value (TextState's text): a code of a simple font, a CID of a Type 0 font. */
    public String getGlyphText(final int value) {
        return cidData == null ? getUnicodeValue(value) : cidText.get(value);
    }

    /** text itself when the code has no Unicode text. */
    public String getMappedText(final String text, final int code) {
        final String unicode = getUnicodeValue(code);
        return unicode != null ? unicode : text;
    }

    /** The glyph value TextState uses as text: the code, or the glyph id of a Type 0 font's code. */
    public String getGlyphValue(final int code) {
        if (cidData == null) {
            return String.valueOf((char) code);
        }
        final int cid = cid(code);
        return String.valueOf((char) (cid < cidData.cidToGlyph.length ? cidData.cidToGlyph[cid] : 0));
    }

    /** The CID of a Type 0 font's code (0 outside the CMap). */
    private int cid(final int code) {
        return code >= 0 && code < cidData.codeToCid.length ? cidData.codeToCid[code] : 0;
    }

    /** ToUnicode is read into the code -> text map (getUnicodeValue); null without one. */
    public Object getToUnicode() {
        return toUnicode;
    }

    /** The embedded glyph table (glyph ids by decimal code, the cmap), null without one. */
    public GlyphTable getGlyphTable() {
        return new GlyphTable(glyphs);
    }

    /** Glyph extraction hook: this build draws glyphs and records none. */
    public void extractGlyph(final int glyph, final Object shape, final String text, final Object options) {
    }

    /** Type 3: glyph space -> text space. */
    public float[][] getFontMatrix() {
        return fontMatrix;
    }

    /** Type 3: the font's /Resources, or null. */
    public PageInfo getResources() {
        return resources;
    }

    /** Type 3: the decoded glyph procedure of a code, or null. */
    public byte[] getCharProc(final int code) {
        final String name = getGlyphName(code);
        final PageInfo proc = name == null || charProcs == null ? null : charProcs.getDict(ObjectUtils.getIntKey(name));
        return proc == null ? null : proc.getBytes();
    }

    /** The glyph table view of an embedded font program. */
    public static final class GlyphTable {

        private final GlyphFactoryBase glyphs;

        GlyphTable(final GlyphFactoryBase glyphs) {
            this.glyphs = glyphs;
        }

        public boolean hasEntry(final String decimalCode) {
            return glyphs != null && glyphs.isGlyphLoaded(decimalCode);
        }

        public Object getSubTable(final int id) {
            return glyphs == null ? null : glyphs.getCharMap(id);
        }
    }
}
