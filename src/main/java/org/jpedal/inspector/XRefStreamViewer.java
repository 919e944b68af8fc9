/*
 * Opens a window listing the entries decoded from the file's XRef streams, with the selected
 * entry's object data shown beside them. show() walks the resolver's XRef objects and keeps those
 * passing a name-value check. It splits each stream's hex text into rows by its three W widths
 * with buildStreamRows, and numbers the rows with objectRefFor. Selecting a row reads its type
 * field and loads bytes at a file offset through showObject, or a whole object by reference
 * through showRawStream. Both paths use the shared highlighter and record the selection so the
 * option controls and buttons act on it.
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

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
import javax.swing.table.DefaultTableModel;

import org.jpedal.bytes.LogWriter;
import org.jpedal.pdf.parser.ByteScanner;

/// XRef stream viewer for XRef streams
final class XRefStreamViewer extends JFrame {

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

    /**
     * Only prepares the components; the window is assembled and shown by show(). Both buttons
     * start disabled, and ImageCheckStarter is handed them each time an object is displayed.
     */
    XRefStreamViewer(final org.jpedal.reader.ResourceCache pdfDecoder) {

        super("XRef Stream Viewer");

        this.pdfDecoder = pdfDecoder;
        xrefSource = pdfDecoder.getResolver();
        // A single highlighter, bound to the resolver, renders every object this window displays.
        highlighter = new ObjectHighlighter(xrefSource);

        textPane = new JTextPane();
        scrollPane = new JScrollPane(textPane, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

        showImageButton = new JButton("Show Image");
        showImageButton.setEnabled(false);
        decodeButton = new JButton("Decode Stream");
        decodeButton.setEnabled(false);
    }

    /// Shows the stream viewer
    final void show(final Frame parentFrame) {

        // Sets textPane Font and edit status
        textPane.setFont(new Font("Monospaced", Font.PLAIN, 12));
        textPane.setEditable(false);

        // Sets scrollPane size
        scrollPane.setPreferredSize(new Dimension(700, 550));

        final JPanel southPanel;
        (southPanel = new JPanel()).setLayout(new BorderLayout());

        // Buttons controlling the viewer options
        final JRadioButton hexButton = new JRadioButton("Hex", true);
        final JRadioButton rawButton = new JRadioButton("Raw");

        // Switching mode replays the current selection through the method that loaded it, chosen
        // by objectRefMode. This reuses the stored offset and length, or the stored reference.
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
            // Replays the current selection the same way the mode listener does, now with the new
            // decodeStrings flag.
            decodeStrings = decodeStringsBox.isSelected();
            if (objectRefMode) {
                showObject(objectOffset, objectLength, selectedObject);
            } else {
                showRawStream(selectedObject);
            }
        });
        optionsPanel.add(decodeStringsBox);
        southPanel.add(optionsPanel, BorderLayout.BEFORE_LINE_BEGINS);

        // Buttons different from the ones above
        final JPanel buttonsPanel;
        (buttonsPanel = new JPanel()).setLayout(new BorderLayout());
        // Both buttons read selectedObject when clicked, not when created, so they always act on
        // the last object shown.
        decodeButton.addActionListener(event -> StreamViewer.showStreamDialog(pdfDecoder, this, selectedObject));
        buttonsPanel.add(decodeButton, BorderLayout.BEFORE_LINE_BEGINS);
        showImageButton.addActionListener(event -> ImageViewer.show(pdfDecoder, this, selectedObject));
        buttonsPanel.add(showImageButton, BorderLayout.AFTER_LINE_ENDS);
        southPanel.add(buttonsPanel, BorderLayout.AFTER_LINE_ENDS);

        // JPanel to contain the tablePanel
        final JPanel tablePanel = new JPanel(new GridLayout(0, 1));

        final List<org.jpedal.objects.dictionary.PageInfo> objectsList;
        // A null or empty list falls to the else branch at the end, which returns before any
        // window is built.
        if ((objectsList = xrefSource.getXRefObjects()) != null && !objectsList.isEmpty()) {
            final String[] columns = {"Object Ref", "Field 1", "Field 2", "Field 3"};
            final DefaultTableModel model = new NonEditableTableModel(this, columns, 0);

            for (final org.jpedal.objects.dictionary.PageInfo streamInfo : objectsList) {

                // Only entries that pass this name-value check become table sections; null entries
                // and all others are skipped.
                if (streamInfo == null || streamInfo.getConstant(608780341) != 673330486) {
                    continue;
                }

                final int[] W;
                // Rows are cut by exactly three widths to match the three field columns. A stream
                // with any other count is logged and left out.
                if ((W = streamInfo.getIntArray(39)).length != 3) {
                    LogWriter.logWarning("Incorrect W array size for " + streamInfo.getObjectRef());
                    continue;
                }

                // Without an index array, the entries are numbered from 0 in one range that never
                // runs out.
                final int[] indexArray = Objects.requireNonNullElse(streamInfo.getIntArray(1043608929), new int[]{0, Integer.MAX_VALUE});
                // The stream bytes become hex text, two characters per byte, which buildStreamRows
                // then splits into fields.
                final List<String[]> rowList = buildStreamRows(org.jpedal.bytes.HexUtils.toHexString(streamInfo.getBytes()), W, indexArray);

                // A header row with the stream's own reference precedes its entries. Selecting it
                // makes the hex parse of "-" fail, and the catch below then shows the stream
                // itself.
                model.addRow(new String[]{streamInfo.getObjectRef(), "-", "-", "-"});
                for (final String[] row : rowList) {
                    model.addRow(row);
                }
            }

            final JTable table;
            (table = new JTable(model)).setFont(new Font("Monospaced", Font.PLAIN, 12));

            // This runs for clicks and for selection changes, so one user action can run it more
            // than once. Each run reloads the row's object.
            final Runnable rowSelected = () -> {

                int selectedRow;
                if ((selectedRow = table.getSelectedRow()) < 0) {
                    return;
                }

                // The first field, read as hex, picks the action. Any type other than 0, 1 or 2
                // leaves the text pane unchanged.
                final String typeText = table.getValueAt(selectedRow, 1).toString();
                try {
                    switch (Integer.parseInt(typeText, 16)) {
                        // A type 0 row has nothing to load, so the pane is cleared.
                        case 0 -> textPane.setText("");
                        case 1 -> {
                            final String value2 = table.getValueAt(selectedRow, 2).toString();
                            // For type 1, the second field in hex is a byte position. The 32 bytes
                            // read there are scanned past whitespace for the object number and
                            // generation that open the object.
                            final long offset = Long.parseLong(value2, 16);
                            final int[] ref = SyncRunner.supplyLocked(() -> {
                                final byte[] data = xrefSource.readBytes(offset, 32);
                                final int pointer = ByteScanner.skipSpaces(data, 0);
                                return ByteScanner.readObjectRef(data, pointer);
                            });
                            // The length is looked up by the object number just read, and a length
                            // of -1 makes showObject return without any change. The reference uses
                            // the parsed pair, so 7 and 0 give 7 0 R.
                            showObject(offset, xrefSource.getObjectLength(ref[0]), ref[0] + " " + ref[1] + " R");
                        }
                        case 2 -> {
                            final String value2 = table.getValueAt(selectedRow, 2).toString();
                            // For type 2, the second and third fields, both hex, go to
                            // getCompressedObjectNumber. Its result is shown as a generation-0
                            // reference through showRawStream.
                            final int parentObjNum = Integer.parseInt(value2, 16);
                            final String value3 = table.getValueAt(selectedRow, 3).toString();
                            final int index = Integer.parseInt(value3, 16);
                            final int objectNumber = SyncRunner.supplyLocked(() -> xrefSource.getCompressedObjectNumber(parentObjNum, index));
                            showRawStream(objectNumber + " 0 R");
                        }
                    }
                } catch (final NumberFormatException ex) {
                    // Reached for header rows, whose dash fields don't parse. The first column is
                    // shown only when it scans as an object reference.
                    final String objContent = table.getValueAt(selectedRow, 0).toString();
                    if (ByteScanner.isRef(objContent.getBytes(StandardCharsets.UTF_8), 0)) {
                        showRawStream(objContent);
                    }
                }
            };

            // Adds a mouse listener for single-click actions
            table.addMouseListener(new RunOnClickAdapter(this, rowSelected));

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

            // Adjust the size and add the viewer
            tablePanel.add(new JScrollPane(table));

        } else {
            // With nothing to list, the user is told, and the frame is never packed or shown.
            LogWriter.logWarning("Cannot find XRef stream data");
            JOptionPane.showMessageDialog(parentFrame, "Cannot find XRef stream data", "XRef stream not present in file", JOptionPane.INFORMATION_MESSAGE);
            return;
        }

        // Adds the scrollPane and southPanel to the contentPanel
        final JPanel contentPanel;
        (contentPanel = new JPanel()).setLayout(new BorderLayout());
        contentPanel.add(scrollPane, BorderLayout.CENTER);
        contentPanel.add(southPanel, BorderLayout.SOUTH);

        // Adds the tablePanel and scrollPane to a splitpane
        final JSplitPane splitPane;
        (splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, tablePanel, contentPanel)).setDividerLocation(500);
        splitPane.setOneTouchExpandable(false);
        splitPane.setResizeWeight(0.5);
        splitPane.setDividerSize(10);
        // Recommended minimum dimensions for the number of column content to be visible without having to resize
        tablePanel.setMinimumSize(new Dimension(350, 550));
        contentPanel.setMinimumSize(new Dimension(350, 550));

        this.add(splitPane);

        this.setMinimumSize(new Dimension(700, 400));
        this.pack();
        this.setResizable(true);

        this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        this.setLocationRelativeTo(parentFrame);
        this.setVisible(true);
    }

    /// Builds stream rows from the XRef stream text and field widths
    private static List<String[]> buildStreamRows(final String streamData, final int[] W, final int[] indexArray) {

        // Walks the hex text two characters, or one byte, at a time. It fills the current field
        // until it holds W[field] bytes and closes a row after the sum of W bytes. Example: W =
        // [1, 2, 1] and text 01000A00 give one row with fields 01, 000A and 00. Bytes that don't
        // fill a whole row, and a trailing odd character, are dropped.
        final List<String[]> rowList = new ArrayList<>();
        final int totalWidth = Arrays.stream(W).sum();
        final StringBuilder[] fields = new StringBuilder[W.length];
        for (int i = 0; i < fields.length; i++) {
            fields[i] = new StringBuilder();
        }

        int charPos = 0;
        int bytePos = 0;
        int fieldIndex = 0;
        int bytesInField = W[0];

        while (charPos + 1 < streamData.length()) {
            // A zero width (allowed by the PDF spec) leaves its field empty.
            while (bytesInField == 0 && fieldIndex + 1 < fields.length) {
                bytesInField = W[++fieldIndex];
            }
            fields[fieldIndex].append(streamData.charAt(charPos)).append(streamData.charAt(charPos + 1));
            charPos += 2;
            bytePos++;
            bytesInField--;

            // When the last field fills, the index runs past the end and bytesInField stays 0.
            // With positive widths that happens on the byte that completes the row, which the
            // check below resets.
            if (bytesInField == 0 && ++fieldIndex < fields.length) {
                bytesInField = W[fieldIndex];
            }

            if (bytePos == totalWidth) {
                final String[] row = new String[fields.length + 1];
                // rowList is local, so numbering restarts for each stream and its n-th row gets
                // the n-th object of that stream's index ranges.
                row[0] = objectRefFor(indexArray, rowList.size());
                for (int i = 0; i < fields.length; i++) {
                    row[i + 1] = fields[i].toString();
                    fields[i].setLength(0);
                }
                rowList.add(row);
                fieldIndex = 0;
                bytesInField = W[0];
                bytePos = 0;
            }
        }

        return rowList;
    }

    /// Returns the object reference string for the given entry index within the XRef
    /// stream index array, e.g. index 3 in the range starting at object 10 gives "13 0 R"
    private static String objectRefFor(final int[] indexArray, int entryIndex) {

        // indexArray holds pairs of a first object number and a count. Example: [10, 5, 20, 3]
        // with entryIndex 6 skips the first range (6 >= 5, leaving 1) and returns 21 0 R. The
        // generation is always written as 0.
        for (int i = 0; i + 1 < indexArray.length; i += 2) {
            final int range = indexArray[i + 1];
            if (entryIndex < range) {
                return indexArray[i] + entryIndex + " 0 R";
            }
            entryIndex -= range;
        }
        // An entry beyond every range gets ?, and a lone last value with no count after it is
        // ignored.
        return "?";
    }

    /// Displays an object's data, read by offset and length, in the text pane
    private void showObject(final long offset, final int length, final String objectName) {

        // Rejects invalid object details
        if (offset == -1 || length == -1) {
            // -1 is the starting value of both fields. A caller passing it leaves the display and
            // the stored selection as they were.
            return;
        }

        // Stores object recognition values for use in button clicks
        objectOffset = offset;
        // Storing the length with the offset lets the option listeners replay this exact read.
        objectLength = length;
        selectedObject = objectName;
        objectRefMode = true;

        // The highlighter receives a lambda rather than bytes, so the read happens inside its load
        // call.
        highlighter.load(() -> xrefSource.readBytes(offset, length), textPane, rawMode, decodeStrings);
        // Both resets stop a new object from opening at the previous object's scroll and caret
        // position.
        scrollPane.getViewport().setViewPosition(new Point(0, 0));
        textPane.setCaretPosition(0);

        // Runs for every object displayed, passing the two buttons the constructor disabled.
        ImageCheckStarter.start(pdfDecoder, objectName, showImageButton, decodeButton);
    }

    /// Loads an object's data, read by its reference, into the text pane via the highlighter
    private void showRawStream(final String objectName) {

        // Reads by reference instead of by offset. This path serves compressed entries and stream
        // header rows.
        highlighter.load(() -> xrefSource.readObjectData(objectName), textPane, rawMode, decodeStrings);
        scrollPane.getViewport().setViewPosition(new Point(0, 0));
        textPane.setCaretPosition(0);

        // Stores object recognition values for use in button clicks
        selectedObject = objectName;
        // Cleared so the option listeners replay this object through showRawStream rather than the
        // last offset read.
        objectRefMode = false;

        ImageCheckStarter.start(pdfDecoder, objectName, showImageButton, decodeButton);
    }
}
