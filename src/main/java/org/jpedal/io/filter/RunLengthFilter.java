/*
 * RunLengthDecode: a length byte 0-127 copies the next length+1 bytes, 129-255 repeats the next
 * byte 257-length times, 128 ends the data.
 */
package org.jpedal.io.filter;

import java.io.ByteArrayOutputStream;

public class RunLengthFilter {

    public static byte[] decode(final byte[] data) {
        // The initial capacity is only a size hint; the stream grows past twice the input when
        // runs expand further.
        final ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 2);
        int pos = 0;
        while (pos < data.length) {
            // Masking with 255 turns the signed byte into the 0-255 length the format uses.
            final int length = data[pos++] & 255;
            if (length == 128) {
                break;
            }
            if (length < 128) {
                // A literal run cut short by the end of the data copies only what is left, e.g.
                // length 5 with 3 bytes remaining copies 3.
                final int count = Math.min(length + 1, data.length - pos);
                out.write(data, pos, count);
                pos += count;
            } else if (pos < data.length) {
                final int value = data[pos++];
                // The repeat count is 257 - length, e.g. length 254 gives 3 copies and 129 gives
                // 128.
                for (int i = 0; i < 257 - length; i++) {
                    out.write(value);
                }
            }
        }
        return out.toByteArray();
    }
}
