/*
 * The CFF outlines of an OpenType font (or a bare CFF font): the INDEX and DICT structures, the
 * charset for glyph names, per-font-dict private data for CID-keyed fonts, and Type 2 charstrings
 * run into a GeneralPath in glyph space (the font matrix maps it to text space).
 */
package org.jpedal.fonts.truetype;

import java.awt.geom.GeneralPath;
import java.util.HashMap;
import java.util.Map;

import org.jpedal.fonts.common.ImageData;

/**
 * The constructor parses the table once into offset arrays over the raw bytes; getGlyph then
 * interprets one charstring at a time through the charstring state fields, which it resets on
 * every call.
 */
public class SpecialFontReader {

    /** standard strings 0..228 (the ISOAdobe names); 229..390 (expert names) are left unnamed */
    private static final String[] STANDARD_NAMES = (".notdef space exclam quotedbl numbersign dollar percent "
            + "ampersand quoteright parenleft parenright asterisk plus comma hyphen period slash zero one two "
            + "three four five six seven eight nine colon semicolon less equal greater question at A B C D E F G "
            + "H I J K L M N O P Q R S T U V W X Y Z bracketleft backslash bracketright asciicircum underscore "
            + "quoteleft a b c d e f g h i j k l m n o p q r s t u v w x y z braceleft bar braceright asciitilde "
            + "exclamdown cent sterling fraction yen florin section currency quotesingle quotedblleft "
            + "guillemotleft guilsinglleft guilsinglright fi fl endash dagger daggerdbl periodcentered paragraph "
            + "bullet quotesinglbase quotedblbase quotedblright guillemotright ellipsis perthousand questiondown "
            + "grave acute circumflex tilde macron breve dotaccent dieresis ring cedilla hungarumlaut ogonek "
            + "caron emdash AE ordfeminine Lslash Oslash OE ordmasculine ae dotlessi lslash oslash oe germandbls "
            + "onesuperior logicalnot mu trademark Eth onehalf plusminus Thorn onequarter divide brokenbar "
            + "degree thorn threequarters twosuperior registered minus eth multiply threesuperior copyright "
            + "Aacute Acircumflex Adieresis Agrave Aring Atilde Ccedilla Eacute Ecircumflex Edieresis Egrave "
            + "Iacute Icircumflex Idieresis Igrave Ntilde Oacute Ocircumflex Odieresis Ograve Otilde Scaron "
            + "Uacute Ucircumflex Udieresis Ugrave Yacute Ydieresis Zcaron aacute acircumflex adieresis agrave "
            + "aring atilde ccedilla eacute ecircumflex edieresis egrave iacute icircumflex idieresis igrave "
            + "ntilde oacute ocircumflex odieresis ograve otilde scaron uacute ucircumflex udieresis ugrave "
            + "yacute ydieresis zcaron").split(" ");

    /**
     * The whole CFF table; every offset held in the arrays below indexes into it.
     */
    private byte[] cff = new byte[0];

    /** start of each charstring (count+1 entries) */
    private int[] charStrings = new int[0];
    /**
     * Global subroutine INDEX starts, count+1 entries like charStrings.
     */
    private int[] globalSubrs = new int[0];
    /**
     * One local subroutine INDEX per font dict, indexed by fd; a non-CID font has a single one.
     */
    private int[][] localSubrs = {new int[0]};
    /**
     * Per font dict defaultWidthX and nominalWidthX from the Private DICT, 0 when absent.
     */
    private double[] defaultWidths = {0}, nominalWidths = {0};
    /**
     * Font dict of each glyph id; stays null unless a CID-keyed font's Top DICT has FDSelect.
     */
    private int[] fdSelect;
    /**
     * Starts of the custom strings, which are SIDs 391 and up.
     */
    private int[] stringIndex = new int[0];
    /**
     * 0 selects the standard charset; 1 and 2 yield no names at all in getNames.
     */
    private int charsetOffset;
    private boolean cidKeyed;
    /**
     * 1000 units per em unless the Top DICT gives FontMatrix (12 7).
     */
    private double[] fontMatrix = {0.001, 0, 0, 0.001, 0, 0};
    /** charset: glyph name (or CID as a decimal string) to glyph id */
    private Map<String, Integer> names;

    /** names before glyph ids (the PDF font has its own encoding) */
    private final boolean preferNames;

