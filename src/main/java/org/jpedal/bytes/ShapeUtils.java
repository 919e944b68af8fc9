/*
 * Shape helpers for the renderer.
 */
package org.jpedal.bytes;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;

public final class ShapeUtils {

    private ShapeUtils() {
    }

    /**
     * The shape moved by amount: mode 1 moves it along both axes. An amount of 0 returns the shape
     * itself, and an Area comes back as an Area.
     */
    public static Shape offsetShape(final Shape shape, final int mode, final float amount) {
        if (amount == 0 || mode != 1) {
            return shape;
        }
        final AffineTransform move = AffineTransform.getTranslateInstance(amount, amount);
        if (shape instanceof Area) {
            return ((Area) shape).createTransformedArea(move);
        }
        return move.createTransformedShape(shape);
    }
}
