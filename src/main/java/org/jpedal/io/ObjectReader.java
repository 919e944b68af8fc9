/*
 * Fills PageInfo objects: by reference through the PdfResolver, or from an inline dictionary in
 * a byte buffer (for example the properties of a marked-content operator), optionally bounded by
 * an end position.
 */
package org.jpedal.io;

import org.jpedal.objects.dictionary.PageInfo;
import org.jpedal.pdf.parser.ByteScanner;
import org.jpedal.pdf.parser.ObjectDecoder;
import org.jpedal.reader.PdfResolver;

public class ObjectReader {

    private final PdfResolver resolver;
    private int endPoint = -1;

    public ObjectReader(final PdfResolver resolver) {
        this.resolver = resolver;
    }

    /** Reads obj by its reference, or parses the data given to its setUnresolvedData. */
    public void readObject(final PageInfo obj) {
        resolver.readObject(obj);
    }

    /** Limits readDictionary to data before end (-1: no limit). */
    public void setEndPoint(final int end) {
        this.endPoint = end;
    }

    /**
     * Reads the inline dictionary at data[start] into obj. start may be at the "<<" or just
     * inside it; returns the index just past the dictionary.
     */
    public int readDictionary(final PageInfo obj, int start, final byte[] data) {
        final int limit = endPoint >= 0 ? Math.min(endPoint, data.length) : data.length;
        start = ByteScanner.skipSpaces(data, start);
        while (start < limit && data[start] == '<') {
            start++;
        }
        obj.setResolver(resolver);
        return ObjectDecoder.readEntries(obj, start, data, limit, resolver);
    }
}
