/*
 * Reads one PDF value at a position in a byte buffer into a PageInfo: names through
 * BitWriter.findObjectEnd, strings through PageTileIterator.parseValue (which decrypts them),
 * references through BitWriter.copyValueBytes, inline dictionaries as child objects created by
 * ImageUtils.createPageInfo. Also splits an array into the bytes of its elements.
 */
package org.jpedal.io.parser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.image.ImageUtils;
import org.jpedal.objects.dictionary.PageInfo;
import org.jpedal.pdf.parser.BitWriter;
import org.jpedal.pdf.parser.ByteScanner;
import org.jpedal.pdf.parser.ObjectDecoder;
import org.jpedal.pdf.parser.PageTileIterator;
import org.jpedal.reader.PdfResolver;

public class StreamParser {

    protected final PdfResolver resolver;
    protected final int start;
    protected final byte[] data;
    private final List<byte[]> values = new ArrayList<>();

    public StreamParser(final PdfResolver resolver, final int start, final byte[] data) {
        this.resolver = resolver;
        this.start = start;
        this.data = data;
    }

    /**
     * Reads the value at the start position as the value of key in obj and returns the index
     * just past it.
     */
    public int readValue(final PageInfo obj, final int key) {
        final int pos = ByteScanner.skipSpaces(data, start);
        if (pos >= data.length) {
            return pos;
        }
        final byte b = data[pos];
        if (b == '/') {
            return BitWriter.findObjectEnd(obj, pos, data, key, resolver) + 1;
        }
        if (b == '<' && pos + 1 < data.length && data[pos + 1] == '<') {
            final PageInfo child = ImageUtils.createPageInfo(key, obj.getObjectRef(), obj.getObjectType(), obj.getParentType());
            child.markInline();
            child.setObjectType(key);
            child.setParentType(obj.getObjectType());
            child.setResolver(resolver);
            child.setCompressedStream(obj.isCompressedStream());
            final int end = ObjectDecoder.findDictionaryEnd(child, pos, data, key, resolver);
            obj.setDict(key, child);
            return end;
        }
        if (b == '(' || b == '<') {
            return PageTileIterator.parseValue(obj, pos, data, key, resolver) + 1;
        }
        if (ByteScanner.isRef(data, pos)) {
            return BitWriter.copyValueBytes(obj, pos - 1, data, key) + 2;
        }
        return ByteScanner.skipValue(data, pos);
    }

    /** Splits the array at the start position into its elements (see getValues). */
    public int readArray(final PageInfo obj, final int key) {
        final int pos = ByteScanner.skipSpaces(data, start);
        if (!ByteScanner.isArray(data, pos)) {
            return pos;
        }
        values.clear();
        values.addAll(Arrays.asList(PageInfo.splitArray(data, pos)));
        return ByteScanner.skipValue(data, pos);
    }

    /** The elements found by readArray, as raw value bytes. */
    public List<byte[]> getValues() {
        return values;
    }
}
