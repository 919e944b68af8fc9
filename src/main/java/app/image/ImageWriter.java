/*
 * Writes an image: implementations write to a stream in their own format, and the static write
 * saves a BufferedImage to a file in any format ImageIO can write, or as a one-page PDF.
 */
package app.image;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

import javax.imageio.ImageIO;

public interface ImageWriter {

    void write(BufferedImage image, OutputStream out) throws IOException;

    /// Writes {@code image} to {@code file} in {@code format} ("png", "jpeg", ..., "pdf")
    static void write(final BufferedImage image, final String format, final File file) throws IOException {
        BufferedImage toWrite = image;
        final String name = format.toLowerCase(Locale.ROOT);
        if (name.equals("pdf")) {
            try (OutputStream out = new FileOutputStream(file)) {
                new app.pdf.PdfImageWriter().write(image, out);
            }
            return;
        }
        // JPEG and BMP have no alpha channel: such images are flattened onto white first.
        if (image.getColorModel().hasAlpha() && (name.equals("jpeg") || name.equals("jpg") || name.equals("bmp"))) {
            toWrite = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
            final Graphics2D g = toWrite.createGraphics();
            g.setColor(java.awt.Color.WHITE);
            g.fillRect(0, 0, image.getWidth(), image.getHeight());
            g.drawImage(image, 0, 0, null);
            g.dispose();
        }
        if (!ImageIO.write(toWrite, name, file)) {
            throw new IOException("No image writer for format " + format);
        }
    }
}