    // charstring state
    private GeneralPath path;
    /**
     * Current point in glyph space and the advance width of the glyph being built.
     */
    private double x, y, width;
    /**
     * Operand stack; 48 is the Type 2 argument limit, and pushes beyond it are dropped.
     */
    private final double[] stack = new double[48];
    /**
     * sp is the stack depth; stems counts hints declared so far, which sizes the hintmask bytes.
     */
    private int sp, stems;
    /**
     * widthDone is set once the optional leading width has been taken or ruled out; open means a
     * subpath was started and not yet closed.
     */
    private boolean widthDone, open;
    /**
     * Font dict of the current glyph, choosing its local subrs and widths.
     */
    private int fd;

    /**
     * isExtended becomes preferNames; the INDEXes are read in file order because each one starts
     * where the previous one ends.
     */
    public SpecialFontReader(final StreamReader in, final boolean isExtended) {
        preferNames = isExtended;
        final int size = in.getTableSize(StreamReader.CFF);
        // Too short for a header; the reader stays empty and hasGlyphData is false.
        if (size < 4)
            return;
        cff = in.readTable(StreamReader.CFF);
        try {
            // cff[2] is the header size, where the Name INDEX begins; the last entry of each INDEX
            // is its end, which is where the next INDEX starts.
            final int[] nameIndex = readIndex(cff[2] & 255);
            final int[] topIndex = readIndex(nameIndex[nameIndex.length - 1]);
            stringIndex = readIndex(topIndex[topIndex.length - 1]);
            globalSubrs = readIndex(stringIndex[stringIndex.length - 1]);
            // Only the first font's Top DICT is used.
            final Map<Integer, double[]> top = readDict(topIndex[0], topIndex[1]);
            // Returns with no charstrings when CharstringType (12 6) is other than 2 or the
            // CharStrings offset (17) is missing, so hasGlyphData stays false.
            if (top.containsKey(1206) && top.get(1206)[0] != 2 || !top.containsKey(17))
                return;
            if (top.containsKey(1207))
                fontMatrix = top.get(1207);
            charsetOffset = top.containsKey(15) ? (int) top.get(15)[0] : 0;
            // ROS (12 30) marks a CID-keyed font.
            cidKeyed = top.containsKey(1230);
            // FDArray (12 36) is an INDEX of font DICTs, each pointing to its own Private DICT.
            if (cidKeyed && top.containsKey(1236)) {
                final int[] fds = readIndex((int) top.get(1236)[0]);
                final int count = fds.length - 1;
                localSubrs = new int[count][];
                defaultWidths = new double[count];
                nominalWidths = new double[count];
                for (int i = 0; i < count; i++)
                    readPrivate(readDict(fds[i], fds[i + 1]), i);
                // An empty array only flags that FDSelect (12 37) exists; it is filled after
                // charStrings gives the glyph count.
                if (top.containsKey(1237))
                    fdSelect = new int[0];
            } else
                readPrivate(top, 0);
            charStrings = readIndex((int) top.get(17)[0]);
            if (fdSelect != null)
                readFdSelect((int) top.get(1237)[0]);
        } catch (final RuntimeException e) {
            // Any out-of-range read on a malformed table leaves no charstrings, so hasGlyphData
            // reports false.
            charStrings = new int[0];
        }
    }

    public boolean hasGlyphData() {
        // An INDEX of n charstrings has n+1 entries, so this means at least one glyph.
        return charStrings.length > 1;
    }

    /**
     * Six values a b c d e f mapping glyph space to text space.
     */
    public double[] readFontMatrix() {
        return fontMatrix;
    }

    /**
     * the glyph by name (charset; first when preferNames) or by glyph id; in a CID-keyed font with
     * preferNames the id is a CID, found through the charset. null when the font has no such glyph.
     */
    public ImageData getGlyph(final String glyphName, final float[][] Trm, final int glyph, final String text,
                              final float glyphWidth, final String fontId) {
        final int count = charStrings.length - 1;
        int id = glyph;
        // A non-CID font looks the name up when preferNames is set or the id is 0 or out of range;
        // with the standard charset "A" gives glyph 34, and unknown names keep the id.
        if (glyphName != null && !cidKeyed && (preferNames || id <= 0 || id >= count)) {
            final Integer named = getNames().get(glyphName);
            if (named != null)
                id = named;
        } else if (cidKeyed && preferNames) {
            final Integer fromCid = getNames().get(String.valueOf(glyph));
            id = fromCid != null ? fromCid : glyph;
        }
        // Out-of-range ids give null before any state is touched.
        if (id < 0 || id >= count)
            return null;
        // Every charstring field is reset, since its values carry over from the previous glyph.
        path = new GeneralPath(GeneralPath.WIND_NON_ZERO);
        x = y = 0;
        sp = stems = 0;
        widthDone = open = false;
        // Glyphs beyond the FDSelect table use font dict 0.
        fd = fdSelect != null && id < fdSelect.length ? fdSelect[id] : 0;
        // The default width stands unless the charstring begins with an explicit width.
        width = defaultWidths[fd];
        run(charStrings[id], charStrings[id + 1], 0);
        // Closes the last subpath, which moveTo would otherwise have closed.
        if (open)
            path.closePath();
        final ImageData result = new ImageData(path, (float) width);
        result.setGlyphNumber(id + 1);
        return result;
    }

