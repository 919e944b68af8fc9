/*
 * Shows a PDF file's object graph as a tree on the left and the selected object's bytes on the
 * right. show() reads the Info and Root dictionaries inside SyncRunner.runLocked.
 * buildDictionaryNode walks each dictionary's fields by reflection and recurses through
 * buildKeyPairs, the array builders, buildRefValue and resolveObject into referenced objects,
 * building a TreeNodeData hierarchy before any Swing node exists. visitedRefs holds the object ids
 * on the current recursion path, so reference cycles are cut. Selecting a node that carries a
 * reference stores it in selectedRef and passes its bytes to decodeRunner; the mode controls
 * redisplay that ref and the two buttons open other viewers on it.
 */
package org.jpedal.inspector;

import app.image.ImageUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.ScrollPaneConstants;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;

import org.jpedal.reader.PdfResolver;
import org.jpedal.reader.ResourceCache;
import org.jpedal.pdf.parser.ByteScanner;
import org.jpedal.io.parser.StreamParser;
import org.jpedal.objects.dictionary.KeyPairIterator;
import org.jpedal.objects.dictionary.ObjectUtils;
import org.jpedal.objects.dictionary.PageInfo;
import org.jpedal.objects.dictionary.PdfArray;
import org.jpedal.objects.dictionary.StringPageInfo;
import org.jpedal.bytes.LogWriter;

/**
 * Opens a tree view of the PDF structure
 */
final class ObjectsTreeViewer extends JFrame {

    /**
     * Cache passed in by the caller. Every dictionary that buildDictionaryNode visits is
     * registered here, and it is also handed to the stream, image and image-check helpers.
     */
    private final ResourceCache objectStore;
    /**
     * Obtained once from objectStore in the constructor. It is the single source of object bytes
     * and decoded objects for every builder in this class.
     */
    private final PdfResolver fileReader;
    private final String fileName;
    private final JTextPane textPane;
    /**
     * Wraps textPane. The selection listener resets its viewport to the top after each new
     * display.
     */
    private final JScrollPane textScroll;

    /**
     * Field names excluded from the reflective walk in buildDictionaryNode. It is an immutable
     * singleton, so adding a name means changing the constructor.
     */
    private final Set skipKeys;

    /**
     * True while the Raw radio button is selected. It starts false, matching the Hex button being
     * selected first, and is passed to decodeRunner on every display.
     */
    private boolean rawMode;
    /**
     * Mirrors the Decode Strings checkbox. A local variable in show() has the same name, which is
     * why the listener writes it through this.
     */
    private boolean decodeStrings;
    /**
     * Reference of the last selected node that carried one, and null until such a node is chosen.
     * It is not cleared when a node without a reference is selected, so a later mode change
     * redisplays the previous object.
     */
    private String selectedRef;
    /**
     * Stack of object ids currently being expanded by buildDictionaryNode, pushed on entry and
     * popped on exit. It is a raw Deque holding boxed Integers, which is why the pop is cast to
     * Integer.
     */
    private final Deque visitedRefs;
    /**
     * Built over fileReader. Each display passes it a lambda that yields the bytes, together with
     * the target pane and the current mode flags.
     */
    private final ObjectHighlighter decodeRunner;
    /**
     * Created disabled in the constructor and wired in show(). After that, the selection listener
     * and ImageCheckStarter switch it on and off.
     */
    private JButton showImageButton;
    private JButton decodeStreamButton;

