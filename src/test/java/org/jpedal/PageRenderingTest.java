package org.jpedal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.image.io.codec.options.ImageSettings;
import org.jpedal.callbacks.SearchCallback;
import org.junit.jupiter.api.Test;

/** Pages drawn through the interpreter and renderer, checked at known pixels against pdftoppm's rendering. */
public class PageRenderingTest {

    /** Page 1 drawn by the decoder at scale 1 (the component painted into an image). */
    public static BufferedImage render(final PdfDecoder decoder) {
        return render(decoder, 1f);
    }

    /** Page 1 drawn by the decoder at scale. */
    public static BufferedImage render(final PdfDecoder decoder, final float scale) {
        decoder.setPageParameters(scale, 1);
        decoder.decodePage(1);
        final int w = Math.round(decoder.getPdfPageData().getPageWidth(1) * scale);
        final int h = Math.round(decoder.getPdfPageData().getPageHeight(1) * scale);
        decoder.setSize(w, h);
        final BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        decoder.paint(image.getGraphics());
        return image;
    }

    public static void assertPixel(final BufferedImage image, final int x, final int y, final int r, final int g, final int b, final int tolerance) {
        final int rgb = image.getRGB(x, y);
        final int[] got = {(rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255};
        final int[] want = {r, g, b};
        for (int i = 0; i < 3; i++) {
            assertTrue(Math.abs(got[i] - want[i]) <= tolerance,
                    "pixel " + x + "," + y + " is " + got[0] + "," + got[1] + "," + got[2] + ", expected " + r + "," + g + "," + b);
        }
    }

    @Test
    void pathsColourSpacesClipFormAndImage() throws Exception {
        final PdfDecoder decoder = new PdfDecoder(true);
        decoder.openPdfFile("src/test/resources/pdf/render.pdf");
        final BufferedImage page = render(decoder);
        assertPixel(page, 30, 170, 255, 0, 0, 0);       // rg
        assertPixel(page, 80, 170, 0, 0, 255, 2);       // Separation through an exponential function
        assertPixel(page, 130, 170, 255, 0, 255, 0);    // k (CMYK, converted as the complement)
        assertPixel(page, 175, 170, 255, 255, 0, 0);    // Indexed
        assertPixel(page, 30, 120, 0, 0, 0, 0);         // fill inside the W n clip
        assertPixel(page, 55, 120, 255, 255, 255, 0);   // ...and nothing outside it
        assertPixel(page, 80, 120, 0, 0, 255, 0);       // form
        assertPixel(page, 80, 90, 255, 255, 255, 0);    // form content clipped by its BBox
        assertPixel(page, 120, 110, 255, 0, 0, 0);      // image: top-left sample
        assertPixel(page, 140, 110, 0, 255, 0, 0);      // top-right
        assertPixel(page, 120, 130, 0, 0, 255, 0);      // bottom-left
        assertPixel(page, 140, 130, 255, 255, 255, 0);  // bottom-right
        assertPixel(page, 25, 75, 128, 128, 128, 1);    // g
        assertPixel(page, 65, 75, 0, 128, 0, 2);        // ICCBased
        assertPixel(page, 105, 75, 255, 0, 0, 3);       // Lab
        assertPixel(page, 130, 50, 0, 0, 255, 0);       // stroked line, 4 wide
        assertPixel(page, 130, 45, 255, 255, 255, 0);
        decoder.closePdfFile();
    }

    @Test
    void separationNoneAndHiddenOptionalContentDrawNothing() throws Exception {
        final PdfDecoder decoder = new PdfDecoder(true);
        decoder.openPdfFile("src/test/resources/pdf/optional-content.pdf");
        final BufferedImage page = render(decoder);
        assertPixel(page, 20, 25, 255, 255, 255, 0);    // Separation /None
        assertPixel(page, 60, 25, 255, 255, 255, 0);    // form whose /OC layer is off
        assertPixel(page, 100, 25, 255, 255, 255, 0);   // image whose /OC layer is off
        assertPixel(page, 140, 25, 255, 255, 255, 0);   // BDC membership dictionary, AnyOn of the off layer
        assertPixel(page, 180, 25, 0, 255, 0, 0);       // ...AnyOff of the off and on layers
        assertPixel(page, 220, 25, 255, 255, 255, 0);   // ...AllOn of them
        assertPixel(page, 260, 25, 0, 0, 255, 0);       // form whose /OC is an AnyOff membership dictionary
        decoder.closePdfFile();
    }

    @Test
    void theCommandsAreListedAndDrawingStopsAtTheChosenStep() throws Exception {
        final PdfDecoder decoder = new PdfDecoder(true);
        decoder.openPdfFile("src/test/resources/pdf/render.pdf");
        final Map<String, String> commands = new HashMap<>();
        decoder.setImageSettings(new ImageSettings() {
            @Override
            public void setValue(final String key, final String value) {
                commands.put(key, value);
            }

            @Override
            public boolean isEnabled() {
                return true;
            }

            @Override
            public String getValue(final String key) {
                return commands.get(key);
            }

            @Override
            public String getInputValue(final int n) {
                return commands.get("cmd-IN-" + n);
            }
        });
        final int[] stopAt = {Integer.MAX_VALUE};
        final List<String> calls = new ArrayList<>();
        decoder.addExternalHandler(new SearchCallback() {
            int position;

            @Override
            public boolean isActive() {
                return true;
            }

            @Override
            public void startPage(final int page) {
                calls.add("start " + page);
                position = 0;
            }

            @Override
            public boolean shouldStop() {
                return position++ == stopAt[0];
            }

            @Override
            public void endPage(final int page) {
                calls.add("end " + page);
            }

            @Override
            public String getMessage() {
                return "";
            }

            @Override
            public void setMessage(final String message) {
            }
        }, 31);

        render(decoder);
        assertEquals(List.of("start 1", "end 1"), calls);
        assertEquals("1 0 0 rg", commands.get("cmd-IN-0"));
        assertEquals("10 10 40 40 re", commands.get("cmd-IN-1"));
        assertEquals("f", commands.get("cmd-IN-2"));
        assertTrue(commands.containsValue("/Fm1 Do"), commands.toString());

        // stopping before the fourth command: the red square is drawn, the Separation one is not
        stopAt[0] = 6;
        final BufferedImage part = render(decoder);
        assertPixel(part, 30, 170, 255, 0, 0, 0);
        assertPixel(part, 80, 170, 255, 255, 255, 0);
        decoder.closePdfFile();
    }

    @Test
    void imagesOfEveryKind() throws Exception {
        final PdfDecoder decoder = new PdfDecoder(true);
        decoder.openPdfFile("src/test/resources/pdf/images.pdf");
        final BufferedImage page = render(decoder);
        assertPixel(page, 20, 20, 255, 0, 0, 0);        // 8-bit RGB, first row
        assertPixel(page, 40, 20, 0, 255, 0, 0);
        assertPixel(page, 20, 40, 0, 0, 255, 0);        // second row
        assertPixel(page, 70, 30, 255, 255, 255, 0);    // 8-bit gray, /Decode [1 0]
        assertPixel(page, 90, 30, 0, 0, 0, 0);
        assertPixel(page, 112, 30, 255, 255, 255, 0);   // 1-bit gray, 1010
        assertPixel(page, 122, 30, 0, 0, 0, 0);
        assertPixel(page, 170, 30, 0, 255, 0, 0);       // 2-bit Indexed
        assertPixel(page, 190, 30, 255, 255, 0, 0);
        assertPixel(page, 20, 80, 255, 0, 0, 12);       // DCTDecode
        assertPixel(page, 40, 80, 0, 0, 255, 12);
        assertPixel(page, 70, 80, 0, 255, 0, 0);        // stencil mask: 0 paints in the fill colour
        assertPixel(page, 90, 80, 255, 255, 255, 0);
        assertPixel(page, 120, 80, 255, 255, 255, 0);   // colour-key /Mask hides black
        assertPixel(page, 140, 80, 255, 0, 0, 0);
        assertPixel(page, 170, 80, 0, 0, 255, 0);       // /SMask: opaque
        assertPixel(page, 190, 80, 255, 255, 255, 0);   // ...and transparent
        assertPixel(page, 20, 130, 0, 0, 0, 0);         // inline image
        assertPixel(page, 40, 130, 255, 255, 255, 0);
        decoder.closePdfFile();
    }

    @Test
    void oneRowStencilRunsAndIndexesPastHival() throws Exception {
        final PdfDecoder decoder = new PdfDecoder(true);
        decoder.openPdfFile("src/test/resources/pdf/runs.pdf");
        final BufferedImage page = render(decoder);
        // the 8-sample row 00111100 drawn 80 wide from x 10: its clear slots paint edge to edge
        assertPixel(page, 28, 20, 0, 0, 255, 0);
        assertPixel(page, 32, 20, 255, 255, 255, 0);
        assertPixel(page, 88, 20, 0, 0, 255, 0);
        // Indexed with hival 1: sample 5 takes the last entry, as sample 1 does
        assertPixel(page, 145, 20, 0, 0, 255, 0);
        decoder.closePdfFile();
    }

    @Test
    void jbig2ImageWithGlobals() throws Exception {
        // a 16 x 8 JBIG2 page whose text region places the 4 x 4 black symbol of the globals at its
        // top-left corner, drawn 80 x 40
        final PdfDecoder decoder = new PdfDecoder(true);
        decoder.openPdfFile("src/test/resources/pdf/jbig2.pdf");
        final BufferedImage page = render(decoder);
        assertPixel(page, 10, 10, 0, 0, 0, 0);
        assertPixel(page, 30, 10, 255, 255, 255, 0);
        assertPixel(page, 10, 30, 255, 255, 255, 0);
        decoder.closePdfFile();
    }

    @Test
    void jpeg2000AndJpegXlImagesOnAPage() throws Exception {
        final PdfDecoder decoder = new PdfDecoder(true);
        decoder.openPdfFile("src/test/resources/pdf/codecs.pdf");
        final BufferedImage page = render(decoder);
        // the 77 x 53 JPX image at one pixel a sample, its top-left corner at (10, 47)
        final int[] source = app.codec.jpeg2000.JpxDecoderTest.ppm("rgb.ppm");
        for (final int[] at : new int[][]{{5, 5}, {40, 20}, {70, 48}}) {
            final int i = (at[1] * 77 + at[0]) * 3;
            assertPixel(page, 10 + at[0], 47 + at[1], source[i], source[i + 1], source[i + 2], 2);
        }
        // the 16 x 12 JPEG XL gradient, drawn 32 x 24 at (100, 76) and smoothed as it is enlarged
        final BufferedImage jxl = javax.imageio.ImageIO.read(new java.io.File("src/test/resources/codec/small.png"));
        final int top = jxl.getRGB(3, 0);
        final int bottom = jxl.getRGB(3, 11);
        assertPixel(page, 107, 76, (top >> 16) & 255, (top >> 8) & 255, top & 255, 8);
        assertPixel(page, 107, 99, (bottom >> 16) & 255, (bottom >> 8) & 255, bottom & 255, 8);
        decoder.closePdfFile();
    }

    @Test
    void opacityChannelsOfJpxAndJpegXlImages() throws Exception {
        // rgba.jp2 without and with /SMaskInData 1, then rgba.jxl, on green: their top-left samples are
        // blue and fully transparent, their bottom-right ones opaque
        final PdfDecoder decoder = new PdfDecoder(true);
        decoder.openPdfFile("src/test/resources/pdf/alpha.pdf");
        final BufferedImage page = render(decoder);
        assertPixel(page, 3, 9, 0, 0, 200, 2);          // the opacity channel is left out: sRGB, not CMYK
        assertPixel(page, 37, 9, 0, 255, 0, 2);         // ...or is the soft mask
        assertPixel(page, 58, 30, 224, 224, 88, 3);
        assertPixel(page, 71, 9, 0, 255, 0, 2);         // JPEG XL alpha
        decoder.closePdfFile();
    }
}