    /**
     * Built on first use and cached; glyph 0 (.notdef) is never in the charset data, so numbering
     * starts at 1.
     */
    private Map<String, Integer> getNames() {
        if (names != null)
            return names;
        names = new HashMap<>();
        final int count = charStrings.length - 1;
        if (charsetOffset == 0) {
            // Standard charset: glyph g has SID g, limited to the 229 named standard strings.
            for (int g = 1; g < count && g < 229; g++)
                names.put(STANDARD_NAMES[g], g);
        } else if (charsetOffset > 2) {
            int p = charsetOffset;
            // Format 0 holds one SID per glyph; formats 1 and 2 hold ranges of a first SID plus a
            // count of further glyphs, in one or two bytes; a format 1 range (34, 2) names three
            // glyphs A, B, C.
            final int format = cff[p++] & 255;
            for (int g = 1; g < count; ) {
                final int sid = u16(p);
                p += 2;
                final int left = format == 0 ? 0 : format == 1 ? cff[p++] & 255 : u16(p);
                // u16 does not advance p, so the two-byte count is stepped over here.
                if (format == 2)
                    p += 2;
                for (int k = 0; k <= left && g < count; k++, g++) {
                    // a CID-keyed font's charset holds CIDs, kept here as decimal names
                    final String name = cidKeyed ? String.valueOf(sid + k) : sidName(sid + k);
                    if (name != null)
                        names.putIfAbsent(name, g);
                }
            }
        }
        return names;
    }

    /**
     * SIDs 229..390 give null; SID 393 gives custom string 2, the bytes from stringIndex[2] to
     * stringIndex[3].
     */
    private String sidName(final int sid) {
        if (sid < STANDARD_NAMES.length)
            return STANDARD_NAMES[sid];
        final int i = sid - 391;
        if (i < 0 || i >= stringIndex.length - 1)
            return null;
        return new String(cff, stringIndex[i], stringIndex[i + 1] - stringIndex[i],
                java.nio.charset.StandardCharsets.ISO_8859_1);
    }

    /**
     * Private (18) holds size then offset from the CFF start, while Subrs (19) is relative to the
     * Private DICT: Private [45, 1000] reads bytes 1000..1045, and Subrs 45 puts the local INDEX
     * at 1045.
     */
    private void readPrivate(final Map<Integer, double[]> dict, final int i) {
        // Cleared first so callsubr finds nothing when Private or Subrs is missing; the widths
        // then keep their 0 defaults.
        localSubrs[i] = new int[0];
        if (!dict.containsKey(18))
            return;
        final double[] sizeOffset = dict.get(18);
        final int start = (int) sizeOffset[1];
        final Map<Integer, double[]> priv = readDict(start, start + (int) sizeOffset[0]);
        defaultWidths[i] = priv.containsKey(20) ? priv.get(20)[0] : 0;
        nominalWidths[i] = priv.containsKey(21) ? priv.get(21)[0] : 0;
        if (priv.containsKey(19))
            localSubrs[i] = readIndex(start + (int) priv.get(19)[0]);
    }

