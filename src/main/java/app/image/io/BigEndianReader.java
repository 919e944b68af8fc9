/*
 * Sequential big-endian reader over a byte array, used to sniff file headers.
 */
package app.image.io;

public class BigEndianReader {

    private final byte[] data;
    private int position;

    public BigEndianReader(final byte[] data) {
        this.data = data;
    }

    /** Next 32-bit value, high byte first. */
    public int readInt() {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            value = value << 8 | data[position++] & 0xff;
        }
        return value;
    }
}
