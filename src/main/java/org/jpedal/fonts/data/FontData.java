/*
 * A font file held in memory: the byte source a StreamReader reads. close() drops the bytes once the
 * readers are built.
 */
package org.jpedal.fonts.data;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FontData {

    private byte[] bytes;

    public FontData(final byte[] bytes) {
        this.bytes = bytes;
    }

    /** reads the whole font file at path */
    public FontData(final String path) throws IOException {
        this(Files.readAllBytes(Paths.get(path)));
    }

    public byte[] getBytes() {
        return bytes;
    }

    public void close() {
        bytes = null;
    }
}
