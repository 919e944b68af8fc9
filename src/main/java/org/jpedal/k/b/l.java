/*
 * Deflate (zlib format, as the FlateDecode filter reads it) for the PDF writer.
 */
package org.jpedal.k.b;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;

public final class l {

    private l() {
    }

    /** data compressed at level (0 to 9). */
    public static byte[] a(final byte[] data, final int level) {
        final Deflater deflater = new Deflater(level);
        deflater.setInput(data);
        deflater.finish();
        final ByteArrayOutputStream out = new ByteArrayOutputStream(data.length / 2 + 64);
        final byte[] buffer = new byte[8192];
        while (!deflater.finished()) {
            out.write(buffer, 0, deflater.deflate(buffer));
        }
        deflater.end();
        return out.toByteArray();
    }
}
