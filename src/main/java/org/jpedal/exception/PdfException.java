/*
 * Checked exception for a PDF that cannot be read or drawn as asked.
 */
package org.jpedal.exception;

public class PdfException extends Exception {

    public PdfException(final String message) {
        super(message);
    }
}
