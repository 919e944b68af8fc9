/*
 * Finds the FontInfo for a font name from a content stream. It tries the resolved-font cache first,
 * then alias entries, the resource map and a table keyed by raw dictionary text. Only then does it
 * read the raw font object and hand it to a FontFactory. FontCache holds the maps that every call
 * shares: resolved fonts, raw source bytes per name, aliases, fonts by dictionary text and pending
 * names. A call both reads and fills these maps. When no font object exists, a placeholder is
 * built and the name is swapped for a known or installed font, or for an Arial variant. Fonts of
 * type 1228944679 are cached per fill colour.
 */
package org.jpedal.rendering;

import java.nio.charset.StandardCharsets;

import org.jpedal.exception.PdfException;
import org.jpedal.fonts.EmbeddedFont;
import org.jpedal.fonts.FontMappings;
import org.jpedal.fonts.FontNames;
import org.jpedal.fonts.FontInfo;
import org.jpedal.objects.GraphicsState;
import org.jpedal.objects.dictionary.PageInfo;
import org.jpedal.graphics.objects.PdfValue;
import org.jpedal.io.ObjectReader;
import org.jpedal.reader.ResourceCache;
import org.jpedal.pdf.parser.ByteScanner;
import org.jpedal.bytes.LogWriter;

/**
 * Resolves fonts used by content streams, caching them in a {@link FontCache}.
 */
public class FontResolver {

    public int startOffset;
    public int endOffset;
    public int[] offsets;
    public int[][] grid;

