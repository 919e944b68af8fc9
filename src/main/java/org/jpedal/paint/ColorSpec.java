/*
 * A paint for page content: a solid colour, shading, pattern or image paint. Besides being an AWT
 * Paint it reports its colour as ARGB, takes the graphics state and pattern matrix it is used
 * under, and says whether it tiles and whether it is opaque.
 */
package org.jpedal.paint;

import java.awt.Paint;

import org.jpedal.objects.GraphicsState;

public interface ColorSpec extends Paint {

    /** The colour as ARGB (for non-solid paints a representative colour). */
    int getRGB();

    /** Lets the paint take what it needs from the graphics state it is painted under. */
    void applyHints(GraphicsState gs);

    /** Sets the matrix that maps the paint's space onto the page. */
    void setTransform(float[][] transform);

    /** True for paints that repeat a cell (tiling patterns, shadings drawn as paint). */
    boolean supportsTiling();

    boolean isOpaque();
}
