/*
 * Substitute fonts for PDF fonts that are not embedded or cannot be read: the standard names
 * (Helvetica/Arial, Times, Courier, Symbol, ZapfDingbats and their styles) mapped to installed
 * Liberation/DejaVu files, found by searching the standard system font directories at run time.
 */
package org.jpedal.fonts;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class FontMappings {

    /** Lower-case normalised PDF font name -> lower-case file name (no extension) of its substitute. */
    public static final Map<String, String> knownFonts = new HashMap<>();

    /** Lower-case file name (no extension) -> path of the installed fonts; null until scanned. */
    public static Map<String, String> installedFonts;

    /** File-name endings of the styles: regular, bold, italic, bold italic. */
    private static final String[] STYLES = {"-regular", "-bold", "-italic", "-bolditalic"};

    static {
        final String[][] families = {
            {"liberationsans", "helvetica", "helvetica-bold", "helvetica-oblique", "helvetica-boldoblique"},
            {"liberationsans", "arial", "arial-bold", "arial-italic", "arial-bolditalic"},
            {"liberationserif", "times-roman", "times-bold", "times-italic", "times-bolditalic"},
            {"liberationserif", "timesnewroman", "timesnewroman-bold", "timesnewroman-italic", "timesnewroman-bolditalic"},
            {"liberationmono", "courier", "courier-bold", "courier-oblique", "courier-boldoblique"},
            {"liberationmono", "couriernew", "couriernew-bold", "couriernew-italic", "couriernew-bolditalic"}};
        for (final String[] family : families) {
            for (int i = 0; i < 4; i++) {
                knownFonts.put(family[i + 1], family[0] + STYLES[i]);
            }
        }
        knownFonts.put("times", "liberationserif-regular");
        knownFonts.put("symbol", "dejavusans");
        knownFonts.put("zapfdingbats", "dejavusans");
        knownFonts.put("dejavusans", "dejavusans");
    }

    private FontMappings() {
    }

    /** The standard font directories of this system (those that exist). */
    public static String[] getFontDirectories() {
        final String home = System.getProperty("user.home", "");
        final String windows = System.getenv("WINDIR");
        final List<String> dirs = new ArrayList<>();
        for (final String dir : new String[]{"/usr/share/fonts", "/usr/local/share/fonts", home + "/.fonts",
            home + "/.local/share/fonts", "/Library/Fonts", "/System/Library/Fonts", home + "/Library/Fonts",
            windows == null ? null : windows + "/Fonts"}) {
            if (dir != null && new File(dir).isDirectory()) {
                dirs.add(dir);
            }
        }
        return dirs.toArray(new String[0]);
    }

    /** Adds the TrueType/OpenType files under dirs to installedFonts (first file of a name wins). */
    public static synchronized void scan(final String[] dirs) {
        final Map<String, String> fonts = installedFonts == null ? new HashMap<>() : new HashMap<>(installedFonts);
        for (final String dir : dirs) {
            scan(new File(dir), fonts, 0);
        }
        installedFonts = fonts;
    }

    private static void scan(final File dir, final Map<String, String> fonts, final int depth) {
        final File[] files = dir.listFiles();
        if (files == null || depth > 6) {
            return;
        }
        for (final File file : files) {
            final String name = file.getName().toLowerCase(Locale.ROOT);
            if (file.isDirectory()) {
                scan(file, fonts, depth + 1);
            } else if (name.endsWith(".ttf") || name.endsWith(".otf")) {
                fonts.putIfAbsent(name.substring(0, name.length() - 4), file.getPath());
            }
        }
    }

    /**
     * The path of the installed substitute for a PDF font: by its standard name, else by family
     * (mono, serif, sans) and style taken from the name, the descriptor flags (FixedPitch 1,
     * Serif 2, Italic 64, ForceBold 1<<18) and weight; DejaVu Sans as the last resort. Null when
     * no font file is installed.
     */
    public static String findSubstitute(final String pdfName, final int flags, final float weight) {
        if (installedFonts == null) {
            scan(getFontDirectories());
        }
        final String n = pdfName == null ? "" : FontNames.normalise(pdfName.replace(',', '-')).toLowerCase(Locale.ROOT);
        final boolean bold = n.contains("bold") || n.contains("black") || n.contains("heavy") || n.contains("demi")
            || weight >= 600 || (flags & (1 << 18)) != 0;
        final boolean italic = n.contains("italic") || n.contains("oblique") || (flags & 64) != 0;
        String file = knownFonts.get(n);
        if (file == null) {
            final String family;
            if (n.contains("courier") || n.contains("mono") || n.contains("nimbusmon") || (flags & 1) != 0) {
                family = "liberationmono";
            } else if (n.contains("symbol") || n.contains("dingbat")) {
                family = "dejavusans";
            } else if (!n.contains("sans") && (n.contains("times") || n.contains("serif") || n.contains("roman")
                || n.contains("nimbusrom") || n.contains("georgia") || n.contains("garamond") || n.contains("minion") || (flags & 2) != 0)) {
                family = "liberationserif";
            } else {
                family = "liberationsans";
            }
            file = family.equals("dejavusans") ? family : family + STYLES[(bold ? 1 : 0) + (italic ? 2 : 0)];
        }
        String path = installedFonts.get(file);
        if (path == null) {
            path = installedFonts.get("dejavusans" + (bold ? "-bold" : "") + (italic ? (bold ? "oblique" : "-oblique") : ""));
        }
        return path != null ? path : installedFonts.get("dejavusans");
    }
}
