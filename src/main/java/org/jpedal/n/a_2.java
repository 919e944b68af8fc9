/*
 * Graphics state under the short name and member names the form, soft-mask and image drawing
 * code use; each member calls the GraphicsState member named beside it. Graphics states handed to
 * that code are created as this class.
 */
package org.jpedal.n;

import java.awt.geom.Area;

import org.jpedal.objects.GraphicsState;

public class a_2 extends GraphicsState {

    /** getLineWidth */
    public float d() {
        return getLineWidth();
    }

    /** setLineWidth */
    public void b(final float lineWidth) {
        setLineWidth(lineWidth);
    }

    /** setFillType */
    public void e(final int fillType) {
        setFillType(fillType);
    }

    /** getClip */
    public Area f() {
        return getClip();
    }

    /** setClip */
    public void a(final Area clip) {
        setClip(clip);
    }

    /** setStrokePaintMode */
    public void f(final int mode) {
        setStrokePaintMode(mode);
    }

    /** setFillPaintMode */
    public void g(final int mode) {
        setFillPaintMode(mode);
    }

    /** getPaintMode */
    public int a(final int type) {
        return getPaintMode(type);
    }

    /** copy */
    public a_2 g() {
        return (a_2) copy();
    }
}
