/*
 * A byte buffer that grows as chunks are appended (used when reading a stream of unknown length).
 */
package org.jpedal.bytes;

import java.io.ByteArrayOutputStream;

public class GrowableByteBuffer extends ByteArrayOutputStream {

    public GrowableByteBuffer(final int initialSize) {
        super(Math.max(32, initialSize));
    }

    public void append(final byte[] data, final int offset, final int length) {
        write(data, offset, length);
    }
}