    /**
     * Format 0 has one fd byte per glyph; format 3 has ranges (first glyph, fd) closed by the next
     * range's first glyph or a final sentinel, so ranges (0, 0), (10, 1) and sentinel 20 give
     * glyphs 0..9 fd 0 and 10..19 fd 1; other formats leave every glyph on fd 0.
     */
    private void readFdSelect(int p) {
        final int count = charStrings.length - 1;
        fdSelect = new int[count];
        final int format = cff[p++] & 255;
        if (format == 0) {
            for (int g = 0; g < count; g++)
                fdSelect[g] = cff[p + g] & 255;
        } else if (format == 3) {
            final int ranges = u16(p);
            p += 2;
            for (int r = 0; r < ranges; r++, p += 3) {
                final int end = Math.min(u16(p + 3), count);
                for (int g = u16(p); g < end; g++)
                    fdSelect[g] = cff[p + 2] & 255;
            }
        }
        // Clamps fd values past the FDArray to 0, keeping localSubrs and the width arrays in
        // range.
        for (int g = 0; g < count; g++)
            if (fdSelect[g] >= localSubrs.length)
                fdSelect[g] = 0;
    }

    private int u16(final int p) {
        // Big-endian unsigned 16-bit value at p.
        return (cff[p] & 255) << 8 | cff[p + 1] & 255;
    }

    /** the start of each element of the INDEX at p, plus the end of the last */
    private int[] readIndex(final int p) {
        // An empty INDEX is only its 2-byte count; the single returned entry is its end, where the
        // next structure starts.
        final int count = u16(p);
        if (count == 0)
            return new int[]{p + 2};
        final int offSize = cff[p + 2] & 255;
        final int[] starts = new int[count + 1];
        // Offsets are 1-based, so base is the byte before the data: with count 2 and offSize 1 at
        // p=100, base is 105 and offsets 1, 4, 9 give starts 106, 109, 114.
        final int base = p + 2 + (count + 1) * offSize;
        for (int i = 0; i <= count; i++) {
            int v = 0;
            for (int k = 0; k < offSize; k++)
                v = v << 8 | cff[p + 3 + i * offSize + k] & 255;
            starts[i] = base + v;
        }
        return starts;
    }

    /** operator (12 x as 1200+x) to operands */
    private Map<Integer, double[]> readDict(int p, final int end) {
        final Map<Integer, double[]> dict = new HashMap<>();
        final double[] operands = new double[48];
        int n = 0;
        while (p < end) {
            final int b = cff[p] & 255;
            if (b <= 21) {
                int op = b;
                p++;
                if (b == 12)
                    op = 1200 + (cff[p++] & 255);
                dict.put(op, java.util.Arrays.copyOf(operands, n));
                n = 0;
            } else if (b == 30) {
                // Nibbles 0-9 are digits, a is '.', b is 'E', c is 'E-', e is '-', and f ends the
                // number: bytes 1e e2 a2 5f read as -2.25.
                final StringBuilder real = new StringBuilder();
                boolean done = false;
                for (p++; !done; p++) {
                    for (int nibble : new int[]{(cff[p] & 255) >> 4, cff[p] & 15}) {
                        if (nibble == 15)
                            done = true;
                        else if (!done)
                            real.append(nibble < 10 ? String.valueOf(nibble) : nibble == 10 ? "." : nibble == 11
                                    ? "E" : nibble == 12 ? "E-" : nibble == 14 ? "-" : "");
                    }
                }
                // Operands beyond 48 are dropped, as for integers.
                if (n < operands.length)
                    operands[n++] = real.length() == 0 ? 0 : Double.parseDouble(real.toString());
            } else {
                final int[] next = {p};
                final double v = number(next, true);
                p = next[0];
                if (n < operands.length)
                    operands[n++] = v;
            }
        }
        return dict;
    }

    /** an integer operand at at[0] (DICT: 29 is a 32-bit int; charstring: 255 is 16.16 fixed) */
    private double number(final int[] at, final boolean dict) {
        int p = at[0];
        final int b = cff[p++] & 255;
        double v;
        if (b == 28) {
            v = (short) u16(p);
            p += 2;
        } else if (b == 29 && dict) {
            v = u16(p) << 16 | u16(p + 2);
            p += 4;
        } else if (b == 255) {
            // 16.16 fixed point: 0x00018000 gives 1.5, and a set top bit gives a negative value.
            v = (u16(p) << 16 | u16(p + 2)) / 65536.0;
            p += 4;
        } else if (b >= 32 && b <= 246)
            v = b - 139;
        else if (b >= 247 && b <= 250)
            v = (b - 247) * 256 + (cff[p++] & 255) + 108;
        else if (b >= 251 && b <= 254)
            v = -(b - 251) * 256 - (cff[p++] & 255) - 108;
        else
            v = 0;
        at[0] = p;
        return v;
    }

    /**
     * Subroutine numbers are biased by the INDEX size; with 100 subrs the bias is 107, so operand
     * -105 calls subroutine 2.
     */
    private static int bias(final int count) {
        return count < 1240 ? 107 : count < 33900 ? 1131 : 32768;
    }

