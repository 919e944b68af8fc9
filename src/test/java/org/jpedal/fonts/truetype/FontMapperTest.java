/*
 * Takes the TrueType font embedded in tt.pdf, rebuilds it with a hand-made cmap subtable or an
 * extra table, and checks how FontMapper turns character codes into glyph ids, widths and
 * outlines. embeddedFont supplies the bytes, withCmap and withTable rewrite the sfnt table
 * directory, read parses the result, and each test asserts on what the mapper returns.
 * EmbeddedGlyph.enabled is a static switch shared with other tests: pixelCoordinates sets it, and
 * the after-each hook clears it so that hinting never carries over into a later test.
 */
package org.jpedal.fonts.truetype;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.geom.PathIterator;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.Set;
import java.util.TreeSet;

import org.jpedal.fonts.common.ImageData;
import org.jpedal.objects.dictionary.PageInfo;
import org.jpedal.reader.PdfResolver;
import org.jpedal.reader.PdfResolverTest;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The TrueType reader on the DejaVu Sans subset that tt.pdf embeds (H is glyph 43, I glyph 44). */
class FontMapperTest {

    @AfterEach
    void unhinted() {
        EmbeddedGlyph.enabled = false;
    }

    /** The FontFile2 bytes embedded in tt.pdf, read through the program's reader. */
    static byte[] embeddedFont() throws Exception {
        // Object numbers are tried from 1 upward with generation 0; the first stream whose
        // dictionary has a Length1 key, which a FontFile2 stream carries, is returned decoded.
        final PdfResolver resolver = new PdfResolver(new File("src/test/resources/pdf/tt.pdf"));
        try {
            for (int i = 1; i < resolver.getObjectCount(); i++) {
                final PageInfo object = new PageInfo(i + " 0 R");
                resolver.readObject(object);
                if (object.getRawValue(PdfResolverTest.key("Length1")) != null) {
                    return resolver.readStream(object, false, true, false, false, null, null);
                }
            }
            throw new AssertionError("no FontFile2");
        } finally {
            // Runs whether a font was found or the AssertionError was thrown.
            resolver.close();
        }
    }

    /** font with its cmap table replaced by one holding a single subtable (platform, encoding), or removed. */
    static byte[] withCmap(final byte[] font, final int platform, final int encoding, final byte[] subtable) {
        // The sfnt layout: a 12-byte header with numTables at offset 4, then one 16-byte record
        // per table holding tag, checksum, offset and length.
        final ByteBuffer in = ByteBuffer.wrap(font);
        final int count = in.getShort(4);
        final ByteArrayOutputStream tables = new ByteArrayOutputStream();
        // Sized for every original record even when cmap is dropped; table data starts after this
        // full directory, and the unused slot stays zeros past the patched count.
        final ByteBuffer dir = ByteBuffer.allocate(12 + 16 * count);
        // Keeps the sfnt version and writes zeros for numTables, searchRange, entrySelector and
        // rangeShift; numTables is filled in once the kept tables are known.
        dir.putInt(in.getInt(0)).putShort((short) 0).putShort((short) 0).putInt(0);
        int kept = 0;
        for (int t = 0; t < count; t++) {
            // Record fields sit at 12, 20 and 24 bytes past each record's start; the checksum at
            // 16 is not read.
            final int tag = in.getInt(12 + 16 * t), offset = in.getInt(20 + 16 * t), length = in.getInt(24 + 16 * t);
            byte[] data = java.util.Arrays.copyOfRange(font, offset, offset + length);
            if (tag == 0x636D6170) { // cmap
                if (subtable == null) {
                    continue;
                }
                // A cmap of version 0 with one encoding record whose subtable starts at 12, just
                // past the 4-byte header and the 8-byte record.
                data = ByteBuffer.allocate(12 + subtable.length).putShort((short) 0).putShort((short) 1)
                        .putShort((short) platform).putShort((short) encoding).putInt(12).put(subtable).array();
            }
            // Checksums are left 0, and each table is placed after the directory plus the bytes
            // already written, so the tables stay in their original order, packed.
            dir.putInt(tag).putInt(0).putInt(12 + 16 * count + tables.size()).putInt(data.length);
            tables.writeBytes(data);
            // Pads each table to a 4-byte boundary: a 262-byte table gets (4 - 2) % 4 = 2 bytes, a
            // multiple of 4 gets none.
            tables.writeBytes(new byte[(4 - data.length % 4) % 4]);
            kept++;
        }
        dir.putShort(4, (short) kept);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(dir.array());
        out.writeBytes(tables.toByteArray());
        return out.toByteArray();
    }

