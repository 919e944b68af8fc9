/*
 * Opens a file dropped on the main window: closes the current file and opens the dropped one under
 * the SyncRunner lock, then does what File > Open does (XRef Streams item, viewers of the previous
 * file closed, page 1 shown).
 */
package org.jpedal.inspector;

import java.awt.datatransfer.DataFlavor;
import java.io.File;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.TransferHandler;

import org.jpedal.PdfDecoder;
import org.jpedal.bytes.LogWriter;

final class DropHandler extends TransferHandler {

    private final Inspector inspector;
    private final PdfDecoder decoder;
    private final JMenuItem xrefStreamsItem;
    private final JTextField pageField;
    /**
     * One-element array shared with the caller, so the page number written here is seen by anyone
     * holding the same array.
     */
    private final int[] pageNum;
    private final Runnable pageRunnable;

    DropHandler(final Inspector inspector, final PdfDecoder decoder, final JMenuItem xrefStreamsItem,
                final JTextField pageField, final int[] pageNum, final Runnable pageRunnable) {
        this.inspector = inspector;
        this.decoder = decoder;
        this.xrefStreamsItem = xrefStreamsItem;
        this.pageField = pageField;
        this.pageNum = pageNum;
        this.pageRunnable = pageRunnable;
    }

    @Override
    public boolean canImport(final TransferSupport support) {
        return support.isDataFlavorSupported(DataFlavor.javaFileListFlavor);
    }

    @Override
    public boolean importData(final TransferSupport support) {
        // Checked again so a transfer without a file list is refused before getTransferData, which
        // would otherwise throw.
        if (!canImport(support)) {
            return false;
        }
        final File file;
        try {
            final List<?> files = (List<?>) support.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
            if (files.isEmpty()) {
                return false;
            }
            // Only the first of several dropped files is opened.
            file = (File) files.get(0);
            // Closing the old file and opening the new one run together under the lock, so other
            // locked work never sees the decoder between the two steps.
            SyncRunner.runThrowingLocked(() -> {
                decoder.closePdfFile();
                decoder.openPdfFile(file.getAbsolutePath());
            });
        } catch (final Exception e) {
            LogWriter.logErrorWithCause(e, "Cannot open dropped file");
            JOptionPane.showMessageDialog(support.getComponent(), "Cannot open the dropped file:\n" + e.getMessage(),
                    "An error has occurred!", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        // The XRef Streams item is set from the newly opened file's resolver.
        Inspector.setItemEnabled(decoder.getPdfReader().getResolver(), xrefStreamsItem);
        inspector.closeViewers();
        // The field is cleared and the page set to 1 before pageRunnable runs, so the new file
        // opens at its first page.
        pageField.setText("");
        pageNum[0] = 1;
        pageRunnable.run();
        return true;
    }
}
