/*
 * A solid opaque or translucent colour used as a ColorSpec.
 */
package org.jpedal.paint;

import java.awt.Color;

import org.jpedal.objects.GraphicsState;

public class RgbColor extends Color implements ColorSpec {

    public RgbColor(final int r, final int g, final int b) {
        super(r, g, b);
    }

    /** An opaque colour from 0xRRGGBB (the top byte is ignored). */
    public RgbColor(final int rgb) {
        super(rgb);
    }

    /** A solid colour needs nothing from the graphics state. */
    @Override
    public void applyHints(final GraphicsState gs) {
    }

    /** A solid colour looks the same under any matrix. */
    @Override
    public void setTransform(final float[][] transform) {
    }

    @Override
    public boolean supportsTiling() {
        return false;
    }

    @Override
    public boolean isOpaque() {
        return getAlpha() == 255;
    }
}