    static FontMapper read(final byte[] font) {
        final FontMapper mapper = new FontMapper(true);
        mapper.fontName = "test";
        // The tests look up codes only after the font data is read and the cmap flags are
        // refreshed, in this order.
        mapper.readFontData(false, font, null);
        mapper.refreshCmapFlags();
        return mapper;
    }

    /**
     * Every format maps 0x48 (H) to glyph 43 and 0x49 (I) to glyph 44.
     */
    private static byte[] subtable(final int format) {
        return switch (format) {
            case 0 -> {
                // Format 0 header (format, length 262, language) followed by a 256-entry byte
                // array of glyph ids, so code c sits at 6 + c.
                final ByteBuffer b = ByteBuffer.allocate(262).putShort((short) 0).putShort((short) 262).putShort((short) 0);
                b.put(6 + 0x48, (byte) 43).put(6 + 0x49, (byte) 44);
                yield b.array();
            }
            // Two segments (segCountX2 = 4): 0x48..0x49 with idDelta 43 - 0x48, so 0x48 + delta =
            // 43 and 0x49 gives 44, then the closing 0xFFFF segment whose delta 1 wraps to glyph
            // 0. Zero idRangeOffsets make the delta apply directly, and 14 + 4 + 2 + 4 + 4 + 4
            // gives the length of 32.
            case 4 -> ByteBuffer.allocate(32).putShort((short) 4).putShort((short) 32).putShort((short) 0)
                    .putShort((short) 4).putShort((short) 4).putShort((short) 1).putShort((short) 0)
                    .putShort((short) 0x49).putShort((short) 0xFFFF).putShort((short) 0)
                    .putShort((short) 0x48).putShort((short) 0xFFFF)
                    .putShort((short) (43 - 0x48)).putShort((short) 1)
                    .putShort((short) 0).putShort((short) 0).array();
            // Format 6: first code 0x48 and two entries, glyphs 43 and 44, giving 10 + 4 = 14
            // bytes.
            case 6 -> ByteBuffer.allocate(14).putShort((short) 6).putShort((short) 14).putShort((short) 0)
                    .putShort((short) 0x48).putShort((short) 2).putShort((short) 43).putShort((short) 44).array();
            // Format 12 with two groups: 0x48..0x49 starting at glyph 43, and the single code
            // 0x1F600, which lies above 16 bits, mapped to glyph 44; 16 header bytes + 2 × 12 =
            // 40.
            default -> ByteBuffer.allocate(40).putShort((short) 12).putShort((short) 0).putInt(40).putInt(0).putInt(2)
                    .putInt(0x48).putInt(0x49).putInt(43).putInt(0x1F600).putInt(0x1F600).putInt(44).array();
        };
    }

    @ParameterizedTest
    @ValueSource(ints = {0, 4, 6, 12})
    void cmapFormatsMapCodesToGlyphs(final int format) throws Exception {
        // Formats 0 and 6 go under platform 1, format 4 under (3,1) and format 12 under (3,10),
        // the usual pairings of those subtable formats.
        final int platform = format == 0 || format == 6 ? 1 : 3;
        final int encoding = format == 12 ? 10 : format == 4 ? 1 : 0;
        final FontMapper mapper = read(withCmap(embeddedFont(), platform, encoding, subtable(format)));
        assertEquals(43, mapper.mapCharToGlyph(0x48));
        assertEquals(44, mapper.mapCharToGlyph(0x49));
        if (format == 12) {
            // Only format 12 can hold a code above 0xFFFF, so only it is asked for one.
            assertEquals(44, mapper.mapCharToGlyph(0x1F600));
        }
    }

    @Test
    void fontsWithoutACmapOrWithoutASupportedSubtable() throws Exception {
        // no cmap: codes are glyph ids
        assertEquals(0x48, read(withCmap(embeddedFont(), 0, 0, null)).mapCharToGlyph(0x48));
        // only a format 13 subtable: nothing maps, nothing throws
        final byte[] format13 = ByteBuffer.allocate(28).putShort((short) 13).putShort((short) 0).putInt(28).putInt(0)
                .putInt(1).putInt(0x48).putInt(0x49).putInt(43).array();
        assertEquals(-1, read(withCmap(embeddedFont(), 3, 10, format13)).mapCharToGlyph(0x48));
    }

