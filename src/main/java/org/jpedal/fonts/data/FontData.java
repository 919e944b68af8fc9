/*
 * A font file held in memory: the byte source a StreamReader reads. close() drops the bytes once the
 * readers are built.
 */
package org.jpedal.fonts.data;

public class FontData {

    private byte[] bytes;

    public FontData(final byte[] bytes) {
        this.bytes = bytes;
    }

    public byte[] getBytes() {
        return bytes;
    }

    public void close() {
        bytes = null;
    }
}