    /**
     * Initialise all the required variables
     * @param fileName holds the name of the pdf file to be decoded
     * @param objectStore holds the objects in the pdf file
     */
    ObjectsTreeViewer(final String fileName, final ResourceCache objectStore) {

        super("Objects Tree Viewer");
        this.fileName = fileName;
        this.objectStore = objectStore;
        // Must run before decodeRunner is built on the next line, because the fileReader field is
        // passed into it.
        fileReader = objectStore.getResolver();
        decodeRunner = new ObjectHighlighter(fileReader);
        textPane = new JTextPane();
        textScroll = new JScrollPane(textPane, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        // Only the "CS" field is ever skipped. Every other field goes through the type lookup in
        // buildDictionaryNode.
        skipKeys = Collections.singleton("CS");
        visitedRefs = new ArrayDeque<>();

        // Both buttons start disabled because nothing is selected when the window opens.
        showImageButton = new JButton("Show Image");
        showImageButton.setEnabled(false);

        decodeStreamButton = new JButton("Decode Stream");
        decodeStreamButton.setEnabled(false);
    }

    /**
     * Build and show the frame for the ObjectsTreeViewer
     * @param parent A reference to the parent frame
     */
    final void show(final Frame parent) {

        //Create the text panel
        textPane.setFont(new Font("Monospaced", Font.PLAIN, 12));
        // The pane is only a display target, so user edits are blocked.
        textPane.setEditable(false);
        textScroll.setPreferredSize(new Dimension(700, 550));

        //Create the options panel. This holds buttons to select the Raw or Hex view mode,
        //as well as a button to decode the objects streams and images.
        JPanel optionsPanel = new JPanel();
        optionsPanel.setLayout(new BorderLayout());

        // Hex starts selected so the radio group agrees with the initial false value of rawMode.
        final JRadioButton hexModeButton = new JRadioButton("Hex", true);
        final JRadioButton rawModeButton = new JRadioButton("Raw");

        // One listener serves both radios. It reads the Raw button's state, so rawMode is correct
        // whichever button fired, and then redisplays the current selection in the new mode.
        java.awt.event.ActionListener actionListener = e -> {
            rawMode = rawModeButton.isSelected();
            showDecodedStream(selectedRef);
        };

        hexModeButton.addActionListener(actionListener);
        rawModeButton.addActionListener(actionListener);

        // The group makes Hex and Raw mutually exclusive, so exactly one of them is selected at
        // any time.
        ButtonGroup group = new ButtonGroup();

        final JPanel radioPanel = new JPanel();
        radioPanel.setLayout(new GridBagLayout());

        group.add(hexModeButton);
        group.add(rawModeButton);
        radioPanel.add(hexModeButton);
        radioPanel.add(rawModeButton);

        final JCheckBox decodeStrings =new JCheckBox("Decode Strings");

        // The listener copies the checkbox state into the field before redisplaying, so the next
        // decodeRunner call sees the new flag.
        decodeStrings.addActionListener(e -> {
            this.decodeStrings = decodeStrings.isSelected();
            showDecodedStream(selectedRef);
        });

        radioPanel.add(decodeStrings);

        optionsPanel.add(radioPanel, BorderLayout.LINE_START);

        JPanel buttonPanel = new JPanel(new BorderLayout());

        // The stream and image buttons read selectedRef when clicked, not when the listener is
        // created, so they always act on the latest selection.
        decodeStreamButton.addActionListener(e -> StreamViewer.showStreamDialog(objectStore, this, selectedRef));

        buttonPanel.add(decodeStreamButton, BorderLayout.LINE_START);

        showImageButton.addActionListener(e -> ImageViewer.show(objectStore, this, selectedRef));

        buttonPanel.add(showImageButton, BorderLayout.LINE_END);

        optionsPanel.add(buttonPanel, BorderLayout.LINE_END);

        //Create the tree panel
        JPanel treePanel = new JPanel(new GridLayout(0, 1));

        JScrollPane treeScroll = new JScrollPane(treePanel);
        // Small unit increments give fine-grained scrolling through deep trees with long labels.
        treeScroll.getVerticalScrollBar().setUnitIncrement(6);
        treeScroll.getHorizontalScrollBar().setUnitIncrement(2);
        treeScroll.setPreferredSize(new Dimension(1000, 550));

        // Read the Info and Root dictionaries inside SyncRunner
        TreeNodeData rootNodeData = new TreeNodeData(new NodeValue(fileName, null));

        // The whole recursive build for Info and Root runs inside this lock. Info is optional and
        // is skipped when null, while Root is always added, so the root node has one or two
        // children.
        SyncRunner.runLocked(() -> {
            final PageInfo info = fileReader.getInfoObject();
            if (info != null) {
                rootNodeData.addChild(buildDictionaryNode("Info", info));
            }
            rootNodeData.addChild(buildDictionaryNode("Root", fileReader.getRootObject()));
        });

        // Only the direct children of rootNodeData are wrapped as Swing nodes here. The deeper
        // TreeNodeData levels stay inside their parents' child lists.
        final DefaultMutableTreeNode rootNode = new DefaultMutableTreeNode(rootNodeData);
        // The children are inserted through the model, not directly on the node, so the model is
        // created first.
        NodeTreeModel treeModel = new NodeTreeModel(rootNode);

        // Add the children of the root node
        refreshChildren(rootNode, treeModel);

        //Add the root object to a JTree, and handle what happens when a node
        //is selected.
        final JTree tree = new JTree(treeModel);

        //triggered each time the node is expanded
        tree.addTreeWillExpandListener(new TreeExpandListener(this, treeModel));

        // On selection, nodes with a reference are decoded and displayed; other nodes show their
        // stored text.
        tree.addTreeSelectionListener(e -> {
            DefaultMutableTreeNode selectedNode = (DefaultMutableTreeNode) tree.getLastSelectedPathComponent();
            // The selection can be cleared, for example when the tree is reset, so a null node is
            // ignored.
            if (selectedNode == null) {
                return;
            }

            TreeNodeData nodeData = (TreeNodeData) selectedNode.getUserObject();

            // When the user selects a node, display the corresponding decompressed PDF data associated with that node
            if (((NodeValue) nodeData.userObject).ref != null) {
                selectedRef = ((NodeValue) nodeData.userObject).ref;
                showDecodedStream(selectedRef);
            } else {
                textPane.setText(((NodeValue) nodeData.userObject).text);
                showImageButton.setEnabled(false);
                decodeStreamButton.setEnabled(false);
            }

            // Scroll to top
            textScroll.getViewport().setViewPosition(new Point(0, 0));
            // The caret is moved to the start as well as the viewport, so the pane does not scroll
            // back to a caret left further down.
            textPane.setCaretPosition(0);
        });

        //Add the tree to the tree panel
        treePanel.add(tree);

        //Handle the right side of the frame ------------------------------------------

        final JPanel rightPanel = new JPanel();
        rightPanel.setLayout(new BorderLayout());

        //Add textpane to the rightPanel
        rightPanel.add(textScroll, BorderLayout.CENTER);
        rightPanel.add(optionsPanel, BorderLayout.SOUTH);

        // The tree goes on the left and the text with its options panel on the right.
        JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treeScroll, rightPanel);
        splitPane.setDividerLocation(600);
        splitPane.setOneTouchExpandable(false);
        // Extra width from resizing is shared equally, while setDividerLocation fixes only the
        // starting split.
        splitPane.setResizeWeight(0.5); // Object tree 50%, right panel 50%
        splitPane.setDividerSize(10);

        // These minimums stop the divider from squeezing either side below 350 pixels.
        treeScroll.setMinimumSize(new Dimension(350, 550));
        rightPanel.setMinimumSize(new Dimension(350, 550));

        add(splitPane);

        setMinimumSize(new Dimension(750, 400));
        // pack() sizes the frame from the preferred sizes set above. The 750 by 400 minimum still
        // applies afterwards.
        pack();
        setResizable(true);
        // Closing this window disposes only this frame and leaves the parent running.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

        setLocationRelativeTo(parent);
        setVisible(true);
    }

