/*
 * Splits content-stream bytes into tokens: numbers, names, strings, arrays and dictionaries (each
 * as one token, nested values included) and operators. Comments and whitespace are skipped.
 */
package org.jpedal.rendering;

import org.jpedal.bytes.StreamUtils;
import org.jpedal.pdf.parser.ByteScanner;

final class ContentTokenizer {

    static final int END = 0, NUMBER = 1, NAME = 2, STRING = 3, ARRAY = 4, DICT = 5, OPERATOR = 6, OTHER = 7;

    final byte[] data;

    /** The current token is data[start, end). */
    int start, end;

    ContentTokenizer(final byte[] data, final int pos) {
        this.data = data;
        this.end = pos;
    }

    /** Moves to the next token and returns its kind. */
    int next() {
        int pos = ByteScanner.skipSpaces(data, end);
        start = pos;
        if (pos >= data.length) {
            end = pos;
            return END;
        }
        final byte b = data[pos];
        final int kind;
        if (b == '/') {
            pos = ByteScanner.findTokenEnd(data, pos + 1);
            kind = NAME;
        } else if (b == '(' || b == '<' && (pos + 1 >= data.length || data[pos + 1] != '<')) {
            pos = skipString(pos);
            kind = STRING;
        } else if (b == '[' || b == '<') {
            pos = skipNested(pos);
            kind = b == '[' ? ARRAY : DICT;
        } else if (b >= '0' && b <= '9' || b == '-' || b == '+' || b == '.') {
            pos = ByteScanner.findTokenEnd(data, pos);
            kind = NUMBER;
        } else if (ByteScanner.isDelimiter(b)) {
            pos++;
            kind = OTHER;
        } else {
            pos = ByteScanner.findTokenEnd(data, pos);
            kind = OPERATOR;
        }
        end = Math.min(pos, data.length);
        return kind;
    }

    float number() {
        return StreamUtils.parseFloat(start, end, data);
    }

    /** The end of the string starting at pos: "(...)" with nesting and escapes, or "<hex>". */
    private int skipString(int pos) {
        if (data[pos] == '<') {
            while (pos < data.length && data[pos] != '>') {
                pos++;
            }
            return pos + 1;
        }
        return ByteScanner.skipLiteralString(data, pos);
    }

    /** The end of the array or dictionary starting at pos, skipping strings inside it. */
    private int skipNested(int pos) {
        int depth = 0;
        while (pos < data.length) {
            final byte b = data[pos];
            if (b == '(' || b == '<' && (pos + 1 >= data.length || data[pos + 1] != '<')) {
                pos = skipString(pos);
                continue;
            }
            if (b == '[' || b == '<') {
                depth++;
                pos += b == '<' ? 2 : 1;
            } else if (b == ']' || b == '>') {
                pos += b == '>' ? 2 : 1;
                if (--depth == 0) {
                    return pos;
                }
            } else {
                pos++;
            }
        }
        return pos;
    }
}
