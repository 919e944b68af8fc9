/*
 * PathObject under the short member names the soft-mask and image drawing code call; each member
 * calls the PathObject member named beside it. The interpreter's current path is created as this
 * class.
 */
package org.jpedal.n;

import java.awt.Shape;

import org.jpedal.objects.PathObject;

public class i extends PathObject {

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