    /** runs a charstring or subroutine; true at endchar */
    private boolean run(int p, final int end, final int depth) {
        // Stops as if at endchar, bounding recursion through subroutines that call each other.
        if (depth > 10)
            return true;
        final int[] at = new int[1];
        while (p < end) {
            final int b = cff[p] & 255;
            // 28 and 32..255 start operands; every other byte below 32 is an operator.
            if (b >= 32 || b == 28) {
                at[0] = p;
                final double v = number(at, false);
                p = at[0];
                if (sp < stack.length)
                    stack[sp++] = v;
                continue;
            }
            p++;
            switch (b) {
                case 1: case 3: case 18: case 23: // stems
                    // hstem, vstem, hstemhm, vstemhm: an odd count means a width comes before the
                    // stem pairs.
                    readWidth(sp % 2 == 1);
                    stems += sp / 2;
                    sp = 0;
                    break;
                case 19: case 20: // hintmask, cntrmask (may end an implied vstem list)
                    readWidth(sp % 2 == 1);
                    stems += sp / 2;
                    sp = 0;
                    // One mask bit per stem counted so far, rounded up to whole bytes: 9 stems
                    // skip 2 bytes.
                    p += (stems + 7) / 8;
                    break;
                case 21:
                    // rmoveto takes two operands, hmoveto and vmoveto one, so any extra is the
                    // width, which readWidth shifts off the stack.
                    readWidth(sp > 2);
                    moveTo(stack[0], stack[1]);
                    break;
                case 22:
                    readWidth(sp > 1);
                    moveTo(stack[0], 0);
                    break;
                case 4:
                    readWidth(sp > 1);
                    moveTo(0, stack[0]);
                    break;
                case 5:
                    // rlineto takes dx dy pairs.
                    for (int i = 0; i + 1 < sp; i += 2)
                        lineTo(stack[i], stack[i + 1]);
                    sp = 0;
                    break;
                case 6: case 7:
                    // hlineto (6) and vlineto (7) alternate axes starting with their own: hlineto
                    // 10 20 30 moves dx 10, dy 20, dx 30.
                    for (int i = 0; i < sp; i++) {
                        if ((i % 2 == 0) == (b == 6))
                            lineTo(stack[i], 0);
                        else
                            lineTo(0, stack[i]);
                    }
                    sp = 0;
                    break;
                case 8:
                    for (int i = 0; i + 5 < sp; i += 6)
                        curve(i);
                    sp = 0;
                    break;
                case 24: {
                    int i = 0;
                    // rcurveline: curves while more than 8 operands remain at i, then a line from
                    // the last two.
                    for (; i + 7 < sp; i += 6)
                        curve(i);
                    lineTo(stack[i], stack[i + 1]);
                    sp = 0;
                    break;
                }
                case 25: {
                    int i = 0;
                    // rlinecurve: lines while at least 8 remain, then one curve from the last six.
                    for (; i + 7 < sp; i += 2)
                        lineTo(stack[i], stack[i + 1]);
                    curve(i);
                    sp = 0;
                    break;
                }
                case 26: case 27: { // vvcurveto, hhcurveto
                    // An odd count puts an extra first delta (dx1 for vvcurveto, dy1 for
                    // hhcurveto) before the first group only.
                    int i = sp % 2;
                    double first = i == 1 ? stack[0] : 0;
                    for (; i + 3 < sp; i += 4) {
                        if (b == 27)
                            curveTo(stack[i], first, stack[i + 1], stack[i + 2], stack[i + 3], 0);
                        else
                            curveTo(first, stack[i], stack[i + 1], stack[i + 2], 0, stack[i + 3]);
                        first = 0;
                    }
                    sp = 0;
                    break;
                }
                case 30: case 31: { // vhcurveto, hvcurveto
                    boolean horizontal = b == 31;
                    for (int i = 0; i + 3 < sp; i += 4) {
                        // Curves alternate their starting axis, and a fifth operand left at the
                        // end is the last curve's off-axis end delta.
                        final double last = i + 5 == sp ? stack[i + 4] : 0;
                        if (horizontal)
                            curveTo(stack[i], 0, stack[i + 1], stack[i + 2], last, stack[i + 3]);
                        else
                            curveTo(0, stack[i], stack[i + 1], stack[i + 2], stack[i + 3], last);
                        horizontal = !horizontal;
                    }
                    sp = 0;
                    break;
                }
                case 10: case 29: {
                    // callsubr (10) uses the current font dict's local subrs, callgsubr (29) the
                    // global ones.
                    final int[] subrs = b == 10 ? localSubrs[fd] : globalSubrs;
                    // An empty stack or an unknown subroutine ends the glyph.
                    if (sp == 0)
                        return true;
                    // Only the number is popped; the rest of the stack stays for the subroutine to
                    // use.
                    final int index = (int) stack[--sp] + bias(subrs.length - 1);
                    if (index < 0 || index >= subrs.length - 1)
                        return true;
                    // An endchar inside the subroutine ends the caller too; a return resumes here.
                    if (run(subrs[index], subrs[index + 1], depth + 1))
                        return true;
                    break;
                }
                case 11:
                    return false;
                case 14:
                    // 1 or 5 operands mean a leading width, 5 being the width plus the four accent
                    // operands.
                    readWidth(sp == 1 || sp == 5);
                    return true;
                case 12:
                    // 12 escapes to a two-byte operator taken from the next byte.
                    flex(cff[p++] & 255);
                    break;
                default:
                    // Unhandled operators discard their operands.
                    sp = 0;
            }
        }
        return false;
    }

