/*
 * Glyph names and the simple-font encodings. A compact name -> Unicode table covers the names the
 * Standard, WinAnsi, MacRoman and Symbol encodings use (plus uniXXXX, uXXXX[XX] and one-letter
 * names); WinAnsi and MacRoman codes are decoded through the platform charsets.
 */
package org.jpedal.fonts;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

/**
 * All state is static and built lazily: loadTable fills the two name maps once, and
 * getUnicodeValue, getName and getEncoding each call it before reading them. getEncoding builds
 * its arrays from getName, so each encoding's names come from the same table that getUnicodeValue
 * reads.
 */
public final class GlyphLists {

    /** Base encodings: codes of getEncoding. */
    public static final int STANDARD = 0, MAC_ROMAN = 1, WIN_ANSI = 2, SYMBOL = 3, DINGBATS = 4;

    /** Names of 0x20..0x7E (letters are their own names), then of 0xA0..0xFF in Latin-1 order. */
    private static final String ASCII = "space exclam quotedbl numbersign dollar percent ampersand quotesingle parenleft "
        + "parenright asterisk plus comma hyphen period slash zero one two three four five six seven eight nine colon "
        + "semicolon less equal greater question at A B C D E F G H I J K L M N O P Q R S T U V W X Y Z bracketleft "
        + "backslash bracketright asciicircum underscore grave a b c d e f g h i j k l m n o p q r s t u v w x y z "
        + "braceleft bar braceright asciitilde";
    /**
     * The position of each word sets its code as 0xA0 plus its index, so "nbspace" is 0xA0 and
     * "exclamdown" 0xA1. Adding or removing a word shifts every later code.
     */
    private static final String LATIN1 = "nbspace exclamdown cent sterling currency yen brokenbar section dieresis copyright "
        + "ordfeminine guillemotleft logicalnot sfthyphen registered macron degree plusminus twosuperior threesuperior "
        + "acute mu paragraph periodcentered cedilla onesuperior ordmasculine guillemotright onequarter onehalf "
        + "threequarters questiondown Agrave Aacute Acircumflex Atilde Adieresis Aring AE Ccedilla Egrave Eacute "
        + "Ecircumflex Edieresis Igrave Iacute Icircumflex Idieresis Eth Ntilde Ograve Oacute Ocircumflex Otilde "
        + "Odieresis multiply Oslash Ugrave Uacute Ucircumflex Udieresis Yacute Thorn germandbls agrave aacute "
        + "acircumflex atilde adieresis aring ae ccedilla egrave eacute ecircumflex edieresis igrave iacute icircumflex "
        + "idieresis eth ntilde ograve oacute ocircumflex otilde odieresis divide oslash ugrave uacute ucircumflex "
        + "udieresis yacute thorn ydieresis";
    /** Other names: name hex pairs. */
    private static final String OTHERS = "Euro 20AC quotesinglbase 201A florin 0192 quotedblbase 201E ellipsis 2026 "
        + "dagger 2020 daggerdbl 2021 circumflex 02C6 perthousand 2030 Scaron 0160 guilsinglleft 2039 OE 0152 Zcaron 017D "
        + "quoteleft 2018 quoteright 2019 quotedblleft 201C quotedblright 201D bullet 2022 endash 2013 emdash 2014 "
        + "tilde 02DC trademark 2122 scaron 0161 guilsinglright 203A oe 0153 zcaron 017E Ydieresis 0178 fraction 2044 "
        + "fi FB01 fl FB02 ff FB00 ffi FB03 ffl FB04 dotlessi 0131 Lslash 0141 lslash 0142 breve 02D8 dotaccent 02D9 "
        + "ring 02DA hungarumlaut 02DD ogonek 02DB caron 02C7 minus 2212 notequal 2260 infinity 221E lessequal 2264 "
        + "greaterequal 2265 partialdiff 2202 summation 2211 product 220F pi 03C0 integral 222B Omega 2126 radical 221A "
        + "approxequal 2248 Delta 2206 lozenge 25CA apple F8FF "
        + "Alpha 0391 Beta 0392 Gamma 0393 Epsilon 0395 Zeta 0396 Eta 0397 Theta 0398 Iota 0399 Kappa 039A Lambda 039B "
        + "Mu 039C Nu 039D Xi 039E Omicron 039F Pi 03A0 Rho 03A1 Sigma 03A3 Tau 03A4 Upsilon 03A5 Phi 03A6 Chi 03A7 "
        + "Psi 03A8 alpha 03B1 beta 03B2 gamma 03B3 delta 03B4 epsilon 03B5 zeta 03B6 eta 03B7 theta 03B8 iota 03B9 "
        + "kappa 03BA lambda 03BB nu 03BD xi 03BE omicron 03BF rho 03C1 sigma1 03C2 sigma 03C3 tau 03C4 upsilon 03C5 "
        + "phi 03C6 chi 03C7 psi 03C8 omega 03C9 theta1 03D1 phi1 03D5 omega1 03D6 Upsilon1 03D2";

