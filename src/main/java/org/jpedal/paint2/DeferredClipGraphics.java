/*
 * Wraps a Graphics2D so that setClip only records the requested clip, and the recorded shape
 * reaches the wrapped context the first time something needs it: any drawing call, clip query or
 * clip intersection, transform change, rendering-hint change, or create. Repeated setClip calls
 * between two such calls therefore reach the wrapped context once, with the last shape. Calls that
 * only set or read colour, paint, stroke, composite or font, or read the transform or hints, go
 * straight through and leave a pending clip pending. The private constructor is called from wrap,
 * for the context a page is drawn on, and from create, so each copy gets its own wrapper.
 */
package org.jpedal.paint2;

import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.Image;
import java.awt.Paint;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ImageObserver;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderableImage;
import java.text.AttributedCharacterIterator;
import java.util.Map;

/**
 * Graphics2D wrapper that holds back setClip until the next call that needs the clip.
 */
public final class DeferredClipGraphics extends Graphics2D {

    /**
     * The wrapped context that receives every forwarded call; dispose releases it.
     */
    private final Graphics2D delegate;
    /**
     * Shape from the most recent setClip that has not yet reached the delegate. Null here with
     * clipPending true means the clip is to be cleared, so the flag, not this field, says whether
     * a clip is waiting.
     */
    private Shape pendingClip;
    /**
     * True from a setClip until the next flush or dispose; while true, the delegate's own clip is
     * out of date.
     */
    private boolean clipPending;

    private DeferredClipGraphics(final Graphics2D delegate) {
        this.delegate = delegate;
    }

    /** Wraps g2; drawing goes to g2 and dispose disposes it. */
    public static DeferredClipGraphics wrap(final Graphics2D g2) {
        return new DeferredClipGraphics(g2);
    }

    /**
     * Hands the recorded clip to the delegate at most once per setClip. The flag is cleared before
     * delegate.setClip runs, so if that call throws, the clip is not retried on the next call.
     * Example: setClip(A); setClip(B); fill(s) calls delegate.setClip(B) once and then fills, and
     * a second fill finds nothing pending.
     */
    private void applyPendingClip() {
        if (this.clipPending) {
            this.clipPending = false;
            this.delegate.setClip(this.pendingClip);
            // The shape is not needed once applied, so the field goes back to null.
            this.pendingClip = null;
        }
    }

    /**
     * Reports the clip that will be in force without forcing a flush. When a clip is waiting, it
     * returns the pending shape exactly as passed to setClip; otherwise it returns what the
     * delegate returns. Unlike getClip it never calls delegate.setClip, so a caller can inspect
     * the clip and a later setClip can still replace it for free.
     */
    final Shape currentClip() {
        return this.clipPending ? this.pendingClip : this.delegate.getClip();
    }
    /**
     * Only records the shape and never touches the delegate, so a later setClip before any drawing
     * replaces this one. Passing null records a request to clear the clip.
     */
    @Override
    public final void setClip(final Shape clip) {
        this.pendingClip = clip;
        this.clipPending = true;
    }

    @Override
    public final void setClip(final int x, final int y, final int width, final int height) {
        // Goes through the Shape overload so the rectangle is deferred the same way; for example,
        // setClip(0, 0, 100, 50) records a 100 by 50 Rectangle at the origin.
        this.setClip(new Rectangle(x, y, width, height));
    }

    @Override
    public final Shape getClip() {
        // Clip queries flush first, so the answer comes from the delegate and reflects the latest
        // setClip rather than an older applied clip.
        this.applyPendingClip();
        return this.delegate.getClip();
    }

    @Override
    public final Rectangle getClipBounds() {
        this.applyPendingClip();
        return this.delegate.getClipBounds();
    }

    @Override
    public final Rectangle getClipBounds(final Rectangle rectangle) {
        this.applyPendingClip();
        return this.delegate.getClipBounds(rectangle);
    }

    @Override
    public final boolean hitClip(final int x, final int y, final int width, final int height) {
        this.applyPendingClip();
        return this.delegate.hitClip(x, y, width, height);
    }

