/*
 * Builds a Java2D path for one glyph contour from TrueType-style points, each flagged as on or off
 * the curve. The caller walks the points and calls addSegment to derive the start, control and end
 * of the next quadratic piece. It then calls quadTo to append that piece, or lineTo for straight
 * runs, and finally closeContour. These calls share the start, control and end fields, so quadTo
 * must follow the addSegment that set them.
 */
package org.jpedal.fonts.truetype;

import java.awt.geom.GeneralPath;

final class GlyphContour {

    private int startX, startY;

    private int controlX, controlY;

    private int endX, endY;

    private final int[] xCoords;

    private final int[] yCoords;

    private final boolean[] onCurveFlags;

    private final boolean[] onCurveMask;

    /**
     * Cleared by the first lineTo or the first addSegment, so addSegment issues at most one
     * moveTo, to the start of the first segment.
     */
    private boolean firstMove=true;

    private final GeneralPath path;

    /**
     * True after an addSegment that began on an on-curve point and moved currentPoint forward.
     */
    boolean segmentAdded;

    GlyphContour(final int[] xCoords, final int[] yCoords, final boolean[] onCurveFlags,
                 final boolean[] onCurveMask) {

        // The path starts at point 0, so the coordinate arrays must not be empty.
        path = new GeneralPath(GeneralPath.WIND_NON_ZERO);

        this.xCoords = xCoords;
        this.yCoords = yCoords;
        this.onCurveFlags = onCurveFlags;
        this.onCurveMask = onCurveMask;

        startX = xCoords[0];
        startY = yCoords[0];
        path.moveTo(startX, startY);
    }

    public final GeneralPath getPath() {
        return path;
    }

    public final void lineTo(final int i) {
        endX = xCoords[i];
        endY = yCoords[i];
        path.lineTo(endX, endY);
        firstMove = false;
    }

    public final void moveTo(final int x, final int y) {
        path.moveTo(x, y);
    }

    public final void quadTo() {
        path.quadTo(controlX, controlY, endX, endY);
    }

    public final void closeContour() {
        path.closePath();
    }

    /**
     * Picks one of four flag patterns for c0, c1 and c2. If none matches, the earlier start,
     * control and end stay as they were. The returned index is one higher only in the two patterns
     * that start on an on-curve point.
     */
    public final int addSegment(final int c0, final int c1,
                                 final int c2, final int previous,
                                 final int endPt, int currentPoint) {

        segmentAdded = false;
        // on, off, on curve
        if (onCurveFlags[c0] && !onCurveFlags[c1] && onCurveFlags[c2]) {
            startX = xCoords[c0];
            startY = yCoords[c0];
            controlX = xCoords[c1];
            controlY = yCoords[c1];
            endX = xCoords[c2];
            endY = yCoords[c2];
            currentPoint++;
            segmentAdded = true;
        }

        // on curve followed by two off curve points
        else if (onCurveFlags[c0] && !onCurveFlags[c1] && !onCurveFlags[c2]) {
            startX = xCoords[c0];
            startY = yCoords[c0];
            controlX = xCoords[c1];
            controlY = yCoords[c1];
            // Two off-curve points in a row imply an on-curve point halfway between them. With c1
            // at (10,0) and c2 at (20,10), the end is (15,5), and integer division truncates odd
            // differences.
            endX = xCoords[c1] + (xCoords[c2] - xCoords[c1]) / 2;
            endY = yCoords[c1] + (yCoords[c2] - yCoords[c1]) / 2;
            currentPoint++;
            segmentAdded = true;
        } // two off curve points, curve between midpoints
        else if (!onCurveFlags[c0] && !onCurveFlags[c1]
                && (!onCurveMask[c2] || endPt - c2 == 1)) {
            // The start is the implied midpoint between previous and c0, and the end is the
            // midpoint between c0 and c1, so consecutive off-curve runs join smoothly.
            startX = xCoords[previous] + (xCoords[c0] - xCoords[previous]) / 2;
            startY = yCoords[previous] + (yCoords[c0] - yCoords[previous]) / 2;
            controlX = xCoords[c0];
            controlY = yCoords[c0];
            endX = xCoords[c0] + (xCoords[c1] - xCoords[c0]) / 2;
            endY = yCoords[c0] + (yCoords[c1] - yCoords[c0]) / 2;
        } // off curve followed by on curve
        else if (!onCurveFlags[c0] && onCurveFlags[c1]) {
            // The start is the midpoint between previous and c0; c1 lies on the curve and is taken
            // as the end exactly.
            startX = xCoords[previous] + (xCoords[c0] - xCoords[previous]) / 2;
            startY = yCoords[previous] + (yCoords[c0] - yCoords[previous]) / 2;
            controlX = xCoords[c0];
            controlY = yCoords[c0];
            endX = xCoords[c1];
            endY = yCoords[c1];
        }

        // Only the first segment of a contour moves the pen; later segments continue from the
        // path's current point.
        if (firstMove) {
            path.moveTo(startX, startY);
            firstMove = false;
        }

        return currentPoint;
    }
}
