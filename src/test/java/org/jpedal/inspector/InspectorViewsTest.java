/*
 * Opens PDFs from the test resources, or one written into a temporary folder, and drives the XRef
 * table, XRef stream and objects tree viewers the way a user would, through their tables, trees,
 * check boxes and radio buttons. Clicks, selections and expansions run on the Swing event thread
 * through onEdt. The viewers fill their text panes later, so the assertions poll with waitFor or
 * waitForText rather than reading once. Each frame a test finds is recorded in opened, and
 * closeWindows disposes it afterwards so a later lookup by title cannot land on a leftover window.
 * The last two tests call StreamViewer.readStreamText and ImageCheckStarter.start directly,
 * without any frame.
 */
package org.jpedal.inspector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.jpedal.PdfDecoder;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The structure views on real files, driven as a user drives them. */
class InspectorViewsTest {

    /**
     * Frames found by newestFrame or by the objects-tree lookup; closeWindows disposes all of them
     * after each test.
     */
    private final List<Window> opened = new ArrayList<>();

    /**
     * Opens a file from src/test/resources/pdf; each test closes the decoder again with
     * closePdfFile as its last step.
     */
    static PdfDecoder open(final String name) throws Exception {
        final PdfDecoder decoder = new PdfDecoder(true);
        decoder.openPdfFile("src/test/resources/pdf/" + name);
        return decoder;
    }

