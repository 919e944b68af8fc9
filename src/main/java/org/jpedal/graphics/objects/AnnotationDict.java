/*
 * An annotation dictionary (an entry of a page's /Annots) with the readings AnnotationPainter
 * needs on top of PageInfo: its flags, rectangle, parent field, "on" state name
 * and string values as stream bytes.
 */
package org.jpedal.graphics.objects;

import java.awt.Rectangle;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.jpedal.objects.dictionary.PageInfo;
import org.jpedal.reader.PdfResolver;

public class AnnotationDict extends PageInfo {

    private static final int F = 22, RECT = 573911876, SUBTYPE = 1147962727, PARENT = 1110793845, AP = 4384, N = 30;

    /** The annotation types of the PDF standard (the Invisible flag applies only to others). */
    private static final Set<String> STANDARD_TYPES = Set.of("Text", "Link", "FreeText", "Line", "Square", "Circle",
        "Polygon", "PolyLine", "Highlight", "Underline", "Squiggly", "StrikeOut", "Stamp", "Caret", "Ink", "Popup",
        "FileAttachment", "Sound", "Movie", "Widget", "Screen", "PrinterMark", "TrapNet", "Watermark", "3D", "Redact",
        "Projection", "RichMedia");

    /** The reader this annotation was read with (for its parent). */
    private PdfResolver reader;

    public AnnotationDict(final String ref) {
        super(ref);
    }

    @Override
    public void setResolver(final PdfResolver resolver) {
        super.setResolver(resolver);
        reader = resolver;
    }

    /**
     * The /F bits, index i for bit i + 1: 0 Invisible (set only for a non-standard type, as the
     * flag applies to those alone), 1 Hidden, 2 Print, 3 NoZoom, 4 NoRotate, 5 NoView, 6 ReadOnly,
     * 7 Locked, 8 ToggleNoView, 9 LockedContents.
     */
    public boolean[] getFlags() {
        final int bits = Math.max(0, getInt(F));
        final boolean[] flags = new boolean[10];
        for (int i = 0; i < flags.length; i++) {
            flags[i] = (bits & (1 << i)) != 0;
        }
        flags[0] &= !STANDARD_TYPES.contains(String.valueOf(getName(SUBTYPE)));
        return flags;
    }

    /** /Rect as x, y, width, height (lower-left corner, whole units enclosing it), or null. */
    public Rectangle getRect() {
        final float[] r = getFloatArray(RECT);
        if (r == null || r.length != 4) {
            return null;
        }
        final int x = (int) Math.floor(Math.min(r[0], r[2])), y = (int) Math.floor(Math.min(r[1], r[3]));
        return new Rectangle(x, y, (int) Math.ceil(Math.max(r[0], r[2])) - x, (int) Math.ceil(Math.max(r[1], r[3])) - y);
    }

    /** The /Parent dictionary (the field of a widget) as an AnnotationDict, or null. */
    public Object getParent() {
        final byte[] raw = getRawValue(PARENT);
        if (raw == null || reader == null) {
            return null;
        }
        final AnnotationDict parent = new AnnotationDict(new String(raw, StandardCharsets.ISO_8859_1).trim());
        reader.readObject(parent);
        return parent.getStatus() == STATUS_DICTIONARY ? parent : null;
    }

    /**
     * The "on" state: the first name other than Off in a state dictionary under /AP /N, or null
     * when /N is a single stream.
     */
    public String getName() {
        final PageInfo ap = getDict(AP);
        final PageInfo n = ap == null ? null : ap.getDict(N);
        if (n == null || n.getBytes() != null) {
            return null;
        }
        for (final byte[] key : n.getUnknownKeys().keySet()) {
            final String state = new String(key, StandardCharsets.ISO_8859_1);
            if (!"Off".equals(state)) {
                return state;
            }
        }
        return null;
    }

    /** A string value (such as /DA) as content-stream bytes, or null. */
    public byte[] getStream(final int key) {
        final String value = getStringValue(key);
        return value == null ? null : value.getBytes(StandardCharsets.ISO_8859_1);
    }

    /** Drawn inverted: never in a static rendering (the /H /I highlight applies only while pressed). */
    public boolean isInverted() {
        return false;
    }

    /** An offscreen appearance is scaled down from 4x its size, so it is drawn with interpolation. */
    public boolean isSmooth() {
        return true;
    }
}
