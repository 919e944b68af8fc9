/*
 * Opens a non-modal dialog that shows an object's stream as text, and supplies the blocking read
 * behind it. showStreamDialog builds the dialog with a "Loading..." placeholder and starts a
 * StreamLoader. The loader calls readStreamText off the UI thread and then replaces the
 * placeholder with the result.
 */
package org.jpedal.inspector;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Frame;
import java.nio.charset.StandardCharsets;

import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.WindowConstants;

/// Utilities for displaying stream contents
final class StreamViewer {

    /// Loads stream text for an object in a background thread and displays it in a dialog
    ///
    /// @param  objectRef      the object reference string (e.g. "7 0 R")
    static void showStreamDialog(final org.jpedal.reader.ResourceCache resourceCache, final Component parentComponent, final String objectRef) {

        // A null owner frame gives the dialog no parent window. The final false makes it
        // non-modal, so setVisible below returns at once and the worker can fill the pane later.
        final JDialog streamDialog = new JDialog((Frame) null, "Stream Viewer - " + objectRef, false);

        final JTextPane streamPane;
        (streamPane = new NoWrapTextPane()).setSize(new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE));

        final JScrollPane streamScrollPane;
        (streamScrollPane = new JScrollPane(streamPane, ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS, ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED)).setPreferredSize(new Dimension(800, 600));

        streamPane.setText("Loading...");
        streamDialog.add(streamScrollPane);
        streamDialog.setResizable(false);
        streamDialog.pack();
        streamDialog.setLocationRelativeTo(parentComponent);
        streamDialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        new StreamLoader(resourceCache, objectRef, streamDialog, parentComponent, streamPane).execute();
        streamDialog.setVisible(true);

    }

    /// Reads a stream's text contents, or null if no stream data was read
    static String readStreamText(final org.jpedal.reader.ResourceCache pdfDecoder, final String objectRef) {

        final byte[] streamData;
        // The object lookup and the stream read run inside one SyncRunner.supplyLocked call.
        // Exceptions are not caught here; they reach the caller, and StreamLoader turns them into
        // an error message.
        if ((streamData = SyncRunner.supplyLocked(() -> {
            final org.jpedal.objects.dictionary.PageInfo streamInfo;
            // readObject fills the new PageInfo for objectRef. Its object type and key are then
            // passed to readStream.
            pdfDecoder.readObject((streamInfo = new org.jpedal.objects.dictionary.PageInfo(objectRef)));
            return pdfDecoder.getResolver().readStream(streamInfo, false, true, false, streamInfo.getObjectType() == 1365674082, streamInfo.getObjectKey(), null);
        })) == null) {
            return null;
        }
        // ISO-8859-1 maps each byte to exactly one char, so binary data is kept one-to-one and the
        // string length equals the byte count.
        return new String(streamData, StandardCharsets.ISO_8859_1);
    }
}
