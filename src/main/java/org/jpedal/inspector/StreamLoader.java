/*
 * Reads an object's stream on a SwingWorker thread, then on the Event Dispatch Thread either puts
 * the text into the pane or closes the dialog and says why. doInBackground delegates to
 * fetchStreamText, which calls StreamViewer.readStreamText. Any exception becomes a stored
 * errorMessage and a null result. done() reads that field together with the result and picks one
 * of three outcomes: error, no stream, or text shown. The dialog, pane and parent come from
 * StreamViewer.showStreamDialog and are only touched in done().
 */
package org.jpedal.inspector;

import java.awt.Component;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextPane;
import javax.swing.SwingWorker;

import org.jpedal.bytes.LogWriter;

/// Loads stream data in a background thread
final class StreamLoader extends SwingWorker {

    /// ResourceCache to read stream data from
    private org.jpedal.reader.ResourceCache pdfDecoder;
    /// String containing the object number and generation
    private String objectRef;
    /// Dialog to show stream data in
    private JDialog streamDialog;
    /// Parent component (used to manage dialogs)
    private Component parentComponent;
    /// Text pane to show stream data in
    private JTextPane streamPane;
    /// Error message (if any) from fetching the stream
    private String errorMessage;

    /**
     * Only stores the references; no reading happens until execute() is called.
     */
    StreamLoader(final org.jpedal.reader.ResourceCache pdfDecoder, final String objectRef, final JDialog streamDialog, final Component parentComponent, final JTextPane streamPane) {

        this.pdfDecoder = pdfDecoder;
        this.objectRef = objectRef;
        this.streamDialog = streamDialog;
        this.parentComponent = parentComponent;
        this.streamPane = streamPane;
    }

    /// Fetches the stream text, recording any error message on this worker
    private String fetchStreamText() {

        // Every Exception is caught here, not just I/O ones, so the worker completes normally and
        // done() shows the stored message instead of get() throwing.
        try {
            // Reads stream data using the shared helper
            return StreamViewer.readStreamText(pdfDecoder, objectRef);
        } catch (final Exception e) {
            // Store the error so the UI can report it once the worker completes
            errorMessage = "Failed to read stream:\n" + e.getMessage();
            LogWriter.logErrorWithCause(e, "Exception thrown whilst getting stream text for display");
            return null;
        }
    }

    /// Executed on the Event Dispatch Thread once doInBackground()
    /// has finished. Replaces text area content with results of
    /// parsing the requested object reference
    @Override
    protected void done() {

        // A cancelled worker has no result, and calling get() on it would throw a
        // CancellationException.
        if (isCancelled()) {
            return;
        }

        // The error check comes before the null check because fetchStreamText also returns null on
        // failure, so the specific message wins over "No stream present". A result made only of
        // whitespace also counts as no stream. If get() throws, the exception is only logged and
        // the dialog keeps its placeholder text.
        try {
            // Wait for the stream text to be read from the PDF file
            final String result = (String) get();

            // If the background read failed, report the error to the user
            if (errorMessage != null) {
                // Close the waiting dialog and show the error
                streamDialog.dispose();

                // Display the error to the user
                JOptionPane.showMessageDialog(parentComponent, errorMessage, "An error has occurred!", JOptionPane.ERROR_MESSAGE);
            } else if (result == null || result.isBlank()) {
                // A null or empty result means the object has no stream
                streamDialog.dispose();
                // Display to the user
                JOptionPane.showMessageDialog(parentComponent, "No stream present", "An error has occurred!", JOptionPane.ERROR_MESSAGE);
                // Log issue
                LogWriter.logMessage("Failed to read stream: No stream present in object");
            } else {
                // Show stream data, truncating very large (>2M character) streams
                if (result.length() > 2_000_000) {
                    // Example: a 2,500,000-character stream shows its first 2,000,000 characters
                    // followed by a note giving 2500000. Each char stands for one byte, so this is
                    // also a byte limit.
                    streamPane.setText(result.substring(0, 2_000_000) + "\n\n[Truncated to 2M characters. Stream is " + result.length() + " characters]");
                } else {
                    streamPane.setText(result);
                }
            }

        } catch (final Exception e) {
            // Log any unexpected exceptions encountered
            LogWriter.logErrorWithCause(e, "Failed to display stream: " + e.getMessage());
        }
    }

    /// Executed on a worker thread. Parses the data on that thread
    @Override
    protected Object doInBackground() throws Exception {
        // Reads stream text on the worker thread so the UI stays responsive
        return fetchStreamText();
    }
}