    /** font with one more table (tag, data) after the others. */
    private static byte[] withTable(final byte[] font, final int tag, final byte[] data) {
        final ByteBuffer in = ByteBuffer.wrap(font);
        final int count = in.getShort(4);
        // The directory grows by one 16-byte record, so every existing offset moves up by 16 and
        // the new table goes at the old end plus 16; the search fields are copied unchanged.
        final ByteBuffer out = ByteBuffer.allocate(font.length + 16 + data.length).put(font, 0, 12);
        out.putShort(4, (short) (count + 1));
        for (int t = 0; t < count; t++) {
            out.putInt(in.getInt(12 + 16 * t)).putInt(0).putInt(in.getInt(20 + 16 * t) + 16).putInt(in.getInt(24 + 16 * t));
        }
        out.putInt(tag).putInt(0).putInt(font.length + 16).putInt(data.length);
        // Copies everything after the old directory as it is and appends the new data, unpadded,
        // since it comes last.
        return out.put(font, 12 + 16 * count, font.length - 12 - 16 * count).put(data).array();
    }

    @Test
    void openTypeOutlinesTakeTheWidthOfTheGlyphTheirCodeMapsTo() throws Exception {
        // a (3,0) cmap that maps H (0x48) to glyph 43 and code 43 to glyph 44 (I)
        final byte[] cmap = subtable(0);
        cmap[6 + 43] = 44;
        final byte[] font = withCmap(embeddedFont(), 3, 0, cmap);
        // a CFF table of 50 empty charstrings: header, name, top dict (CharStrings at 23), strings, global subrs
        final ByteBuffer cff = ByteBuffer.allocate(23 + 3 + 51 + 50).put(new byte[]{1, 0, 4, 1, 0, 1, 1, 1, 2, 'T',
                0, 1, 1, 1, 5, 28, 0, 23, 17, 0, 0, 0, 0, 0, 50, 1});
        for (int i = 1; i <= 51; i++) {
            cff.put((byte) i);
        }
        java.util.Arrays.fill(cff.array(), 23 + 3 + 51, cff.capacity(), (byte) 14); // endchar
        // The reference width comes from the font without CFF, where code 0x48 reaches glyph 43.
        final float hWidth = read(font).getEmbeddedGlyph("H", null, 0x48, null, 0, "test").getWidth();
        // 0x43464620 is the tag "CFF ", so here the outlines come from the empty charstrings,
        // while the width must still follow the code's mapping to glyph 43.
        final ImageData h = read(withTable(font, 0x43464620, cff.array())).getEmbeddedGlyph("H", null, 0x48, null, 0, "test");
        assertEquals(hWidth, h.getWidth());
    }

    private static Set<Double>[] pixelCoordinates(final boolean hinted) throws Exception {
        EmbeddedGlyph.enabled = hinted;
        // A font matrix of 12 pixels an em, so one glyph unit is 12/1000 of a pixel.
        final float[][] twelvePixelsAnEm = {{12, 0, 0}, {0, 12, 0}, {0, 0, 1}};
        final ImageData glyph = read(embeddedFont()).getEmbeddedGlyph("H", twelvePixelsAnEm, 0x48, null, 0, "test");
        assertFalse(glyph.needsFallback());
        @SuppressWarnings("unchecked")
        final Set<Double>[] xy = new Set[]{new TreeSet<>(), new TreeSet<>()};
        final double[] c = new double[6];
        for (final PathIterator it = glyph.getPath().getPathIterator(null); !it.isDone(); it.next()) {
            if (it.currentSegment(c) != PathIterator.SEG_CLOSE) {
                // Only c[0] and c[1], the first point of each segment, are kept, rounded to
                // hundredths of a pixel: 729 units gives 729 × 12 / 10 = 874.8, which rounds to
                // 875 and becomes 8.75. The TreeSet drops repeats, so the sets compare as distinct
                // values.
                xy[0].add(Math.round(c[0] * 12 / 10.0) / 100.0); // glyph space is 1/1000 em
                xy[1].add(Math.round(c[1] * 12 / 10.0) / 100.0);
            }
        }
        return xy;
    }

    @Test
    void hintingPutsTheGlyphOnThePixelGrid() throws Exception {
        // unhinted at 12 pixels an em the H is 8.75 pixels tall, its stems fall between pixels
        final Set<Double>[] plain = pixelCoordinates(false);
        assertEquals(Set.of(0.0, 4.17, 5.16, 8.75), plain[1]);
        assertTrue(plain[0].contains(1.18));
        // hinted: whole pixels, one-pixel stems, the top at 9
        final Set<Double>[] hinted = pixelCoordinates(true);
        assertEquals(Set.of(1.0, 2.0, 7.0, 8.0), hinted[0]);
        assertEquals(Set.of(0.0, 4.0, 5.0, 9.0), hinted[1]);
    }
}
