package org.jpedal;

import static org.jpedal.PageRenderingTest.assertPixel;
import static org.jpedal.PageRenderingTest.render;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;

import org.jpedal.fonts.truetype.EmbeddedGlyph;
import org.junit.jupiter.api.Test;

/** Text drawn through TextState and the fonts: boxes of ink compared with pdftoppm's rendering. */
class TextRenderingTest {

    private static BufferedImage page(final String name) throws Exception {
        final PdfDecoder decoder = new PdfDecoder(true);
        decoder.openPdfFile("src/test/resources/pdf/" + name);
        final BufferedImage image = render(decoder);
        decoder.closePdfFile();
        return image;
    }

    /** {x0, x1, y0, y1} of the non-white pixels in the box, or all -1. */
    static int[] ink(final BufferedImage image, final int left, final int top, final int right, final int bottom) {
        int x0 = -1, x1 = -1, y0 = -1, y1 = -1;
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                if ((image.getRGB(x, y) & 0xFFFFFF) != 0xFFFFFF) {
                    x0 = x0 < 0 ? x : Math.min(x0, x);
                    x1 = Math.max(x1, x);
                    y0 = y0 < 0 ? y : Math.min(y0, y);
                    y1 = Math.max(y1, y);
                }
            }
        }
        return new int[]{x0, x1, y0, y1};
    }

    private static void assertBox(final int[] expected, final int[] actual) {
        for (int i = 0; i < 4; i++) {
            assertTrue(Math.abs(expected[i] - actual[i]) <= 1, java.util.Arrays.toString(actual));
        }
    }

    @Test
    void substitutedHelveticaRenderModesAdjustmentsAndType3() throws Exception {
        final BufferedImage page = page("text.pdf");
        // Helvetica, not embedded, drawn with its substitute: an I of 100 points on the baseline at y 90
        final int[] first = ink(page, 0, 0, 60, 100);
        assertTrue(first[0] >= 20 && first[1] < 48 && first[3] == 89, java.util.Arrays.toString(first));
        assertPixel(page, (first[0] + first[1]) / 2, 50, 0, 0, 255, 0);
        // TJ: -500 moves the next I by half the font size beyond its advance
        final int[] second = ink(page, 60, 0, 130, 100);
        final int[] third = ink(page, 130, 0, 230, 100);
        assertEquals(60, second[0] - first[0], 1);
        assertEquals(78, third[0] - second[0], 1);
        // mode 1 strokes the outline: red edge, white centre
        final int[] stroked = ink(page, 230, 0, 300, 100);
        final int edge = Math.min(page.getRGB(stroked[0], 50) >> 8 & 255, page.getRGB(stroked[0] + 1, 50) >> 8 & 255);
        assertTrue(edge < 120, "stroked edge " + edge);
        assertPixel(page, (stroked[0] + stroked[1]) / 2, 50, 255, 255, 255, 0);
        // mode 3 draws nothing
        assertEquals(-1, ink(page, 300, 0, 360, 100)[0]);
        // mode 7 adds the glyph to the clip: the fill after it shows only inside the I
        final int[] clipped = ink(page, 360, 0, 430, 100);
        assertEquals(first[1] - first[0], clipped[1] - clipped[0], 1);
        assertPixel(page, (clipped[0] + clipped[1]) / 2, 50, 0, 255, 0, 0);
        // Type 3: the d1 glyph takes the fill colour, the d0 glyph its own
        assertPixel(page, 45, 165, 0, 0, 255, 0);
        assertPixel(page, 95, 180, 255, 0, 0, 0);
        // Helvetica-Bold is substituted by a bold face
        final int[] regular = ink(page, 290, 100, 340, 200);
        final int[] bold = ink(page, 340, 100, 400, 200);
        assertTrue(bold[1] - bold[0] > regular[1] - regular[0] + 1);
        final BufferedImage fonts = page("fonts.pdf");
        // ZapfDingbats, not embedded: code l is its black circle (not the Symbol encoding's lambda)
        final int[] circle = ink(fonts, 140, 0, 300, 130);
        assertEquals(circle[1] - circle[0], circle[3] - circle[2], 1);
        assertPixel(fonts, (circle[0] + circle[1]) / 2, (circle[2] + circle[3]) / 2, 0, 0, 0, 0);
        // Type 3 with a mirrored font matrix: each glyph lies left of its origin and advances left
        assertBox(new int[]{260, 279, 140, 179}, ink(fonts, 250, 130, 300, 200));
        assertBox(new int[]{220, 239, 140, 179}, ink(fonts, 200, 130, 250, 200));
    }

    @Test
    void embeddedTrueTypeSimpleAndCidFonts() throws Exception {
        // "HI" in DejaVu Sans embedded by ghostscript as a simple TrueType font
        final BufferedImage simple = page("tt.pdf");
        assertBox(new int[]{29, 85, 47, 119}, ink(simple, 0, 0, 96, 150));
        assertBox(new int[]{104, 114, 47, 119}, ink(simple, 96, 0, 300, 150));
        // the same font as CIDFontType2, with /CIDToGIDMap /Identity and a map stream
        final BufferedImage cid = page("cid.pdf");
        assertBox(new int[]{29, 85, 67, 139}, ink(cid, 0, 0, 96, 150));
        assertBox(new int[]{104, 114, 67, 139}, ink(cid, 96, 0, 190, 150));
        assertBox(new int[]{29, 85, 197, 269}, ink(cid, 0, 150, 96, 300));
        assertBox(new int[]{104, 114, 197, 269}, ink(cid, 96, 150, 300, 300));
        // a one-byte hex string in the two-byte font is the code 2B (H at 50 points); the operands after it stay
        final int[] shortString = ink(cid, 190, 0, 300, 100);
        assertArrayEquals(new int[]{28, 36}, new int[]{shortString[1] - shortString[0], shortString[3] - shortString[2]});
        // a non-symbolic embedded font with (1,0) and (3,1) cmaps: eacute through (3,1) is the square
        // glyph; the code through (1,0) would give a tall bar
        assertBox(new int[]{20, 69, 50, 99}, ink(page("fonts.pdf"), 0, 0, 140, 130));
    }

    /** The width in pixels of the coverage along row y right of x0 (blue text: the red channel's darkness). */
    private static double rowInk(final BufferedImage image, final int x0, final int y) {
        double sum = 0;
        for (int x = x0; x < image.getWidth(); x++) {
            sum += (255 - (image.getRGB(x, y) >> 16 & 255)) / 255.0;
        }
        return sum;
    }

    @Test
    void hintedGlyphsFitThePixelGridAtTheSizeTheyAreDrawn() throws Exception {
        EmbeddedGlyph.enabled = true;
        final PdfDecoder decoder = new PdfDecoder(true);
        try {
            decoder.openPdfFile("src/test/resources/pdf/tt.pdf");
            // tt.pdf's I at 100 points, its stem 9.86 pixels wide unhinted at scale 1; drawn again
            // at 0.37 as after a resize: each time the stem is a whole number of pixels
            for (final float scale : new float[]{1f, 0.37f}) {
                final BufferedImage image = render(decoder, scale);
                assertEquals(Math.round(9.86 * scale), rowInk(image, Math.round(96 * scale), Math.round(80 * scale)), 0.05);
            }
        } finally {
            EmbeddedGlyph.enabled = false;
            decoder.closePdfFile();
        }
    }
}
