/*
 * FlateDecode (zlib/deflate). Tolerant of damaged data: whatever decodes before an error or a
 * truncated end is returned, and a missing zlib header is read as raw deflate.
 */
package org.jpedal.io.filter;

import java.io.ByteArrayOutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class FlateFilter {

    public static byte[] decode(final byte[] data) {
        byte[] result = inflate(data, false, 16384);
        if (result == null) {
            // damaged data: decode again in small steps to keep everything before the damage
            result = inflate(data, false, 1);
        }
        if (result.length == 0 && data.length > 0) {
            // no usable zlib header: try raw deflate
            final byte[] raw = inflate(data, true, 16384);
            return raw != null ? raw : inflate(data, true, 1);
        }
        return result;
    }

    /**
     * Inflates data with output steps of step bytes. With a large step a damaged stream gives
     * null (the output of the failing step is lost); with step 1 it gives what came before.
     */
    private static byte[] inflate(final byte[] data, final boolean nowrap, final int step) {
        final Inflater inflater = new Inflater(nowrap);
        inflater.setInput(data);
        final ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(64, data.length * 3));
        final byte[] buffer = new byte[step];
        try {
            while (!inflater.finished()) {
                final int count = inflater.inflate(buffer);
                if (count > 0) {
                    out.write(buffer, 0, count);
                } else if (inflater.needsInput() || inflater.needsDictionary()) {
                    break;
                }
            }
        } catch (final DataFormatException e) {
            if (step > 1) {
                return null;
            }
            // garbage inside the data: keep what was decoded before it
        } finally {
            inflater.end();
        }
        return out.toByteArray();
    }
}
