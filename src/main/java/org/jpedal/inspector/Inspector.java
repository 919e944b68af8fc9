/*
 * Builds the main inspector window on the Swing event thread around one PdfDecoder, with a
 * File/View/Help menu bar, a commands panel, a dark-framed page view and a page navigation bar.
 * Page changes all go through one shared Runnable, which reads the page field, clamps it, clears
 * the shared image cache, decodes the page under SyncRunner's lock and rescales it to fit. The
 * decoder, the one-element pageNum holder and that Runnable are shared by the buttons, the open
 * action, the resize listener and the drop handler. The XRef and object viewers are built lazily
 * from the decoder's current reader and kept in fields so that one window per kind is reused.
 */
package org.jpedal.inspector;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.jpedal.PdfDecoder;
import org.jpedal.StartupCheck;
import org.jpedal.config.settings.image.ImageSettings;
import org.jpedal.reader.PdfResolver;
import org.jpedal.util.BuildInfo;
import org.jpedal.util.ExceptionFormatter;

/**
 * PDF Inspector window: shows the rendered pages with page navigation and
 * menus for the XRef and object views.
 */
public final class Inspector {

    private static final String title;
    
    static {
        // Exit if the required class cannot be loaded
        try {
            // Class.forName also runs StartupCheck's static initialisation, so anything done there
            // happens before the title is built or any window exists.
            Class.forName(StartupCheck.class.getName());
        } catch (Exception | LinkageError e) {
            // Exiting with status 0 here means the static initialiser never finishes, so no other
            // code in the class runs.
            System.exit(0);
        }

        // title is assigned in this block, after the check, because it must exist before
        // aboutLines below uses it; static initialisers run in source order.
        title = "JPedal PDF Inspector and Debugger - " + BuildInfo.VERSION;
    }

    /**
     * Each entry becomes one label row in the About dialog, and the " " entries give blank spacer
     * rows between paragraphs.
     */
    private static final String[] aboutLines = {
        title, " ", // blank separator
        "Inspect, analyze, and debug PDF files.", " ", // blank separator
        "This software is provided free of charge \"as is\",", "without warranty of any kind, express or implied.",
        "Use of this software is at your own risk.", " ", // blank separator
        "Copyright (c) 1997-2026 ExampleSoft.", "All rights reserved.", " ", // blank separator
        "No part of this software may be reproduced,", "distributed, or modified without prior ",
        "written permission from ExampleSoft.", " ", // blank separator
        "ExampleSoft has been developing Java software", "for working with PDF files since 1999.", " "
    };


    /**
     * The three viewer fields hold the last window opened from each View item; the menu actions
     * reuse one while it is showing and replace it otherwise.
     */
    ObjectsTreeViewer objectTreeFrame;
    XRefTableViewer xrefTablesFrame;
    XRefStreamViewer xrefStreamsFrame;

    public static void main(String[] args) {
        // Exactly one non-blank argument is taken as a file path; no arguments, several arguments
        // or a blank one all start with no document.
        if (args.length == 1 && !args[0].isBlank()) {
            new Inspector(args[0]);
        } else {
            new Inspector(null);
        }
    }

