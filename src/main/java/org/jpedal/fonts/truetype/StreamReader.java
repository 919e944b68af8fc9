/*
 * Big-endian reader over a TrueType/OpenType font file (or a collection of them). It reads the table
 * directory of the selected font and positions itself at a table by index (the constants below).
 * A bare CFF font is taken as a font whose only table is CFF. The two-argument constructor reads raw
 * bytes without a directory. Reads past the end give 0.
 */
package org.jpedal.fonts.truetype;

import org.jpedal.fonts.data.FontData;

public class StreamReader {

    public static final int HEAD = 0, MAXP = 1, CMAP = 2, LOCA = 3, GLYF = 4, HHEA = 5, HMTX = 6, NAME = 7,
            POST = 8, CVT = 9, FPGM = 10, PREP = 11, CFF = 12, OS2 = 13, HDMX = 14, KERN = 15, GASP = 16;

    private static final String[] TAGS = {"head", "maxp", "cmap", "loca", "glyf", "hhea", "hmtx", "name",
            "post", "cvt ", "fpgm", "prep", "CFF ", "OS/2", "hdmx", "kern", "gasp"};

    private final byte[] data;

    private int pos;

    /** start of each font's table directory (one entry unless the file is a collection) */
    private int[] fontOffsets = {0};

    private final int[] tableOffsets = new int[TAGS.length];
    private final int[] tableLengths = new int[TAGS.length];

    public StreamReader(final byte[] data) {
        this.data = data;
        if (data.length > 12 && data[0] == 't' && data[1] == 't' && data[2] == 'c' && data[3] == 'f') {
            pos = 8;
            final int count = readUnsignedInt();
            fontOffsets = new int[Math.max(0, Math.min(count, (data.length - 12) / 4))];
            for (int i = 0; i < fontOffsets.length; i++)
                fontOffsets[i] = readUnsignedInt();
        }
        if (data.length > 4 && data[0] == 1 && data[1] == 0 && (data[2] & 255) >= 4) {
            // bare CFF: header major version 1, header size of 4 or more; no directory to select
            tableLengths[CFF] = data.length;
            fontOffsets = new int[0];
        } else if (fontOffsets.length > 0)
            selectFont(0);
    }

    public StreamReader(final FontData source) {
        this(source.getBytes());
    }

    /** a reader over raw bytes (no table directory) */
    public StreamReader(final byte[] data, final boolean raw) {
        this.data = data;
    }

    public int getFontCount() {
        return Math.max(1, fontOffsets.length);
    }

    /** reads the table directory of font i of a collection (a bare CFF font has none) */
    public void selectFont(final int i) {
        if (fontOffsets.length == 0)
            return;
        java.util.Arrays.fill(tableOffsets, 0);
        java.util.Arrays.fill(tableLengths, 0);
        pos = fontOffsets[i] + 4;
        final int tableCount = readUShort();
        pos += 6;
        for (int t = 0; t < tableCount && pos + 16 <= data.length; t++) {
            final String tag = new String(data, pos, 4, java.nio.charset.StandardCharsets.ISO_8859_1);
            pos += 8;
            final int offset = readUnsignedInt();
            final int length = readUnsignedInt();
            for (int k = 0; k < TAGS.length; k++) {
                if (TAGS[k].equals(tag) && offset > 0 && offset < data.length) {
                    tableOffsets[k] = offset;
                    tableLengths[k] = Math.min(length, data.length - offset);
                }
            }
        }
    }

    /** selects font i, or font 0 when the file holds fewer fonts */
    public void setFontIndex(final int i) {
        if (i >= 0 && i < fontOffsets.length)
            selectFont(i);
        else if (fontOffsets.length > 0)
            selectFont(0);
    }

    public int getTableSize(final int table) {
        return tableLengths[table];
    }

    /**
     * moves to the start of the table; returns its offset, 0 if the font has none (a bare CFF font's
     * table starts at 0: test it with getTableSize)
     */
    public int selectTable(final int table) {
        pos = tableOffsets[table];
        return tableLengths[table] > 0 ? pos : 0;
    }

    /** the bytes of the table, empty if the font has none */
    public byte[] readTable(final int table) {
        selectTable(table);
        return readBytes(getTableSize(table));
    }

    public int getPosition() {
        return pos;
    }

    public void setPosition(final int p) {
        pos = p;
    }

    public void skip(final int bytes) {
        pos += bytes;
    }

    public int readUByte() {
        return pos >= 0 && pos < data.length ? data[pos++] & 255 : (pos++ & 0);
    }

    public int readUShort() {
        return (readUByte() << 8) | readUByte();
    }

    public short readShort() {
        return (short) readUShort();
    }

    /** a 32-bit value (read into an int; values above 2^31 come out negative) */
    public int readUnsignedInt() {
        return (readUShort() << 16) | readUShort();
    }

    /** copies n bytes from the current position */
    public byte[] readBytes(final int n) {
        final byte[] out = new byte[Math.max(0, n)];
        for (int i = 0; i < out.length; i++)
            out[i] = (byte) readUByte();
        return out;
    }
}
