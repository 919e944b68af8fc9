/*
 * Opens images.pdf, shows the image XObject 5 0 R in its viewer dialog and checks the decoded
 * pixels, then saves it through the Save Image file chooser as PNG and as PDF and reads each file
 * back. The save helper clicks the button without waiting, finds the chooser dialog, picks a
 * filter and a file, and then waits for the file to appear. Windows left open are disposed after
 * the test.
 */
package org.jpedal.inspector;

import static org.jpedal.inspector.InspectorViewsTest.find;
import static org.jpedal.inspector.InspectorViewsTest.onEdt;
import static org.jpedal.inspector.InspectorViewsTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

import org.jpedal.PageRenderingTest;
import org.jpedal.PdfDecoder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Show Image on an image XObject, then Save Image as PNG and as PDF. */
class ImageViewerTest {

    @TempDir
    Path dir;

    @AfterEach
    void closeWindows() throws Exception {
        onEdt(() -> {
            for (final Window w : Window.getWindows()) {
                w.dispose();
            }
        });
    }

    private static JDialog dialog(final String title) throws Exception {
        // A one-element array lets the polling lambda hand the found dialog back to the caller.
        final JDialog[] found = new JDialog[1];
        waitFor(() -> {
            for (final Window w : Window.getWindows()) {
                // The title has to match exactly, and only a showing dialog counts.
                if (w instanceof JDialog && w.isShowing() && title.equals(((JDialog) w).getTitle())) {
                    found[0] = (JDialog) w;
                    return true;
                }
            }
            return false;
        }, "dialog " + title);
        return found[0];
    }

    /** Clicks Save Image and answers the file chooser with the file and the filter whose description starts with format. */
    private static void save(final JDialog viewer, final File file, final String format, final File expected) throws Exception {
        final JButton saveButton = InspectorViewsTest.button(viewer.getContentPane(), JButton.class, "Save Image");
        // Queued rather than run and waited for, so the test thread stays free to find and answer
        // the chooser that the click opens.
        SwingUtilities.invokeLater(saveButton::doClick);
        final JDialog chooserDialog = dialog("Save Image");
        final JFileChooser chooser = find(chooserDialog.getContentPane(), JFileChooser.class).get(0);
        onEdt(() -> {
            for (final FileFilter filter : chooser.getChoosableFileFilters()) {
                // Every filter whose description starts with format is set in turn, so the last
                // such filter is the one used.
                if (filter.getDescription().startsWith(format)) {
                    chooser.setFileFilter(filter);
                }
            }
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
        waitFor(expected::exists, "the saved file " + expected);
        onEdt(() -> { }); // the write ends in the same event that created the file

    }

    @Test
    void showImageDecodesTheXObjectAndSavesItAsPngAndPdf() throws Exception {
        final PdfDecoder decoder = InspectorViewsTest.open("images.pdf");
        onEdt(() -> ImageViewer.show(decoder.getPdfReader(), null, "5 0 R"));
        final JDialog viewer = dialog("5 0 R");
        // The viewer's label icon holds the decoded image: red at (0,0), green at (1,0) and blue
        // at (0,1).
        final BufferedImage shown = (BufferedImage) ((ImageIcon) find(viewer.getContentPane(), JLabel.class).get(0).getIcon()).getImage();
        assertEquals(2, shown.getWidth());
        assertEquals(0xFF0000, shown.getRGB(0, 0) & 0xFFFFFF);
        assertEquals(0x00FF00, shown.getRGB(1, 0) & 0xFFFFFF);
        assertEquals(0x0000FF, shown.getRGB(0, 1) & 0xFFFFFF);

        // the name gets the format's extension
        save(viewer, dir.resolve("saved").toFile(), "PNG", dir.resolve("saved.png").toFile());
        final BufferedImage png = ImageIO.read(dir.resolve("saved.png").toFile());
        for (int y = 0; y < 2; y++) {
            for (int x = 0; x < 2; x++) {
                // The PNG must hold exactly the pixels that were shown, alpha included.
                assertEquals(shown.getRGB(x, y), png.getRGB(x, y));
            }
        }

        // The saved PDF must be a single page whose quarter points show the same colours as the
        // image's corners.
        save(viewer, dir.resolve("saved.pdf").toFile(), "PDF", dir.resolve("saved.pdf").toFile());
        final PdfDecoder reopened = new PdfDecoder(true);
        reopened.openPdfFile(dir.resolve("saved.pdf").toString());
        assertEquals(1, reopened.getPageCount());
        final BufferedImage page = PageRenderingTest.render(reopened);
        final int w = page.getWidth();
        final int h = page.getHeight();
        assertTrue(w > 0 && h > 0);
        PageRenderingTest.assertPixel(page, w / 4, h / 4, 255, 0, 0, 0);
        PageRenderingTest.assertPixel(page, 3 * w / 4, h / 4, 0, 255, 0, 0);
        PageRenderingTest.assertPixel(page, w / 4, 3 * h / 4, 0, 0, 255, 0);
        reopened.closePdfFile();
        decoder.closePdfFile();
    }
}
