/*
 * Base of the page renderers: the Graphics2D drawn on, the clip bookkeeping, colour replacement
 * and the drawing of paths, images and image-data operations with their paints and alphas. Shapes,
 * clips and image matrices arrive in the space g2 is set to when it is handed over (page user
 * space); images are resampled to device pixels through ImageTransform, after ImageSmoother has
 * averaged the pixels that a shrinking puts on one device pixel.
 */
package org.jpedal.paint2;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;

import app.image.io.codec.options.ImageSettings;
import org.jpedal.bytes.GroupData;
import org.jpedal.bytes.geom.clip.ClipHandler;
import org.jpedal.bytes.geom.clip.ClipRegion;
import org.jpedal.image.ImageSmoother;
import org.jpedal.image.ImageTransform;
import org.jpedal.image2.ImageData;
import org.jpedal.objects.GraphicsState;
import org.jpedal.paint.ColorSpec;
import org.jpedal.paint.RenderHints;
import org.jpedal.resources.ColorResolver;

public abstract class RenderState implements org.jpedal.p.f {

    /**
     * setParameter keys: the replacement Color (null for none), its grey range int[]{min, max}
     * (-1 open), a Paint kept on g2 instead of object colours (null for none), the ColorResolver.
     */
    public static final int REPLACEMENT_COLOR = 1, REPLACEMENT_RANGE = 2, PAINT_OVERRIDE = 3, COLOR_RESOLVER = -8;

    Graphics2D g2;

    /** Colours accepted by isReplaceableColor are drawn in this colour instead. */
    Color replacementColor;
    int colorReplaceMin = -1, colorReplaceMax = -1;

    Paint paintOverride;

    /** Kind of output (2 = a Graphics2D) and the mode chosen by selectMode. */
    int renderType, renderMode;

    ColorResolver colorResolver;

    /** True when drawing inside another renderer's output. */
    boolean embedded;

    /** Area touched by the object being drawn. */
    ClipRegion clipRegion;

    /** Blend mode of the object being drawn (GraphicsState.getDrawState). */
    int drawState;

    Area lastClip;
    boolean lastClipSet;
    long lastClipKey = -1;

    final ClipHandler clipHandler = new ClipHandler();

    /** Device pixels per page unit; strokes thinner than one pixel are drawn one pixel wide. */
    private float scaleFactor = 1;

    private final Map<Integer, Integer> flags = new HashMap<>();

    private final ArrayDeque<Composite> groups = new ArrayDeque<>();

    /** Where setOption records the commands (from setContext). */
    private ImageSettings settings;

    @Override
    public void setContext(final ImageSettings settings) {
        this.settings = settings;
    }

    /** Records the text of content-stream command key as cmd-IN-key. */
    @Override
    public void setOption(final int key, final String value) {
        if (settings != null) {
            settings.setValue("cmd-IN-" + key, value);
        }
    }

    @Override
    public void initGraphics(final Graphics2D g2) {
        this.g2 = g2;
        g2.addRenderingHints(RenderHints.defaultHints);
        clipHandler.init(g2);
        scaleFactor = (float) Math.sqrt(Math.abs(g2.getTransform().getDeterminant()));
        lastClip = null;
        lastClipSet = false;
        lastClipKey = -1;
        groups.clear();
    }

    @Override
    public void setScaleFactor(final float scaleFactor) {
        this.scaleFactor = scaleFactor;
    }

    /** Device pixels per page unit (see setScaleFactor). */
    public float getScaleFactor() {
        return scaleFactor;
    }

    /** True when the colour's grey level (0..255) lies in colorReplaceMin..colorReplaceMax. */
    boolean isReplaceableColor(final int rgb) {
        final int grey = (((rgb >> 16) & 255) * 299 + ((rgb >> 8) & 255) * 587 + (rgb & 255) * 114) / 1000;
        return (colorReplaceMin == -1 || grey >= colorReplaceMin) && (colorReplaceMax == -1 || grey <= colorReplaceMax);
    }

    /** Multiplies the alpha of g2's source-over composite by alpha. */
    void setAlpha(final float alpha) {
        setAlpha(g2, alpha);
    }

