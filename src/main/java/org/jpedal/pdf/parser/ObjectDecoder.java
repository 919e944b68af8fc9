/*
 * Parses the entries of a dictionary into a PageInfo. Each value is read by the value parser
 * that ImageUtils.parseStreamValue picks for its key (StreamParser for objects that are not of a
 * per-type class), and the raw bytes of every value are kept under the key's name.
 */
package org.jpedal.pdf.parser;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import app.image.ImageUtils;
import org.jpedal.io.parser.StreamParser;
import org.jpedal.n.d.ag;
import org.jpedal.objects.dictionary.ObjectUtils;
import org.jpedal.objects.dictionary.PageInfo;
import org.jpedal.reader.PdfResolver;

public class ObjectDecoder {

    /**
     * Reads the dictionary starting at data[start] ("<<", after optional whitespace) into dict
     * and returns the index just past its closing ">>". tokenNumber is the key the dictionary was
     * read under (unused here; the value parsers get each entry's own key).
     */
    public static int findDictionaryEnd(final PageInfo dict, final int start, final byte[] data, final int tokenNumber,
                                        final PdfResolver resolver) {
        int pos = ByteScanner.skipSpaces(data, start);
        if (pos + 1 < data.length && data[pos] == '<' && data[pos + 1] == '<') {
            pos += 2;
        }
        return readEntries(dict, pos, data, data.length, resolver);
    }

    /**
     * Reads key/value pairs from pos until ">>" or limit; returns the index just past the ">>"
     * (or limit). Bytes that are not a key are skipped.
     */
    public static int readEntries(final PageInfo dict, int pos, final byte[] data, final int limit, final PdfResolver resolver) {
        while (true) {
            pos = ByteScanner.skipSpaces(data, pos);
            if (pos >= limit) {
                return limit;
            }
            if (data[pos] == '>') {
                return Math.min(limit, pos + (pos + 1 < limit && data[pos + 1] == '>' ? 2 : 1));
            }
            if (data[pos] != '/') {
                // stray token: skip it
                final int next = ByteScanner.skipValue(data, pos);
                pos = next > pos ? next : pos + 1;
                continue;
            }
            final int keyStart = pos + 1;
            final int keyEnd = ByteScanner.findTokenEnd(data, keyStart);
            final byte[] keyBytes = PageInfo.decodeName(data, keyStart, keyEnd - keyStart);
            final int key = ObjectUtils.getIntKey(0, keyBytes.length, keyBytes);
            final int valueStart = ByteScanner.skipSpaces(data, keyEnd);
            if (valueStart >= limit || data[valueStart] == '>') {
                pos = valueStart;
                continue;
            }
            int end;
            try {
                // per-type dictionaries go through the value parser ImageUtils picks for the key;
                // the plain read variants use the same value reader directly
                end = dict instanceof ag ? ImageUtils.parseStreamValue((ag) dict, valueStart, data, key, resolver)
                        : new StreamParser(resolver, valueStart, data).readValue(dict, key);
            } catch (final RuntimeException e) {
                end = -1;
            }
            if (end <= valueStart || end > limit) {
                end = Math.min(limit, ByteScanner.skipValue(data, valueStart));
            }
            dict.setRawValue(key, new String(keyBytes, StandardCharsets.ISO_8859_1), trim(Arrays.copyOfRange(data, valueStart, end)));
            pos = end;
        }
    }

    private static byte[] trim(final byte[] value) {
        int end = value.length;
        while (end > 0 && ByteScanner.isWhitespace(value[end - 1])) {
            end--;
        }
        return end == value.length ? value : Arrays.copyOf(value, end);
    }
}
