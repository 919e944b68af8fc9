/*
 * The name table: the font's names by name id, Windows (UTF-16) entries first, then Macintosh/Unicode.
 */
package org.jpedal.fonts.truetype;

import java.nio.charset.StandardCharsets;

public class NameTable {

    public static final int FAMILY_NAME = 1, FULL_NAME = 4, POSTSCRIPT_NAME = 6;

    /**
     * Indexed by name id; records with ids 7 and above are skipped while reading.
     */
    private final String[] windowsNames = new String[7];
    private final String[] otherNames = new String[7];

    public NameTable(final StreamReader in) {
        final int start = in.selectTable(StreamReader.NAME);
        if (start == 0)
            return;
        // The table format is read only to move past it.
        in.readUShort();
        final int count = in.readUShort();
        // String offsets in each record count from this storage start, which itself is relative to
        // the table start.
        final int strings = start + in.readUShort();
        for (int i = 0; i < count; i++) {
            final int platform = in.readUShort();
            final int encoding = in.readUShort();
            final int language = in.readUShort();
            final int nameId = in.readUShort();
            final int length = in.readUShort();
            final int offset = in.readUShort();
            if (nameId >= windowsNames.length)
                continue;
            // Reading the string moves the position, so it is saved and restored to carry on with
            // the next record.
            final int next = in.getPosition();
            in.setPosition(strings + offset);
            final byte[] raw = in.readBytes(length);
            in.setPosition(next);
            // The first Windows record (platform 3) with encoding 0 or 1 and language 0x409 or 0
            // takes the preferred slot; later matches fall through to the other branches.
            if (platform == 3 && (encoding == 1 || encoding == 0) && windowsNames[nameId] == null
                    && (language == 0x409 || language == 0)) {
                windowsNames[nameId] = new String(raw, StandardCharsets.UTF_16BE);
            } else if (otherNames[nameId] == null && platform != 3) {
                otherNames[nameId] = new String(raw, platform == 0 ? StandardCharsets.UTF_16BE
                        : StandardCharsets.ISO_8859_1);
            } else if (platform == 3 && otherNames[nameId] == null) {
                otherNames[nameId] = new String(raw, StandardCharsets.UTF_16BE);
            }
        }
    }

    /** the name with this id, null if the font has none */
    public String getString(final int nameId) {
        // nameId must be 0..6; any other value makes the array access throw.
        return windowsNames[nameId] != null ? windowsNames[nameId] : otherNames[nameId];
    }
}