    private Inspector(final String openFilePath) {
        GraphicsConfigRefresher.install();

        // All Swing components are created inside invokeLater so they are built on the event
        // dispatch thread; any failure in this block reaches the outer catch, which shows a dialog
        // and rethrows.
        SwingUtilities.invokeLater(() -> {
            try {
                //Create a new JPedal instance for Swing
                final PdfDecoder decode_pdf = new PdfDecoder(true);
                // The initial parameters are scale 1 and page 1; the real scale is set by
                // resizePage once a page is decoded.
                decode_pdf.setPageParameters(1f, 1);
                
                // The cache is shared with InspectorStore and cleared on every page change, so
                // cached images never carry over from one page to another.
                final Map<String,BufferedImage> imageCache = new HashMap<>();

                InspectorStore configurator = new InspectorStore(this, imageCache, decode_pdf);
                // Create a JFrame and panel in which to display the content on
                final JFrame frame = new JFrame(title);
                frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
                frame.setLayout(new BorderLayout());

                // Application Menu
                // Add menubar to allow for opening files, the views and quitting the application
                JMenuBar menuBar = new JMenuBar();

                // The menu shortcut mask comes from the platform toolkit, so the accelerators
                // below use the native shortcut modifier (Control on most systems, Command on
                // macOS).
                int menuKeyMask = Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();

                // File Menu
                JMenu fileMenu = new JMenu("File");
                JMenuItem openFileItem = fileMenu.add(new JMenuItem("Open"));
                openFileItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, menuKeyMask));
                fileMenu.addSeparator();
                JMenuItem closeAppItem = fileMenu.add(new JMenuItem("Quit"));
                closeAppItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Q, menuKeyMask));

