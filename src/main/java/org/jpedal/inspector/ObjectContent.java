/*
 * Text of a PDF object as the highlighter shows it, with the coloured spans over that text.
 * ObjectLoadWorker builds it off the event thread and ObjectHighlighter.render writes it into a pane.
 */
package org.jpedal.inspector;

import java.util.List;

final class ObjectContent {

    private final String text;
    private final List<StyleSpan> spans;

    ObjectContent(final String text, final List<StyleSpan> spans) {
        this.text = text;
        this.spans = spans;
    }

    String getText() {
        return text;
    }

    List<StyleSpan> getSpans() {
        return spans;
    }
}
