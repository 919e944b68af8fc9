/*
 * Walks the key/value pairs of a dictionary in file order. setIndex(-1) puts it before the first
 * pair, moveNext steps, isValid says whether it is on a pair.
 */
package org.jpedal.objects.dictionary;

import java.nio.charset.StandardCharsets;
import java.util.List;

public class KeyPairIterator {

    private final List<String> keys;
    private final List<byte[]> values;
    private int index = -1;

    KeyPairIterator(final List<String> keys, final List<byte[]> values) {
        this.keys = keys;
        this.values = values;
    }

    public void setIndex(final int index) {
        this.index = index;
    }

    public void moveNext() {
        index++;
    }

    public boolean isValid() {
        return index >= 0 && index < keys.size();
    }

    public String getKey() {
        return keys.get(index);
    }

    /** The value as text, e.g. "12 0 R". */
    public String getValue() {
        return new String(values.get(index), StandardCharsets.ISO_8859_1);
    }

    public byte[] getValueBytes() {
        return values.get(index);
    }
}
