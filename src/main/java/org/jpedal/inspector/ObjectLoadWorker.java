/*
 * Reads one object's bytes under the SyncRunner lock off the event thread and turns them into
 * coloured text for ObjectHighlighter.render. The object's own syntax is shown as text with
 * keys, name values, references, numbers, booleans and strings coloured; with Decode Strings the
 * literal and hex strings are shown with their escapes resolved. A stream's data (its extent found
 * through /Length, else the endstream keyword) is shown as hex bytes, or in Raw mode as text.
 */
package org.jpedal.inspector;

import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.function.Supplier;

import javax.swing.JTextPane;
import javax.swing.SwingWorker;
import javax.swing.text.AttributeSet;

import org.jpedal.bytes.LogWriter;
import org.jpedal.pdf.parser.ByteScanner;

final class ObjectLoadWorker extends SwingWorker<ObjectContent, Void> {

    /// Stream bytes shown in Raw mode; the rest is summarised in one line
    private static final int MAX_RAW_BYTES = 1_000_000;
    /// Stream bytes shown in Hex mode (three characters each)
    private static final int MAX_HEX_BYTES = 256 * 1024;
    private static final int HEX_BYTES_PER_LINE = 16;

    private final ObjectHighlighter highlighter;
    private final Supplier content;
    private final boolean raw;
    private final boolean decodeStrings;
    private final JTextPane textPane;

    private final StringBuilder text = new StringBuilder();
    private final List<StyleSpan> spans = new ArrayList<>();

    ObjectLoadWorker(final ObjectHighlighter highlighter, final Supplier content, final boolean raw,
                     final boolean decodeStrings, final JTextPane textPane) {
        this.highlighter = highlighter;
        this.content = content;
        this.raw = raw;
        this.decodeStrings = decodeStrings;
        this.textPane = textPane;
    }

    @Override
    protected ObjectContent doInBackground() {
        final byte[] data = SyncRunner.supplyLocked(() -> (byte[]) content.get());
        if (data == null || data.length == 0) {
            return new ObjectContent("No data for this object", List.of());
        }
        int pos = 0;
        while (pos < data.length && !isCancelled()) {
            final int streamKeyword = appendSyntax(data, pos);
            if (streamKeyword < 0) {
                break;
            }
            pos = appendStream(data, streamKeyword);
        }
        return new ObjectContent(text.toString(), spans);
    }

    @Override
    protected void done() {
        // A newer load on the same pane replaces this one.
        if (isCancelled() || textPane.getClientProperty("org.jpedal.inspector.ObjectHighlighter.worker") != this) {
            return;
        }
        try {
            ObjectHighlighter.render(get(), textPane);
        } catch (final ExecutionException e) {
            final Throwable cause = e.getCause() != null ? e.getCause() : e;
            LogWriter.logErrorWithCause(cause, "Failed to load object");
            textPane.setText("Cannot load object: " + cause);
        } catch (final Exception e) {
            LogWriter.logErrorWithCause(e, "Failed to show object");
            textPane.setText("Cannot show object: " + e);
        }
    }

