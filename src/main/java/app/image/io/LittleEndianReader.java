/*
 * Sequential little-endian reader over a byte array, used to sniff file headers.
 */
package app.image.io;

public class LittleEndianReader {

    private final byte[] data;
    private int position;

    public LittleEndianReader(final byte[] data) {
        this.data = data;
    }

    /** Next byte as 0..255, or -1 once the end of the data is reached. */
    public int readByte() {
        if (position >= data.length) {
            position++;
            return -1;
        }
        return data[position++] & 0xff;
    }

    /** Next unsigned 16-bit value, low byte first. */
    public int readShort() {
        final int low = data[position] & 0xff;
        final int high = data[position + 1] & 0xff;
        position += 2;
        return low | high << 8;
    }

    /** Next 32-bit value, low byte first. */
    public int readInt() {
        int value = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            value |= (data[position++] & 0xff) << shift;
        }
        return value;
    }

    public void skip(final int count) {
        position += count;
    }

    public void seek(final int newPosition) {
        position = newPosition;
    }

    public int getPosition() {
        return position;
    }

    public int getLength() {
        return data.length;
    }
}
