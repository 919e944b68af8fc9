/*
 * One coloured run of an ObjectContent: a start offset and a length in its text, and the style
 * applied to that run.
 */
package org.jpedal.inspector;

import javax.swing.text.AttributeSet;

final class StyleSpan {

    private final int offset;
    private final int length;
    private final AttributeSet style;

    StyleSpan(final int offset, final int length, final AttributeSet style) {
        this.offset = offset;
        this.length = length;
        this.style = style;
    }

    int getOffset() {
        return offset;
    }

    int getLength() {
        return length;
    }

    AttributeSet getStyle() {
        return style;
    }
}
