/*
 * Reads a byte range of JBIG2 data: unsigned bytes and big-endian numbers for segment headers and
 * the MQ decoder (0xFF past the end, as T.88 E.3.4 expects), and bits, highest first, for Huffman
 * and MMR codes.
 */
package org.jpedal.jbig2.io;

public final class ByteSource {

    private final byte[] data;
    private final int end;
    private int pos;
    private int bitBuffer;
    private int bitsLeft;
    private int overrun;

    public ByteSource(final byte[] data, final int start, final int end) {
        this.data = data;
        this.pos = start;
        this.end = Math.min(end, data.length);
    }

    /** Past the end: 0xFF, and an IndexOutOfBoundsException once far past it (endless bad data). */
    public int readByte() {
        if (pos < end) {
            return data[pos++] & 0xff;
        }
        if (++overrun > 4096) {
            throw new IndexOutOfBoundsException("JBIG2 data read far past their end");
        }
        return 0xff;
    }

    public int readShort() {
        return (readByte() << 8) | readByte();
    }

    public int readInt() {
        return (readShort() << 16) | readShort();
    }

    public int getPosition() {
        return pos;
    }

    public void setPosition(final int position) {
        pos = position;
        bitsLeft = 0;
    }

    /** The next length bytes as a source of their own; this source moves past them. */
    public ByteSource slice(final int length) {
        alignByte();
        final ByteSource s = new ByteSource(data, pos, (int) Math.min(end, (long) pos + length));
        pos += length;
        return s;
    }

    public int remaining() {
        return Math.max(0, end - pos);
    }

    public boolean atEnd() {
        return pos >= end;
    }

    public int readBit() {
        if (bitsLeft == 0) {
            bitBuffer = readByte();
            bitsLeft = 8;
        }
        return (bitBuffer >> --bitsLeft) & 1;
    }

    /** n bits (at most 32) as an unsigned number; 32 bits may come out negative. */
    public int readBits(final int n) {
        int v = 0;
        for (int i = 0; i < n; i++) {
            v = (v << 1) | readBit();
        }
        return v;
    }

    /** Drops the bits left in the current byte, so the next read starts on a byte boundary. */
    public void alignByte() {
        bitsLeft = 0;
    }
}
