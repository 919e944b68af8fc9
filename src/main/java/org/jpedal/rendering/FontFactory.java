/*
 * Builds the font object for a font dictionary: an EmbeddedFont when the font program is one the
 * TrueType reader takes (FontFile2, OpenType FontFile3), a Type 3 font with its glyph procedures,
 * or a font drawn with an installed substitute (not embedded, Type 1, bare CFF, or unreadable).
 */
package org.jpedal.rendering;

import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jpedal.bytes.LogWriter;
import org.jpedal.exception.PdfException;
import org.jpedal.fonts.EmbeddedFont;
import org.jpedal.fonts.FontInfo;
import org.jpedal.fonts.FontMappings;
import org.jpedal.fonts.glyph.GlyphCache;
import org.jpedal.fonts.substitution.SubstituteFontLoader;
import org.jpedal.fonts.truetype.FontMapper;
import org.jpedal.objects.dictionary.PageInfo;
import org.jpedal.reader.ResourceCache;

public class FontFactory {

    private static final int FONT_FILE2 = 2021292334, FONT_FILE3 = 2021292335, SUBTYPE = 1147962727, OPEN_TYPE = 1133081971;

    /** Loaded substitute fonts by file path. */
    private static final Map<String, Font> substitutes = new ConcurrentHashMap<>();

    private final ResourceCache cache;

    public FontFactory(final ResourceCache cache) {
        this.cache = cache;
    }

    /** fontSource: the font directories to search for substitutes (String[]), null to use none. */
    public void configure(final Object fontSource) {
        if (fontSource instanceof String[] && FontMappings.installedFonts == null) {
            FontMappings.scan((String[]) fontSource);
        }
    }

    /** The font of fontDict; fontID names a font that has no dictionary (a substitute by name). */
    public FontInfo createFont(final PageInfo fontDict, final String fontID, final Object fontSettings, final boolean caching,
                               final Object pageGrid, final boolean isInline) throws PdfException {
        if (fontDict == null) {
            throw new PdfException("No font object for " + fontID);
        }
        final FontInfo info = new FontInfo();
        info.readFont(fontDict, cache);
        if (info.getFontName().isEmpty()) {
            info.setFontName(fontID);
        }
        if (info.getFontType() == FontInfo.TYPE3) {
            return info;
        }
        final FontInfo font = embedded(info, fontDict);
        font.setGlyphCache(new GlyphCache(font, font.glyphs == null ? substitute(font) : null, fallback()));
        return font;
    }

    /** An EmbeddedFont over the TrueType/OpenType program of info, or info itself (substituted). */
    private FontInfo embedded(final FontInfo info, final PageInfo fontDict) {
        final PageInfo descriptor = info.getDescriptor();
        PageInfo file = descriptor == null ? null : descriptor.getDict(FONT_FILE2);
        if (file == null && descriptor != null) {
            file = descriptor.getDict(FONT_FILE3);
            if (file != null && file.getConstant(SUBTYPE) != OPEN_TYPE) {
                file = null;
            }
        }
        final byte[] program = file == null ? null : file.getBytes();
        if (program == null) {
            return info;
        }
        try {
            final FontMapper mapper = new FontMapper(true);
            mapper.fontName = info.getFontName();
            final boolean cid = info.isCIDFont();
            // a CID font's glyph values are glyph ids already (through CIDToGIDMap)
            mapper.readFontData(cid, program, null);
            if (cid) {
                mapper.setEncodingDifferences(true);
            } else {
                // symbolic (flag 4): the code itself through (3,0), else (1,0); non-symbolic: the
                // code's glyph name (encoding and /Differences) through (3,1)
                if ((info.getFlags() & 4) != 0) {
                    mapper.refreshCmapFlags();
                } else {
                    mapper.selectCmap(2);
                }
                mapper.setEncodingDifferences(info.hasDifferences());
            }
            final EmbeddedFont font = new EmbeddedFont(mapper);
            font.readFont(fontDict, cache);
            if (font.getFontName().isEmpty()) {
                font.setFontName(info.getFontName());
            }
            return font;
        } catch (final RuntimeException e) {
            LogWriter.logMessage("Font " + info.getFontName() + " not read (" + e + "); drawn with a substitute");
            return info;
        }
    }

    /** The installed substitute for font (by name, flags and weight), or null. */
    private static Font substitute(final FontInfo font) {
        return load(FontMappings.findSubstitute(font.getFontName(), font.getFlags(), font.getWeight()));
    }

    /** DejaVu Sans, for characters a substitute lacks (null when not installed). */
    private static Font fallback() {
        return load(FontMappings.findSubstitute("DejaVuSans", 0, 0));
    }

    private static Font load(final String path) {
        if (path == null) {
            return null;
        }
        return substitutes.computeIfAbsent(path, p -> {
            final byte[] data = SubstituteFontLoader.loadSubstituteFont(p);
            try {
                return data == null ? null : Font.createFont(Font.TRUETYPE_FONT, new ByteArrayInputStream(data));
            } catch (final Exception e) {
                LogWriter.logMessage("Substitute font " + p + " not loaded: " + e);
                return null;
            }
        });
    }
}
