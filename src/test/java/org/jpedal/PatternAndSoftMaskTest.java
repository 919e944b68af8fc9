/*
 * Renders each listed PDF from src/test/resources/pdf and checks chosen pixels against expected
 * colours. Each CSV row gives a file name and a run of x y RRGGBB triples. drawsAsPdftoppmDoes
 * renders page 1 through PageRenderingTest.render. It then splits the run into triples, parses
 * each colour as hex and checks each pixel with assertPixel, allowing 12 per channel.
 */
package org.jpedal;

import static org.jpedal.PageRenderingTest.assertPixel;
import static org.jpedal.PageRenderingTest.render;

import java.awt.image.BufferedImage;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** Shadings, tiling patterns, soft masks and transparency groups: pixels as pdftoppm draws them (x y RRGGBB triples). */
class PatternAndSoftMaskTest {

    /**
     * The ';' delimiter keeps the whole space-separated triple list as one argument. For example,
     * the smask-fill row checks (100, 150) for red, (200, 150) for white and (20, 280) for blue.
     */
    @ParameterizedTest
    @CsvSource(delimiter = ';', value = {
        "tiling-coloured;      45 255 ff0000 55 245 0000ff 55 255 ffffff 45 245 ffffff 25 34 ff0000",
        "rot90-tiling-coloured; 45 45 ff0000 55 55 0000ff 45 55 ffffff 55 45 ffffff",
        "tiling-uncoloured;    45 255 00ff00 55 245 ffffff 55 255 ffffff",
        "tiling-matrix;        50 250 ff0000 60 240 0000ff 60 250 ffffff",
        "tiling-overlap;       25 96 ff0000 21 96 0000ff 10 96 ffffff 15 96 ff0000",
        "smask-fill;           100 150 ff0000 200 150 ffffff 20 280 0000ff",
        "rot90-smask-fill;     150 100 ff0000 150 200 ffffff",
        "smask-alpha;          100 150 ff0000 200 150 ffffff",
        "smask-bc;             100 150 ffffff 200 150 ff0000",
        "smask-tr;             100 150 ffffff 200 150 ff0000",
        "smask-image;          100 100 ffbfbf 200 200 ffff40 200 100 40ff40 100 200 bfbfff",
        "group-alpha;          150 150 7f7fff 100 200 ff7f7f 200 100 7f7fff",
        "sh-axial;             20 150 ff0000 150 150 7f0080 280 150 0000ff 150 50 80ff00 50 50 ffffff 250 50 ffffff",
        "radial;               150 100 ffff00 150 60 7f7f80 150 25 1010ef 290 190 e6e6e6 30 170 000000 10 190 ffffff",
        "sh-type1;             60 140 db0d19 150 100 808080 240 60 dbf2e5 20 20 ffffff",
        "sh-type4;             40 170 e70c0c 150 40 1410db 270 100 6cef10 250 30 b3c33c 20 20 ffffff",
        "type5;                30 30 e7ff04 150 100 00fb80 270 170 0010fb 150 170 00fb10",
        "sh-type6;             30 170 ef1a0c 150 100 7c7f8b 270 40 1c22f7 150 5 ffffff",
        "rot-sh-type6;         30 30 ef1a0c 100 150 787f8b 170 270 0c13f7 5 150 ffffff",
        "type7;                30 170 ef1708 150 100 808080 270 40 2029f3",
        "pattern;              80 120 bb4400 60 160 cc3300 220 52 3333ff 220 148 3333ff 220 100 ffffff 10 10 ffffff",
        "background;           20 25 00ff00 100 25 7f0080 180 25 00ff00 20 75 ffffff 100 75 7f0080 180 75 ffffff",
        "form-operands;        15 55 ff0000 25 45 0000ff 90 40 7f0080 150 40 ff7f7f",
    })
    void drawsAsPdftoppmDoes(final String name, final String checks) throws Exception {
        final PdfDecoder decoder = new PdfDecoder(true);
        decoder.openPdfFile("src/test/resources/pdf/" + name + ".pdf");
        final BufferedImage page = render(decoder);
        // Rendering has already filled the image, so the file can be closed before the pixels are
        // checked.
        decoder.closePdfFile();
        // trim removes the padding after the ';', and splitting on runs of whitespace yields three
        // entries per pixel.
        final String[] v = checks.trim().split("\\s+");
        for (int i = 0; i < v.length; i += 3) {
            // The colour is read as hex; for example, 7f0080 gives red 127 (shift by 16), green 0
            // and blue 128.
            final int rgb = Integer.parseInt(v[i + 2], 16);
            // Each channel may differ from the expected value by up to 12.
            assertPixel(page, Integer.parseInt(v[i]), Integer.parseInt(v[i + 1]), rgb >> 16, (rgb >> 8) & 255, rgb & 255, 12);
        }
    }
}