    /**
     * clip and clipRect intersect with the current clip, so the pending clip must be in place
     * first. Otherwise the intersection would use the stale clip, and the later flush would
     * overwrite the intersected result.
     */
    @Override
    public final void clip(final Shape shape) {
        this.applyPendingClip();
        this.delegate.clip(shape);
    }

    @Override
    public final void clipRect(final int x, final int y, final int width, final int height) {
        this.applyPendingClip();
        this.delegate.clipRect(x, y, width, height);
    }

    /**
     * Every drawing call from here down follows the same pattern of flush, then forward, so
     * drawing is always limited by the most recent setClip.
     */
    @Override
    public final void draw(final Shape shape) {
        this.applyPendingClip();
        this.delegate.draw(shape);
    }

    @Override
    public final void fill(final Shape shape) {
        this.applyPendingClip();
        this.delegate.fill(shape);
    }

    @Override
    public final boolean drawImage(final Image image, final AffineTransform transform, final ImageObserver observer) {
        this.applyPendingClip();
        return this.delegate.drawImage(image, transform, observer);
    }

    @Override
    public final void drawImage(final BufferedImage image, final BufferedImageOp op, final int x, final int y) {
        this.applyPendingClip();
        this.delegate.drawImage(image, op, x, y);
    }

    @Override
    public final boolean drawImage(final Image image, final int x, final int y, final ImageObserver observer) {
        this.applyPendingClip();
        return this.delegate.drawImage(image, x, y, observer);
    }

    @Override
    public final boolean drawImage(final Image image, final int x, final int y, final int width, final int height, final ImageObserver observer) {
        this.applyPendingClip();
        return this.delegate.drawImage(image, x, y, width, height, observer);
    }

    @Override
    public final boolean drawImage(final Image image, final int x, final int y, final Color color, final ImageObserver observer) {
        this.applyPendingClip();
        return this.delegate.drawImage(image, x, y, color, observer);
    }

    @Override
    public final boolean drawImage(final Image image, final int x, final int y, final int width, final int height, final Color color, final ImageObserver observer) {
        this.applyPendingClip();
        return this.delegate.drawImage(image, x, y, width, height, color, observer);
    }

    @Override
    public final boolean drawImage(final Image image, final int dx1, final int dy1, final int dx2, final int dy2,
            final int sx1, final int sy1, final int sx2, final int sy2, final ImageObserver observer) {
        this.applyPendingClip();
        return this.delegate.drawImage(image, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, observer);
    }

    @Override
    public final boolean drawImage(final Image image, final int dx1, final int dy1, final int dx2, final int dy2,
            final int sx1, final int sy1, final int sx2, final int sy2, final Color color, final ImageObserver observer) {
        this.applyPendingClip();
        return this.delegate.drawImage(image, dx1, dy1, dx2, dy2, sx1, sy1, sx2, sy2, color, observer);
    }

    @Override
    public final void drawRenderedImage(final RenderedImage image, final AffineTransform transform) {
        this.applyPendingClip();
        this.delegate.drawRenderedImage(image, transform);
    }

    @Override
    public final void drawRenderableImage(final RenderableImage image, final AffineTransform transform) {
        this.applyPendingClip();
        this.delegate.drawRenderableImage(image, transform);
    }

    @Override
    public final void drawString(final String text, final int x, final int y) {
        this.applyPendingClip();
        this.delegate.drawString(text, x, y);
    }

    @Override
    public final void drawString(final String text, final float x, final float y) {
        this.applyPendingClip();
        this.delegate.drawString(text, x, y);
    }

    @Override
    public final void drawString(final AttributedCharacterIterator iterator, final int x, final int y) {
        this.applyPendingClip();
        this.delegate.drawString(iterator, x, y);
    }

    @Override
    public final void drawString(final AttributedCharacterIterator iterator, final float x, final float y) {
        this.applyPendingClip();
        this.delegate.drawString(iterator, x, y);
    }

    @Override
    public final void drawChars(final char[] data, final int offset, final int length, final int x, final int y) {
        this.applyPendingClip();
        this.delegate.drawChars(data, offset, length, x, y);
    }

    @Override
    public final void drawBytes(final byte[] data, final int offset, final int length, final int x, final int y) {
        this.applyPendingClip();
        this.delegate.drawBytes(data, offset, length, x, y);
    }

