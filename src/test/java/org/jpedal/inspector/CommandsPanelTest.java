/*
 * Starts the inspector on render.pdf and drives its commands panel through Swing: the list of
 * content-stream commands, the step field that stops drawing after a number of commands, and Find
 * with Prev and Next. Whether drawing stopped early is judged by counting the exact blue pixels
 * the page view paints. user.home is a temporary directory, the update check is pointed at a local
 * address, and every window is disposed after the test.
 */
package org.jpedal.inspector;

import static org.jpedal.inspector.InspectorViewsTest.find;
import static org.jpedal.inspector.InspectorViewsTest.onEdt;
import static org.jpedal.inspector.InspectorViewsTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.image.BufferedImage;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTextField;

import org.jpedal.PdfDecoder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The commands panel of the main window: the list, drawing stopped at a step, Find/Prev/Next. */
class CommandsPanelTest {

    @TempDir
    Path home;

    @AfterEach
    void closeWindows() throws Exception {
        // Disposes every window, including those the inspector opened, so the next test starts
        // without them.
        onEdt(() -> {
            for (final Window w : Window.getWindows()) {
                w.dispose();
            }
        });
    }

    /** The number of pure blue pixels the page view shows. */
    private static int bluePixels(final PdfDecoder view) throws Exception {
        final BufferedImage image = new BufferedImage(view.getWidth(), view.getHeight(), BufferedImage.TYPE_INT_RGB);
        // Paints on the event thread into an image of the view's own size; only exactly 0x0000FF
        // is counted, so blended edge pixels do not count.
        onEdt(() -> view.paint(image.getGraphics()));
        int count = 0;
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                if ((image.getRGB(x, y) & 0xFFFFFF) == 0x0000FF) {
                    count++;
                }
            }
        }
        return count;
    }

    @Test
    void listsThePageCommandsStopsAtAStepAndFinds() throws Exception {
        System.setProperty("user.home", home.toString());
        // Keeps the update check away from any real server during the test.
        System.setProperty("inspector.update.url", "http://127.0.0.1:9/none");
        Inspector.main(new String[]{"src/test/resources/pdf/render.pdf"});
        final JFrame[] frame = {InspectorStartTest.mainFrame()};
        @SuppressWarnings("unchecked")
        final JList<String> list = find(frame[0].getContentPane(), JList.class).get(0);
        // The list is filled after the window appears, so the test waits until it holds more than
        // 30 commands before reading it.
        waitFor(() -> list.getModel().getSize() > 30, "the command list");
        assertEquals("1 0 0 rg", list.getModel().getElementAt(0));
        boolean form = false;
        for (int i = 0; i < list.getModel().getSize(); i++) {
            // The form XObject's Do must be listed among the page's commands.
            form |= "/Fm1 Do".equals(list.getModel().getElementAt(i));
        }
        assertTrue(form);

        final PdfDecoder view = find(frame[0].getContentPane(), PdfDecoder.class).get(0);
        assertTrue(bluePixels(view) > 100);

        // draw the first 6 commands only: the red square, not the blue Separation square after it
        final JFormattedTextField step = find(frame[0].getContentPane(), JFormattedTextField.class).get(0);
        onEdt(() -> {
            step.setText("6");
            // Commits the typed text as the field's value before the action fires.
            step.commitEdit();
            step.postActionEvent();
        });
        // An empty task on the event thread returns only after the events queued before it have
        // run, so the view has been redrawn when pixels are counted.
        onEdt(() -> { });
        assertEquals(0, bluePixels(view));
        // Index 5 is the sixth command, the last one drawn.
        assertEquals(5, list.getSelectedIndex());

        // Find ignores surrounding spaces; Prev with no hit starts from the last match
        final JTextField query = find(frame[0].getContentPane(), JTextField.class).stream()
                .filter(f -> !(f instanceof JFormattedTextField))
                .filter(f -> find(f.getParent(), JLabel.class).stream().anyMatch(l -> "Find:".equals(l.getText())))
                .findFirst().orElseThrow();
        onEdt(() -> {
            // With nothing selected, Prev has no current hit to start from; the query's
            // surrounding spaces must be ignored.
            list.clearSelection();
            query.setText("  RG ");
            InspectorViewsTest.button(query.getParent(), JButton.class, "Prev").doClick();
        });
        final int last = list.getSelectedIndex();
        assertTrue(list.getModel().getElementAt(last).endsWith(" RG"), list.getModel().getElementAt(last));
        onEdt(() -> InspectorViewsTest.button(query.getParent(), JButton.class, "Next").doClick());
        // Next must move to another match; the text is upper-cased so that a lowercase rg also
        // counts.
        assertTrue(list.getSelectedIndex() != last && list.getModel().getElementAt(list.getSelectedIndex()).toUpperCase().contains("RG"));
    }
}
