/*
 * The text-showing operators (Tj TJ ' "): walks a string or TJ array through TextState's readers
 * (literal and hex strings, TJ adjustments), draws each glyph with TextState.drawGlyph under the
 * render mode (fill, stroke, both, invisible; modes 4-7 also add the outline to the text clip)
 * or runs a Type 3 glyph procedure, and advances the text matrix.
 */
package org.jpedal.text.decode;

import org.jpedal.bytes.GroupData;
import org.jpedal.fonts.FontInfo;
import org.jpedal.objects.GraphicsState;
import org.jpedal.paint2.PaintTarget;
import org.jpedal.pdf.parser.ByteScanner;
import org.jpedal.text.TextOptions;

public final class TextDrawer {

    /** Runs the glyph procedure of a Type 3 font's code with the text rendering matrix trm. */
    public interface GlyphProcedure {
        void draw(FontInfo font, int code, float[][] trm);
    }

    private static final TextOptions VISIBLE = new TextOptions(false), INVISIBLE = new TextOptions(true);

    /** Fill type of each render mode (1 stroke, 2 fill, 3 both; 0 paints nothing). */
    private static final int[] FILL_TYPES = {2, 1, 3, 0, 2, 1, 3, 0};

    private final TextState state = new TextState();

    private GraphicsState gs;
    private PaintTarget target;
    private FontInfo font;
    private GlyphProcedure procedure;
    private float[][] textMatrix;

    /**
     * Shows operand (a string or a TJ array) in font under gs (size, spacing, rise, render mode)
     * from textMatrix at deviceScale pixels per unit of gs.CTM; returns the text matrix after the last glyph.
     */
    public float[][] show(final byte[] operand, final GraphicsState gs, final float[][] textMatrix, final FontInfo font,
                          final PaintTarget target, final float deviceScale, final GlyphProcedure procedure) {
        this.gs = gs;
        this.target = target;
        this.font = font;
        this.procedure = procedure;
        this.textMatrix = textMatrix;
        if (font.getGlyphCache() != null) {
            font.getGlyphCache().deviceScale = deviceScale;
        }
        final int savedFillType = gs.getFillType();
        gs.setFillType(FILL_TYPES[gs.textRenderMode & 7]);
        try {
            int i = ByteScanner.skipSpaces(operand, 0);
            if (i < operand.length && operand[i] == '[') {
                i++;
                while (i < operand.length) {
                    // skipToken adds the adjustment of the numbers before the next string (-n/1000)
                    final float before = state.getAdvanceWidth();
                    i = TextState.skipToken(i, operand, state);
                    move((state.getAdvanceWidth() - before) * gs.fontSize * gs.horizontalScaling / 100f);
                    if (i + 1 < operand.length && (operand[i + 1] == '(' || operand[i + 1] == '<')) {
                        i = showString(operand, i + 1);
                    } else if (i + 1 >= operand.length || operand[i] == ']' || operand[i + 1] == ']') {
                        break;
                    } else {
                        i += 2;
                    }
                }
            } else if (i < operand.length) {
                showString(operand, i);
            }
        } finally {
            gs.setFillType(savedFillType);
        }
        return this.textMatrix;
    }

    /** Shows the string at data[start] ('(' or '<'); returns the index of its closing bracket. */
    private int showString(final byte[] data, final int start) {
        if (font.isCIDFont()) {
            state.setFont(font.getFontData());
        }
        if (data[start] == '(') {
            final int end = ByteScanner.skipLiteralString(data, start) - 1;
            for (int i = start + 1; i < end; i++) {
                if (font.isCIDFont()) {
                    i = TextState.readEncodedChar(i, data, end, state, font);
                } else {
                    i = TextState.readLiteralString(i, data, state, false);
                    if (i >= end) {
                        break;
                    }
                    i = TextState.decodeCharacter(i, data, data.length, state, font, VISIBLE);
                }
                glyph(state.getCode());
            }
            return end;
        }
        int i = start + 1;
        state.updateReadMode(font);
        while (true) {
            final int p = ByteScanner.skipSpaces(data, i);
            if (p >= data.length || data[p] == '>') {
                return p;
            }
            if (font.isCIDFont()) {
                i = TextState.readHexChar(data, p, state, font, false) + 1;
            } else {
                i = TextState.readHexString(data, p, state, font, VISIBLE) + 1;
            }
            glyph(state.getCode());
        }
    }

    /** Draws one code at the current position and advances past it. */
    private void glyph(final int code) {
        final float size = gs.fontSize, scale = gs.horizontalScaling / 100f;
        final float[][] trm = GroupData.multiply(GroupData.multiply(
            new float[][]{{size * scale, 0, 0}, {0, size, 0}, {0, gs.rise, 1}}, textMatrix), gs.CTM);
        final float width = font.getAdvance(code);
        final int mode = gs.textRenderMode & 7;
        if (font.getFontType() == FontInfo.TYPE3) {
            if (mode != 3 && mode != 7 && procedure != null) {
                procedure.draw(font, code, trm);
            }
        } else if (font.getGlyphCache() != null) {
            if (mode != 3 && mode != 7) {
                TextState.drawGlyph(gs, target, 1, VISIBLE, font, state, 0, width, (mode & 1) == 0, font.getGlyphCache(), trm);
            }
            if (mode >= 4) {
                TextState.drawGlyph(gs, target, 1, INVISIBLE, font, state, 8, width, false, font.getGlyphCache(), trm);
            }
        }
        // word spacing applies to the single-byte code 32
        move((width * size + gs.charSpacing + (code == 32 && !font.isDoubleByte ? gs.wordSpacing : 0)) * scale);
    }

    /** Moves the text matrix tx along the baseline. */
    private void move(final float tx) {
        if (tx != 0) {
            textMatrix = GroupData.multiply(new float[][]{{1, 0, 0}, {0, 1, 0}, {tx, 0, 1}}, textMatrix);
        }
    }
}
