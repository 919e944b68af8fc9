/*
 * The post table: glyph names to glyph ids (formats 1 and 2; format 3 fonts carry no names).
 */
package org.jpedal.fonts.truetype;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Builds the name-to-id map once from post; a missing table or a format other than 1 or 2 leaves
 * it empty, so every lookup gives -1.
 */
public class GlyphNameIndex {

    /** the 258 standard Macintosh glyph names, in glyph order */
    private static final String[] MAC_NAMES = (
            ".notdef .null nonmarkingreturn space exclam quotedbl numbersign dollar percent ampersand " +
            "quotesingle parenleft parenright asterisk plus comma hyphen period slash zero one two three " +
            "four five six seven eight nine colon semicolon less equal greater question at A B C D E F G H I " +
            "J K L M N O P Q R S T U V W X Y Z bracketleft backslash bracketright asciicircum underscore " +
            "grave a b c d e f g h i j k l m n o p q r s t u v w x y z braceleft bar braceright asciitilde " +
            "Adieresis Aring Ccedilla Eacute Ntilde Odieresis Udieresis aacute agrave acircumflex adieresis " +
            "atilde aring ccedilla eacute egrave ecircumflex edieresis iacute igrave icircumflex idieresis " +
            "ntilde oacute ograve ocircumflex odieresis otilde uacute ugrave ucircumflex udieresis dagger " +
            "degree cent sterling section bullet paragraph germandbls registered copyright trademark acute " +
            "dieresis notequal AE Oslash infinity plusminus lessequal greaterequal yen mu partialdiff " +
            "summation product pi integral ordfeminine ordmasculine Omega ae oslash questiondown exclamdown " +
            "logicalnot radical florin approxequal Delta guillemotleft guillemotright ellipsis " +
            "nonbreakingspace Agrave Atilde Otilde OE oe endash emdash quotedblleft quotedblright quoteleft " +
            "quoteright divide lozenge ydieresis Ydieresis fraction currency guilsinglleft guilsinglright fi " +
            "fl daggerdbl periodcentered quotesinglbase quotedblbase perthousand Acircumflex Ecircumflex " +
            "Aacute Edieresis Egrave Iacute Icircumflex Idieresis Igrave Oacute Ocircumflex apple Ograve " +
            "Uacute Ucircumflex Ugrave dotlessi circumflex tilde macron breve dotaccent ring cedilla " +
            "hungarumlaut ogonek caron Lslash lslash Scaron scaron Zcaron zcaron brokenbar Eth eth Yacute " +
            "yacute Thorn thorn minus multiply onesuperior twosuperior threesuperior onehalf onequarter " +
            "threequarters franc Gbreve gbreve Idotaccent Scedilla scedilla Cacute cacute Ccaron ccaron " +
            "dcroat ").trim().split(" ");

    private final Map<String, Integer> glyphs = new HashMap<>();

    public GlyphNameIndex(final StreamReader in) {
        // selectTable gives the table's start, 0 when the font has none.
        final int start = in.selectTable(StreamReader.POST);
        if (start == 0)
            return;
        // The version is 16.16 fixed point: 0x10000 is format 1, 0x20000 format 2.
        final int format = in.readUnsignedInt();
        if (format == 0x10000) {
            // Format 1: glyph i carries the i-th standard name.
            for (int i = 0; i < MAC_NAMES.length; i++)
                glyphs.put(MAC_NAMES[i], i);
        } else if (format == 0x20000) {
            // Format 2's glyph count follows the 32-byte header of fixed fields.
            in.setPosition(start + 32);
            final int count = in.readUShort();
            final int[] nameIds = new int[count];
            int extra = 0;
            for (int i = 0; i < count; i++) {
                nameIds[i] = in.readUShort();
                // Ids 0..257 are standard names; higher ids index the font's own strings, so extra
                // is the largest id minus 257 (0 when none is higher), e.g. a largest id of 260
                // needs three strings for ids 258 to 260.
                extra = Math.max(extra, nameIds[i] - 257);
            }
            final String[] names = new String[extra];
            for (int i = 0; i < extra; i++)
                names[i] = new String(in.readBytes(in.readUByte()), StandardCharsets.ISO_8859_1);
            // Filled from the last glyph down, so when several glyphs share a name the lowest
            // glyph id wins, e.g. space at ids 3 and 90 maps to 3.
            for (int i = count - 1; i >= 0; i--) {
                final int id = nameIds[i];
                glyphs.put(id < 258 ? MAC_NAMES[id] : names[id - 258], i);
            }
        }
    }

    /** glyph id of the name, -1 if the font does not name it */
    public int getIndex(final String name) {
        final Integer glyph = glyphs.get(name);
        // A name absent from the map, which covers every name of a format 3 font, gives -1.
        return glyph == null ? -1 : glyph;
    }
}
