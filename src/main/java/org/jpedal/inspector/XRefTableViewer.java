/*
 * Opens a window that lists the file's objects by reference, taken from the resolver's offsets and
 * lengths, and shows the raw bytes of the selected one. show() collects offset and length for
 * objects 1 up to the object count. It reads the start of each object to recover its reference and
 * fills a table whose hidden third column keeps the length. Selecting a row passes offset and
 * length to showObject, and falls back to showRawStream by reference when parsing fails. Both
 * paths store the selection in fields that the option and button listeners reuse.
 */
package org.jpedal.inspector;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.WindowConstants;

import org.jpedal.bytes.LogWriter;
import org.jpedal.pdf.parser.ByteScanner;

/// XRef table viewer for XRef tables
final class XRefTableViewer extends JFrame {

    /// PdfResolver containing XRef data
    private final org.jpedal.reader.PdfResolver xrefSource;
    /// ResourceCache, as we need to test for images we need the ResourceCache to decode the file and find out
    private final org.jpedal.reader.ResourceCache pdfDecoder;
    /// Highlighter for displaying PDF object content
    private final ObjectHighlighter highlighter;
    /// TextPane for displaying the object data
    private final JTextPane textPane;
    /// JScrollPane for scrolling through the object data
    private final JScrollPane scrollPane;
    /// Button for displaying images
    private JButton showImageButton;
    /// Button for decoding stream
    private JButton decodeButton;

    /// String containing the object number and generation passed in as object number + space + generation + space +
    /// R, e.g. 12 0 R
    private String selectedObject = "";
    /// Boolean for if we are in the raw mode or not
    private boolean rawMode;
    /// Indicates if we are in the decode strings mode or not
    private boolean decodeStrings;
    /// Long representing the file offset of the object passed in
    private long objectOffset = -1;
    /// Integer representing the data length of the object passed in
    private int objectLength = -1;
    /// Indicates if the current object was loaded by offset (as opposed to by its reference)
    private boolean objectRefMode;

