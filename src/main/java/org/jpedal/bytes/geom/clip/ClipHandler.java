/*
 * Sets a renderer's clip on its Graphics2D. The clip the Graphics2D had when it was handed over is
 * kept in device space, so every reset starts from it and never widens the drawing area.
 */
package org.jpedal.bytes.geom.clip;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;

public final class ClipHandler {

    /** The original clip in device space, or null for none. */
    private Shape deviceClip;

    /** Records the clip g2 has now as the base of later resets. */
    public void init(final Graphics2D g2) {
        final Shape clip = g2.getClip();
        deviceClip = clip == null ? null : g2.getTransform().createTransformedShape(clip);
    }

    /**
     * Clips g2 to base (the recorded original clip when null), then to clip and to shape when
     * given; clip and shape are in g2's current user space.
     */
    public void resetClip(final Area clip, final Shape base, final Shape shape, final Graphics2D g2) {
        if (base != null) {
            g2.setClip(base);
        } else {
            final AffineTransform at = g2.getTransform();
            g2.setTransform(new AffineTransform());
            g2.setClip(deviceClip);
            g2.setTransform(at);
        }
        if (clip != null) {
            g2.clip(clip);
        }
        if (shape != null) {
            g2.clip(shape);
        }
    }
}
