/*
 * Decodes lossless JPEG XL test files with ImageDecoder and checks the pixels exactly. One test
 * compares both the BufferedImage from decode and the interleaved bytes from decodeBytes with the
 * source PNG, pixel by pixel. The other checks that decodeBytes keeps three colour bytes per pixel
 * and returns alpha separately through getAlpha, one byte per pixel.
 */
package app.codec;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

/** A lossless JPEG XL file (cjxl -d 0) decoded through libjxl and compared with its source PNG. */
class ImageDecoderTest {

    @Test
    void decodeAndDecodeBytesGiveTheSourcePixels() throws Exception {
        final File jxl = new File("src/test/resources/codec/small.jxl");
        final BufferedImage source = ImageIO.read(new File("src/test/resources/codec/small.png"));
        final ImageDecoder decoder = new ImageDecoder();

        final BufferedImage image = decoder.decode(jxl);
        final byte[] samples = decoder.decodeBytes(Files.readAllBytes(jxl.toPath()));
        assertEquals(17, decoder.getColorType());
        // The sample array holds only R, G and B for each pixel, so its length is width times
        // height times 3.
        assertEquals(source.getWidth() * source.getHeight() * 3, samples.length);
        for (int y = 0; y < source.getHeight(); y++) {
            for (int x = 0; x < source.getWidth(); x++) {
                // Masking with 0xFFFFFF drops the alpha byte of getRGB, so only colour is
                // compared.
                final int rgb = source.getRGB(x, y) & 0xFFFFFF;
                assertEquals(rgb, image.getRGB(x, y) & 0xFFFFFF);
                // Offset of the pixel's red byte, row by row; for example, pixel (2, 1) in an
                // image 16 wide starts at (16 + 2) * 3 = 54.
                final int i = (y * source.getWidth() + x) * 3;
                assertEquals(rgb, ((samples[i] & 255) << 16) | ((samples[i + 1] & 255) << 8) | (samples[i + 2] & 255));
            }
        }
    }

    @Test
    void alphaIsKept() throws Exception {
        // rgba.jxl (cjxl -d 0): 8x8, pixel (x, y) = x*32, y*32, 200-x*16, alpha (x+y)*255/14
        final ImageDecoder decoder = new ImageDecoder();
        final byte[] samples = decoder.decodeBytes(Files.readAllBytes(new File("src/test/resources/codec/rgba.jxl").toPath()));
        final byte[] alpha = decoder.getAlpha();
        // An 8x8 image has 64 pixels: 192 colour bytes, with alpha kept apart at one byte per
        // pixel.
        assertEquals(64 * 3, samples.length);
        assertEquals(64, alpha.length);
        // Each row is x, y, R, G, B, alpha; for (3, 5): 96, 160, 200 - 48 = 152, and alpha 8 * 255
        // / 14 = 145.7, rounded to 146.
        final int[][] pixels = {{0, 0, 0, 0, 200, 0}, {3, 5, 96, 160, 152, 146}, {7, 7, 224, 224, 88, 255}};
        for (final int[] p : pixels) {
            // Row-major pixel index, so (3, 5) is pixel 43.
            final int i = p[1] * 8 + p[0];
            assertEquals(p[2], samples[i * 3] & 255);
            assertEquals(p[3], samples[i * 3 + 1] & 255);
            assertEquals(p[4], samples[i * 3 + 2] & 255);
            assertEquals(p[5], alpha[i] & 255);
        }
    }
}
