package org.jpedal;

import static org.jpedal.PageRenderingTest.assertPixel;
import static org.jpedal.PageRenderingTest.render;

import java.awt.image.BufferedImage;

import org.junit.jupiter.api.Test;

/** Annotation appearance streams drawn after the page content (pixels as pdftoppm draws them). */
class AnnotationRenderingTest {

    private static BufferedImage page(final String name) throws Exception {
        final PdfDecoder decoder = new PdfDecoder(true);
        decoder.openPdfFile("src/test/resources/pdf/" + name);
        final BufferedImage image = render(decoder);
        decoder.closePdfFile();
        return image;
    }

    @Test
    void appearancesAreFittedToTheirRectChosenByStateAndHiddenByFlags() throws Exception {
        final BufferedImage page = page("annots.pdf");
        assertPixel(page, 150, 63, 0, 0, 255, 0);       // link border, BBox fitted to Rect
        assertPixel(page, 90, 240, 0, 255, 0, 0);       // stamp whose BBox origin is 10 10, scaled 2x
        assertPixel(page, 60, 220, 255, 0, 0, 0);
        assertPixel(page, 325, 167, 0, 0, 255, 0);      // appearance scaled 0.5
        assertPixel(page, 325, 330, 255, 255, 0, 0);    // /Matrix turning the form by 90 degrees
        assertPixel(page, 60, 382, 0, 0x99, 0, 0);      // /AS /Yes picks the Yes stream
        assertPixel(page, 110, 382, 0xcc, 0, 0, 0);     // /AS /Off the Off stream
        assertPixel(page, 175, 367, 0x80, 0, 0x80, 0);  // an overflowing appearance is clipped to its Rect
        assertPixel(page, 147, 367, 0xd9, 0xd9, 0xd9, 0);
        assertPixel(page, 450, 67, 0xd9, 0xd9, 0xd9, 0);  // Hidden
        assertPixel(page, 450, 127, 0xd9, 0xd9, 0xd9, 0); // NoView
        assertPixel(page, 525, 467, 0xd9, 0xd9, 0xd9, 0); // an appearance's own clip does not leak out
        assertPixel(page, 457, 589, 255, 0, 0, 0);      // a tiling pattern scaled with the appearance
        assertPixel(page, 463, 579, 0, 0, 255, 0);
    }

    @Test
    void aRotatedPageTurnsItsAnnotations() throws Exception {
        final BufferedImage page = page("annots-rot90.pdf");
        assertPixel(page, 701, 150, 0, 0, 255, 0);
        assertPixel(page, 550, 90, 0, 255, 0, 0);
        assertPixel(page, 400, 60, 0, 0x99, 0, 0);
        assertPixel(page, 460, 325, 255, 255, 0, 0);
        assertPixel(page, 67, 450, 0xd9, 0xd9, 0xd9, 0);
    }
}