    /**
     * Decompress the selected object stream and display its PDF data
     * @param ref holds the reference of the selected object stream
     */
    private void showDecodedStream(String ref) {

        // Until a node with a reference has been selected there is nothing to show, so a mode
        // change before that only records the new flags.
        if (ref == null) {
            return;
        }

        // The bytes are produced by the lambda passed to decodeRunner. The lambda captures ref,
        // and rawMode and decodeStrings are read at the moment of this call.
        decodeRunner.load(() -> {
            //Get the PDF data from the selected object stream
            byte[] streamData = fileReader.getObjectBytes(ref);
            // An object that is not in the file has no bytes, which the loader reports.
            if (streamData == null) {
                return null;
            }

            // Marker that the scan below searches for. Its six bytes are why the copy length is
            // start + 6.
            byte[] endobjBytes = {'e', 'n', 'd', 'o', 'b', 'j'};

            //Find the position of the last 'endobj'
            int start = -1;
            // Scans backwards from the last position where six bytes fit and stops at the first
            // match, so start is the last occurrence. For example, 20 bytes ending in the marker
            // match at pos 14. Data shorter than six bytes starts pos below zero, the loop never
            // runs, and start stays -1.
            for (int pos = streamData.length - endobjBytes.length; pos >= 0 && start == -1; pos--) {
                boolean matches = true;
                for (int index = 0; index < endobjBytes.length; index++) {
                    if (streamData[pos + index] != endobjBytes[index]) {
                        matches = false;
                        break;
                    }
                }
                if (matches) {
                    start = pos;
                }
            }

            // Without a marker, the bytes are displayed unchanged.
            if (start == -1) {
                return streamData;
            }

            //Drop everything after the last 'endobj'
            byte[] newBytes = new byte[start + 6];
            System.arraycopy(streamData, 0, newBytes, 0, start + 6);

            return newBytes;
        }, textPane, rawMode, decodeStrings);

        // Runs on every display, including mode changes, so the two buttons always reflect the
        // displayed ref.
        ImageCheckStarter.start(objectStore, ref, showImageButton, decodeStreamButton);
    }

    /**
     * Build a tree node for a dictionary object and its entries
     * @param keyName holds the key of the dictionary, or null
     * @param dictObject holds the object to be displayed
     * @return a node holding the dictionary and its entries as children
     */
    private TreeNodeData buildDictionaryNode(final String keyName, PageInfo dictObject) {

        // Registration happens before the cycle check, so a dictionary reached again inside a
        // cycle is still registered.
        objectStore.cacheObject(dictObject);

        // The object ref serves as both the label text and the node's reference, so selecting the
        // node displays this dictionary's bytes.
        String type = dictObject.getObjectRef();
        // A result of -1 means no value is stored for this key. The label then falls back to the
        // name of the object's own type constant.
        int subType = dictObject.getConstant(608780341);

        String subTypeText;

        if (subType == -1) {
            subTypeText = ObjectUtils.constantToName(dictObject.getObjectType());
        } else {
            subTypeText = ObjectUtils.constantToName(subType);
        }

        String userData;

        // A nested dictionary found through an array or reference gets a null keyName and a label
        // that starts with its ref. A keyed entry gets a label like "/Info: <ref> -> Dictionary of
        // type: /<name>".
        if (keyName == null) {
            userData = type + " -> Dictionary of type: /" + subTypeText;
        } else {
            userData = "/" + keyName + ": " + type + " -> Dictionary of type: /" + subTypeText;
        }

        final TreeNodeData nameNode = new TreeNodeData(new NodeValue(userData, type));

        // This id, not the ref string, is what the cycle stack compares.
        final int ref = dictObject.getObjectId();

        // Check for circular references, and stop recursing if so.
        // Does extra traversal, but without significant recomputation.
        if (visitedRefs.contains(ref)) {
            return nameNode;
        }

        // The id is pushed before the fields are walked and popped at the end, so the stack holds
        // only ancestors on the current path. An object reached through two separate branches is
        // built twice; only a true cycle is cut.
        visitedRefs.push(ref);

        // Gather all declared fields from this class and ALL its superclasses
        // so that inherited fields are reachable via field.get()
        java.util.Map<String, Field> fieldMap = new java.util.TreeMap<>();
        // Walks up the class chain to Object. putIfAbsent keeps the most-derived field when names
        // clash, and the TreeMap sorts the children alphabetically by field name.
        for (Class<?> c = dictObject.getClass(); c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                fieldMap.putIfAbsent(f.getName(), f);
            }
        }
        List<Field> allFields = new java.util.ArrayList<>(fieldMap.values());

