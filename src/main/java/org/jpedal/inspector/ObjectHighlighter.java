/*
 * Turns raw PDF object bytes into coloured text for an inspector pane. load cancels any unfinished
 * worker stored on the pane, then starts an ObjectLoadWorker. render writes the worker's text and
 * colour spans into the pane's StyledDocument. The six Style fields are built once per instance
 * and applied span by span, each span replacing earlier attributes. streamLength finds the first
 * "num gen obj" header before the first stream keyword and asks the reader for a value from that
 * object, while the static byte helpers search raw bytes and turn them into text with line endings
 * reduced to LF.
 */
package org.jpedal.inspector;

import java.awt.Color;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JTextPane;
import javax.swing.SwingWorker;
import javax.swing.text.BadLocationException;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;

import org.jpedal.bytes.LogWriter;
import org.jpedal.bytes.PdfStringCodec;
import org.jpedal.reader.PdfResolver;
import org.jpedal.model.objects.IndirectObject;
import org.jpedal.objects.dictionary.PageInfo;

/**
 * Renders PDF object streams in the object inspector with per-token colours,
 * and loads/cancels that work in a SwingWorker. Also holds the byte/text
 * search primitives and the stream-length query.
 */
final class ObjectHighlighter {

    /** Upper-case hex digits. */
    static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Matched as a plain byte run, so it is also found inside "endstream"; streamLength relies on
     * its first occurrence only.
     */
    private static final byte[] STREAM_TOKEN = {'s', 't', 'r', 'e', 'a', 'm'};
    static final byte[] ENDSTREAM_TOKEN = {'e', 'n', 'd', 's', 't', 'r', 'e', 'a', 'm'};

    // matches the "num gen" prefix of the first "obj" header for stream-length resolution
    private static final Pattern objPattern = Pattern.compile("(\\d+ \\d+ )obj");

    private static final Color stringColor = new Color(12, 25, 207);
    private static final Color dictionaryValueColor = new Color(31, 96, 105);
    private static final Color objectRefColor = new Color(230, 48, 64);
    private static final Color numberColor = new Color(214, 0, 175);
    private static final Color booleanColor = new Color(19, 149, 0);
    private static final Color dictionaryKeyColor = new Color(244, 124, 16);

    /** The document reader used to resolve values such as an indirect stream length. */
    private final PdfResolver reader;

    /** Colours the keys of dictionaries */
    final Style dictionaryKeyStyle;

    /** Colours dictionary values */
    final Style dictionaryValueStyle;

    /** Colours object refs */
    final Style objectRefStyle;

    /** Colours Numbers */
    final Style numberStyle;

    /** Colours Booleans */
    final Style booleanStyle;

    /** Colours Strings */
    final Style stringStyle;

    /**
     * Creates a highlighter bound to the active document reader.
     *
     * @param reader the document reader, used to resolve an indirect stream length
     */
    ObjectHighlighter(PdfResolver reader) {
        this.reader = reader;

        // A fresh context with null parents, so each style carries only the foreground set below
        // and inherits nothing else.
        final StyleContext context = new StyleContext();

        dictionaryKeyStyle = context.addStyle("dictionaryKey", null);
        StyleConstants.setForeground(dictionaryKeyStyle, dictionaryKeyColor);

        dictionaryValueStyle = context.addStyle("dictionaryValue", null);
        StyleConstants.setForeground(dictionaryValueStyle, dictionaryValueColor);

        objectRefStyle = context.addStyle("objectRef", null);
        StyleConstants.setForeground(objectRefStyle, objectRefColor);

        numberStyle = context.addStyle("number", null);
        StyleConstants.setForeground(numberStyle, numberColor);

        booleanStyle = context.addStyle("boolean", null);
        StyleConstants.setForeground(booleanStyle, booleanColor);

        stringStyle = context.addStyle("string", null);
        StyleConstants.setForeground(stringStyle, stringColor);
    }

    /**
     * Cancels any unfinished load on the pane and starts a new worker for the content.
     */
    final void load(final Supplier content, final JTextPane textPane, final boolean raw, final boolean decodeStrings) {
        textPane.setText("Loading...");

        // The worker is kept as a client property on the pane itself, so each pane tracks only its
        // most recent load and a later call can find and cancel it.
        final Object current = textPane.getClientProperty("org.jpedal.inspector.ObjectHighlighter.worker");
        if (current instanceof SwingWorker) {
            SwingWorker worker = (SwingWorker) current;
            if (!worker.isDone()) {
                // cancel(true) may interrupt the running background thread; a worker that has
                // already finished is left alone.
                worker.cancel(true);
            }
        }
        final SwingWorker mySwingWorker = new ObjectLoadWorker(this, content, raw, decodeStrings, textPane);

        // Stored before execute, so a load started right after this one already sees the new
        // worker and can cancel it.
        textPane.putClientProperty("org.jpedal.inspector.ObjectHighlighter.worker", mySwingWorker);
        mySwingWorker.execute();
    }

