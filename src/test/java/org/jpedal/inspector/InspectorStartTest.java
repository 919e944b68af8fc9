/*
 * Launches Inspector.main as a user would, with user.home pointed at a temporary directory so the
 * run-counter file belongs to the test. The program's update check goes to a local HTTP server
 * that answers with whatever version the test has set. The tests cover the tenth-run popup and the
 * counter it keeps, the page bar, dropping a file onto the window, the dialog for a newer version,
 * and RunCounter called directly.
 */
package org.jpedal.inspector;

import static org.jpedal.inspector.InspectorViewsTest.find;
import static org.jpedal.inspector.InspectorViewsTest.onEdt;
import static org.jpedal.inspector.InspectorViewsTest.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.TransferHandler;

import com.sun.net.httpserver.HttpServer;
import org.jpedal.util.BuildInfo;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Starting the program as a user does: the window, the page bar, a dropped file, the update check and the run counter. */
class InspectorStartTest {

    private static HttpServer server;
    /**
     * Written by the test thread and read on the server's handler thread, hence volatile; tests
     * set it before each start because it is static.
     */
    private static volatile String latestVersion = "0.1";

    @TempDir
    Path home;

    @BeforeAll
    static void startUpdateServer() throws Exception {
        // Port 0 lets the system pick a free port, and the system property then tells the program
        // where the update file is.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/update.xml", exchange -> {
            final byte[] body = ("<update><latestVersion>" + latestVersion + "</latestVersion><downloadUrl>http://localhost/get"
                    + "</downloadUrl><message>New build</message></update>").getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("inspector.update.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/update.xml");
    }

    @AfterAll
    static void stopUpdateServer() {
        server.stop(0);
        // Clears the property so later tests do not reach the stopped server.
        System.clearProperty("inspector.update.url");
    }

    @AfterEach
    void closeWindows() throws Exception {
        onEdt(() -> {
            for (final Window w : Window.getWindows()) {
                w.dispose();
            }
        });
    }

    private static JDialog waitForDialog(final String titleStart) throws Exception {
        final JDialog[] dialog = new JDialog[1];
        waitFor(() -> {
            for (final Window w : Window.getWindows()) {
                // String.valueOf turns a null title into "null" instead of throwing.
                if (w instanceof JDialog && w.isShowing() && String.valueOf(((JDialog) w).getTitle()).startsWith(titleStart)) {
                    dialog[0] = (JDialog) w;
                    return true;
                }
            }
            return false;
        }, "a dialog titled " + titleStart);
        return dialog[0];
    }

    static JFrame mainFrame() throws Exception {
        final JFrame[] frame = new JFrame[1];
        waitFor(() -> {
            for (final Window w : Window.getWindows()) {
                // The main window is recognised by a title that ends with the build version.
                if (w instanceof JFrame && w.isShowing() && String.valueOf(((JFrame) w).getTitle()).endsWith(BuildInfo.VERSION)) {
                    frame[0] = (JFrame) w;
                    return true;
                }
            }
            return false;
        }, "the main window");
        return frame[0];
    }

    private static JMenuItem menuItem(final JFrame frame, final String text) {
        for (int m = 0; m < frame.getJMenuBar().getMenuCount(); m++) {
            for (int i = 0; i < frame.getJMenuBar().getMenu(m).getItemCount(); i++) {
                final JMenuItem item = frame.getJMenuBar().getMenu(m).getItem(i);
                // getItem returns null for entries that are not menu items, such as separators.
                if (item != null && text.equals(item.getText())) {
                    return item;
                }
            }
        }
        throw new AssertionError("no menu item " + text);
    }

