/*
 * A PdfSink writing to an OutputStream and counting the bytes written.
 */
package app.pdf.stream;

import java.io.IOException;
import java.io.OutputStream;

public class PdfStream implements PdfSink {

    private final OutputStream out;
    private int offset;

    public PdfStream(final OutputStream out) {
        this.out = out;
    }

    @Override
    public int offset() {
        return offset;
    }

    @Override
    public void write(final byte[] bytes) throws IOException {
        out.write(bytes);
        offset += bytes.length;
    }

    /** Flushes and closes the underlying stream. */
    public void close() throws IOException {
        out.close();
    }
}