    /** StandardEncoding above 0x7F: code name pairs (0x27 and 0x60 are quoteright, quoteleft). */
    private static final String STANDARD_HIGH = "161 exclamdown 162 cent 163 sterling 164 fraction 165 yen 166 florin "
        + "167 section 168 currency 169 quotesingle 170 quotedblleft 171 guillemotleft 172 guilsinglleft 173 guilsinglright "
        + "174 fi 175 fl 177 endash 178 dagger 179 daggerdbl 180 periodcentered 182 paragraph 183 bullet 184 quotesinglbase "
        + "185 quotedblbase 186 quotedblright 187 guillemotright 188 ellipsis 189 perthousand 191 questiondown 193 grave "
        + "194 acute 195 circumflex 196 tilde 197 macron 198 breve 199 dotaccent 200 dieresis 202 ring 203 cedilla "
        + "205 hungarumlaut 206 ogonek 207 caron 208 emdash 225 AE 227 ordfeminine 232 Lslash 233 Oslash 234 OE "
        + "235 ordmasculine 241 ae 245 dotlessi 248 lslash 249 oslash 250 oe 251 germandbls";

    /** The Symbol font's built-in encoding, codes 0x20..0xFE (0 = undefined). */
    private static final String SYMBOL_CHARS = " !\u2200#\u2203%&\u220b()\u2217+,\u2212./0123456789:;<=>?"
        + "\u2245\u0391\u0392\u03a7\u0394\u0395\u03a6\u0393\u0397\u0399\u03d1\u039a\u039b\u039c\u039d\u039f\u03a0\u0398"
        + "\u03a1\u03a3\u03a4\u03a5\u03c2\u03a9\u039e\u03a8\u0396[\u2234]\u22a5_\u203e\u03b1\u03b2\u03c7\u03b4\u03b5"
        + "\u03c6\u03b3\u03b7\u03b9\u03d5\u03ba\u03bb\u03bc\u03bd\u03bf\u03c0\u03b8\u03c1\u03c3\u03c4\u03c5\u03d6\u03c9"
        + "\u03be\u03c8\u03b6{|}\u223c\0"
        + "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0"
        + "\u20ac\u03d2\u2032\u2264\u2044\u221e\u0192\u2663\u2666\u2665\u2660\u2194\u2190\u2191\u2192\u2193"
        + "\u00b0\u00b1\u2033\u2265\u00d7\u221d\u2202\u2022\u00f7\u2260\u2261\u2248\u2026\u23d0\u23af\u21b5"
        + "\u2135\u2111\u211c\u2118\u2297\u2295\u2205\u2229\u222a\u2283\u2287\u2284\u2282\u2286\u2208\u2209"
        + "\u2220\u2207\u00ae\u00a9\u2122\u220f\u221a\u22c5\u00ac\u2227\u2228\u21d4\u21d0\u21d1\u21d2\u21d3"
        + "\u25ca\u2329\u00ae\u00a9\u2122\u2211\u239b\u239c\u239d\u23a1\u23a2\u23a3\u23a7\u23a8\u23a9\u23aa"
        + "\0\u232a\u222b\u2320\u23ae\u2321\u239e\u239f\u23a0\u23a4\u23a5\u23a6\u23ab\u23ac\u23ad";

