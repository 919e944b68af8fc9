/*
 * Where the PDF writer puts its bytes: it appends them and reports how many it has written, so
 * that object offsets can go into the cross-reference table.
 */
package app.pdf.stream;

import java.io.IOException;

public interface PdfSink {

    /** Bytes written so far: the offset of the next byte. */
    int offset();

    void write(byte[] bytes) throws IOException;
}
