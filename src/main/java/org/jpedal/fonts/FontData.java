/*
 * The CID side of a Type 0 font: which byte sequences form one code (the CMap's codespace
 * ranges), code -> CID and CID -> glyph id. Also reads the CMap streams of a font (/Encoding
 * CMaps and /ToUnicode) for codes of up to two bytes.
 */
package org.jpedal.fonts;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FontData {

    private static final Pattern TOKEN = Pattern.compile("<[0-9A-Fa-f\\s]*>|\\[|\\]|[^\\s<>\\[\\]]+");

    public int[] codeToCid;
    public int[] cidToGlyph;

    /** Codespace ranges: {byte count, low, high}. */
    private final List<int[]> codespace = new ArrayList<>();

    /** Identity-H/V (two-byte codes, CID = code) with the identity CID -> glyph map. */
    public FontData() {
        codeToCid = identity();
        cidToGlyph = codeToCid;
    }

    public static int[] identity() {
        final int[] map = new int[65536];
        for (int i = 0; i < map.length; i++) {
            map[i] = i;
        }
        return map;
    }

    /** True when code, read as byteCount bytes, is a whole code of the CMap. */
    public boolean isComplete(final int code, final int byteCount) {
        if (codespace.isEmpty()) {
            return byteCount >= 2;
        }
        int longest = 1;
        for (final int[] range : codespace) {
            if (range[0] == byteCount && code >= range[1] && code <= range[2]) {
                return true;
            }
            longest = Math.max(longest, range[0]);
        }
        return byteCount >= longest;
    }

    /** Takes the codespace and CID mappings of an embedded CMap (codes outside its ranges get CID 0). */
    public void readCMap(final byte[] data) {
        codeToCid = new int[65536];
        codespace.clear();
        parse(data, this, null);
    }

    /** The Unicode text of each code of a ToUnicode CMap. */
    public static Map<Integer, String> readToUnicode(final byte[] data) {
        final Map<Integer, String> map = new HashMap<>();
        parse(data, null, map);
        return map;
    }

    private static void parse(final byte[] data, final FontData cmap, final Map<Integer, String> unicode) {
        final Matcher m = TOKEN.matcher(new String(data, StandardCharsets.ISO_8859_1));
        final List<String> operands = new ArrayList<>();
        String section = "";
        while (m.find()) {
            final String t = m.group();
            if (t.matches("begin(codespacerange|cidrange|cidchar|bfchar|bfrange)")) {
                section = t;
                operands.clear();
            } else if (t.startsWith("end")) {
                section = "";
            } else if (!section.isEmpty() && (t.charAt(0) == '<' || t.charAt(0) == '[' || t.charAt(0) == ']'
                || Character.isDigit(t.charAt(0)))) {
                operands.add(t);
                final int needed = section.endsWith("range") ? 3 : 2;
                if (section.equals("begincodespacerange") && operands.size() == 2) {
                    if (cmap != null) {
                        cmap.codespace.add(new int[]{hexLength(operands.get(0)), hex(operands.get(0)), hex(operands.get(1))});
                    }
                    operands.clear();
                } else if ("]".equals(t) || operands.size() == needed && !"[".equals(operands.get(needed - 1))) {
                    apply(section, operands, cmap, unicode);
                    operands.clear();
                }
            }
        }
    }

    private static void apply(final String section, final List<String> ops, final FontData cmap, final Map<Integer, String> unicode) {
        final int low = hex(ops.get(0));
        switch (section) {
            case "begincidchar" -> setCid(cmap, low, low, Integer.parseInt(ops.get(1)));
            case "begincidrange" -> setCid(cmap, low, hex(ops.get(1)), Integer.parseInt(ops.get(2)));
            case "beginbfchar" -> {
                if (unicode != null) {
                    unicode.put(low, text(ops.get(1)));
                }
            }
            case "beginbfrange" -> {
                final int high = hex(ops.get(1));
                for (int code = low; unicode != null && code <= high && code - low < 65536; code++) {
                    if ("[".equals(ops.get(2))) {
                        if (3 + code - low < ops.size() - 1) {
                            unicode.put(code, text(ops.get(3 + code - low)));
                        }
                    } else {
                        final String start = text(ops.get(2));
                        final int last = start.length() - 1;
                        unicode.put(code, start.substring(0, Math.max(0, last)) + (char) (start.charAt(Math.max(0, last)) + code - low));
                    }
                }
            }
            default -> {
                // other sections (notdef ranges, bf mappings of an encoding CMap) are not used
            }
        }
    }

    private static void setCid(final FontData cmap, final int low, final int high, final int cid) {
        for (int code = low; cmap != null && code <= high && code < cmap.codeToCid.length; code++) {
            cmap.codeToCid[code] = cid + code - low;
        }
    }

    private static String clean(final String hexToken) {
        return hexToken.substring(1, hexToken.length() - 1).replaceAll("\\s", "");
    }

    private static int hexLength(final String token) {
        return (clean(token).length() + 1) / 2;
    }

    private static int hex(final String token) {
        final String digits = clean(token);
        return digits.isEmpty() ? 0 : (int) Long.parseLong(digits.length() > 8 ? digits.substring(0, 8) : digits, 16);
    }

    /** A hex string of UTF-16BE text. */
    private static String text(final String token) {
        final String digits = clean(token);
        final StringBuilder out = new StringBuilder();
        for (int i = 0; i + 4 <= digits.length(); i += 4) {
            out.append((char) Integer.parseInt(digits.substring(i, i + 4), 16));
        }
        if (digits.length() == 2) {
            out.append((char) Integer.parseInt(digits, 16));
        }
        return out.toString();
    }
}