    /**
     * Appends the object syntax from {@code start}, up to and including a "stream" keyword.
     * Returns the index just after that keyword, or -1 when the data ended without one.
     */
    private int appendSyntax(final byte[] data, final int start) {
        // true for a dictionary level, false for an array level
        final Deque<Boolean> containers = new ArrayDeque<>();
        boolean expectingKey = false;
        int i = start;
        while (i < data.length) {
            final int b = data[i] & 0xFF;
            int end;
            AttributeSet style = null;
            boolean value = true;
            if (ByteScanner.isWhitespace(data[i])) {
                end = i;
                while (end < data.length && ByteScanner.isWhitespace(data[end])) {
                    end++;
                }
                value = false;
            } else if (b == '%') {
                end = i;
                while (end < data.length && data[end] != '\n' && data[end] != '\r') {
                    end++;
                }
                value = false;
            } else if (b == '(') {
                end = ByteScanner.skipLiteralString(data, i);
                if (decodeStrings) {
                    appendStyled("(" + bytesToText(org.jpedal.pdf.LiteralStrings.readText(end - 1, data, i + 1, false)) + ")", highlighter.stringStyle);
                    i = end;
                    expectingKey = valueDone(containers, expectingKey);
                    continue;
                }
                style = highlighter.stringStyle;
            } else if (b == '<' && i + 1 < data.length && data[i + 1] == '<') {
                end = i + 2;
                containers.push(Boolean.TRUE);
                expectingKey = true;
                value = false;
            } else if (b == '<') {
                end = i + 1;
                while (end < data.length && data[end] != '>') {
                    end++;
                }
                end = Math.min(end + 1, data.length);
                if (decodeStrings) {
                    appendStyled("(" + bytesToText(org.jpedal.io.filter.ASCIIHexFilter.decode(java.util.Arrays.copyOfRange(data, i + 1, end - 1))) + ")", highlighter.stringStyle);
                    i = end;
                    expectingKey = valueDone(containers, expectingKey);
                    continue;
                }
                style = highlighter.stringStyle;
            } else if (b == '>' && i + 1 < data.length && data[i + 1] == '>') {
                end = i + 2;
                containers.poll();
            } else if (b == '[') {
                end = i + 1;
                containers.push(Boolean.FALSE);
                value = false;
            } else if (b == ']') {
                end = i + 1;
                containers.poll();
            } else if (b == '/') {
                end = ByteScanner.findTokenEnd(data, i + 1);
                if (expectingKey && Boolean.TRUE.equals(containers.peek())) {
                    style = highlighter.dictionaryKeyStyle;
                    expectingKey = false;
                    value = false;
                } else {
                    style = highlighter.dictionaryValueStyle;
                }
            } else if (ByteScanner.isDelimiter(data[i])) {
                // a stray ')', '>', '{' or '}'
                end = i + 1;
                value = false;
            } else {
                end = ByteScanner.findTokenEnd(data, i);
                final String token = new String(data, i, end - i, StandardCharsets.ISO_8859_1);
                if ("stream".equals(token)) {
                    appendBytes(data, i, end, null);
                    return end;
                }
                if (isInteger(token)) {
                    // "N G R" and "N G obj" are shown as one reference
                    final int refEnd = referenceEnd(data, end);
                    if (refEnd > 0) {
                        end = refEnd;
                        style = highlighter.objectRefStyle;
                    } else {
                        style = highlighter.numberStyle;
                    }
                } else if (isNumber(token)) {
                    style = highlighter.numberStyle;
                } else if ("true".equals(token) || "false".equals(token)) {
                    style = highlighter.booleanStyle;
                } else if ("endobj".equals(token) || "endstream".equals(token)) {
                    value = false;
                }
            }
            appendBytes(data, i, end, style);
            if (value) {
                expectingKey = valueDone(containers, expectingKey);
            }
            i = end;
        }
        return -1;
    }

    /// After a value inside a dictionary, the next name is a key again
    private static boolean valueDone(final Deque<Boolean> containers, final boolean expectingKey) {
        return Boolean.TRUE.equals(containers.peek()) || expectingKey;
    }

