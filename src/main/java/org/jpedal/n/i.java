/*
 * Alias of PathObject (through j) with the member names of the obfuscated drawing code; the
 * interpreter's current path is created as this class.
 */
package org.jpedal.n;

import java.awt.Shape;

public class i extends j {

    public i() {
        super(null);
    }

    /** setEvenOdd */
    public void a() {
        setEvenOdd();
    }

    /** setNonZero */
    public void b() {
        setNonZero();
    }

    /** closeShape */
    public void c() {
        closeShape();
    }

    /** reset */
    public void d() {
        reset();
    }

    /** setClip */
    public void a(final boolean isClip) {
        setClip(isClip);
    }

    /** buildShape */
    public Shape a(final float[][] ctm, final float lineWidth, final int op) {
        return buildShape(ctm, lineWidth, op);
    }

    /** setShape */
    public void a(final Shape shape) {
        setShape(shape);
    }

    /** isClip */
    public boolean e() {
        return isClip();
    }

    /** getShape */
    public Shape g() {
        return getShape();
    }
}
