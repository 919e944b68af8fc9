/*
 * Character tables of the text decoder: the text name of each single-byte character (the
 * character itself; two-byte values have none) and the test for fonts the renderer knows.
 */
package org.jpedal.fonts;

public final class CharTables {

    /** Indexed by char: the text of a single-byte code, null above 0xFF. */
    public static String[] names;

    private CharTables() {
    }

    public static synchronized void load() {
        if (names == null) {
            final String[] table = new String[65536];
            for (int c = 0; c < 256; c++) {
                table[c] = String.valueOf((char) c).intern();
            }
            names = table;
        }
    }

    /** True when fontName (a PDF font name) has a known substitute; isBaseName strips a subset tag first. */
    public static boolean isKnownFont(final String fontName, final boolean isBaseName) {
        if (fontName == null) {
            return false;
        }
        final String name = isBaseName ? FontNames.normalise(fontName) : fontName;
        return FontMappings.knownFonts.containsKey(name.toLowerCase());
    }
}