    /**
     * Appends the data of a stream whose keyword ends at {@code keywordEnd}, and returns where the
     * syntax resumes (at "endstream" when it is found).
     */
    private int appendStream(final byte[] data, final int keywordEnd) {
        int start = keywordEnd;
        // The keyword is followed by CRLF or LF (a lone CR is tolerated).
        if (start < data.length && data[start] == '\r') {
            start++;
        }
        if (start < data.length && data[start] == '\n') {
            start++;
        }
        final int length = SyncRunner.supplyLocked(() -> highlighter.streamLength(data));
        int end;
        if (length >= 0 && start + length <= data.length) {
            end = start + length;
        } else {
            end = ObjectHighlighter.indexOfBytes(data, ObjectHighlighter.ENDSTREAM_TOKEN, start);
            if (end < 0) {
                end = data.length;
            }
        }
        text.append('\n');
        final int count = end - start;
        if (raw) {
            final int shown = Math.min(count, MAX_RAW_BYTES);
            text.append(ObjectHighlighter.toText(Arrays.copyOfRange(data, start, start + shown)));
            appendOmitted(count - shown);
        } else {
            final int shown = Math.min(count, MAX_HEX_BYTES);
            for (int k = 0; k < shown; k++) {
                final int v = data[start + k] & 0xFF;
                text.append(ObjectHighlighter.HEX_DIGITS[v >> 4]).append(ObjectHighlighter.HEX_DIGITS[v & 0xF]);
                if (k + 1 < shown) {
                    text.append((k + 1) % HEX_BYTES_PER_LINE == 0 ? '\n' : ' ');
                }
            }
            appendOmitted(count - shown);
        }
        // The end of line before "endstream" normally follows; without one a line break is added.
        if (count > 0 && (end >= data.length || !ByteScanner.isWhitespace(data[end]))) {
            text.append('\n');
        }
        return end;
    }

    private void appendOmitted(final int omitted) {
        if (omitted > 0) {
            text.append("\n[").append(omitted).append(" more bytes not shown]\n");
        }
    }

    /// Appends bytes as text (CR and CRLF become LF), with an optional style over them
    private void appendBytes(final byte[] data, final int from, final int to, final AttributeSet style) {
        if (to > from) {
            appendStyled(ObjectHighlighter.toText(Arrays.copyOfRange(data, from, to)), style);
        }
    }

    private void appendStyled(final String s, final AttributeSet style) {
        if (style != null && !s.isEmpty()) {
            spans.add(new StyleSpan(text.length(), s.length(), style));
        }
        text.append(s);
    }

    /// Text of string bytes: UTF-16BE or UTF-8 when they start with a byte order mark, else one char per byte
    private static String bytesToText(final byte[] bytes) {
        if (bytes.length >= 2 && (bytes[0] & 0xFF) == 0xFE && (bytes[1] & 0xFF) == 0xFF) {
            return new String(bytes, 2, bytes.length - 2, StandardCharsets.UTF_16BE);
        }
        if (bytes.length >= 3 && (bytes[0] & 0xFF) == 0xEF && (bytes[1] & 0xFF) == 0xBB && (bytes[2] & 0xFF) == 0xBF) {
            return new String(bytes, 3, bytes.length - 3, StandardCharsets.UTF_8);
        }
        return new String(bytes, StandardCharsets.ISO_8859_1);
    }

    /**
     * For an integer token ending at {@code pos}, the end of a following " G R" or " G obj", or -1.
     */
    private static int referenceEnd(final byte[] data, final int pos) {
        int i = skipWhitespace(data, pos);
        if (i == pos) {
            return -1;
        }
        final int genEnd = ByteScanner.findTokenEnd(data, i);
        if (genEnd == i || !isInteger(new String(data, i, genEnd - i, StandardCharsets.ISO_8859_1))) {
            return -1;
        }
        i = skipWhitespace(data, genEnd);
        if (i == genEnd) {
            return -1;
        }
        final int keywordEnd = ByteScanner.findTokenEnd(data, i);
        final String keyword = new String(data, i, keywordEnd - i, StandardCharsets.ISO_8859_1);
        return "R".equals(keyword) || "obj".equals(keyword) ? keywordEnd : -1;
    }

    private static int skipWhitespace(final byte[] data, int i) {
        while (i < data.length && ByteScanner.isWhitespace(data[i])) {
            i++;
        }
        return i;
    }

    private static boolean isInteger(final String token) {
        return token.matches("[+-]?\\d+");
    }

    private static boolean isNumber(final String token) {
        return token.matches("[+-]?(\\d+\\.?\\d*|\\.\\d+)");
    }
}
