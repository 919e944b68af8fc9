/*
 * The current path of the content stream in user space, and the device-space shape built from it
 * when it is painted or used as a clip.
 */
package org.jpedal.objects;

import java.awt.Shape;
import java.awt.geom.GeneralPath;

import org.jpedal.bytes.GroupData;

public class PathObject {

    private GeneralPath path = new GeneralPath(GeneralPath.WIND_NON_ZERO);

    private int segmentCount;

    private Shape shape;

    private boolean isClip;

    public PathObject() {
    }

    /** A path whose shape is already known (in device space). */
    public PathObject(final Shape shape) {
        this.shape = shape;
    }

    public void moveTo(final float x, final float y) {
        path.moveTo(x, y);
        segmentCount++;
    }

    public void lineTo(final float x, final float y) {
        path.lineTo(x, y);
        segmentCount++;
    }

    public void curveTo(final float x1, final float y1, final float x2, final float y2, final float x3, final float y3) {
        path.curveTo(x1, y1, x2, y2, x3, y3);
        segmentCount++;
    }

    public void closeShape() {
        if (segmentCount > 0) {
            path.closePath();
            segmentCount++;
        }
    }

    public void setEvenOdd() {
        path.setWindingRule(GeneralPath.WIND_EVEN_ODD);
    }

    public void setNonZero() {
        path.setWindingRule(GeneralPath.WIND_NON_ZERO);
    }

    /** Marks the path as a clip (W / W*) to be applied when it is painted. */
    public void setClip(final boolean isClip) {
        this.isClip = isClip;
    }

    public boolean isClip() {
        return isClip;
    }

    /** Clears the segments and the built shape, ready for the next path. */
    public void reset() {
        path = new GeneralPath(GeneralPath.WIND_NON_ZERO);
        segmentCount = 0;
        shape = null;
    }

    /**
     * Builds the device-space shape of the path through ctm and keeps it as the current shape;
     * null when the path has no segments. The line width and the painting operator (70 'F', 66
     * 'B', 83 'S') are given for the stroke, which the renderer draws itself.
     */
    public Shape buildShape(final float[][] ctm, final float lineWidth, final int op) {
        if (segmentCount == 0) {
            shape = null;
        } else {
            shape = GroupData.toAffine(ctm).createTransformedShape(path);
        }
        return shape;
    }

    public Shape getShape() {
        return shape;
    }

    public void setShape(final Shape shape) {
        this.shape = shape;
    }
}