    /**
     * Only the first stack-clearing operator may carry a width; with nominalWidthX 500 an operand
     * of -20 gives 480, and the operand is then removed from the stack.
     */
    private void readWidth(final boolean hasWidth) {
        if (!widthDone && hasWidth) {
            width = nominalWidths[fd] + stack[0];
            System.arraycopy(stack, 1, stack, 0, --sp);
        }
        widthDone = true;
    }

    /**
     * A new moveto closes the open subpath first; the position stays relative to the previous
     * point.
     */
    private void moveTo(final double dx, final double dy) {
        if (open)
            path.closePath();
        x += dx;
        y += dy;
        path.moveTo(x, y);
        open = true;
        sp = 0;
    }

    private void lineTo(final double dx, final double dy) {
        x += dx;
        y += dy;
        path.lineTo(x, y);
    }

    private void curve(final int i) {
        curveTo(stack[i], stack[i + 1], stack[i + 2], stack[i + 3], stack[i + 4], stack[i + 5]);
    }

    /**
     * Deltas chain: each control point is relative to the one before, so from (0,0) the deltas 10
     * 0 10 10 0 10 give (10,0), (20,10), (20,20).
     */
    private void curveTo(final double dx1, final double dy1, final double dx2, final double dy2,
                         final double dx3, final double dy3) {
        final double x1 = x + dx1, y1 = y + dy1, x2 = x1 + dx2, y2 = y1 + dy2;
        x = x2 + dx3;
        y = y2 + dy3;
        path.curveTo(x1, y1, x2, y2, x, y);
    }

    /** flex (35), hflex (34), hflex1 (36), flex1 (37); other escaped operators are skipped */
    private void flex(final int op) {
        final double[] s = stack;
        if (op == 35 && sp >= 12) {
            curve(0);
            curve(6);
        } else if (op == 34 && sp >= 7) {
            // hflex keeps both end points at the start height; the second curve's control step
            // -dy2 undoes the first's.
            curveTo(s[0], 0, s[1], s[2], s[3], 0);
            curveTo(s[4], 0, s[5], -s[2], s[6], 0);
        } else if (op == 36 && sp >= 9) {
            curveTo(s[0], s[1], s[2], s[3], s[4], 0);
            // hflex1's final dy cancels dy1+dy2+dy4 so the end returns to the starting height.
            curveTo(s[5], 0, s[6], s[7], s[8], -(s[1] + s[3] + s[7]));
        } else if (op == 37 && sp >= 11) {
            double dx = 0, dy = 0;
            for (int i = 0; i < 10; i += 2) {
                dx += s[i];
                dy += s[i + 1];
            }
            // The last operand is dx6 when the summed deltas run more horizontally, else dy6; the
            // other coordinate returns to the start, so sums 40 and 5 take it as dx6.
            final boolean horizontal = Math.abs(dx) > Math.abs(dy);
            curveTo(s[0], s[1], s[2], s[3], s[4], s[5]);
            curveTo(s[6], s[7], s[8], s[9], horizontal ? s[10] : -dx, horizontal ? -dy : s[10]);
        }
        // Clears the operands, including after skipped escape operators.
        sp = 0;
    }
}