    @Test
    void startWithAFileCountsTheTenthRunAndNavigatesPages() throws Exception {
        System.setProperty("user.home", home.toString());
        final Path counter = home.resolve(".jpedal-inspector-uses");
        // Stores the current version with a count of 9, so this start is the tenth run.
        Files.writeString(counter, BuildInfo.VERSION + "\n9\n");
        latestVersion = "0.1";

        Inspector.main(new String[]{"src/test/resources/pdf/classic.pdf"});

        // the tenth run shows its popup once the window is up, and the count is kept
        onEdt(() -> { });
        final JDialog popup = waitForDialog("Get the full");
        onEdt(popup::dispose);
        // The count is written back as 10 under the same version.
        assertEquals(List.of(BuildInfo.VERSION, "10"), Files.readAllLines(counter));

        final JFrame frame = mainFrame();
        final List<String> menus = List.of(frame.getJMenuBar().getMenu(0).getText(), frame.getJMenuBar().getMenu(1).getText(),
                frame.getJMenuBar().getMenu(2).getText());
        assertEquals(List.of("File", "View", "Help"), menus);
        final List<String> labels = find(frame.getContentPane(), JLabel.class).stream().map(JLabel::getText).collect(Collectors.toList());
        // The page bar shows 2, the page count that the later jump to page 9 ends on.
        assertTrue(labels.contains("2"), labels.toString());
        assertFalse(menuItem(frame, "XRef Streams").isEnabled());

        // a page past the end goes to the last page
        final JTextField pageField = find(frame.getContentPane(), JTextField.class).stream()
                .filter(f -> find(f.getParent(), JLabel.class).stream().anyMatch(l -> "Page".equals(l.getText())))
                .findFirst().orElseThrow();
        // Page 9 is past the end of the document; the empty task that follows waits for the field
        // to update.
        onEdt(() -> {
            pageField.setText("9");
            pageField.postActionEvent();
        });
        onEdt(() -> { });
        assertEquals("2", pageField.getText());

        // dropping a file with xref streams opens it at page 1 and enables the XRef Streams view
        final File dropped = new File("src/test/resources/pdf/objstm.pdf");
        // Offers a Java file list, the flavour a dropped file carries, holding only objstm.pdf.
        final Transferable files = new Transferable() {
            @Override
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[]{DataFlavor.javaFileListFlavor};
            }

            @Override
            public boolean isDataFlavorSupported(final DataFlavor flavor) {
                return DataFlavor.javaFileListFlavor.equals(flavor);
            }

            @Override
            public Object getTransferData(final DataFlavor flavor) {
                return List.of(dropped);
            }
        };
        final boolean[] imported = new boolean[1];
        // Calls the frame's transfer handler directly on the event thread, as a real drop would.
        onEdt(() -> imported[0] = frame.getTransferHandler().importData(new TransferHandler.TransferSupport(frame, files)));
        assertTrue(imported[0]);
        assertTrue(menuItem(frame, "XRef Streams").isEnabled());
        assertEquals("1", pageField.getText());
    }

    @Test
    void aNewerVersionShowsTheUpdateDialogAndTheRunIsNotCounted() throws Exception {
        System.setProperty("user.home", home.toString());
        // Any version above the running build should trigger the update dialog.
        latestVersion = "99.0";

        Inspector.main(new String[0]);

        final JDialog dialog = waitForDialog("A new version");
        onEdt(() -> { });
        onEdt(dialog::dispose);
        mainFrame();
        // With a newer version offered, the counter file is never created.
        assertFalse(Files.exists(home.resolve(".jpedal-inspector-uses")));
    }

    @Test
    void theRunCounterRestartsForANewVersion() throws Exception {
        // RunCounter works on a plain file here; the count goes up for the same version and starts
        // again at 1 for a new version or when the count line cannot be read as a number.
        final Path counter = home.resolve("uses");
        assertEquals(1, RunCounter.nextRunCount(counter, "1.0"));
        assertEquals(2, RunCounter.nextRunCount(counter, "1.0"));
        assertEquals(1, RunCounter.nextRunCount(counter, "2.0"));
        Files.writeString(counter, "2.0\nnot a number\n");
        assertEquals(1, RunCounter.nextRunCount(counter, "2.0"));
    }
}