                // View Menu
                JMenu viewMenu = new JMenu("View");
                JMenuItem xrefTablesItem = viewMenu.add(new JMenuItem("XRef Tables"));
                xrefTablesItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_1, menuKeyMask));

                JMenuItem xrefStreamsItem = viewMenu.add(new JMenuItem("XRef Streams"));
                xrefStreamsItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_2, menuKeyMask));
                xrefStreamsItem.setEnabled(false);

                JMenuItem objectTreeItem = viewMenu.add(new JMenuItem("Objects Tree"));
                objectTreeItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_3, menuKeyMask));

                //About Menu
                JMenu helpMenu = new JMenu("Help");
                JMenuItem aboutItem = helpMenu.add(new JMenuItem("About"));
                helpMenu.addSeparator();
                JMenuItem pdfhelpItem = helpMenu.add(new JMenuItem("Learn more about PDF files"));
                JMenuItem javaLibraryItem = helpMenu.add(new JMenuItem("Need a Java PDF library?"));

                // Add the menus to the frame and add listeners
                menuBar.add(fileMenu);
                menuBar.add(viewMenu);
                menuBar.add(helpMenu);
                frame.setJMenuBar(menuBar);

                // A viewer that is still showing is only brought forward; otherwise a new one is
                // built from the decoder's current reader, so it reflects whichever file is open
                // at that moment.
                xrefTablesItem.addActionListener(e -> {
                    if (decode_pdf.getPdfReader() == null) return;
                    if (xrefTablesFrame != null && xrefTablesFrame.isShowing()) {
                        xrefTablesFrame.toFront();
                        xrefTablesFrame.requestFocus();
                    } else {
                        xrefTablesFrame = new XRefTableViewer(decode_pdf.getPdfReader());
                        xrefTablesFrame.addWindowListener(new XRefTablesCloseListener(this));
                        xrefTablesFrame.show(frame);
                    }
                });

                xrefStreamsItem.addActionListener(e -> {
                    if (xrefStreamsFrame != null && xrefStreamsFrame.isShowing()) {
                        xrefStreamsFrame.toFront();
                        xrefStreamsFrame.requestFocus();
                    } else {
                        xrefStreamsFrame = new XRefStreamViewer(decode_pdf.getPdfReader());
                        xrefStreamsFrame.addWindowListener(new XRefStreamsCloseListener(this));
                        xrefStreamsFrame.show(frame);
                    }
                });

                objectTreeItem.addActionListener(e -> {
                    if (decode_pdf.getPdfReader() == null) return;
                    if (objectTreeFrame != null && objectTreeFrame.isShowing()) {
                        objectTreeFrame.toFront();
                        objectTreeFrame.requestFocus();
                    } else {
                        objectTreeFrame = new ObjectsTreeViewer(decode_pdf.getObjectSource(), decode_pdf.getPdfReader());
                        objectTreeFrame.addWindowListener(new ObjectTreeCloseListener(this));
                        objectTreeFrame.show(frame);
                    }
                });

                // Quit the program and the extra frames if the user selects 'Quit' from the menu
                closeAppItem.addActionListener(e -> {
                    // Closing the file goes through the same lock used for decoding and opening
                    // before the frame is disposed and the process exits.
                    SyncRunner.runLocked(decode_pdf::closePdfFile);
                    frame.dispose();
                    System.exit(0);
                });

                // Open an About window if the user selects 'About'
                aboutItem.addActionListener((e) -> {
                    // GridBag rows are filled by raising gridy after each label, so the lines
                    // stack in array order and the link goes on the row after the last one.
                    JPanel p = new JPanel(new GridBagLayout());
                    GridBagConstraints gbc = new GridBagConstraints();
                    gbc.gridx = 0;
                    gbc.gridy = 0;
                    gbc.anchor = GridBagConstraints.WEST;
                    gbc.fill = GridBagConstraints.HORIZONTAL;
                    gbc.weightx = 1.0;
                    for (String aboutLine : aboutLines) {
                        p.add(new JLabel(aboutLine), gbc);
                        gbc.gridy++;
                    }
                    HyperlinkField homepageLink = new HyperlinkField(
                        "https://www.vendor.example/jpedal/pdf-inspector",
                        URI.create(
                            "https://www.vendor.example/jpedal/pdf-inspector?mtm_campaign=inspector%20sales&mtm_source=Inspector%20UI"
                        )
                    );
                    p.add(homepageLink, gbc);
                    JOptionPane.showMessageDialog(frame, p, "About", JOptionPane.INFORMATION_MESSAGE);
                });

                pdfhelpItem.addActionListener((e) -> {
					try {
						// A browse failure is rethrown unchecked on the event thread, so nothing
						// is caught or shown by this listener.
						Desktop.getDesktop().browse(URI.create("https://blog.vendor.example/understanding-the-pdf-file-format/?mtm_campaign=PDF_Inspect"));
					} catch (Exception ex) {
						throw new RuntimeException(ex);
					}
				});
                
                javaLibraryItem.addActionListener((e) -> {
					try {
						Desktop.getDesktop().browse(URI.create("https://www.vendor.example/jpedal/?mtm_campaign=inspector&mtm_source=Inspector%20UI"));
					} catch (Exception ex) {
						throw new RuntimeException(ex);
					}
				});

                // Surround the page view with a 10 pixel margin on a dark background
                JPanel center = new JPanel(new BorderLayout());
                // The decoder and the surrounding panel share one colour, so the 10 pixel margin
                // and any space the page leaves blend into a single background.
                Color DARK = new Color(45,55,75);
                decode_pdf.setBackground(DARK);
                center.setBackground(DARK);
                center.setBorder(BorderFactory.createEmptyBorder(10,10,10,10));
                center.add(decode_pdf,BorderLayout.CENTER);
                frame.add(center,BorderLayout.CENTER);
                
                // Add a panel with the Commands in on the right edge
                JPanel commands = new CommandInspector().createPanel(decode_pdf, configurator, frame);
                frame.add(commands,BorderLayout.EAST);

                // Add the toolbar used to navigate between pages
                JPanel buttonBar = new JPanel(new FlowLayout(FlowLayout.CENTER));

                //Create Buttons
                JButton navButton1 = makeButton("/org/jpedal/inspector/start.gif", "Go to the first page");
                JButton navButton2 = makeButton("/org/jpedal/inspector/fback.gif", "Go back ten pages");
                JButton navButton3 = makeButton("/org/jpedal/inspector/back.gif", "Go to the previous page");
                JButton navButton5 = makeButton("/org/jpedal/inspector/forward.gif", "Go to the next page");
                JButton navButton6 = makeButton("/org/jpedal/inspector/fforward.gif", "Go forwards ten pages");
                JButton navButton7 = makeButton("/org/jpedal/inspector/end.gif", "Go to the last page");

                // The field starts as a single space, which trims to empty, so the page Runnable
                // falls back to pageNum[0] until a number is typed.
                JTextField currentPageTextField = new JTextField(" ", 2);
                currentPageTextField.setMargin(new Insets(0, 0, 0, 0));

                // Add the buttons, the page field and labels to the button bar
                buttonBar.add(navButton1);
                buttonBar.add(navButton2);
                buttonBar.add(navButton3);
                buttonBar.add(new JLabel("Page"));
                buttonBar.add(currentPageTextField);
                buttonBar.add(new JLabel("of "));
                JLabel pageMax = new JLabel("0");
                buttonBar.add(pageMax);
                buttonBar.add(navButton5);
                buttonBar.add(navButton6);
                buttonBar.add(navButton7);

                // Add the button bar to a panel on the bottom of the frame
                frame.add(buttonBar,BorderLayout.SOUTH);

                // Calculate a good fit scale to the width and height and redraw the page if
                // the window is resized
                float[] dim = new float[]{ //
                        decode_pdf.getPdfPageData().getPageWidth(1), //
                        decode_pdf.getPdfPageData().getPageHeight(1) //
                };
                final Consumer<Integer> resizePage = (pageNum) -> {

                    // Choosing the smaller ratio fits the whole page; for example a 800x600 view
                    // and a 612x792 page give 1.307 and 0.758, so 0.758 is used and the height
                    // fills the view.
                    float scalingFactor = (float) Math.min(decode_pdf.getWidth() / dim[0], decode_pdf.getHeight() / dim[1]);

                    decode_pdf.setPageParameters(scalingFactor, pageNum);

                    decode_pdf.revalidate();
                    decode_pdf.repaint();
                };
                
                // pageNum is a one-element array so that the listeners and the Runnable can all
                // update the same current page from inside lambdas.
                final int[] pageNum = {1};
                // The steps run in order: page count, requested page, clamp, write back, clear
                // cache, decode, read the new page size, reset search results, then rescale with
                // that size.
                final Runnable runnable = () -> {
                    try {
                        // Update the page count
                        pageMax.setText(Integer.toString(decode_pdf.getPageCount()));

                        // Make sure we are on a valid page to start with
                        String textValue = currentPageTextField.getText().trim();
                        // An empty field means "use pageNum[0]", which is why the open actions
                        // clear the field and set pageNum[0] to 1 before running this. Text that
                        // is not a number also keeps pageNum[0], and is replaced below.
                        int page;
                        try {
                            page = Integer.parseInt(textValue.isEmpty() ? Integer.toString(pageNum[0]) : textValue);
                        } catch (NumberFormatException e) {
                            page = pageNum[0];
                        }
                        // Out-of-range requests are clamped; with 5 pages, typing 9 shows page 5
                        // and typing 0 or a negative shows page 1.
                        if (page > decode_pdf.getPageCount()) {
                            page = decode_pdf.getPageCount();
                        }
                        if (page <= 0) {
                            page = 1;
                        }

                        pageNum[0] = page;
                        currentPageTextField.setText(String.valueOf(page));

                        // clear cached images
                        imageCache.clear();

                        //and update
                        final int finalPage = page;
                        SyncRunner.runLocked(() -> decode_pdf.decodePage(finalPage));

                        dim[0] = decode_pdf.getPdfPageData().getPageWidth(page);
                        dim[1] = decode_pdf.getPdfPageData().getPageHeight(page);

                        // handler type 31 holds the search results
                        Object searchResults = decode_pdf.getExternalHandler(31);
                        // The instanceof test also skips the reset when no handler is registered
                        // and the call returns null.
                        if (searchResults instanceof SearchResultsTracker) {
                            ((SearchResultsTracker) searchResults).reset();
                        }

                        resizePage.accept(page);

                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }

                };

                // Add Listener --------------------------
                // Button listeners
                navButton1.addActionListener((e) -> {
                    pageNum[0] = 1;
                    currentPageTextField.setText(String.valueOf(pageNum[0]));
                    runnable.run();
                });
                navButton2.addActionListener((e) -> {
                    pageNum[0] -= 10;
                    currentPageTextField.setText(String.valueOf(pageNum[0]));
                    runnable.run();
                });
                navButton3.addActionListener((e) -> {
                    pageNum[0] -= 1;
                    currentPageTextField.setText(String.valueOf(pageNum[0]));
                    runnable.run();
                });
                navButton5.addActionListener((e) -> {
                    pageNum[0] += 1;
                    currentPageTextField.setText(String.valueOf(pageNum[0]));
                    runnable.run();
                });
                navButton6.addActionListener((e) -> {
                    pageNum[0] += 10;
                    currentPageTextField.setText(String.valueOf(pageNum[0]));
                    runnable.run();
                });
                navButton7.addActionListener((e) -> {
                    pageNum[0] = decode_pdf.getPageCount();
                    currentPageTextField.setText(String.valueOf(pageNum[0]));
                    runnable.run();
                });
                // Pressing Enter in the field decodes whatever page number was typed, with the
                // same clamping as the buttons.
                currentPageTextField.addActionListener((e) -> {
                    runnable.run();
                });
                // The resize listener gets the same fit-to-view lambda and page holder, so it
                // rescales the current page rather than a fixed one.
                frame.addComponentListener(new ResizeValueListener(this, resizePage, pageNum));
                openFileItem.addActionListener(e -> {
                    try {
                        JFileChooser chooser = new JFileChooser();
                        // The chooser is limited by ImageSettings.FILE_FILTER; cancelling it
                        // leaves the current document untouched.
                        chooser.setFileFilter(ImageSettings.FILE_FILTER);
                        int returnVal = chooser.showOpenDialog(frame);
                        if (returnVal == JFileChooser.APPROVE_OPTION) {
                            File selectedFile = chooser.getSelectedFile();
                            // Closing the old file and opening the new one happen in one locked
                            // call, so a decode can't run between the two steps.
                            SyncRunner.runThrowingLocked(() -> {
                                decode_pdf.closePdfFile();
                                decode_pdf.openPdfFile(selectedFile.getAbsolutePath());
                            });
                            // The XRef Streams item is enabled only when the newly opened file has
                            // XRef streams to show.
                            setItemEnabled(decode_pdf.getPdfReader().getResolver(), xrefStreamsItem);
                            closeViewers();
                            // reset page number, no. of pages & text field
                            currentPageTextField.setText("");
                            pageNum[0] = 1;
                            runnable.run();
                        }
                    } catch (Exception ex) {
                        throw new RuntimeException(ex);
                    }
                });
                // ---------------------------------------

                // Set JFrame size
                frame.setSize(1200, 800);

                // Show the JFrame
                frame.setLocationRelativeTo(null);
                // The frame is made visible before the argument file is opened, so its page view
                // already has a size when the first page is scaled to fit.
                frame.setVisible(true);

                //Ensure reader closed down properly
                frame.addWindowListener(new WindowClosingRunner(this, decode_pdf));

                // Open a pdf if one is given as an argument
                if (openFilePath != null && !openFilePath.isBlank()) {
                    try {
                        // No close is needed here because nothing has been opened yet when the
                        // command-line file is loaded.
                        SyncRunner.runThrowingLocked(() -> decode_pdf.openPdfFile(openFilePath));
                        setItemEnabled(decode_pdf.getPdfReader().getResolver(), xrefStreamsItem);
                        // reset page number, no. of pages & text field
                        currentPageTextField.setText("");
                        pageNum[0] = 1;
                        runnable.run();
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }

                // Dropped files are handled with the same decoder, menu item, page field, page
                // holder and Runnable as the Open action.
                frame.setTransferHandler(new DropHandler(this, decode_pdf, xrefStreamsItem, currentPageTextField, pageNum, runnable));

                // Check for updates
                boolean justUpdated = false;
                try {
                    // A failed update check is only logged and leaves justUpdated false, so
                    // startup continues.
                    justUpdated = UpdateChecker.checkForUpdate(frame);
                } catch (Exception e) {
                    System.err.println("Failed to check for updates. " + ExceptionFormatter.format(e));
                }

                // Record this run and show the JPedal popup on the tenth one, unless the update check returned true
                try {
                    // This return leaves the whole setup lambda, so after a fresh update the run
                    // is neither counted nor followed by the popup.
                    if (justUpdated) return;
                    Path store = Paths.get(System.getProperty("user.home"), ".jpedal-inspector-uses");
                    // The count is kept in a file in the user's home directory and is passed the
                    // build version; the popup appears only when the returned count is exactly 10.
                    int uses = RunCounter.nextRunCount(store, BuildInfo.VERSION);
                    if (uses == 10) {
                        JPanel p = new JPanel(new GridBagLayout());
                        GridBagConstraints gbc = new GridBagConstraints();
                        gbc.gridx = 0;
                        gbc.gridy = 0;
                        gbc.anchor = GridBagConstraints.WEST;
                        p.add(new JLabel("Enjoying the JPedal Inspector? It is built on JPedal, our commercial Java PDF library."), gbc);
                        gbc.gridy++;
                        p.add(new JLabel("JPedal lets you view, process, convert, extract text and images from PDF files in your own Java apps."), gbc);
                        gbc.gridy++;
                        p.add(new JLabel(" "), gbc);
                        gbc.gridy++;
                        p.add(
                            new HyperlinkField(
                                "Find out more and start a free trial",
                                URI.create("https://www.vendor.example/jpedal/?mtm_campaign=inspector&mtm_source=Inspector%20Popup")
                            ),
                            gbc
                        );
                        JOptionPane.showMessageDialog(frame, p, "Get the full JPedal PDF library", JOptionPane.INFORMATION_MESSAGE);
                    }
                } catch (Exception e) {
                    // Only log the failure
                    System.err.println("Failed to record usage. " + ExceptionFormatter.format(e));
                }
            } catch (Exception e) {
                // The error dialog has no parent because the frame may not exist yet; the
                // exception is still rethrown after the dialog is closed.
                JOptionPane.showMessageDialog(
                    null,
                    e.getMessage(),
                    "An error has occurred!",
                    JOptionPane.ERROR_MESSAGE
                );
                throw new RuntimeException(e);
            }
        });
    }

    // Make a navigation button whose pressed icon is shifted by one pixel
    static JButton makeButton(String imageURI, String text) {
        // requireNonNull makes a missing icon resource fail at once with a NullPointerException
        // instead of producing an empty button.
        ImageIcon icon = new ImageIcon(Objects.requireNonNull(Inspector.class.getResource(imageURI)));
        JButton button = new JButton(icon);

        button.setOpaque(false);
        button.setBorderPainted(false);
        button.setFocusable(false);
        button.setToolTipText(text);
        button.addMouseListener(new HandCursorListener());
        // The pressed image is two pixels wider and taller than the icon, e.g. 16x16 becomes 18x18
        // with the icon drawn at (1,1), leaving a one-pixel transparent edge on each side.
        BufferedImage bi = new BufferedImage(icon.getIconWidth() + 2, icon.getIconHeight() + 2, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = (Graphics2D) bi.getGraphics();
        g.drawImage(icon.getImage(), 1, 1, null);
        g.dispose();
        button.setPressedIcon(new ImageIcon(bi));

        return button;

    }
    // Closes the viewers of the previous file; their close listeners clear the fields.
    void closeViewers() {
        for (JFrame viewer : new JFrame[]{xrefTablesFrame, xrefStreamsFrame, objectTreeFrame}) {
            if (viewer != null) {
                viewer.dispose();
            }
        }
    }

    static void setItemEnabled(PdfResolver pdfResolver, JMenuItem item) {
        List<?> xRefStreams = pdfResolver.getXRefStreams();
        // The item is enabled only when the resolver returns a list that is both non-null and
        // non-empty.
        item.setEnabled(xRefStreams != null && !xRefStreams.isEmpty());
    }
}