    /**
     * Resolve a font by name from the resources dictionary.
     *
     * @param gs         current graphics state (may be null)
     * @param context    render context with resources and settings
     * @param fontID     font name from content stream
     * @param factory    FontFactory to instantiate
     * @param fontCache  cache of resolved fonts and aliases
     * @return resolved font, or null if not found
     */
    public static FontInfo resolveFont(final GraphicsState gs, final RenderContext context, String fontID, final FontFactory factory, final FontCache fontCache) {

        final ResourceCache resourceCache = context.cache;
        final RenderSettings settings = context.settings;

        // fonts flagged with a "t-" entry are cached per colour
        String cacheKey = fontID;
        // The "t-" marker is only written at the end of a call that resolved a 1228944679-type
        // font. The first lookup of such a font therefore uses the bare name, and later lookups
        // add the colour, so "F1" becomes "F1:" followed by the RGB int.
        if (gs != null && fontCache.resolved.get("t-" + fontID) != null) {
            cacheKey = fontID + ':' + gs.fillColorSpace.getColor().getRGB();
        }

        FontInfo currentFontData = (FontInfo) fontCache.resolved.get(cacheKey);

        boolean hasAlias = false;
        String resourceName = null;
        String dictKey = null;

        if (currentFontData == null) {

            PageInfo newFont = null;

            final byte[] bytes = fontID.getBytes(StandardCharsets.UTF_8);
            final byte[] fontSource;
            // Inline object bytes are used as the font data directly. A plain name is looked up in
            // the raw sources registered for this page.
            if (ByteScanner.isInlineObject(bytes, 0))
                fontSource = bytes;
            else
                fontSource = fontCache.sources.get(fontID);

            // With no source data, newFont stays null, so the substitution branch below builds a
            // placeholder font.
            if (fontSource == null) {
                fontCache.pending.remove(fontID);
            } else {

                // data not starting with '<' is a name rather than a dictionary
                final boolean isName = fontSource[0] != '<';

                if (isName) {

                    final String alias = new String(fontSource);
                    final String mappedStr = fontCache.aliases.get(alias);
                    hasAlias = mappedStr != null;

                    // An alias maps to the resolved-cache key recorded on an earlier call, so a
                    // repeat call can reuse that result.
                    currentFontData = (FontInfo) fontCache.resolved.get(mappedStr);

                    // A cached 1228944679-type font is dropped so it is fetched again from the
                    // resource map, where such fonts are stored under a colour-qualified key.
                    if (currentFontData != null && currentFontData.getFontType() == 1228944679)
                        currentFontData = null;

                    if (currentFontData == null) {
                        resourceName = alias;
                        currentFontData = (FontInfo) resourceCache.getMap().get(alias);
                        if (currentFontData == null && gs != null) {
                            currentFontData = (FontInfo) resourceCache.getMap().get(cacheKeyWithColor(alias, gs));
                        }
                    }
                }

                if (!isName) {
                    // ISO_8859_1 maps each byte to one char, so the key reproduces the dictionary
                    // bytes exactly.
                    dictKey = new String(fontSource, StandardCharsets.ISO_8859_1);
                    currentFontData = (FontInfo) fontCache.byName.get(dictKey);
                }

                if (currentFontData == null) {
                    // read the font object from the raw data
                    final PdfValue fontObj = new PdfValue(new String(fontSource));
                    fontObj.setUnresolvedData(fontSource, 373243460);
                    // The reader fills fontObj from the unresolved bytes, looking up referenced
                    // objects in the resource pool.
                    new ObjectReader(resourceCache.getResolver()).readObject(fontObj);
                    newFont = fontObj;

                    // save so we don't repeat
                    if (isName)
                        fontCache.aliases.put(new String(fontSource), cacheKey);
                }
            }

            if (currentFontData == null) {

                if (newFont == null) {
                    // no font object, so create one and substitute by name
                    newFont = new PdfValue("0 0 R");

                    // Commas become hyphens before normalising, so "Times,Bold" is normalised as
                    // "Times-Bold". The lower-case form is only used for the table lookups.
                    final String id = FontNames.normalise(fontID.replace(',', '-'));
                    final String lookup = id.toLowerCase();

                    newFont.setConstant(1147962727, 1217103210);

                    // Substitution only happens when installedFonts is non-null. An unknown
                    // "MyFont-BoldItalic" matches "bold" first and becomes "Arial-Bold". Otherwise
                    // the normalised name is kept.
                    if (FontMappings.knownFonts.get(lookup) == null && FontMappings.installedFonts != null && FontMappings.installedFonts.get(lookup) == null) {
                        if (lookup.contains("bold"))
                            fontID = "Arial-Bold";
                        else if (lookup.contains("italic"))
                            fontID = "Arial-Italic";
                        else
                            fontID = "Arial";
                    } else {
                        fontID = id;
                    }
                }

                // always register font
                resourceCache.cacheObject(newFont);

                try {
                    // no need for font directories
                    factory.configure(settings.isSkipFonts() ? null : context.getFontSource());

                    // If creation throws, the catch below logs the failure and the method returns
                    // null for this font.
                    currentFontData = factory.createFont(newFont, fontID, context.fontSettings, settings.isCaching(), context.pageGrid, false);

                    boolean isCanvasFont;
                    // A font goes into the resource map only when it came from a named resource
                    // and is not a temporary embedded font. A 1228944679-type font must also have
                    // a graphics state and caching enabled, and is then keyed by name plus colour.
                    // isCanvasFont is assigned inside the condition and is only read when the
                    // whole test passed.
                    if (resourceName != null && currentFontData != null
                            && !(currentFontData instanceof EmbeddedFont && ((EmbeddedFont) currentFontData).isTemporary())
                            && (!(isCanvasFont = currentFontData.getFontType() == 1228944679) || gs != null && settings.isCaching())) {
                        resourceCache.getMap().put(isCanvasFont ? cacheKeyWithColor(resourceName, gs) : resourceName, currentFontData);
                    }

                    // Colour-dependent fonts are kept out of byName, because that key carries no
                    // colour.
                    if (dictKey != null && currentFontData != null && currentFontData.getFontType() != 1228944679)
                        fontCache.byName.put(dictKey, currentFontData);

                } catch (final PdfException e) {
                    LogWriter.logMessage("Exception: " + e.getMessage());
                }
            }

            // Results are cached only when an alias was found and rendering has not been aborted.
            if (hasAlias && currentFontData != null && !settings.isAborted()) {
                fontCache.resolved.put(cacheKey, currentFontData);

                // flag that later lookups of this font are keyed by colour
                if (currentFontData.getFontType() == 1228944679) {
                    // Only the presence of this entry is checked at the top of the method; the
                    // empty FontInfo itself is never used.
                    fontCache.resolved.put("t-" + fontID, new FontInfo());
                }
            }
        }

        return currentFontData;
    }

    /** Build a colour-qualified cache key. */
    private static String cacheKeyWithColor(final String fontID, final GraphicsState gs) {
        // Uses the same key format as the one built at the top of resolveFont, so resource-map
        // entries and cache lookups agree.
        return fontID + ':' + gs.fillColorSpace.getColor().getRGB();
    }
}