    /** The ZapfDingbats font's built-in encoding, codes 0x20..0xFE (0 = undefined). */
    private static final String DINGBATS_CHARS = " \u2701\u2702\u2703\u2704\u260e\u2706\u2707\u2708\u2709\u261b\u261e\u270c\u270d\u270e\u270f"
        + "\u2710\u2711\u2712\u2713\u2714\u2715\u2716\u2717\u2718\u2719\u271a\u271b\u271c\u271d\u271e\u271f"
        + "\u2720\u2721\u2722\u2723\u2724\u2725\u2726\u2727\u2605\u2729\u272a\u272b\u272c\u272d\u272e\u272f"
        + "\u2730\u2731\u2732\u2733\u2734\u2735\u2736\u2737\u2738\u2739\u273a\u273b\u273c\u273d\u273e\u273f"
        + "\u2740\u2741\u2742\u2743\u2744\u2745\u2746\u2747\u2748\u2749\u274a\u274b\u25cf\u274d\u25a0\u274f"
        + "\u2750\u2751\u2752\u25b2\u25bc\u25c6\u2756\u25d7\u2758\u2759\u275a\u275b\u275c\u275d\u275e\0"
        + "\u2768\u2769\u276a\u276b\u276c\u276d\u276e\u276f\u2770\u2771\u2772\u2773\u2774\u2775\0\0"
        + "\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0\0"
        + "\0\u2761\u2762\u2763\u2764\u2765\u2766\u2767\u2663\u2666\u2665\u2660\u2460\u2461\u2462\u2463"
        + "\u2464\u2465\u2466\u2467\u2468\u2469\u2776\u2777\u2778\u2779\u277a\u277b\u277c\u277d\u277e\u277f"
        + "\u2780\u2781\u2782\u2783\u2784\u2785\u2786\u2787\u2788\u2789\u278a\u278b\u278c\u278d\u278e\u278f"
        + "\u2790\u2791\u2792\u2793\u2794\u2192\u2194\u2195\u2798\u2799\u279a\u279b\u279c\u279d\u279e\u279f"
        + "\u27a0\u27a1\u27a2\u27a3\u27a4\u27a5\u27a6\u27a7\u27a8\u27a9\u27aa\u27ab\u27ac\u27ad\u27ae\u27af"
        + "\0\u27b1\u27b2\u27b3\u27b4\u27b5\u27b6\u27b7\u27b8\u27b9\u27ba\u27bb\u27bc\u27bd\u27be";

    /**
     * Null until loadTable finishes; it is assigned after nameByUnicode, so a non-null value is
     * what tells loadTable that both maps are already built.
     */
    private static Map<String, Integer> unicodeByName;
    /**
     * Holds one name per code: the first name added for it, except 0xA0 and 0xAD, which loadTable
     * overrides afterwards.
     */
    private static Map<Integer, String> nameByUnicode;
    /**
     * One cached array per encoding constant, indexed by that constant; the length of 5 makes only
     * 0 to 4 valid arguments to getEncoding.
     */
    private static final String[][] encodings = new String[5][];

    private GlyphLists() {
    }

    /** Builds the name table (any id: there is one table). */
    public static synchronized void loadTable(final int id) {
        // The id is not read; once built, later calls return here at once.
        if (unicodeByName != null) {
            return;
        }
        // The maps are filled as locals and only published at the end, so the shared fields never
        // hold a half-built table.
        final Map<String, Integer> byName = new HashMap<>();
        final Map<Integer, String> byCode = new HashMap<>();
        final String[] ascii = ASCII.split(" "), latin1 = LATIN1.split(" "), others = OTHERS.split(" ");
        // ASCII word i gets code 0x20 + i, so "space" is 0x20 and "A", at index 33, is 0x41.
        for (int i = 0; i < ascii.length; i++) {
            add(byName, byCode, ascii[i], 0x20 + i);
        }
        for (int i = 0; i < latin1.length; i++) {
            add(byName, byCode, latin1[i], 0xA0 + i);
        }
        // Words are read in pairs of name and hex value, so "Euro 20AC" adds Euro as 0x20AC. The i
        // + 1 bound skips a trailing word that has no value.
        for (int i = 0; i + 1 < others.length; i += 2) {
            add(byName, byCode, others[i], Integer.parseInt(others[i + 1], 16));
        }
        // WinAnsi and PDF use space and hyphen for these two codes
        byCode.put(0xA0, "space");
        // These puts replace the putIfAbsent entries, so getName(0xA0) gives "space" and
        // getName(0xAD) gives "hyphen". The name map still sends nbspace and sfthyphen to those
        // codes.
        byCode.put(0xAD, "hyphen");
        nameByUnicode = byCode;
        unicodeByName = byName;
    }

    /**
     * A later name replaces an earlier one's code in byName, but byCode keeps the first name seen
     * for a code. ASCII is added first, so its names win for 0x20..0x7E.
     */
    private static void add(final Map<String, Integer> byName, final Map<Integer, String> byCode, final String name, final int unicode) {
        byName.put(name, unicode);
        byCode.putIfAbsent(unicode, name);
    }