    /**
     * Replaces the whole document with the content text, then colours it span by span, with span
     * offsets counted from the start of that new text.
     */
    static void render(ObjectContent content, JTextPane textPane) throws BadLocationException {
        final StyledDocument document = textPane.getStyledDocument();
        // Removal is skipped on an empty document, where there is nothing to clear.
        if (document.getLength() > 0) {
            document.remove(0, document.getLength());
        }
        document.insertString(0, content.getText(), null);
        for (StyleSpan span : (List<StyleSpan>) content.getSpans()) {
            // replace is true, so a span's style overrides any earlier attributes on that range
            // rather than merging with them.
            document.setCharacterAttributes(span.getOffset(), span.getLength(), span.getStyle(), true);
        }
        // Moves the caret to the start so the pane shows the top of the object rather than where
        // insertion ended.
        textPane.setCaretPosition(0);
    }

    /**
     * Reads the stream length of the object in {@code objData} by resolving its "num gen obj" header
     * through the document reader. Returns -1 when it cannot be determined.
     */
    final int streamLength(byte[] objData) {
        // Only the bytes before the first stream keyword are searched for the header; with no
        // keyword there is no stream and -1 is returned.
        final int streamPosition = PdfStringCodec.indexOf(objData, STREAM_TOKEN);

        if (streamPosition == -1) {
            return -1;
        }
        // ISO-8859-1 maps each byte to exactly one char, so any byte decodes and string positions
        // match byte positions.
        final String sourceString = new String(objData, 0, streamPosition, StandardCharsets.ISO_8859_1);
        Matcher matcher = objPattern.matcher(sourceString);

        if (!matcher.find()) {
            return -1;
        }
        try {
            // For a header "12 0 obj", group 1 is "12 0 ", giving the reference text "12 0 R",
            // which is passed to the reader before the value is read from it.
            final PageInfo streamObj = new IndirectObject(matcher.group(1) + "R");
            reader.resolve(streamObj);
            return streamObj.getInt(1043816557);
        } catch (Exception e) {
            // Any failure while resolving or reading is logged and reported as -1, the same result
            // as a missing header.
            LogWriter.logWarning("Failed to read stream length");
            return -1;
        }
    }

    /** True for PDF token delimiters: {@code ( ) < > [ ] { } / %}. */
    private static boolean isDelimiter(byte b) {
        switch (b) {
            case '(':
            case ')':
            case '<':
            case '>':
            case '[':
            case ']':
            case '{':
            case '}':
            case '/':
            case '%':
                return true;
            default:
                return false;
        }
    }

    /** Index of {@code needle} in {@code haystack} at or after {@code start}, or -1. */
    static int indexOfBytes(byte[] haystack, byte[] needle, int start) {
        // Last start at which the whole needle still fits; for haystack "abcstream" and needle
        // "stream" it is 9 - 6 = 3, where the match is found. A needle longer than the haystack
        // makes it negative, so the loop never runs and -1 is returned.
        int last = haystack.length - needle.length;
        for (int i = start; i <= last; i++) {
            boolean match = true;
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) {
                    match = false;
                    break;
                }
            }
            if (match) {
                return i;
            }
        }
        return -1;
    }

    /** Byte-to-text with PDF newline normalisation (CR and CRLF collapse to LF). */
    static String toText(byte[] stream) {
        StringBuilder sb = new StringBuilder(stream.length);
        appendNormalizingNewlines(sb, new String(stream, StandardCharsets.ISO_8859_1));
        return sb.toString();
    }

    /**
     * Appends decoded text, normalising CRLF/CR line endings to LF.
     */
    private static void appendNormalizingNewlines(StringBuilder sb, String decoded) {
        final int length = decoded.length();
        for (int i = 0; i < length; i++) {
            char c = decoded.charAt(i);
            // For "a\r\nb\rc" the output is "a\nb\nc": a CR always becomes LF, and a directly
            // following LF is skipped so CRLF yields a single line break.
            if (c == '\r') {
                sb.append('\n');
                if (i + 1 < length && decoded.charAt(i + 1) == '\n') {
                    i++;
                }
            } else {
                sb.append(c);
            }
        }
    }

}