        for (Field field : allFields) {
            // Needed so that field.get in the fallback branch can read private fields.
            field.setAccessible(true);

            final String key = field.getName();

            if (ObjectUtils.isInternalField(key) || skipKeys.contains(key)) {
                continue; //Skip keys we don't need
            }

            // The field name's bytes are turned into the integer key that every typed getter and
            // ObjectUtils lookup below uses.
            final int pdfKey = ObjectUtils.getIntKey(0, key.getBytes().length, key.getBytes());

            // The value category depends on both the key and the owning object's type, so the same
            // field name can be handled differently in different dictionaries.
            final int type2 = ObjectUtils.getKeyType(pdfKey, dictObject.getObjectType());

            if (type2 == -1) {
                continue; //Ignore unrecognised fields
            }

            // Each case reads the value through the getter that matches the category and adds
            // either a leaf or a subtree. A case that finds nothing adds no child.
            switch (type2) {
                case ObjectUtils.DICTIONARY:
                case 5:
                    final PageInfo decodeObject = dictObject.getDict(pdfKey);

                    // Dictionaries whose status is 0 are left out of the tree.
                    if (decodeObject != null && decodeObject.getStatus() != 0) {
                        nameNode.addChild(buildDictionaryNode(key, decodeObject));
                    }
                    break;

                case ObjectUtils.KEY_PAIRS:
                    final PageInfo decodeObject2 = dictObject.getDict(pdfKey);

                    if (decodeObject2 != null && decodeObject2.getStatus() != 0) {
                        // Key-pair dictionaries get their own builder. It needs the owning
                        // dictionary to resolve the types of referenced members.
                        nameNode.addChild(buildKeyPairs(key, decodeObject2, dictObject));
                    }
                    break;

                case 3:
                    // This one key is read back as a name string. Every other key in this category
                    // is stored as a constant and converted with constantToName.
                    if (pdfKey == 1147962727) {
                        // Subtype is read as a name
                        final String subtypeVal = dictObject.getName(1147962727);
                        // A missing value or the text "Unknown" adds no child.
                        if (subtypeVal != null && !"Unknown".equals(subtypeVal)) {
                            nameNode.addChild(new NodeValue("/Subtype: " + subtypeVal, null));
                        }
                    } else {
                        // Other names are stored as an integer constant
                        final int nameValue = dictObject.getConstant(pdfKey);
                        final String nameText = ObjectUtils.constantToName(nameValue);

                        if (nameText != null && !"Unknown".equals(nameText)) {
                            nameNode.addChild(new NodeValue("/" + key + ": " + nameText, null));
                        }
                    }
                    break;

                case 8:
                    // Booleans are always shown, including false.
                    boolean booleanValue = dictObject.getBoolean(pdfKey);
                    nameNode.addChild(new NodeValue("/" + key + ": " + booleanValue, null));
                    break;

                case 4:
                    final String strValue = dictObject.getTextString(pdfKey);

                    // Null and empty strings are left out.
                    if (strValue != null && !strValue.isEmpty()) {
                        nameNode.addChild(new NodeValue("/" + key + ": " + strValue, null));
                    }
                    break;

                case 6:
                    int intVal = dictObject.getInt(pdfKey);

                    // A negative int is hidden unless isAlwaysShown allows it. For example, -1 is
                    // hidden and 0 is shown. The float and long cases below need a value above 0,
                    // so 0 is hidden there.
                    if (ObjectUtils.isAlwaysShown(pdfKey) || intVal >= 0) {
                        nameNode.addChild(new NodeValue("/" + key + ": " + intVal, null));
                    }
                    break;

                case 7:
                    float floatVal = dictObject.getFloat(pdfKey);

                    if (ObjectUtils.isAlwaysShown(pdfKey) || floatVal > 0) {
                        nameNode.addChild(new NodeValue("/" + key + ": " + floatVal, null));
                    }
                    break;

                case 46:
                    long longVal = dictObject.getLong(pdfKey);

                    if (ObjectUtils.isAlwaysShown(pdfKey) || longVal > 0) {
                        nameNode.addChild(new NodeValue("/" + key + ": " + longVal, null));
                    }
                    break;

                case 9:
                    final int[] intArray = dictObject.getIntArray(pdfKey);

                    // A null array adds nothing, but an empty one still gets an "Array" node with
                    // no children. The same holds for the float, boolean, double and object arrays
                    // below.
                    if (intArray != null) {
                        nameNode.addChild(buildIntArray(key, intArray));
                    }
                    break;

                case 10:
                    final float[] floatArray = dictObject.getFloatArray(pdfKey);

                    if (floatArray != null) {
                        nameNode.addChild(buildFloatArray(key, floatArray));
                    }
                    break;

                case 12:
                    final boolean[] booleanArray = dictObject.getBooleanArray(pdfKey);

                    if (booleanArray != null) {
                        nameNode.addChild(buildBooleanArray(key, booleanArray));
                    }
                    break;

                case 16:
                    final double[] doubleArray = dictObject.getDoubleArray(pdfKey);

                    if (doubleArray != null) {
                        nameNode.addChild(buildDoubleArray(key, doubleArray));
                    }
                    break;

                case 22:
                    final Object[] objArray = dictObject.getObjectArray(pdfKey);

                    if (objArray != null) {
                        nameNode.addChild(buildObjectArray(key, pdfKey, objArray));
                    }
                    break;

                case ObjectUtils.PDF_ARRAY:
                    PdfArray array = dictObject.getArray(pdfKey);

                    if (array != null) {
                        // A PdfArray with no tokens is left out entirely.
                        if (array.getTokenCount() != 0) {
                            nameNode.addChild(buildArrayObject(key, array, dictObject));
                        }
                    }
                    break;

				case 20:
					byte[][] refArray = dictObject.getRefArray(pdfKey);
					if (refArray != null) {
						// The element type for references in this array comes from the key name.
						// The stream array below derives it from each referenced object's bytes.
						nameNode.addChild(buildByteArrayRefs(key, refArray, dictObject));
					}
					break;

				case ObjectUtils.STREAM_ARRAY:
					byte[][] streamArray = dictObject.getStreamArray(pdfKey); // Get stream array
					if (streamArray != null) {
						nameNode.addChild(buildStreamArray(key, streamArray, dictObject));
					}
					break;

				case 25:
					final String stringValue = dictObject.getStringValue(pdfKey);

					if (stringValue != null && !stringValue.isEmpty()) {
						nameNode.addChild(new NodeValue("/" + key + ": " + stringValue, null));
					}
					break;

				case 30:
					// Try to get the value as a name first
					String val = dictObject.getName(pdfKey);

					//Otherwise look up the name from its constant
					if (val != null && !val.isEmpty()) {
						nameNode.addChild(new NodeValue("/" + key + ": /" + val, null));
					} else {
	                    val = ObjectUtils.constantToName(dictObject.getConstant(pdfKey));
						if (val != null && !"Unknown".equals(val) && !val.isEmpty()) {
							nameNode.addChild(new NodeValue("/" + key + ": /" + val, null));
						}
					}
					break;

                // Value can be held in several forms, so read it through each accessor and then from the field
                case 40:
                    dictObject.getBoolean(pdfKey);
                    dictObject.getBooleanArray(pdfKey);
                    dictObject.getRawValue(pdfKey);
                    dictObject.getDict(pdfKey);
                    dictObject.getDoubleArray(pdfKey);
                    dictObject.getFloatArray(pdfKey);
                    dictObject.getFloat(pdfKey);
                    dictObject.getInt(pdfKey);
                    dictObject.getIntArray(pdfKey);
                    dictObject.getStreamArray(pdfKey);
                    dictObject.getLong(pdfKey);
                    dictObject.getArray(pdfKey);
                    dictObject.getName(pdfKey);
                    dictObject.getObjectArray(pdfKey);
                    dictObject.getRefArray(pdfKey);
                    dictObject.getTextString(pdfKey);
                    dictObject.getParameterConstant(pdfKey, 2);
                    dictObject.getStringValue(pdfKey);

                    Object object;
                    try {
                        // After the accessor calls, the value is read straight from the field. An
                        // access failure is logged and only this field is skipped.
                        object = field.get(dictObject);
                    } catch (IllegalAccessException e) {
                        LogWriter.logErrorWithCause(e, "Exception: " + e.getMessage());
                        continue;
                    }

                    // A non-null value is converted by its runtime type. A null value falls back
                    // to fixed lookups for three keys only; any other key adds nothing.
                    if (object != null) {
                        addFieldValue(nameNode, key, pdfKey, object); //If a reference array, process that.
                    } else {
                        switch (key) {
                            // buildArrayObject accepts a null array and returns an empty "Array"
                            // node, so /D is always added here.
                            case "D" -> nameNode.addChild(buildArrayObject(key, dictObject.getArray(20), dictObject));
                            case "H" -> nameNode.addChild(new NodeValue("/H: " + dictObject.getBoolean(24), null));
                            case "JS" -> {
                                String jsString = dictObject.getStringValue(6691);
                                if (jsString != null) {
                                    nameNode.addChild(new NodeValue("/JS: " + jsString, null));
                                }
                            }
                            default -> {}
                        }
                    }
                    break;

                default:
                    // Categories without a case are logged, and the field adds no child.
                    LogWriter.logWarning("Unknown key: " + key);
                    break;
            }
        }

