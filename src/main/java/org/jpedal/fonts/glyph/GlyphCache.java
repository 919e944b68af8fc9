/*
 * Outlines of one font's glyphs for the text drawing: from the embedded font program (through
 * its glyph reader and font matrix) or from a substitute java.awt.Font (the code's Unicode text,
 * stretched to the PDF width). Paths are in text space per unit of font size, y down, and are
 * cached with their transform for the current text matrix.
 */
package org.jpedal.fonts.glyph;

import java.awt.Font;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.util.HashMap;
import java.util.Map;

import org.jpedal.fonts.FontInfo;
import org.jpedal.fonts.common.ImageData;

public class GlyphCache {

    /** Outlines of substitute fonts are taken at this size and scaled down. */
    private static final float SIZE = 1000;

    public static final FontRenderContext renderContext = new FontRenderContext(null, true, true);

    /** The text matrix the cached transforms were made for. */
    public float[][] matrix = new float[3][3];

    /** Device pixels per unit of the matrix: embedded glyphs are built (and hinted) for the matrix times this. */
    public float deviceScale = 1;

    /** True when the outlines come from the embedded font program. */
    public boolean embedded;

    /** True when the Java font is used (a substitute). */
    public boolean useJavaFont;

    /** Glyph 146 (a quote) is moved down by its height above the baseline. */
    public boolean adjustVertical;

    private final FontInfo font;
    private final Font javaFont, fallbackFont;
    private final Map<Integer, Path2D> paths = new HashMap<>();
    private final Map<Integer, AffineTransform> transforms = new HashMap<>();

    /** javaFont: the substitute (null when the font is embedded); fallbackFont: for characters it lacks. */
    public GlyphCache(final FontInfo font, final Font javaFont, final Font fallbackFont) {
        this.font = font;
        this.embedded = font.glyphs != null;
        this.useJavaFont = !embedded;
        this.javaFont = javaFont == null ? null : javaFont.deriveFont(SIZE);
        this.fallbackFont = fallbackFont == null ? new Font(Font.SANS_SERIF, Font.PLAIN, 1).deriveFont(SIZE) : fallbackFont.deriveFont(SIZE);
    }

    public Font getJavaFont() {
        return javaFont != null ? javaFont : fallbackFont;
    }

    public void clear() {
        paths.clear();
        transforms.clear();
    }

    public Path2D getPath(final int glyph) {
        return paths.get(glyph);
    }

    public AffineTransform getTransform(final int glyph) {
        return transforms.get(glyph);
    }

    public void cache(final int glyph, final Path2D path, final AffineTransform transform) {
        paths.put(glyph, path);
        transforms.put(glyph, transform);
    }

    public static Shape toShape(final Path2D path) {
        return path;
    }

    /**
     * The outline of text (TextState's glyph text: the code of a simple font, the glyph id of a
     * Type 0 font) in text space per unit of font size, y down; width is the PDF advance that a
     * substitute glyph is stretched to (ignored when not positive). An embedded glyph is built for
     * matrix (set by the text drawing before it asks) at the device scale.
     */
    public Path2D getGlyphPath(final String text, final float width) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        final int value = text.charAt(0);
        if (embedded) {
            final float[][] trm = {{matrix[0][0] * deviceScale, matrix[0][1] * deviceScale, 0},
                {matrix[1][0] * deviceScale, matrix[1][1] * deviceScale, 0}, {0, 0, 1}};
            final ImageData glyph = font.glyphs.getEmbeddedGlyph(font.getGlyphName(value), trm, value,
                font.getGlyphText(value), width, null);
            if (glyph == null || glyph.getPath() == null) {
                return null;
            }
            final Path2D path = new Path2D.Float(glyph.getPath());
            path.transform(glyphToText());
            return path;
        }
        final GlyphVector vector = substitute(value);
        if (vector == null) {
            return new Path2D.Float();
        }
        // a ligature's text (such as "fi" from /ToUnicode) gives several glyphs: all are drawn
        final Path2D path = new Path2D.Float(vector.getOutline());
        final double advance = vector.getGlyphPosition(vector.getNumGlyphs()).getX();
        final double stretch = width > 0 && advance > 0 ? width * SIZE / advance : 1;
        path.transform(AffineTransform.getScaleInstance(stretch / SIZE, 1 / SIZE));
        return path;
    }

    /** The advance of a simple font's code in text space per unit of font size (from the font itself). */
    public float getAdvance(final int code) {
        if (embedded) {
            final ImageData glyph = font.glyphs.getEmbeddedGlyph(font.getGlyphName(code), null, code, font.getGlyphText(code), -1, null);
            return glyph == null ? 0 : (float) (glyph.getWidth() * font.glyphs.getFontMatrix()[0]);
        }
        final GlyphVector vector = substitute(code);
        return vector == null ? 0 : (float) (vector.getGlyphPosition(vector.getNumGlyphs()).getX() / SIZE);
    }

    /** glyph space (y up) -> text space per unit of size, y down */
    private AffineTransform glyphToText() {
        final double[] m = font.glyphs.getFontMatrix();
        final AffineTransform at = AffineTransform.getScaleInstance(1, -1);
        at.concatenate(new AffineTransform(m));
        return at;
    }

    /** The substitute's glyph for the Unicode text of value (the fallback font when it lacks it), null for none. */
    private GlyphVector substitute(final int value) {
        String unicode = font.getGlyphText(value);
        if (unicode == null || unicode.isEmpty()) {
            // no known text: the code itself (a symbolic font's code, or Latin-1)
            unicode = String.valueOf((char) value);
        }
        Font f = getJavaFont();
        if (f.canDisplayUpTo(unicode) != -1 && fallbackFont.canDisplayUpTo(unicode) == -1) {
            f = fallbackFont;
        }
        return f.createGlyphVector(renderContext, unicode);
    }
}