    /** The Unicode value of a glyph name, or dflt when the name is unknown. */
    public static int getUnicodeValue(final String glyphName, final int dflt) {
        // Null or empty names return dflt before the table is loaded.
        if (glyphName == null || glyphName.isEmpty()) {
            return dflt;
        }
        loadTable(0);
        final Integer known = unicodeByName.get(glyphName);
        if (known != null) {
            return known;
        }
        // Cuts off a suffix from the first dot, so "a.sc" becomes "a". A leading dot, as in
        // ".notdef", has index 0 and leaves the name whole.
        final String base = glyphName.indexOf('.') > 0 ? glyphName.substring(0, glyphName.indexOf('.')) : glyphName;
        // Any one-character base is its own code point: "a.sc" gives 0x61, even when the table has
        // no entry.
        if (base.length() == 1) {
            return base.charAt(0);
        }
        try {
            // Only the four hex digits after "uni" are read, so "uni20AC" and "uni20AC20AD" both
            // give 0x20AC. A shorter name such as "uni41" falls through to the next test, where
            // "ni41" fails to parse and is caught.
            if (base.startsWith("uni") && base.length() >= 7) {
                return Integer.parseInt(base.substring(3, 7), 16);
            }
            // Covers the forms with four to six hex digits, so "u1F600" gives 0x1F600.
            if (base.startsWith("u") && base.length() >= 5 && base.length() <= 7) {
                return Integer.parseInt(base.substring(1), 16);
            }
        } catch (final NumberFormatException e) {
            // not a Unicode-style name
        }
        // When a suffix was removed, the base alone is looked up again, so "Euro.alt" gives
        // 0x20AC. The base has no dot, so the second call ends with base equal to glyphName and
        // returns dflt there at most.
        return base.equals(glyphName) ? dflt : getUnicodeValue(base, dflt);
    }

    /** The code of a glyph name in a Unicode cmap (its Unicode value), -1 when unknown. */
    public static int getGlyphCode(final String glyphName) {
        // -1 is passed as the default, so it is what unknown names return.
        return getUnicodeValue(glyphName, -1);
    }

    /** The usual glyph name of a Unicode value, or null. */
    public static String getName(final int unicode) {
        loadTable(0);
        // Null for codes that have no name in the table.
        return nameByUnicode.get(unicode);
    }

    /** The 256 glyph names of a base encoding (null entries undefined). */
    public static synchronized String[] getEncoding(final int encoding) {
        // The method is synchronized, so each encoding's array is built only once and then
        // returned from the cache.
        if (encodings[encoding] != null) {
            return encodings[encoding];
        }
        loadTable(0);
        final String[] names = new String[256];
        // Only codes 0x20..0x7E and the listed high codes get names here; codes below 0x20, 0x7F
        // and the gaps in STANDARD_HIGH stay null.
        if (encoding == STANDARD) {
            for (int c = 0x20; c < 0x7F; c++) {
                names[c] = getName(c);
            }
            // StandardEncoding puts quoteright and quoteleft at these two codes instead of the
            // ASCII names quotesingle and grave.
            names[0x27] = "quoteright";
            names[0x60] = "quoteleft";
            final String[] high = STANDARD_HIGH.split(" ");
            for (int i = 0; i + 1 < high.length; i += 2) {
                // These codes are decimal, unlike the hex values in OTHERS: "161 exclamdown" puts
                // exclamdown at 0xA1.
                names[Integer.parseInt(high[i])] = high[i + 1];
            }
        } else if (encoding == SYMBOL || encoding == DINGBATS) {
            for (int c = 0x20; c < 0xFF; c++) {
                // Character c - 0x20 of the table belongs to code c, so each table must have 0xDF
                // characters for codes 0x20..0xFE. A 0 character leaves the code null, and a
                // character the table has no name for becomes "uni" plus four upper-case hex
                // digits.
                final char u = (encoding == SYMBOL ? SYMBOL_CHARS : DINGBATS_CHARS).charAt(c - 0x20);
                names[c] = u == 0 ? null : getName(u) != null ? getName(u) : String.format("uni%04X", (int) u);
            }
        } else {
            // This branch handles WIN_ANSI and MAC_ROMAN; the selected JDK charset decodes each
            // code.
            final Charset charset = Charset.forName(encoding == WIN_ANSI ? "windows-1252" : "x-MacRoman");
            for (int c = 0x20; c < 256; c++) {
                // Each code is decoded as a single byte. For example, windows-1252 turns 0x80 into
                // U+20AC, named "Euro". Bytes the charset cannot map decode to U+FFFD and are left
                // null, as is DEL.
                final char u = new String(new byte[]{(byte) c}, charset).charAt(0);
                if (u != 0xFFFD && u != 0x7F) {
                    names[c] = getName(u) != null ? getName(u) : String.format("uni%04X", (int) u);
                }
            }
            if (encoding == WIN_ANSI) {
                // codes the charset leaves undefined are bullets in WinAnsiEncoding
                for (final int c : new int[]{0x7F, 0x81, 0x8D, 0x8F, 0x90, 0x9D}) {
                    // Runs after the loop, so these codes end up as bullet even though the charset
                    // left them unnamed; 0x7F was skipped above.
                    names[c] = "bullet";
                }
            }
        }
        // Callers all share this one cached array, so writing into it changes what every later
        // call returns.
        encodings[encoding] = names;
        return names;
    }
}