        // Process the other key/value pairs stored on the object
        java.util.Map cachedMap = dictObject.getUnknownKeys();
        for (Object unknownKey : cachedMap.entrySet()) {
            byte[] keyBytes = (byte[]) ((Map.Entry) unknownKey).getKey();
            byte[] byteArr = (byte[]) ((Map.Entry) unknownKey).getValue();

            // References are resolved, other values are shown as key value pairs
            if (ByteScanner.isRef(byteArr, 0)) {
                final String ref1 = new String(byteArr);
                nameNode.addChild(buildRefValue(dictObject, new String(keyBytes, StandardCharsets.ISO_8859_1), ref1));
            } else {
                nameNode.addChild(new NodeValue("/" + new String(keyBytes, StandardCharsets.ISO_8859_1) + ": " + (new String(byteArr, StandardCharsets.ISO_8859_1)), null));
            }
        }

        // The pop must return this call's own id. A mismatch throws IllegalStateException, which
        // ends the whole tree build and is not caught here.
        int head = (Integer) visitedRefs.pop();
        if (head != ref) { // If this check doesn't work, we have a deeper problem
            throw new IllegalStateException("Expected " + ref + " but found " + head);
        }

        return nameNode;
    }

    // Adds a single field value into the node model as a child node, convert object to correct value
    private void addFieldValue(final TreeNodeData parentNode, final String key, final int pdfKey, final Object object) {

        // Dispatches on the runtime type. Nested dictionaries recurse unless their status is 0,
        // byte arrays become text, and Object arrays use deepToString so nested arrays print
        // fully. Numbers use the same visibility rules as the typed cases, and anything else is
        // printed with toString.
        if (object instanceof PageInfo) {
            final PageInfo decodeObject = (PageInfo) object;
            if (decodeObject.getStatus() != 0) {
                parentNode.addChild(buildDictionaryNode(key, decodeObject));
            }
        } else if (object instanceof byte[]) {
            parentNode.addChild(new NodeValue("/" + key + ": " + new String((byte[]) object, StandardCharsets.ISO_8859_1), null));
        } else if (object instanceof Object[]) {
            parentNode.addChild(new NodeValue("/" + key + ": " + Arrays.deepToString((Object[]) object), null));
        } else if (object instanceof Integer) {
            final Integer intValue = (Integer) object;
            if (ObjectUtils.isAlwaysShown(pdfKey) || intValue >= 0) {
                parentNode.addChild(new NodeValue("/" + key + ": " + intValue, null));
            }
        } else if (object instanceof Float) {
            final Float floatValue = (Float) object;
            if (ObjectUtils.isAlwaysShown(pdfKey) || floatValue > 0) {
                parentNode.addChild(new NodeValue("/" + key + ": " + floatValue, null));
            }
        } else if (object instanceof Long) {
            final Long longValue = (Long) object;
            if (ObjectUtils.isAlwaysShown(pdfKey) || longValue > 0) {
                parentNode.addChild(new NodeValue("/" + key + ": " + longValue, null));
            }
        } else {
            parentNode.addChild(new NodeValue("/" + key + ": " + object.toString(), null));
        }
    }

    /**
     * Build a node with all the elements of an array.
     * @param key the key to use for this array
     * @param array the array containing the items to display
     * @return a node with all items as its children
     */
    private static TreeNodeData buildBooleanArray(final String key, final boolean[] array) {

        // For arrays, don't process reference data immediately; just set a key with no reference
        TreeNodeData arrayNode = new TreeNodeData(new NodeValue("/" + key + ": Array", null));

        // Each element becomes its own leaf, in array order.
        for (final boolean i : array) {
            arrayNode.addChild(new NodeValue(String.valueOf(i), null));
        }

        return arrayNode;
    }

    /**
     * Same shape as buildBooleanArray. One leaf per int, printed with String.valueOf.
     */
    private static TreeNodeData buildIntArray(final String key, final int[] array) {
        TreeNodeData arrayNode = new TreeNodeData(new NodeValue("/" + key + ": Array", null));

        for (final int i : array) {
            arrayNode.addChild(new NodeValue(String.valueOf(i), null));
        }

        return arrayNode;
    }

    /**
     * Same shape for floats. 0.5f is shown as "0.5".
     */
    private static TreeNodeData buildFloatArray(final String key, final float[] array) {
        TreeNodeData arrayNode = new TreeNodeData(new NodeValue("/" + key + ": Array", null));

        for (final float i : array) {
            arrayNode.addChild(new NodeValue(String.valueOf(i), null));
        }

        return arrayNode;
    }

    /**
     * Same shape for doubles. Unlike the dictionary cases, no value is filtered out.
     */
    private static TreeNodeData buildDoubleArray(final String key, final double[] array) {
        TreeNodeData arrayNode = new TreeNodeData(new NodeValue("/" + key + ": Array", null));

        for (final double i : array) {
            arrayNode.addChild(new NodeValue(String.valueOf(i), null));
        }

        return arrayNode;
    }

    /**
     * Each element goes through addFieldValue with the array's key, so the leaves repeat that key,
     * for example "/K: 3", and dictionary elements are expanded recursively.
     */
    private TreeNodeData buildObjectArray(final String key, final int pdfKey, final Object[] array) {

        TreeNodeData arrayNode = new TreeNodeData(new NodeValue("/" + key + ": Array", null));

        for (final Object i : array) {
            addFieldValue(arrayNode, key, pdfKey, i);
        }

        return arrayNode;
    }

    /**
     * Create a node with all the reference children of an array.
     * @param key the key to use for this array
     * @param array the array containing the references to display
     * @param decodeObject the owning object for this array
     * @return a node with all resolved references as children
     */
    private TreeNodeData buildByteArrayRefs(final String key, final byte[][] array, final PageInfo decodeObject) {
			
			// For arrays, don't process reference data immediately; just set a key with no reference
			final TreeNodeData arrayNode = new TreeNodeData(new NodeValue("/" + key + ": Array", null));

			// Computed once outside the loop, because every reference in this array uses the same
			// key-derived type.
			final byte[] keyBytes = key.getBytes();
			
			// Otherwise, display the array elements
			for (final byte[] i : array) {
				final String ref = new String(i);

				// If the item is not a reference, just print contents
				if (!ByteScanner.isRef(i, 0)) {
					// Non-reference items appear as plain text leaves with no reference.
					arrayNode.addChild(new NodeValue(ref, null));
				}
				else {
					// Otherwise, it is a reference to display
					final int typeRef = ObjectUtils.getIntKey(0, keyBytes.length, keyBytes);
					// The resolved object is built with a null key name, so its label starts with
					// its own ref.
					final PageInfo arrayObj = resolveObject(typeRef, ref, decodeObject.getObjectType(), decodeObject.getParentType());
					arrayNode.addChild(buildDictionaryNode(null, arrayObj));
				}
			}
        
        
        return arrayNode;
    }

	/**
	 * Each reference's type comes from its own looked-up bytes. The slice starts at offset 1 and
	 * has length one less than the data, and -1 is used when the lookup returns null.
	 */
	private TreeNodeData buildStreamArray(final String key, final byte[][] array, final PageInfo decodeObject) {
			
			// For arrays, don't process reference data immediately; just set a key with no reference
			final TreeNodeData arrayNode = new TreeNodeData(new NodeValue("/" + key + ": Array", null));

			// Otherwise, display the array elements
			for (final byte[] i : array) {
				final String ref = new String(i);

				// If the item is not a reference, just print contents
				if (!ByteScanner.isRef(i, 0)) {
					arrayNode.addChild(new NodeValue(ref, null));
				}
				else {
					// Otherwise, it is a reference to display
					final byte[] objectData = fileReader.lookupObjectBytes(ref);

					final int typeRef;
					if (objectData != null) {
						typeRef = ObjectUtils.getIntKey(1, objectData.length - 1, objectData);
					}
					else {
						typeRef = -1;
					}

					// Each resolved stream object is built in full, recursing through
					// buildDictionaryNode.
					final PageInfo arrayObj = resolveObject(typeRef, ref, decodeObject.getObjectType(), decodeObject.getParentType());
					arrayNode.addChild(buildDictionaryNode(null, arrayObj));
				}
			}
			return arrayNode;
	}

        
        /**
     * Create a node with the child elements of a {@link PdfArray}.
     * Child elements will be recursively resolved, if they are references.
     * @param key the key to use for this array
     * @param array the array containing raw and reference data which could be of any type
     * @param decodeObject the owning object for this array
     * @return a node with all item/resolved references as children
     */
    private TreeNodeData buildArrayObject(final String key, final PdfArray array, final PageInfo decodeObject) {

        // For arrays, don't process reference data immediately; just set a key with no reference
        TreeNodeData arrayNode = new TreeNodeData(new NodeValue("/" + key + ": Array", null));

        final byte[] keyBytes = key.getBytes();

        // A null array still yields the labelled "Array" node with no children.
        if (array == null) {
            return arrayNode;
        }

        PdfArray iterator = array;

        // Iterate over the children and add them as nodes
        while (iterator.hasMoreTokens()) {

            // These bytes are used only for the reference test. The displayed text or ref comes
            // from getNextValueAsString in each branch.
            final byte[] data = iterator.getNextValueAsBytes(false);

            // If the item is not a reference, just print contents
            if (!ByteScanner.isRef(data, 0)) {
                final String value = iterator.getNextValueAsString(true);
                arrayNode.addChild(new NodeValue(value, null));
            }
            else {
                // Otherwise, it is a reference to display
                final String ref = iterator.getNextValueAsString(true);
                final byte[] objectData = fileReader.lookupObjectBytes(ref);

                final int typeRef;
                if (objectData != null) {
                    typeRef = ObjectUtils.getIntKey(1, objectData.length - 1, objectData);
                }
                else {
                    // When the lookup returns null, the type falls back to the array's key name.
                    // buildStreamArray and buildKeyPairs use -1 in the same situation.
                    typeRef = ObjectUtils.getIntKey(0, keyBytes.length, keyBytes);
                }

                final PageInfo arrayObj = resolveObject(typeRef, ref, decodeObject.getObjectType(), decodeObject.getParentType());
                arrayNode.addChild(buildDictionaryNode(null, arrayObj));
            }
        }

        return arrayNode;
    }

    /**
     * Make a node with all of the child nodes for the specified dictionary. Nested dictionaries will also be resolved.
     *
     * @param key the key to use for this dictionary
     * @param dictObject the dictionary containing the items to display
     * @param decodeObject the owning object for this dictionary. Used so related objects can be resolved
     * @return a graphical tree node with all items listed as children
     */
    private TreeNodeData buildKeyPairs(final String key, final PageInfo dictObject, final PageInfo decodeObject) {

        final KeyPairIterator iterator = dictObject.getKeyPairsIterator();
        final String type = dictObject.getObjectRef();

        // Setup key pair dictionary to display all id -> ref key mappings
        final TreeNodeData kpNode = new TreeNodeData(new NodeValue("/" + key + ": " + type + " -> Key Pairs Dictionary", type));

        final byte[] keyBytes = key.getBytes();
        // The map type derived from this dictionary's key decides how reference-valued members are
        // handled in the switch below.
        final int keyID = ObjectUtils.getMapType(ObjectUtils.getIntKey(0, keyBytes.length, keyBytes));

        // The index is reset before the loop and advanced at the top of each pass. The loop ends
        // when the iterator reports an invalid position.
        iterator.setIndex(-1);
        while (true) {

            iterator.moveNext();
            if (!iterator.isValid()) {
                break;
            }

            final String memberKey = iterator.getKey();
            final String value = iterator.getValue();

            final byte[] curObjBytes = iterator.getValueBytes();

            //If the value isn't a reference, then just print it out.
            if (!ByteScanner.isRef(curObjBytes, 0)) {
                kpNode.addChild(new NodeValue("/" + memberKey + ": " + value, null));
                continue;
            }

            switch (keyID) {
                case 1:
                    // The member's type comes from its looked-up bytes, or -1 if the lookup
                    // returns null. The resolved object is then built recursively under the member
                    // key.
                    final byte[] data = fileReader.lookupObjectBytes(value);

                    final int typeRef;
                    if (data != null) {
                        typeRef = ObjectUtils.getIntKey(1, data.length - 1, data);
                    }
                    else {
                        typeRef = -1;
                    }

                    final PageInfo kpObject = resolveObject(typeRef, value, decodeObject.getObjectType(),
                            decodeObject.getParentType());

                    kpNode.addChild(buildDictionaryNode(memberKey, kpObject));
                    break;

                case 40:
                    // buildRefValue inspects the referenced bytes to decide whether to build an
                    // array, a dictionary or a plain ref node.
                    kpNode.addChild(buildRefValue(dictObject, memberKey, value));
                    break;

                default:
                    // Default to displaying a standard key/value pair.
                    // Don't build a ref. If the user wants to open it, they can click
                    // the value, and the application will build a ref.
                    kpNode.addChild(new NodeValue("/" + memberKey + ": " + value, null));
                    break;
            }
        }

        return kpNode;
    }

    /**
     * Generate a tree node from the data associated with a reference.
     * Arrays get their items as child nodes, dictionaries are resolved,
     * and anything else (including streams) gives a node holding the reference.
     *
     * @param dictObject the dictionary containing the items to display
     * @param key the key name containing the reference
     * @param ref the object reference
     * @return a node with the name of the reference.
     */
    private TreeNodeData buildRefValue(final PageInfo dictObject, final String key, final String ref) {

        // Past a missing object, everything below is inside a try block for
        // ArrayIndexOutOfBoundsException. Reading past the end of short or unexpected data is
        // logged and gives the "Unknown object" node.
        final byte[] objectData = fileReader.getObjectBytes(ref);
        // A reference to an object that is not in the file is shown as the reference alone.
        if (objectData == null) {
            return new TreeNodeData(new NodeValue("/" + key + ": " + ref, ref));
        }
        try {
            // Immediately after obj comment, we could have an array, or a stringbuilder
            int pointer = 0;
            int tmpDataLength = objectData.length;
            byte[] tmpData = objectData;

            // Advances past anything that cannot start a value and stops at the first array,
            // dictionary, name, reference or value start. If none is found, the pointer reaches
            // the data length.
            while (pointer < tmpDataLength) {
                pointer = ByteScanner.skipSpaces(tmpData, pointer);
                if (tmpData[pointer] == '<' || tmpData[pointer] == '[' || tmpData[pointer] == '/' || ByteScanner.isRef(tmpData,
                        pointer)
                        || ByteScanner.isValueStart(tmpData, pointer)) {
                    break;
                }
                pointer++;
            }

            // Get immediate object values from reference
            final byte[] bytes = objectData;
            final int curPos = pointer;

            // Arrays are parsed with StreamParser from curPos into a temporary PageInfo for the
            // same ref. The collected values are flattened into a byte[][] and then wrapped in a
            // PdfArray.
            if (ByteScanner.isArray(bytes, curPos)) {

                // Display it as an array (reference or object array)
                final TreeNodeData arrayNode = new TreeNodeData(new NodeValue("/" + key + ": " + ref + " -> Array", ref));
                final StreamParser parser = new StreamParser(fileReader, curPos, bytes);

                parser.readArray(new PageInfo(ref), -1);
                final byte[][] squashed = (byte[][]) parser.getValues().toArray(new byte[0][0]);

                // An empty array still returns its labelled node, which carries the ref and has no
                // children.
                if (squashed.length == 0) {
                    return arrayNode; // Array object is empty
                }

                final PdfArray innerArray = new PdfArray(squashed);

                PdfArray innerIterator = innerArray;

                while (innerIterator.hasMoreTokens()) {

                    final byte[] data = innerIterator.getNextValueAsBytes(false);

                    // If the item is not a reference, just print contents
                    if (!ByteScanner.isRef(data, 0)) {
                        final String refName = innerIterator.getNextValueAsString(true);
                        arrayNode.addChild(new NodeValue(refName, null));
                    }
                    else {
                        // Otherwise, it is a reference to display
                        final String refName = innerIterator.getNextValueAsString(true);

                        // Referenced elements are resolved and built under the same key as their
                        // array, so each child label repeats it.
                        final PageInfo arrayObj = resolveObject(dictObject.getParentType(), refName, dictObject.getObjectType(),
                                dictObject.getParentType());
                        arrayNode.addChild(buildDictionaryNode(key, arrayObj));
                    }
                }
                return arrayNode;
            }

            //Check if the reference is for a dictionary through <<
            final boolean isDictionary = (bytes[curPos] == '<' && bytes[curPos + 1] == '<');
            if (isDictionary) {

                // Check whether the dictionary is followed by a stream (e.g. <</Length 2010 0 R>>stream)
                int i = ByteScanner.skipSpaces(bytes, ByteScanner.skipDictionary(bytes, curPos));

                if (i + 5 < bytes.length && bytes[i] == 's' && bytes[i + 1] == 't'
                        && bytes[i + 2] == 'r' && bytes[i + 3] == 'e' && bytes[i + 4] == 'a' && bytes[i + 5] == 'm') {

                    // For streams, just say it's a certain object 
                    return new TreeNodeData(new NodeValue("/" + key + ": " + ref, ref));
                }

                //Not a stream, so resolve the actual child object, not its reference.
                final byte[] data = fileReader.lookupObjectBytes(ref);

                final int typeRef;
                if (data != null) {
                    typeRef = ObjectUtils.getIntKey(1, data.length - 1, data);
                }
                else {
                    typeRef = -1;
                }

                final PageInfo oj2 = resolveObject(typeRef, ref, dictObject.getObjectType(), dictObject.getParentType());
                return buildDictionaryNode(key, oj2);
            }

            // Neither an array nor a dictionary, so just show the reference
            return new TreeNodeData(new NodeValue("/" + key + ": " + ref, ref));
        }
        catch (final ArrayIndexOutOfBoundsException e) {
            LogWriter.logErrorWithCause(e, "Failed to build various value from ref: " + e.getMessage());
        }

        // Default to object with reference
        return new TreeNodeData(new NodeValue("Unknown object", ref));
    }

    /**
     * Resolve an object by its reference and read its data through the file reader.
     * @param type the key type used to create the object
     * @param ref the reference to the object
     * @param objectType the type of the owning object
     * @param parentType the parent type of the owning object
     * @return the PageInfo object containing the decoded data
     */
    private PageInfo resolveObject(final int type, final String ref, final int objectType, final int parentType) {

        // Creates an object of the given type for the ref, then fills it from the file.
        PageInfo arrayObj = ImageUtils.createPageInfo(
                type, ref, objectType, parentType
        );
        fileReader.readObject(arrayObj);

        final int useSubtype = 540096309;
        // The decoded subtype decides whether the first object is kept.
        final int decodedSubtype = arrayObj.getConstant(608780341);

        // On a match, the same ref is read a second time into a StringPageInfo, and that object is
        // returned instead of the first one.
        if (decodedSubtype == useSubtype) {
            arrayObj = new StringPageInfo(ref);
            fileReader.readObject(arrayObj);
        }
        return arrayObj;
    }

    /**
     * Add new children to a node to represent the contents of its associated PageInfo object.
     * Any existing children will be replaced.
     * @param node the node to add children to
     */
    static void refreshChildren(DefaultMutableTreeNode node, DefaultTreeModel model) {

        // Remove all children
        while (node.getChildCount() > 0) {
            // Children are removed through the model so the JTree is notified. Index 0 is removed
            // repeatedly until the node is empty.
            model.removeNodeFromParent((MutableTreeNode) node.getChildAt(0));
        }

        // Add new children
        TreeNodeData newData = (TreeNodeData) node.getUserObject();
        // Only direct children are wrapped and inserted, at index i so the list order is kept.
        // Their own TreeNodeData still holds the grandchildren, which are not turned into Swing
        // nodes here.
        for (int i = 0; i < newData.children.size(); i++) {
            model.insertNodeInto(new DefaultMutableTreeNode(newData.children.get(i)), node, i);
        }
    }

    /**
     * Add an empty placeholder node as a child. This is used to mark
     * a node as 'open' to the user interface, so the display will mark
     * the node as expandable.
     * @param parent the parent node to add a child to
     */
    static void addPlaceholder(DefaultMutableTreeNode parent, DefaultTreeModel model) {

        // Remove all children
        while (parent.getChildCount() > 0) {
            model.removeNodeFromParent((MutableTreeNode) parent.getChildAt(0));
        }
        // After this call the parent has exactly one child, at index 0, whatever it held before.
        model.insertNodeInto(new DefaultMutableTreeNode(new TreeNodeData("placeholder")), parent, 0);
    }
}