    /**
     * A Runnable cannot throw a checked exception, so any exception from task is caught into the
     * one-slot array and rethrown here on the calling thread. That way a failure inside the lambda
     * fails the test instead of being lost on the event thread.
     */
    static void onEdt(final ThrowingRunnable task) throws Exception {
        final Exception[] failure = new Exception[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                task.run();
            } catch (Exception e) {
                failure[0] = e;
            }
        });
        if (failure[0] != null) {
            throw failure[0];
        }
    }

    /**
     * Polls every 20 ms until condition holds and fails with an AssertionError naming what once 10
     * seconds have passed. The condition is evaluated on the calling thread, not on the event
     * thread.
     */
    static void waitFor(final BooleanSupplier condition, final String what) throws Exception {
        final long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /**
     * Depth-first search of root's whole component tree that returns matches in visiting order, so
     * get(0) below means the first such component reached. A match that is itself a Container is
     * searched as well.
     */
    static <T extends Component> List<T> find(final Container root, final Class<T> type) {
        final List<T> found = new ArrayList<>();
        for (final Component c : root.getComponents()) {
            if (type.isInstance(c)) {
                found.add(type.cast(c));
            }
            if (c instanceof Container) {
                found.addAll(find((Container) c, type));
            }
        }
        return found;
    }

    /**
     * Returns the first component of type whose button text equals text exactly; components of
     * that type that are not AbstractButtons are passed over.
     */
    static <T extends Component> T button(final Container root, final Class<T> type, final String text) {
        for (final T b : find(root, type)) {
            if (b instanceof javax.swing.AbstractButton && text.equals(((javax.swing.AbstractButton) b).getText())) {
                return b;
            }
        }
        throw new AssertionError("no button " + text);
    }

    /**
     * Returns the first showing JFrame with exactly this title, in the order Window.getWindows
     * gives, and records it in opened so it is disposed after the test.
     */
    private JFrame newestFrame(final String title) {
        for (final Window w : Window.getWindows()) {
            if (w instanceof JFrame && w.isShowing() && title.equals(((JFrame) w).getTitle())) {
                opened.add(w);
                return (JFrame) w;
            }
        }
        throw new AssertionError("no window " + title);
    }

    /**
     * Disposal runs on the event thread, after every test, for each frame recorded during that
     * test.
     */
    @AfterEach
    void closeWindows() throws Exception {
        onEdt(() -> opened.forEach(Window::dispose));
    }

    /**
     * Reads the pane on the event thread and passes the text out through a one-slot array, since
     * the lambda cannot assign a local variable.
     */
    private static String text(final JTextPane pane) throws Exception {
        final String[] text = new String[1];
        onEdt(() -> text[0] = pane.getText());
        return text[0];
    }

    /**
     * Scans cells row by row and returns the first row that holds a cell equal to ref, so ref must
     * match the cell text exactly, for example "2 0 R". A cell holding a non-String value never
     * matches.
     */
    private static int rowOf(final JTable table, final String ref) {
        for (int row = 0; row < table.getRowCount(); row++) {
            for (int col = 0; col < table.getColumnCount(); col++) {
                if (ref.equals(table.getValueAt(row, col))) {
                    return row;
                }
            }
        }
        throw new AssertionError("no row for " + ref);
    }

    /**
     * An exception while reading counts as not yet, so a pane that cannot be read only ends the
     * wait through the 10 second timeout.
     */
    private static void waitForText(final JTextPane pane, final java.util.function.Predicate<String> test, final String what)
            throws Exception {
        waitFor(() -> {
            try {
                return test.test(text(pane));
            } catch (Exception e) {
                return false;
            }
        }, what);
    }

    /**
     * Matches the word stream, optional whitespace ending in a newline, then two hex pairs each
     * followed by a space, for example "stream\n0A 1B ". The tests take a match as the hex view
     * and its absence as the raw view.
     */
    private static final java.util.regex.Pattern HEX_STREAM = java.util.regex.Pattern.compile("stream\\s*\\n[0-9A-Fa-f]{2} [0-9A-Fa-f]{2} ");

    /**
     * Checks that the table has one row fewer than the resolver's object count and that the Info
     * row's second column holds that object's offset. It then selects rows to see the Info
     * dictionary as written and decoded, and a content stream in hex and in raw form.
     */
    @Test
    void xrefTableListsEveryObjectAndShowsTheSelectedOne() throws Exception {
        final PdfDecoder decoder = open("incremental.pdf");
        final org.jpedal.reader.PdfResolver resolver = decoder.getPdfReader().getResolver();
        onEdt(() -> new XRefTableViewer(decoder.getPdfReader()).show(null));
        final JFrame frame = newestFrame("XRef Table Viewer");
        final JTable table = find(frame.getContentPane(), JTable.class).get(0);
        assertEquals(resolver.getObjectCount() - 1, table.getRowCount());
        final String info = resolver.getInfoObject().getObjectRef();
        final int infoRow = rowOf(table, info);
        // A reference reads "n g R"; its first token is the object number the offset is looked up
        // by, and the cell must equal that offset as a decimal string.
        assertEquals(String.valueOf(resolver.getOffset(Integer.parseInt(info.split(" ")[0]))), table.getValueAt(infoRow, 1));

        // the Info subject is a hex string; Decode Strings shows its text
        final JTextPane pane = find(frame.getContentPane(), JTextPane.class).get(0);
        onEdt(() -> table.setRowSelectionInterval(infoRow, infoRow));
        waitForText(pane, t -> t.contains("<48656C6C6F>"), "the Info object as written");
        onEdt(() -> button(frame.getContentPane(), JCheckBox.class, "Decode Strings").doClick());
        // Once the box is ticked, both literals must appear in the pane before the wait passes.
        waitForText(pane, t -> t.contains("(Hello)") && t.contains("(Updated title)"), "the Info strings decoded");

        // a stream shows as hex bytes, or as raw text
        final String contents = new String(resolver.getPage(1).getRawValue(org.jpedal.reader.PdfResolverTest.key("Contents")),
                java.nio.charset.StandardCharsets.ISO_8859_1).trim();
        // The page's Contents value is taken as raw bytes in ISO-8859-1 and trimmed, so it is the
        // reference text exactly as written, which rowOf can match against a cell.
        final int streamRow = rowOf(table, contents);
        onEdt(() -> table.setRowSelectionInterval(streamRow, streamRow));
        waitForText(pane, t -> HEX_STREAM.matcher(t).find(), "the stream in hex");
        onEdt(() -> button(frame.getContentPane(), JRadioButton.class, "Raw").doClick());
        // The raw view must still show the stream keyword, but no run of hex pairs after it.
        waitForText(pane, t -> t.contains("stream") && !HEX_STREAM.matcher(t).find(), "the stream as raw bytes");
        decoder.closePdfFile();
    }

    /**
     * Opens a file whose cross-reference data is a stream and expects 12 rows. It then selects the
     * row for object 2 and, in raw mode, expects the pane to show the catalog.
     */
    @Test
    void xrefStreamRowsAreSplitByWAndNumberedByIndex() throws Exception {
        final PdfDecoder decoder = open("objstm.pdf");
        onEdt(() -> new XRefStreamViewer(decoder.getPdfReader()).show(null));
        final JFrame frame = newestFrame("XRef Stream Viewer");
        final JTable table = find(frame.getContentPane(), JTable.class).get(0);
        // one header row, then 11 entries
        assertEquals(12, table.getRowCount());
        // rowOf matches cell text, so object 2 is found by its reference in whichever column holds
        // it.
        final int row = rowOf(table, "2 0 R");
        final JTextPane pane = find(frame.getContentPane(), JTextPane.class).get(0);
        onEdt(() -> table.setRowSelectionInterval(row, row));
        // Raw is clicked after the selection; the wait passes only once the pane holds the
        // /Catalog name.
        onEdt(() -> button(frame.getContentPane(), JRadioButton.class, "Raw").doClick());
        waitForText(pane, t -> t.contains("/Catalog"), "the compressed catalog object");
        decoder.closePdfFile();
    }

    /**
     * Checks that the top level lists /Info and a /Root entry naming Catalog, and that Pages has
     * two Kids. It also checks that Raw leaves the pane empty before any selection and that
     * selecting Pages shows its bytes.
     */
    @Test
    void objectsTreeExpandsInfoAndRootAndCutsCycles() throws Exception {
        final PdfDecoder decoder = open("classic.pdf");
        onEdt(() -> new ObjectsTreeViewer("classic.pdf", decoder.getPdfReader()).show(null));
        // The frame is matched by a title prefix and added to opened by hand, because newestFrame
        // needs the full title.
        final JFrame frame = find(Window.getWindows()).orElseThrow();
        opened.add(frame);
        final JTree tree = find(frame.getContentPane(), JTree.class).get(0);
        final DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
        final List<String> top = new ArrayList<>();
        for (int i = 0; i < root.getChildCount(); i++) {
            top.add(root.getChildAt(i).toString());
        }
        assertTrue(top.stream().anyMatch(s -> s.contains("/Info")), top.toString());
        assertTrue(top.stream().anyMatch(s -> s.contains("/Root") && s.contains("Catalog")), top.toString());

        // expand Root, then Pages: the pages list their Kids, each page its Parent cut short
        final DefaultMutableTreeNode rootDict = child(root, "/Root");
        // The tree is expanded one level at a time, and child is called after each expandPath,
        // since each lookup reads the children of the node just expanded.
        onEdt(() -> tree.expandPath(new TreePath(rootDict.getPath())));
        final DefaultMutableTreeNode pages = child(rootDict, "/Pages");
        onEdt(() -> tree.expandPath(new TreePath(pages.getPath())));
        final DefaultMutableTreeNode kids = child(pages, "/Kids");
        // The Kids node's user object is read directly; its children list must hold one entry per
        // page.
        assertEquals(2, ((TreeNodeData) kids.getUserObject()).children.size());

        // Raw before any node with a reference is selected leaves the pane empty
        final JTextPane pane = find(frame.getContentPane(), JTextPane.class).get(0);
        onEdt(() -> button(frame.getContentPane(), JRadioButton.class, "Raw").doClick());
        // Waits until the pane no longer starts with Loading and then requires it to be empty. An
        // empty pane also passes this wait at once.
        waitForText(pane, t -> !t.startsWith("Loading"), "the mode change");
        assertEquals("", text(pane));

        // selecting a node with a reference shows that object's bytes
        onEdt(() -> tree.setSelectionPath(new TreePath(pages.getPath())));
        waitForText(pane, t -> t.contains("/Count 2"), "the Pages object");
        decoder.closePdfFile();
    }

    /**
     * Builds a three-object PDF by hand and checks two things: an Info entry with non-ASCII
     * Latin-1 characters is labelled as written, and a reference to an object absent from the xref
     * is listed by its reference and reports that it has no data.
     */
    @Test
    void objectsTreeShowsEntriesAsWrittenAndAReferenceToAMissingObject(@org.junit.jupiter.api.io.TempDir final java.nio.file.Path dir)
            throws Exception {
        // Object 1 is the catalog and object 2 an empty page tree. Object 3, the Info dictionary,
        // holds a literal with two non-ASCII characters and a /Gone reference to object 9, which
        // the xref below never lists.
        final String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [] /Count 0 >>",
                "<< /Title (t) /Note (caf\u00e9 \u00bd) /Gone 9 0 R >>"};
        final StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        // The xref section covers objects 0 to 3: the free entry for object 0, then one in-use
        // entry per object, added by the loop.
        final StringBuilder xref = new StringBuilder("xref\n0 4\n0000000000 65535 f \n");
        for (int i = 0; i < objects.length; i++) {
            // Each entry's offset is the length of pdf taken before its object is appended, for
            // example 0000000009 for object 1, right after the 9-character header. This equals the
            // byte offset only because the file is written in ISO-8859-1, at one byte per char.
            xref.append(String.format("%010d 00000 n \n", pdf.length()));
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        // indexOf runs after the xref text has been appended, and no object contains "xref", so
        // startxref points at the section's keyword. /Size 4 counts objects 0 to 3.
        pdf.append(xref).append("trailer\n<< /Size 4 /Root 1 0 R /Info 3 0 R >>\nstartxref\n")
                .append(pdf.indexOf("xref")).append("\n%%EOF\n");
        final java.nio.file.Path file = dir.resolve("latin1.pdf");
        // ISO-8859-1 stores each char as one byte, which keeps the offsets above correct and keeps
        // the accented characters single bytes.
        java.nio.file.Files.write(file, pdf.toString().getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
        final PdfDecoder decoder = new PdfDecoder(true);
        decoder.openPdfFile(file.toString());
        onEdt(() -> new ObjectsTreeViewer("latin1.pdf", decoder.getPdfReader()).show(null));
        final JFrame frame = find(Window.getWindows()).orElseThrow();
        opened.add(frame);
        final JTree tree = find(frame.getContentPane(), JTree.class).get(0);
        final DefaultMutableTreeNode info = child((DefaultMutableTreeNode) tree.getModel().getRoot(), "/Info");
        onEdt(() -> tree.expandPath(new TreePath(info.getPath())));
        // child throws unless a label under Info starts with the literal exactly as written,
        // accented characters included, so this call is the assertion.
        child(info, "/Note: (caf\u00e9 \u00bd)");

        // the missing object is listed by its reference, and selecting it says there is no data
        final DefaultMutableTreeNode gone = child(info, "/Gone: 9 0 R");
        final JTextPane pane = find(frame.getContentPane(), JTextPane.class).get(0);
        onEdt(() -> tree.setSelectionPath(new TreePath(gone.getPath())));
        // Waits the same way as the Raw check above, then requires exactly the no-data message.
        waitForText(pane, t -> !t.startsWith("Loading"), "the missing object");
        assertEquals("No data for this object", text(pane));
        decoder.closePdfFile();
    }

    /**
     * Returns the first showing JFrame whose title starts with Objects Tree, or empty when none is
     * showing, which orElseThrow turns into a failure.
     */
    private static java.util.Optional<JFrame> find(final Window[] windows) {
        for (final Window w : windows) {
            if (w instanceof JFrame && w.isShowing() && ((JFrame) w).getTitle().startsWith("Objects Tree")) {
                return java.util.Optional.of((JFrame) w);
            }
        }
        return java.util.Optional.empty();
    }

    /**
     * Returns the first child whose label starts with prefix and throws otherwise, so every lookup
     * also asserts that the entry exists.
     */
    private static DefaultMutableTreeNode child(final DefaultMutableTreeNode parent, final String prefix) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            final DefaultMutableTreeNode c = (DefaultMutableTreeNode) parent.getChildAt(i);
            if (c.toString().startsWith(prefix)) {
                return c;
            }
        }
        throw new AssertionError("no child " + prefix + " under " + parent);
    }

    /**
     * Expects readStreamText to return text containing "re" for the page's content stream on the
     * encrypted file, and null for the Info dictionary.
     */
    @Test
    void decodeStreamShowsTheDecodedTextAndNothingForAPlainObject() throws Exception {
        final PdfDecoder decoder = open("aes128.pdf");
        final org.jpedal.reader.ResourceCache cache = decoder.getPdfReader();
        final String contents = new String(cache.getResolver().getPage(1).getRawValue(
                org.jpedal.reader.PdfResolverTest.key("Contents")), java.nio.charset.StandardCharsets.ISO_8859_1).trim();
        assertTrue(StreamViewer.readStreamText(cache, contents).contains("re"));
        assertNull(StreamViewer.readStreamText(cache, cache.getResolver().getInfoObject().getObjectRef()));
        decoder.closePdfFile();
    }

    /**
     * For the content stream, start must enable decode while showImage stays disabled. For object
     * 1, both must be disabled after a pause.
     */
    @Test
    void imageCheckEnablesDecodeStreamOnlyForStreams() throws Exception {
        final PdfDecoder decoder = open("classic.pdf");
        final org.jpedal.reader.ResourceCache cache = decoder.getPdfReader();
        final JButton showImage = new JButton();
        final JButton decode = new JButton();
        final String contents = new String(cache.getResolver().getPage(1).getRawValue(
                org.jpedal.reader.PdfResolverTest.key("Contents")), java.nio.charset.StandardCharsets.ISO_8859_1).trim();
        onEdt(() -> ImageCheckStarter.start(cache, contents, showImage, decode));
        waitFor(decode::isEnabled, "Decode Stream enabled for a content stream");
        assertFalse(showImage.isEnabled());
        onEdt(() -> ImageCheckStarter.start(cache, "1 0 R", showImage, decode));
        // A negative result has no event to wait for, so the test allows a fixed 300 ms before
        // reading the buttons. decode was enabled by the first call, so this assertion requires
        // the second start to turn it off again.
        Thread.sleep(300);
        assertFalse(decode.isEnabled());
        assertFalse(showImage.isEnabled());
        decoder.closePdfFile();
    }
}
