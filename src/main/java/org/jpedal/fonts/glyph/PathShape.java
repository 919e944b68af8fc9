/*
 * The 2x2 text matrix and font name of a run whose glyphs are recorded (glyph extraction).
 */
package org.jpedal.fonts.glyph;

public final class PathShape {

    public final float a, b, c, d;
    public final String fontName;

    public PathShape(final float a, final float b, final float c, final float d, final String fontName) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.fontName = fontName;
    }
}
