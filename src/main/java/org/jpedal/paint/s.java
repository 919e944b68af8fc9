/*
 * Paint under the short member names the shading paint implements: the short members are the
 * ones implemented, and the ColorSpec members call them.
 */
package org.jpedal.paint;

import org.jpedal.objects.GraphicsState;

public interface s extends ColorSpec {

    /** supportsTiling */
    boolean a();

    /** isOpaque */
    boolean c();

    /** setTransform */
    void a(float[][] transform);

    /** applyHints */
    void a(org.jpedal.n.a_2 gs);

    @Override
    default boolean supportsTiling() {
        return a();
    }

    @Override
    default boolean isOpaque() {
        return c();
    }

    @Override
    default void setTransform(final float[][] transform) {
        a(transform);
    }

    /** Graphics states handed to paint code are created as org.jpedal.n.a_2. */
    @Override
    default void applyHints(final GraphicsState gs) {
        a((org.jpedal.n.a_2) gs);
    }
}