    private static void setAlpha(final Graphics2D g, final float alpha) {
        final Composite comp = g.getComposite();
        if (alpha < 1 && comp instanceof AlphaComposite && ((AlphaComposite) comp).getRule() == AlphaComposite.SRC_OVER) {
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Math.max(0, alpha) * ((AlphaComposite) comp).getAlpha()));
        }
    }

    @Override
    public void setLineWidth(final float width) {
        setLineParam(0, width, 'w');
    }

    /** Changes one setting of g2's stroke: op 'w' width valF, 'J' cap val, 'j' join val, 'M' miter limit valF. */
    @Override
    public void setLineParam(final int val, final float valF, final int op) {
        if (g2 == null || !(g2.getStroke() instanceof BasicStroke)) {
            return;
        }
        final BasicStroke s = (BasicStroke) g2.getStroke();
        g2.setStroke(new BasicStroke(op == 'w' ? valF : s.getLineWidth(), op == 'J' ? val : s.getEndCap(),
                op == 'j' ? val : s.getLineJoin(), op == 'M' ? Math.max(1, valF) : s.getMiterLimit(), s.getDashArray(), s.getDashPhase()));
    }

    @Override
    public void selectMode(final int m) {
        renderMode = m;
    }

    @Override
    public void setParameter(final int key, final Object value) {
        if (key == REPLACEMENT_COLOR) {
            replacementColor = (Color) value;
        } else if (key == REPLACEMENT_RANGE) {
            colorReplaceMin = value == null ? -1 : ((int[]) value)[0];
            colorReplaceMax = value == null ? -1 : ((int[]) value)[1];
        } else if (key == COLOR_RESOLVER) {
            colorResolver = (ColorResolver) value;
        } else if (key == PAINT_OVERRIDE) {
            paintOverride = (Paint) value;
            if (g2 != null && paintOverride != null) {
                g2.setPaint(paintOverride);
            }
        }
    }

    @Override
    public void setFlag(final int key, final int value) {
        flags.put(key, value);
    }

    @Override
    public boolean isEnabled(final int key) {
        final Integer value = flags.get(key);
        return value != null && value != 0;
    }

    /** Fills a one-unit square at (x, y). */
    @Override
    public void setPixelColor(final int x, final int y, final Color color) {
        if (g2 != null) {
            final Paint old = g2.getPaint();
            g2.setPaint(color);
            g2.fill(new Rectangle(x, y, 1, 1));
            g2.setPaint(old);
        }
    }

    /** Draws text in a Java font at (x, y) of the space textPrint (a 3x3 matrix, or null) places on the page. */
    @Override
    public void drawText(final float[][] textPrint, final String text, final GraphicsState gs, final float x, final float y, final Font nonEmbeddedFont) {
        if (g2 == null || text == null || nonEmbeddedFont == null) {
            return;
        }
        final Graphics2D g = (Graphics2D) g2.create();
        if (textPrint != null) {
            g.transform(GroupData.toAffine(textPrint));
        }
        g.translate(x, y);
        g.scale(1, -1);
        g.setFont(nonEmbeddedFont);
        g.setPaint(paintFor(gs.fillColorSpace.getColor()));
        setAlpha(g, gs.getAlpha(2));
        g.drawString(text, 0, 0);
        g.dispose();
    }

    /**
     * Glyph extraction: the font of the glyphs that follow (its 2x2 matrix in shape). Renderers
     * that draw glyphs record nothing.
     */
    public void startFont(final org.jpedal.fonts.glyph.PathShape shape, final String fontName, final org.jpedal.fonts.FontInfo font) {
    }

    /** Opens a group (keeping g2's composite) or closes it (restoring it). */
    @Override
    public void markGroup(final GraphicsState gs, final Object group, final boolean end) {
        if (g2 == null) {
            return;
        }
        if (!end) {
            groups.push(g2.getComposite());
        } else if (!groups.isEmpty()) {
            g2.setComposite(groups.pop());
        }
    }

    /** Draws an image placed by gs.CTM (see renderImage); flag -3 draws it with inverted colours. */
    @Override
    public void drawImage(final int pageNumber, final BufferedImage image, final GraphicsState gs, final boolean isPrinting, final boolean smooth, final int flag) {
        if (image == null) {
            return;
        }
        BufferedImage img = image;
        if (flag == -3) {
            img = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_ARGB);
            for (int y = 0; y < img.getHeight(); y++) {
                for (int x = 0; x < img.getWidth(); x++) {
                    img.setRGB(x, y, image.getRGB(x, y) ^ 0xffffff);
                }
            }
        }
        drawState = gs.getDrawState();
        renderImage(null, img, gs.getAlpha(2), gs, gs.x, gs.y, smooth);
    }

    /**
     * Draws image onto target (g2 when null) with gs.CTM mapping the unit square onto the page,
     * moved by (x, y); image row 0 is at the top (y = 1) of the square.
     */
    void renderImage(final Graphics2D target, final BufferedImage image, final float alpha, final GraphicsState gs, final float x, final float y) {
        renderImage(target, image, alpha, gs, x, y, false);
    }

    private void renderImage(final Graphics2D target, final BufferedImage image, final float alpha, final GraphicsState gs, final float x, final float y,
                             final boolean interpolate) {
        final Graphics2D g = target != null ? target : g2;
        if (g == null || image == null) {
            return;
        }
        final AffineTransform pageTransform = g.getTransform();
        final AffineTransform unitToDevice = new AffineTransform(pageTransform);
        unitToDevice.translate(x, y);
        unitToDevice.concatenate(GroupData.toAffine(gs.CTM));

        // device pixels per image pixel along each image axis
        final int w = image.getWidth(), h = image.getHeight();
        final double sx = Math.hypot(unitToDevice.getScaleX(), unitToDevice.getShearY()) / w;
        final double sy = Math.hypot(unitToDevice.getShearX(), unitToDevice.getScaleY()) / h;
        if (!(sx > 0 && sy > 0)) {
            return;
        }
        final BufferedImage img = ImageSmoother.smooth(image, (int) (1 / sx), (int) (1 / sy));

        // ImageTransform works with y up: the unit square onto device space with y negated
        final GraphicsState placed = new GraphicsState();
        placed.CTM = new float[][]{{(float) unitToDevice.getScaleX(), (float) -unitToDevice.getShearY(), 0},
                {(float) unitToDevice.getShearX(), (float) -unitToDevice.getScaleY(), 0},
                {(float) unitToDevice.getTranslateX(), (float) -unitToDevice.getTranslateY(), 1}};
        // enlarged 4 times or more without interpolation: drawn with sharp pixels below
        final ImageTransform transform = !interpolate && (sx >= 4 || sy >= 4) ? null : new ImageTransform(placed, img);

        final Composite oldComp = g.getComposite();
        final Object oldInterpolation = g.getRenderingHint(RenderingHints.KEY_INTERPOLATION);
        setAlpha(g, alpha);
        g.setTransform(new AffineTransform());
        if (transform != null && transform.getImage() != img) {
            // resampled to device pixels, row 0 at the top of its box
            g.drawImage(transform.getImage(), transform.getOffsetX(), -transform.getOffsetY() - transform.getHeight(),
                    transform.getWidth(), transform.getHeight(), null);
        } else {
            // not resampled (device size, one row, or enlarged): through the whole matrix
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, interpolate ? RenderingHints.VALUE_INTERPOLATION_BILINEAR
                    : RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
            unitToDevice.concatenate(new AffineTransform(1.0 / w, 0, 0, -1.0 / h, 0, 1));
            g.drawImage(img, unitToDevice, null);
        }
        g.setTransform(pageTransform);
        if (oldInterpolation != null) {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, oldInterpolation);
        }
        g.setComposite(oldComp);
    }

    /**
     * Paints a stencil held in df (1 bit per pixel, or 8 bits with non-zero as 1) in the fill
     * colour: samples 0 are painted unless the Decode array inverts them. at maps the unit square
     * onto the page (identity when null), row 0 at the top. Text render modes 3 and 7 paint nothing.
     */
    void renderOperation(final int mode, final ImageData df, final int clip, final AffineTransform at, final ColorSpec strokeColor,
                         final ColorSpec fillColor, final float strokeAlpha, final float fillAlpha, final int outputMode) {
        if (g2 == null || df == null || fillColor == null || (mode & 2) == 0 || outputMode == 3 || outputMode == 7) {
            return;
        }
        final int w = df.getWidth(), h = df.getHeight();
        final byte[] samples = df.unpackBits();
        if (w <= 0 || h <= 0 || samples.length < w * h) {
            return;
        }
        final Paint paint = paintFor(fillColor);
        final int rgb = (paint instanceof Color ? ((Color) paint).getRGB() : fillColor.getRGB()) | 0xff000000;
        final BufferedImage stencil = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < w * h; i++) {
            if ((samples[i] == 0) != df.isInverted()) {
                stencil.setRGB(i % w, i / w, rgb);
            }
        }
        final GraphicsState gs = new GraphicsState();
        gs.CTM = GroupData.fromAffine(at == null ? new AffineTransform() : at);
        renderImage(null, stencil, fillAlpha, gs, 0, 0, false);
    }

    /**
     * Fills (mode bit 2) and then strokes (mode bit 1) shape on target (g2 when null) with the
     * colours and alphas given; the winding rule is the shape's own.
     */
    void renderPath(final Graphics2D target, final int mode, final ColorSpec strokeColor, final ColorSpec fillColor, final Stroke stroke,
                    final Shape shape, final float strokeAlpha, final float fillAlpha) {
        final Graphics2D g = target != null ? target : g2;
        if (g == null || shape == null) {
            return;
        }
        final Paint oldPaint = g.getPaint();
        final Stroke oldStroke = g.getStroke();
        final Composite oldComp = g.getComposite();
        if ((mode & 2) == 2 && fillColor != null) {
            g.setPaint(paintFor(fillColor));
            setAlpha(g, fillAlpha);
            g.fill(shape);
            g.setComposite(oldComp);
        }
        if ((mode & 1) == 1 && strokeColor != null) {
            g.setPaint(paintFor(strokeColor));
            setAlpha(g, strokeAlpha);
            Stroke s = stroke;
            final Object oldAntialias = g.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
            if (s instanceof BasicStroke && ((BasicStroke) s).getLineWidth() * scaleFactor < 1) {
                // thinner than a pixel: a solid one-pixel line
                final BasicStroke b = (BasicStroke) s;
                s = new BasicStroke(0, b.getEndCap(), b.getLineJoin(), b.getMiterLimit(), b.getDashArray(), b.getDashPhase());
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
            }
            g.setStroke(s);
            g.draw(shape);
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAntialias);
            g.setComposite(oldComp);
        }
        g.setPaint(oldPaint);
        g.setStroke(oldStroke);
    }

    /** The paint to draw an object colour with: the override, the replacement colour, or the colour. */
    private Paint paintFor(final ColorSpec color) {
        if (paintOverride != null) {
            return paintOverride;
        }
        if (replacementColor != null && isReplaceableColor(color.getRGB())) {
            return replacementColor;
        }
        return color;
    }
}
