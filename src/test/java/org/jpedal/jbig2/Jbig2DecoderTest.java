/*
 * Builds JBIG2 page streams with Jbig2Encoder, or wraps MMR data read from resource files, decodes
 * them with Jbig2PageDecoder, and compares the page pixel by pixel with an expected boolean[y][x]
 * bitmap. Each expected page starts as page filled with the default pixel, and put draws every
 * region onto it with the same position and combination operator its segment carries, in segment
 * order. The Random has a fixed seed, so randomBitmap gives the same bitmaps on every run and a
 * failure repeats. Only the MQ test drives the arithmetic decoder directly, against a fixed byte
 * sequence.
 */
package org.jpedal.jbig2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.jpedal.jbig2.image.Bitmap;
import org.jpedal.jbig2.io.ByteSource;
import org.jpedal.jbig2.mq.ContextStore;
import org.jpedal.jbig2.mq.MqDecoder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** JBIG2 streams built by a small encoder of the tests' own (or MMR data from libtiff), decoded to known bitmaps. */
class Jbig2DecoderTest {

    /**
     * Fixed seed, drawn from in test order, so adding a draw changes every later bitmap in that
     * test.
     */
    private final Random random = new Random(5);

    /**
     * Parses hex digit pairs after removing spaces, so "0A FF" gives {10, -1}. An odd trailing
     * digit is dropped by the integer division.
     */
    static byte[] hex(final String s) {
        final String t = s.replace(" ", "");
        final byte[] b = new byte[t.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(t.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    /**
     * Scatters filled rectangles of 1 to 8 by 1 to 6 pixels, clipped at the edges, then flips
     * single pixels. For example, 61 by 37 gives 2257 pixels, so the loop bounds are 33.855 and
     * 45, giving 34 rectangles and 45 flips.
     */
    private boolean[][] randomBitmap(final int w, final int h) {
        final boolean[][] b = new boolean[h][w];
        for (int k = 0; k < w * h * 0.3 / 20; k++) {
            final int x = random.nextInt(w), y = random.nextInt(h), bw = 1 + random.nextInt(8), bh = 1 + random.nextInt(6);
            for (int j = y; j < Math.min(h, y + bh); j++) {
                for (int i = x; i < Math.min(w, x + bw); i++) {
                    b[j][i] = true;
                }
            }
        }
        for (int k = 0; k < w * h / 50; k++) {
            b[random.nextInt(h)][random.nextInt(w)] ^= true;
        }
        // Needs at least four rows; every caller passes a height of five or more.
        b[3] = b[2].clone(); // typical rows for TPGDON
        return b;
    }

    /** A page of w x h with the default pixel, then the given (type, refs, data) segments, then end of page. */
    static byte[] stream(final int w, final int h, final int defaultPixel, final Object... segments) {
        final ByteArrayOutputStream o = new ByteArrayOutputStream();
        // Segment 0 is the page information (type 48), the given triples are numbered from 1 in
        // the order passed, and the last number goes to end of page (type 49). For example, two
        // triples give segments 1 and 2 and end of page 3.
        Jbig2Encoder.segment(o, 0, 48, new int[0], Jbig2Encoder.pageInfo(w, h, defaultPixel));
        int n = 1;
        for (int i = 0; i < segments.length; i += 3) {
            Jbig2Encoder.segment(o, n++, (Integer) segments[i], (int[]) segments[i + 1], (byte[]) segments[i + 2]);
        }
        Jbig2Encoder.segment(o, n, 49, new int[0], new byte[0]);
        return o.toByteArray();
    }

    /**
     * globals holds the global segments, or null when there are none. Page 1 is read into
     * boolean[y][x], true wherever the pixel is nonzero, so the result compares directly with the
     * expected pages built by put.
     */
    static boolean[][] decode(final byte[] data, final byte[] globals) throws Exception {
        final Jbig2PageDecoder decoder = new Jbig2PageDecoder();
        decoder.setData(data);
        decoder.decodeStream(new Jbig2Input(globals));
        final Bitmap page = decoder.getPageImage(1);
        final boolean[][] bits = new boolean[page.getHeight()][page.getWidth()];
        for (int y = 0; y < bits.length; y++) {
            for (int x = 0; x < bits[0].length; x++) {
                bits[y][x] = page.getPixel(x, y) != 0;
            }
        }
        return bits;
    }

    static boolean[][] page(final int w, final int h, final boolean on) {
        final boolean[][] p = new boolean[h][w];
        for (final boolean[] row : p) {
            Arrays.fill(row, on);
        }
        return p;
    }

    /** b combined onto page at (x0, y0) with operator op (OR, AND, XOR, XNOR, REPLACE). */
    static void put(final boolean[][] page, final boolean[][] b, final int x0, final int y0, final int op) {
        for (int y = 0; y < b.length; y++) {
            for (int x = 0; x < b[0].length; x++) {
                final int py = y0 + y, px = x0 + x;
                if (py < 0 || px < 0 || py >= page.length || px >= page[0].length) {
                    continue;
                }
                final boolean d = page[py][px], s = b[y][x];
                page[py][px] = switch (op) {
                    case 0 -> d | s;
                    case 1 -> d & s;
                    case 2 -> d ^ s;
                    case 3 -> !(d ^ s);
                    default -> s;
                };
            }
        }
    }

    /**
     * Decodes 256 bits in context 0 and packs them most significant bit first: bit i goes to byte
     * i/8 at position 7 - i%8, so bit 9 sets 0x40 of byte 1. The 32 bytes are then compared with
     * the expected bytes.
     */
    @Test
    void mqDecoderGivesTheT88TestSequence() {
        final byte[] in = hex("84C73BFCE1A14304022000 00410DBB86F4317FFF88FF37471ADB6ADFFFAC");
        final MqDecoder mq = new MqDecoder(new ByteSource(in, 0, in.length));
        final ContextStore contexts = new ContextStore(1);
        mq.init();
        final byte[] got = new byte[32];
        for (int i = 0; i < 256; i++) {
            got[i >> 3] |= mq.decodeBit(0, contexts) << (7 - (i & 7));
        }
        assertArrayEquals(hex("000200510000 00C0035287 2AAAAAAAAA82C02000FCD79EF6BF7FED904F46A3BF"), got);
    }

    @ParameterizedTest
    @ValueSource(ints = {0, 1, 2, 3})
    void genericRegionTemplatesWithTypicalPredictionAndMovedAtPixels(final int template) throws Exception {
        final boolean[][] b = randomBitmap(61 + template, 37);
        final int[] at = template == 0 ? new int[]{-5, -1, 4, -2, -1, -3, 1, -1} : new int[]{-4, -2};
        final boolean[][] want = page(70, 40, false);
        put(want, b, 3, 2, 0);
        assertArrayEquals(want, decode(stream(70, 40, 0, 38, new int[0], Jbig2Encoder.genericRegion(b, 3, 2, 0, template, true, at)), null));
    }

    @Test
    void combinationOperatorsOnAPageOfDefaultPixelOne() throws Exception {
        for (int op = 0; op < 5; op++) {
            final boolean[][] b1 = randomBitmap(40, 30), b2 = randomBitmap(33, 21);
            final byte[] s = stream(50, 35, 1, 38, new int[0], Jbig2Encoder.genericRegion(b1, 0, 0, 2, 1, false, new int[]{3, -1}),
                    38, new int[0], Jbig2Encoder.genericRegion(b2, 12, 9, op, 2, true, new int[]{2, -1}));
            final boolean[][] want = page(50, 35, true);
            put(want, b1, 0, 0, 2);
            put(want, b2, 12, 9, op);
            assertArrayEquals(want, decode(s, null), "operator " + op);
        }
    }

    @ParameterizedTest
    @ValueSource(ints = {0, 1})
    void refinementOfThePageWithTypicalPrediction(final int template) throws Exception {
        final boolean[][] b = randomBitmap(50, 30);
        final boolean[][] refined = new boolean[30][];
        for (int y = 0; y < 30; y++) {
            refined[y] = b[y].clone();
        }
        for (int k = 0; k < 25; k++) {
            refined[random.nextInt(30)][random.nextInt(50)] ^= true;
        }
        for (int y = 10; y < 14; y++) {
            Arrays.fill(refined[y], false);
        }
        final byte[] s = stream(50, 30, 0, 38, new int[0], Jbig2Encoder.genericRegion(b, 0, 0, 0, 0, false, new int[]{3, -1, -3, -1, 2, -2, -2, -2}),
                42, new int[0], Jbig2Encoder.refinementRegion(refined, b, 0, 0, template, true, new int[]{-1, -1, -1, -1}));
        assertArrayEquals(refined, decode(s, null));
    }

    @Test
    void symbolDictionaryInTheGlobalsAndTextRegionsFromEveryCorner() throws Exception {
        final List<boolean[][]> symbols = new ArrayList<>();
        for (int h = 4; h < 12; h += 3) {
            for (int k = 0; k < 4; k++) {
                symbols.add(randomBitmap(3 + random.nextInt(9), Math.max(h, 5)));
            }
        }
        final ByteArrayOutputStream g = new ByteArrayOutputStream();
        Jbig2Encoder.segment(g, 0, 0, new int[0], Jbig2Encoder.symbolDictionary(symbols));
        final byte[] globals = g.toByteArray();
        for (int corner = 0; corner < 4; corner++) {
            for (int transposed = 0; transposed < 2; transposed++) {
                final List<int[]> instances = new ArrayList<>();
                final boolean[][] want = page(90, 60, false);
                for (int k = 0; k < 25; k++) {
                    // x runs from -2 to 77 and y is a multiple of 3 minus 2, so instances may hang
                    // over the region's left and top. The expected copy is shifted by (1, 2), the
                    // region's place on the page.
                    final int id = random.nextInt(symbols.size()), x = random.nextInt(80) - 2, y = 3 * random.nextInt(18) - 2;
                    instances.add(new int[]{id, x, y});
                    put(want, symbols.get(id), x + 1, y + 2, 0);
                }
                // The region is 88 by 57 at (1, 2), so expected pixels outside columns 1 to 88 and
                // rows 2 to 58 are cleared, since the region cannot draw there.
                for (int y = 0; y < 60; y++) {
                    for (int x = 0; x < 90; x++) {
                        if (x < 1 || y < 2 || x >= 89 || y >= 59) {
                            want[y][x] = false;
                        }
                    }
                }
                final ByteArrayOutputStream o = new ByteArrayOutputStream();
                Jbig2Encoder.segment(o, 1, 48, new int[0], Jbig2Encoder.pageInfo(90, 60, 0));
                // Numbering starts at 1 because the globals already use 0. The last argument,
                // corner - 2, is the S offset, which runs from -2 to 1 across the corners.
                Jbig2Encoder.segment(o, 2, 6, new int[]{0}, Jbig2Encoder.textRegion(88, 57, 1, 2, symbols, instances, corner, transposed == 1, corner - 2));
                Jbig2Encoder.segment(o, 3, 49, new int[0], new byte[0]);
                assertArrayEquals(want, decode(o.toByteArray(), globals), "corner " + corner + " transposed " + transposed);
            }
        }
    }

    @Test
    void mmrGenericRegion() throws Exception {
        // T.6 data written by libtiff (group 4) and the bitmap it came from
        final Path dir = Path.of("src/test/resources/jbig2");
        // m0.txt holds the width and height, then one line of 0 and 1 characters per pixel row.
        // m0.g4 holds the coded bytes, appended after the region header and the flags byte.
        final List<String> lines = Files.readAllLines(dir.resolve("m0.txt"));
        final String[] size = lines.get(0).split(" ");
        final int w = Integer.parseInt(size[0]), h = Integer.parseInt(size[1]);
        final boolean[][] want = new boolean[h][w];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                want[y][x] = lines.get(1 + y).charAt(x) == '1';
            }
        }
        final ByteArrayOutputStream region = Jbig2Encoder.regionInfo(w, h, 0, 0, 0);
        region.write(1); // MMR
        region.writeBytes(Files.readAllBytes(dir.resolve("m0.g4")));
        assertArrayEquals(want, decode(stream(w, h, 0, 38, new int[0], region.toByteArray()), null));
    }
}