    /// Constructs the XRef table viewer
    XRefTableViewer(final org.jpedal.reader.ResourceCache pdfDecoder) {

        super("XRef Table Viewer");

        this.pdfDecoder = pdfDecoder;
        // The resolver fetched here supplies every offset, length and byte range this window
        // reads.
        xrefSource = pdfDecoder.getResolver();
        highlighter = new ObjectHighlighter(xrefSource);

        textPane = new NonWrappingTextPane(this);
        textPane.setSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));
        scrollPane = new JScrollPane(textPane, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        showImageButton = new JButton("Show Image");
        showImageButton.setEnabled(false);
        decodeButton = new JButton("Decode Stream");
        decodeButton.setEnabled(false);
    }

    /// Shows the table viewer
    final void show(final Frame parentFrame) {

        // Sets textPane Font and edit status
        textPane.setFont(new Font("Monospaced", Font.PLAIN, 12));
        textPane.setEditable(false);

        // Sets scrollPane size
        scrollPane.setPreferredSize(new Dimension(700, 550));

        final JPanel southPanel;
        (southPanel = new JPanel()).setLayout(new BorderLayout());

        // Buttons controlling viewer options
        final JRadioButton hexButton = new JRadioButton("Hex", true);
        final JRadioButton rawButton = new JRadioButton("Raw");

        // Switching mode replays the current selection through the method that loaded it, chosen
        // by objectRefMode.
        final ActionListener modeListener = event -> {
            rawMode = rawButton.isSelected();
            if (objectRefMode) {
                showObject(objectOffset, objectLength, selectedObject);
            } else {
                showRawStream(selectedObject);
            }
        };

        hexButton.addActionListener(modeListener);
        rawButton.addActionListener(modeListener);

        final ButtonGroup modeGroup = new ButtonGroup();
        final JPanel optionsPanel;
        (optionsPanel = new JPanel()).setLayout(new GridBagLayout());
        modeGroup.add(hexButton);
        modeGroup.add(rawButton);

        optionsPanel.add(hexButton);
        optionsPanel.add(rawButton);

        final JCheckBox decodeStringsBox;
        (decodeStringsBox = new JCheckBox("Decode Strings")).addActionListener(event -> {
            decodeStrings = decodeStringsBox.isSelected();
            if (objectRefMode) {
                showObject(objectOffset, objectLength, selectedObject);
            } else {
                showRawStream(selectedObject);
            }
        });
        optionsPanel.add(decodeStringsBox);
        southPanel.add(optionsPanel, BorderLayout.BEFORE_LINE_BEGINS);

        // Buttons that decode streams and display images
        final JPanel buttonsPanel;
        (buttonsPanel = new JPanel()).setLayout(new BorderLayout());
        // Both buttons read selectedObject when clicked, so they act on the last object shown.
        decodeButton.addActionListener(event -> StreamViewer.showStreamDialog(pdfDecoder, this, selectedObject));
        buttonsPanel.add(decodeButton, BorderLayout.BEFORE_LINE_BEGINS);
        showImageButton.addActionListener(event -> ImageViewer.show(pdfDecoder, this, selectedObject));
        buttonsPanel.add(showImageButton, BorderLayout.AFTER_LINE_ENDS);
        southPanel.add(buttonsPanel, BorderLayout.AFTER_LINE_ENDS);

        // JPanel to contain the tablePanel
        final JPanel tablePanel = new JPanel(new GridLayout(0, 1));

        // Gets the xref table data
        final Map<Long, Integer> objects = new LinkedHashMap<>();
        // Object 0 and zero-length objects are skipped. Entries are keyed by offset, so objects
        // sharing an offset leave one row holding the later length. LinkedHashMap keeps the
        // object-number order.
        for (int i = 1; i < xrefSource.getObjectCount(); i++) {
            final int objectLength;
            if ((objectLength = xrefSource.getObjectLength(i)) != 0) {
                objects.put(xrefSource.getOffset(i), objectLength);
            }
        }

        // With no entries, the user sees an error and no window is built.
        if (objects.isEmpty()) {
            LogWriter.logWarning("Cannot find XRef table data");
            JOptionPane.showMessageDialog(parentFrame, "Cannot find XRef table data", "An error has occurred!", JOptionPane.ERROR_MESSAGE);
            return;
        }

        final String[] columns = {"Object Ref", "Offset", "Length"};
        final XRefTableModel model = new XRefTableModel(this, columns, 0);

        // Adds the table data, reading the start of each object to find its reference
        SyncRunner.runLocked(() -> {

            for (final Map.Entry<Long, Integer> entry : objects.entrySet()) {
                final long offset = entry.getKey();
                final int length = entry.getValue();
                final String objectRef = SyncRunner.supplyLocked(() -> {
                    // Up to 64 bytes are read first. The whole object is read only when those
                    // bytes lack obj and the object is longer. Decoding uses the platform default
                    // charset.
                    String lineText = new String(xrefSource.readBytes(offset, Math.min(length, 64)));
                    int objectIndex = lineText.indexOf("obj");
                    if (objectIndex == -1 && length > 64) {
                        lineText = new String(xrefSource.readBytes(offset, length));
                        objectIndex = lineText.indexOf("obj");
                    }
                    if (objectIndex == -1) {
                        return null;
                    }
                    // The text before obj plus R forms the reference, so 12 0 obj << gives 12 0 R.
                    return lineText.substring(0, objectIndex) + "R";
                });

                // Offset and length are stored as decimal text and parsed back when a row is
                // selected; a missing reference shows as ?.
                model.addRow(new String[]{(objectRef == null) ? "?" : objectRef, String.valueOf(offset), String.valueOf(length)});
            }
        });

        final JTable table;
        (table = new JTable(model)).setFont(new Font("Monospaced", Font.PLAIN, 12)); // adds the table with a monospaced font
        // removeColumn hides the length from the view only. The model keeps it at index 2, where
        // the selection action reads it.
        table.removeColumn(table.getColumnModel().getColumn(2)); // removes the length data

        // Values are read from the model. No row sorter is set, so view row numbers match model
        // row numbers.
        final Runnable rowSelected = () -> {

            int selectedRow;
            if ((selectedRow = table.getSelectedRow()) < 0) {
                return;
            }

            try {
                // The model's column 1 is the offset and column 2 the length.
                showObject(Long.parseLong(model.getValueAt(selectedRow, 1).toString()), Integer.parseInt(model.getValueAt(selectedRow, 2).toString()), model.getValueAt(selectedRow, 0).toString());
            } catch (final NumberFormatException ex) {
                // Only when that parse fails is the first column tried, and it is shown only if it
                // scans as an object reference.
                final String objContent = model.getValueAt(selectedRow, 0).toString();
                if (ByteScanner.isRef(objContent.getBytes(StandardCharsets.UTF_8), 0)) {
                    showRawStream(objContent);
                }
            }
        };

        // Adds a mouse listener for single-click actions
        table.addMouseListener(new RunnableClickAdapter(this, rowSelected));

        // Runs the action when the selection changes,
        // whether moved by keyboard or mouse
        table.getSelectionModel().addListSelectionListener(event -> {
            if (!event.getValueIsAdjusting()) {
                rowSelected.run();
            }
        });

        // Column selection changes also rerun the action, so moving between cells of one row
        // reloads it.
        table.getColumnModel().getSelectionModel().addListSelectionListener(event -> {
            if (!event.getValueIsAdjusting()) {
                rowSelected.run();
            }
        });

        // Adds the table to the tablePanel
        tablePanel.add(new JScrollPane(table));

        // Adds the scrollPane and southPanel to the contentPanel
        final JPanel contentPanel;
        (contentPanel = new JPanel()).setLayout(new BorderLayout());
        contentPanel.add(scrollPane, BorderLayout.CENTER);
        contentPanel.add(southPanel, BorderLayout.SOUTH);

        // Adds the tablePanel and scrollPane to a splitpane
        final JSplitPane splitPane;
        (splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, tablePanel, contentPanel)).setDividerLocation(200);
        splitPane.setOneTouchExpandable(false);
        splitPane.setResizeWeight(0.5);
        splitPane.setDividerSize(10);
        // Recommended minimum dimensions for the number of column content to be visible without having to resize
        tablePanel.setMinimumSize(new Dimension(200, 550));
        contentPanel.setMinimumSize(new Dimension(350, 550));

        this.add(splitPane);

        this.setMinimumSize(new Dimension(700, 400));
        this.pack();
        this.setResizable(true);

        this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        this.setLocationRelativeTo(parentFrame);
        this.setVisible(true);
    }

    /// Displays an object's data, read by offset and length, in the text pane
    private void showObject(final long offset, final int length, final String objectName) {

        // Rejects invalid object details
        if (offset == -1 || length == -1) {
            // -1 is the starting value of both fields. A caller passing it leaves the display and
            // stored selection unchanged.
            return;
        }

        // Stores object recognition values for use in button clicks
        objectOffset = offset;
        // The length is stored with the offset so the option listeners can repeat the same read.
        objectLength = length;
        selectedObject = objectName;
        objectRefMode = true;

        // The highlighter receives a lambda, so the bytes are read inside its load call.
        highlighter.load(() -> xrefSource.readBytes(offset, length), textPane, rawMode, decodeStrings);
        // Both resets stop a new object from opening at the previous scroll and caret position.
        scrollPane.getViewport().setViewPosition(new Point(0, 0));
        textPane.setCaretPosition(0);

        // Runs for every object displayed, passing the two buttons the constructor disabled.
        ImageCheckStarter.start(pdfDecoder, objectName, showImageButton, decodeButton);
    }

    /// Loads an object's data, read by its reference, into the text pane via the highlighter
    private void showRawStream(final String objectName) {

        // Reads the object by its reference instead of by offset and length.
        highlighter.load(() -> xrefSource.readObjectData(objectName), textPane, rawMode, decodeStrings);
        scrollPane.getViewport().setViewPosition(new Point(0, 0));
        textPane.setCaretPosition(0);

        // Stores object recognition values for use in button clicks
        selectedObject = objectName;
        // Cleared so later option changes replay this object through showRawStream.
        objectRefMode = false;

        // Runs for every object displayed, with the same two buttons as showObject uses.
        ImageCheckStarter.start(pdfDecoder, objectName, showImageButton, decodeButton);
    }
}
