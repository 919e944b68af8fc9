/*
 * Iterator over the elements of a PDF array, each held as the raw bytes of its value
 * ("12 0 R", "/DeviceRGB", "[0 1]", "(text)"). Reading with advance=false peeks at the next
 * element; advance=true also moves past it.
 */
package org.jpedal.objects.dictionary;

import java.nio.charset.StandardCharsets;

public class PdfArray {

    private final byte[][] values;
    private int position;

    public PdfArray(final byte[][] values) {
        this.values = values == null ? new byte[0][] : values;
    }

    /** A new iterator over the same elements as other, at the first element. */
    protected PdfArray(final PdfArray other) {
        this(other.values);
    }

    public int getTokenCount() {
        return values.length;
    }

    public boolean hasMoreTokens() {
        return position < values.length;
    }

    public boolean isEmpty() {
        return values.length == 0;
    }

    /** Moves back to the first element. */
    public void reset() {
        position = 0;
    }

    /** The next element's bytes, or null past the end. */
    public byte[] getNextValueAsBytes(final boolean advance) {
        if (position >= values.length) {
            return null;
        }
        final byte[] value = values[position];
        if (advance) {
            position++;
        }
        return value;
    }

    /** The next element as text, or null past the end. */
    public String getNextValueAsString(final boolean advance) {
        final byte[] value = getNextValueAsBytes(advance);
        return value == null ? null : new String(value, StandardCharsets.ISO_8859_1);
    }

    /**
     * The next element as a key hash: for a name its hash without the slash ("/DeviceRGB" gives
     * the hash of DeviceRGB), otherwise the hash of its bytes; -1 past the end.
     */
    public int nextValue(final boolean advance) {
        final byte[] value = getNextValueAsBytes(advance);
        if (value == null) {
            return -1;
        }
        if (value.length > 0 && value[0] == '/') {
            final byte[] name = PageInfo.decodeName(value, 1, value.length - 1);
            return ObjectUtils.getIntKey(0, name.length, name);
        }
        return ObjectUtils.getIntKey(0, value.length, value);
    }
}
