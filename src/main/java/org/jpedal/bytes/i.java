/*
 * Short name for StreamUtils used by the image utilities: c parses a float from a byte range.
 */
package org.jpedal.bytes;

public class i extends StreamUtils {

    public static float c(final int start, final int end, final byte[] data) {
        return parseFloat(start, end, data);
    }
}