    @Override
    public final void drawGlyphVector(final GlyphVector vector, final float x, final float y) {
        this.applyPendingClip();
        this.delegate.drawGlyphVector(vector, x, y);
    }

    @Override
    public final void drawLine(final int x1, final int y1, final int x2, final int y2) {
        this.applyPendingClip();
        this.delegate.drawLine(x1, y1, x2, y2);
    }

    @Override
    public final void drawRect(final int x, final int y, final int width, final int height) {
        this.applyPendingClip();
        this.delegate.drawRect(x, y, width, height);
    }

    @Override
    public final void fillRect(final int x, final int y, final int width, final int height) {
        this.applyPendingClip();
        this.delegate.fillRect(x, y, width, height);
    }

    @Override
    public final void clearRect(final int x, final int y, final int width, final int height) {
        this.applyPendingClip();
        this.delegate.clearRect(x, y, width, height);
    }

    @Override
    public final void drawRoundRect(final int x, final int y, final int width, final int height, final int arcWidth, final int arcHeight) {
        this.applyPendingClip();
        this.delegate.drawRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    @Override
    public final void fillRoundRect(final int x, final int y, final int width, final int height, final int arcWidth, final int arcHeight) {
        this.applyPendingClip();
        this.delegate.fillRoundRect(x, y, width, height, arcWidth, arcHeight);
    }

    @Override
    public final void drawOval(final int x, final int y, final int width, final int height) {
        this.applyPendingClip();
        this.delegate.drawOval(x, y, width, height);
    }

    @Override
    public final void fillOval(final int x, final int y, final int width, final int height) {
        this.applyPendingClip();
        this.delegate.fillOval(x, y, width, height);
    }

    @Override
    public final void drawArc(final int x, final int y, final int width, final int height, final int startAngle, final int arcAngle) {
        this.applyPendingClip();
        this.delegate.drawArc(x, y, width, height, startAngle, arcAngle);
    }

    @Override
    public final void fillArc(final int x, final int y, final int width, final int height, final int startAngle, final int arcAngle) {
        this.applyPendingClip();
        this.delegate.fillArc(x, y, width, height, startAngle, arcAngle);
    }

    @Override
    public final void drawPolyline(final int[] xPoints, final int[] yPoints, final int nPoints) {
        this.applyPendingClip();
        this.delegate.drawPolyline(xPoints, yPoints, nPoints);
    }

    @Override
    public final void drawPolygon(final int[] xPoints, final int[] yPoints, final int nPoints) {
        this.applyPendingClip();
        this.delegate.drawPolygon(xPoints, yPoints, nPoints);
    }

    @Override
    public final void fillPolygon(final int[] xPoints, final int[] yPoints, final int nPoints) {
        this.applyPendingClip();
        this.delegate.fillPolygon(xPoints, yPoints, nPoints);
    }

    @Override
    public final void copyArea(final int x, final int y, final int width, final int height, final int dx, final int dy) {
        this.applyPendingClip();
        this.delegate.copyArea(x, y, width, height, dx, dy);
    }

    @Override
    public final boolean hit(final Rectangle rectangle, final Shape shape, final boolean onStroke) {
        // hit takes the clip into account, so it flushes like the drawing calls.
        this.applyPendingClip();
        return this.delegate.hit(rectangle, shape, onStroke);
    }

    /**
     * Transform changes flush first because Graphics2D interprets a clip shape in the user space
     * that is current when setClip runs. Applying the pending shape before the transform moves
     * keeps it in the coordinates the caller used; for example, setClip(r); translate(10, 0) sets
     * r under the old transform and then shifts.
     */
    @Override
    public final void translate(final int x, final int y) {
        this.applyPendingClip();
        this.delegate.translate(x, y);
    }

    @Override
    public final void translate(final double tx, final double ty) {
        this.applyPendingClip();
        this.delegate.translate(tx, ty);
    }

    @Override
    public final void rotate(final double theta) {
        this.applyPendingClip();
        this.delegate.rotate(theta);
    }

    @Override
    public final void rotate(final double theta, final double x, final double y) {
        this.applyPendingClip();
        this.delegate.rotate(theta, x, y);
    }

    @Override
    public final void scale(final double sx, final double sy) {
        this.applyPendingClip();
        this.delegate.scale(sx, sy);
    }

    @Override
    public final void shear(final double shx, final double shy) {
        this.applyPendingClip();
        this.delegate.shear(shx, shy);
    }

    @Override
    public final void transform(final AffineTransform transform) {
        this.applyPendingClip();
        this.delegate.transform(transform);
    }

    @Override
    public final void setTransform(final AffineTransform transform) {
        this.applyPendingClip();
        this.delegate.setTransform(transform);
    }
    /**
     * Reading the transform changes nothing, so it does not flush.
     */
    @Override
    public final AffineTransform getTransform() {
        return this.delegate.getTransform();
    }

    /**
     * Setting hints flushes the pending clip before the change, as the transform setters do;
     * reading hints does not.
     */
    @Override
    public final void setRenderingHint(final RenderingHints.Key key, final Object value) {
        this.applyPendingClip();
        this.delegate.setRenderingHint(key, value);
    }
    @Override
    public final void setRenderingHints(final Map map) {
        this.applyPendingClip();
        this.delegate.setRenderingHints(map);
    }

    @Override
    public final void addRenderingHints(final Map map) {
        this.applyPendingClip();
        this.delegate.addRenderingHints(map);
    }
    @Override
    public final Object getRenderingHint(final RenderingHints.Key key) {
        return this.delegate.getRenderingHint(key);
    }
    @Override
    public final RenderingHints getRenderingHints() {
        return this.delegate.getRenderingHints();
    }
    /**
     * From here on, attribute setters and getters forward directly: they neither draw nor change
     * the transform, so a pending clip can stay pending across them.
     */
    @Override
    public final void setComposite(final Composite composite) {
        this.delegate.setComposite(composite);
    }
    @Override
    public final Composite getComposite() {
        return this.delegate.getComposite();
    }
    @Override
    public final void setPaint(final Paint paint) {
        this.delegate.setPaint(paint);
    }
    @Override
    public final Paint getPaint() {
        return this.delegate.getPaint();
    }
    @Override
    public final void setStroke(final Stroke stroke) {
        this.delegate.setStroke(stroke);
    }
    @Override
    public final Stroke getStroke() {
        return this.delegate.getStroke();
    }
    @Override
    public final void setColor(final Color color) {
        this.delegate.setColor(color);
    }
    @Override
    public final Color getColor() {
        return this.delegate.getColor();
    }
    @Override
    public final void setBackground(final Color color) {
        this.delegate.setBackground(color);
    }

    @Override
    public final Color getBackground() {
        return this.delegate.getBackground();
    }
    @Override
    public final void setPaintMode() {
        this.delegate.setPaintMode();
    }
    @Override
    public final void setXORMode(final Color color) {
        this.delegate.setXORMode(color);
    }
    @Override
    public final void setFont(final Font font) {
        this.delegate.setFont(font);
    }
    @Override
    public final Font getFont() {
        return this.delegate.getFont();
    }

    @Override
    public final FontMetrics getFontMetrics() {
        return this.delegate.getFontMetrics();
    }

    @Override
    public final FontMetrics getFontMetrics(final Font font) {
        return this.delegate.getFontMetrics(font);
    }
    @Override
    public final FontRenderContext getFontRenderContext() {
        return this.delegate.getFontRenderContext();
    }

    @Override
    public final GraphicsConfiguration getDeviceConfiguration() {
        return this.delegate.getDeviceConfiguration();
    }

    /**
     * Flushes first so the delegate's copy inherits the latest clip. The copy is wrapped in a new
     * instance with nothing pending, whose later setClip calls are deferred independently of this
     * one.
     */
    @Override
    public final Graphics create() {
        this.applyPendingClip();
        return new DeferredClipGraphics((Graphics2D) this.delegate.create());
    }

    @Override
    public final void dispose() {
        // Discards any pending clip without applying it, since the delegate is released next and
        // no further drawing can use it.
        this.clipPending = false;
        this.pendingClip = null;
        this.delegate.dispose();
    }

    @Override
    public final void finalize() {
    }
}
