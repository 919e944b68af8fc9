/*
 * Decodes JPEG 2000 test files with JpxDecoder.decodeRaster and compares the raster samples with
 * reference pixels from src/test/resources/codec. The ppm helper parses a binary PPM into a flat R
 * G B sample array. maxDifference reads the raster in the same order, pixel by pixel with all
 * bands together, and returns the largest difference of any sample. The lossless files must match
 * exactly. The lossy file must only stay within a mean error. The two-argument decodeRaster
 * reports through a one-element array whether an opacity channel was found.
 */
package app.codec.jpeg2000;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.Raster;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** JPEG 2000 files made by opj_compress, decoded and compared with their source pixels. */
public class JpxDecoderTest {

    static byte[] read(final String name) throws IOException {
        return Files.readAllBytes(Path.of("src/test/resources/codec", name));
    }

    /** The samples of a binary PPM (P6), row by row, R G B. */
    public static int[] ppm(final String name) throws IOException {
        final byte[] data = read(name);
        int pos = 0;
        int fields = 0;
        // The header has four whitespace-separated fields: the magic number, width, height and
        // maxval. Each pass skips the whitespace before a field and then the field itself.
        while (fields < 4) {
            while (Character.isWhitespace(data[pos])) {
                pos++;
            }
            while (!Character.isWhitespace(data[pos])) {
                pos++;
            }
            fields++;
        }
        // One whitespace byte follows maxval before the binary samples, which are read here as one
        // byte each.
        pos++;
        // Everything after the header is sample data, width times height times 3 bytes for a
        // one-byte-per-sample file.
        final int[] samples = new int[data.length - pos];
        for (int i = 0; i < samples.length; i++) {
            samples[i] = data[pos + i] & 255;
        }
        return samples;
    }

    private static int maxDifference(final Raster raster, final int[] expected) {
        // getPixels returns all bands of each pixel together, row by row, the same order as the
        // PPM data and the interleaved expected arrays.
        final int[] got = raster.getPixels(0, 0, raster.getWidth(), raster.getHeight(), (int[]) null);
        assertEquals(expected.length, got.length);
        int max = 0;
        for (int i = 0; i < got.length; i++) {
            max = Math.max(max, Math.abs(got[i] - expected[i]));
        }
        return max;
    }

    @Test
    void lossless53Jp2IsExact() throws IOException {
        final Raster raster = JpxDecoder.decodeRaster(read("rgb.jp2"));
        assertEquals(77, raster.getWidth());
        assertEquals(53, raster.getHeight());
        assertEquals(3, raster.getNumBands());
        assertEquals(0, maxDifference(raster, ppm("rgb.ppm")));
    }

    @Test
    void lossy97IsCloseToTheSource() throws IOException {
        final Raster raster = JpxDecoder.decodeRaster(read("rgb97.jp2"));
        final int[] source = ppm("rgb.ppm");
        final int[] got = raster.getPixels(0, 0, 77, 53, (int[]) null);
        long error = 0;
        for (int i = 0; i < got.length; i++) {
            error += Math.abs(got[i] - source[i]);
        }
        // The lossy encoding is not exact, so the average absolute difference per sample must stay
        // below 3.
        assertTrue(error / (double) got.length < 3, "mean error " + error / (double) got.length);
    }

    @Test
    void fourComponentCodestream() throws IOException {
        final Raster raster = JpxDecoder.decodeRaster(read("cmyk.j2k"));
        assertEquals(4, raster.getNumBands());
        // cmyk.raw holds the four planes one after another
        final byte[] planes = read("cmyk.raw");
        final int size = raster.getWidth() * raster.getHeight();
        final int[] expected = new int[size * 4];
        for (int i = 0; i < size; i++) {
            for (int c = 0; c < 4; c++) {
                // The file stores whole planes one after another, and the raster interleaves them.
                // Sample c of pixel i is at c * size + i in the file and at i * 4 + c in expected;
                // with size 100, pixel 2 of plane 1 is at file offset 102.
                expected[i * 4 + c] = planes[c * size + i] & 255;
            }
        }
        assertEquals(0, maxDifference(raster, expected));
    }

    @Test
    void opacityChannelComesLast() throws IOException {
        // rgba.jp2: 8x8 sRGB plus a cdef opacity channel, pixel (x, y) = x*32, y*32, 200-x*16, (x+y)*255/14
        final boolean[] opacity = new boolean[1];
        final Raster rgba = JpxDecoder.decodeRaster(read("rgba.jp2"), opacity);
        // The decoder sets the flag when it finds the opacity channel, and that channel becomes
        // the fourth band.
        assertTrue(opacity[0]);
        // At (0, 0) the colour is 0, 0, 200 with alpha 0. At (7, 7) alpha is 14 * 255 / 14 = 255.
        assertArrayEquals(new int[] {0, 0, 200, 0}, rgba.getPixel(0, 0, (int[]) null));
        assertArrayEquals(new int[] {96, 160, 152, 146}, rgba.getPixel(3, 5, (int[]) null));
        assertArrayEquals(new int[] {224, 224, 88, 255}, rgba.getPixel(7, 7, (int[]) null));
    }

    @Test
    void paletteIndicesAreMapped() throws IOException {
        // palette.jp2: 8x8 indices (x/2 + y/2) % 4, pclr red, green, blue, yellow, cmap to RGB
        final boolean[] opacity = new boolean[1];
        final Raster palette = JpxDecoder.decodeRaster(read("palette.jp2"), opacity);
        assertFalse(opacity[0]);
        // Across the first row, the indices x / 2 are 0 0 1 1 2 2 3 3, so the colours run red,
        // red, green (0 128 0), green, blue, blue, yellow, yellow. At (7, 7) the index is (3 + 3)
        // % 4 = 2, which is blue.
        assertArrayEquals(new int[] {255, 0, 0, 255, 0, 0, 0, 128, 0, 0, 128, 0, 0, 0, 255, 0, 0, 255, 255, 255, 0, 255, 255, 0},
                palette.getPixels(0, 0, 8, 1, (int[]) null));
        assertArrayEquals(new int[] {0, 0, 255}, palette.getPixel(7, 7, (int[]) null));
    }

    @ParameterizedTest
    @ValueSource(strings = {"rgb-RLCP.j2k", "rgb-RPCL.j2k", "rgb-PCRL.j2k", "rgb-CPRL.j2k", "rgb-tiles.jp2"})
    void everyProgressionOrderLayersPrecinctsAndTiles(final String name) throws IOException {
        // Each file must reproduce rgb.ppm exactly, whatever its progression order, layers,
        // precincts or tiles.
        assertEquals(0, maxDifference(JpxDecoder.decodeRaster(read(name)), ppm("rgb.ppm")));
    }
}
