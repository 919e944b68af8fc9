/*
 * Static scanning of PDF bytes: whitespace and comments, tokens, object references and the ends
 * of values (strings, arrays, dictionaries). Positions are indexes into the array passed in;
 * scans stop at the array end instead of failing.
 */
package org.jpedal.pdf.parser;

public class ByteScanner {

    public static boolean isWhitespace(final byte b) {
        return b == ' ' || b == '\n' || b == '\r' || b == '\t' || b == '\f' || b == 0;
    }

    public static boolean isDigit(final byte b) {
        return b >= '0' && b <= '9';
    }

    /** PDF delimiters: ( ) < > [ ] { } / % */
    public static boolean isDelimiter(final byte b) {
        return b == '(' || b == ')' || b == '<' || b == '>' || b == '[' || b == ']' || b == '{' || b == '}'
                || b == '/' || b == '%';
    }

    /** True for an end-of-line byte: after a backslash in a literal string it continues the line. */
    public static boolean isEscapedChar(final byte b) {
        return b == '\n' || b == '\r';
    }

    /** Skips whitespace and comments (a % up to the end of its line). */
    public static int skipSpaces(final byte[] data, int pos) {
        while (pos < data.length) {
            if (isWhitespace(data[pos])) {
                pos++;
            } else if (data[pos] == '%') {
                while (pos < data.length && data[pos] != '\n' && data[pos] != '\r') {
                    pos++;
                }
            } else {
                break;
            }
        }
        return pos;
    }

    /** Skips whitespace and any run of the given character, e.g. the extra slashes of "//Name". */
    public static int skipDelimiters(final byte[] data, int pos, final char delimiter) {
        while (pos < data.length && (isWhitespace(data[pos]) || data[pos] == delimiter)) {
            pos++;
        }
        return pos;
    }

    /** Index of the first whitespace or delimiter at or after pos (the end of a regular token). */
    public static int findTokenEnd(final byte[] data, int pos) {
        while (pos < data.length && !isWhitespace(data[pos]) && !isDelimiter(data[pos])) {
            pos++;
        }
        return pos;
    }

    /**
     * True when an object reference "N G R" starts at pos (after optional whitespace) and the R
     * ends a token.
     */
    public static boolean isRef(final byte[] data, final int pos) {
        return refEnd(data, pos) != -1;
    }

    /** Index just past the R of a reference starting at pos, or -1 if there is none. */
    public static int refEnd(final byte[] data, int pos) {
        if (data == null) {
            return -1;
        }
        pos = skipSpaces(data, pos);
        int start = pos;
        while (pos < data.length && isDigit(data[pos])) {
            pos++;
        }
        if (pos == start || pos >= data.length || !isWhitespace(data[pos])) {
            return -1;
        }
        pos = skipSpaces(data, pos);
        start = pos;
        while (pos < data.length && isDigit(data[pos])) {
            pos++;
        }
        if (pos == start) {
            return -1;
        }
        pos = skipSpaces(data, pos);
        if (pos >= data.length || data[pos] != 'R') {
            return -1;
        }
        pos++;
        if (pos < data.length && !isWhitespace(data[pos]) && !isDelimiter(data[pos])) {
            return -1;
        }
        return pos;
    }

    /**
     * Reads "N G" at pos (after optional whitespace): returns {N, G, index just after G}. Missing
     * numbers read as 0.
     */
    public static int[] readObjectRef(final byte[] data, int pos) {
        pos = skipSpaces(data, pos);
        int num = 0;
        while (pos < data.length && isDigit(data[pos])) {
            num = num * 10 + data[pos] - '0';
            pos++;
        }
        pos = skipSpaces(data, pos);
        int gen = 0;
        while (pos < data.length && isDigit(data[pos])) {
            gen = gen * 10 + data[pos] - '0';
            pos++;
        }
        return new int[]{num, gen, pos};
    }

    /** True when a number, a literal string or true/false/null starts at pos. */
    public static boolean isValueStart(final byte[] data, final int pos) {
        if (pos >= data.length) {
            return false;
        }
        final byte b = data[pos];
        return isDigit(b) || b == '-' || b == '+' || b == '.' || b == '('
                || startsWith(data, pos, "true") || startsWith(data, pos, "false") || startsWith(data, pos, "null");
    }

    public static boolean isArray(final byte[] data, final int pos) {
        return pos < data.length && data[pos] == '[';
    }

    /** True when an inline dictionary ("<<") starts at pos, after optional whitespace. */
    public static boolean isInlineObject(final byte[] data, int pos) {
        pos = skipSpaces(data, pos);
        return pos + 1 < data.length && data[pos] == '<' && data[pos + 1] == '<';
    }

    /**
     * True when the byte at pos ends a value that has no R: a name, dictionary or array delimiter.
     * Used while scanning for the R of a reference.
     */
    public static boolean hasMarkerAt(final byte[] data, final int pos) {
        return pos >= data.length || data[pos] == '/' || data[pos] == '>' || data[pos] == ']';
    }

    public static boolean startsWith(final byte[] data, final int pos, final String text) {
        if (pos < 0 || pos + text.length() > data.length) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            if (data[pos + i] != text.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /** pos at "<<": returns the index just past the matching ">>". */
    public static int skipDictionary(final byte[] data, final int pos) {
        return skipValue(data, pos);
    }

    /**
     * Returns the index just past the value starting at pos (after optional whitespace): a
     * dictionary, array, literal or hex string, name, reference, number or keyword.
     */
    public static int skipValue(final byte[] data, int pos) {
        pos = skipSpaces(data, pos);
        if (pos >= data.length) {
            return pos;
        }
        final byte b = data[pos];
        if (b == '<' && pos + 1 < data.length && data[pos + 1] == '<') {
            pos += 2;
            while (true) {
                pos = skipSpaces(data, pos);
                if (pos >= data.length) {
                    return pos;
                }
                if (data[pos] == '>') {
                    return Math.min(data.length, pos + (pos + 1 < data.length && data[pos + 1] == '>' ? 2 : 1));
                }
                final int next = skipValue(data, pos);
                pos = next > pos ? next : pos + 1;
            }
        } else if (b == '[') {
            pos++;
            while (true) {
                pos = skipSpaces(data, pos);
                if (pos >= data.length) {
                    return pos;
                }
                if (data[pos] == ']') {
                    return pos + 1;
                }
                final int next = skipValue(data, pos);
                pos = next > pos ? next : pos + 1;
            }
        } else if (b == '(') {
            return skipLiteralString(data, pos);
        } else if (b == '<') {
            while (pos < data.length && data[pos] != '>') {
                pos++;
            }
            return Math.min(data.length, pos + 1);
        } else if (b == '/') {
            return findTokenEnd(data, pos + 1);
        } else if (b == ')' || b == '>' || b == ']' || b == '{' || b == '}') {
            return pos + 1;
        }
        final int ref = refEnd(data, pos);
        if (ref != -1) {
            return ref;
        }
        return findTokenEnd(data, pos);
    }

    /** pos at '(': returns the index just past the closing ')', honouring nesting and escapes. */
    public static int skipLiteralString(final byte[] data, int pos) {
        int depth = 0;
        while (pos < data.length) {
            final byte c = data[pos];
            if (c == '\\') {
                pos += 2;
                continue;
            }
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
                if (depth == 0) {
                    return pos + 1;
                }
            }
            pos++;
        }
        return data.length;
    }
}
