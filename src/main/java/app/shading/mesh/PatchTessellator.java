/*
 * Turns one Coons patch, given as four cubic boundary curves that share corner points, into a grid
 * of colour-interpolated triangles. The constructor samples each edge with interpolateEdge and
 * blends the edges into (divisions+1)² grid points. It gives each point a bilinear mix of the four
 * corner colours. It then splits every grid cell into two triangles and sets their bounding boxes
 * in triangles, which TriangleGrid reads.
 */
package app.shading.mesh;

import java.awt.Color;
import java.awt.geom.Point2D;

/**
 * Tessellates a patch given by 12 control points into colored triangles
 */
final class PatchTessellator {

    /**
     * Filled once by the constructor with 2·divisions² triangles, each with its bounding box
     * already set.
     */
    Triangle[] triangles;

    /** Holds triangles built elsewhere (triangle meshes, types 4 and 5) so TriangleGrid indexes them too. */
    PatchTessellator(final Triangle[] triangles) {
        this.triangles = triangles;
    }

    PatchTessellator(final Point2D[] points, final Color[] corners, final int divisions) {

        final Point2D[] top, bottom, left, right;

        // The points run around the patch: top is 0,11,10,9, bottom 3..6, left 0..3 and right
        // 9..6. So top and left share point 0, top and right share 9, left and bottom share 3, and
        // right and bottom share 6.
        top = interpolateEdge(points[0], points[11], points[10], points[9], divisions);
        bottom = interpolateEdge(points[3], points[4], points[5], points[6], divisions);
        left = interpolateEdge(points[0], points[1], points[2], points[3], divisions);
        right = interpolateEdge(points[9], points[8], points[7], points[6], divisions);

        // n is divisions + 1; grid points are stored row by row at index yIndex*n + xIndex.
        final int n = top.length;
        final float[] ptX = new float[n * n], ptY = new float[n * n];
        final int[] ptColor = new int[n * n];

        // Calculate color at each grid point
        final float step = 1.0f / (n - 1);
        // v and u start at -step so the first increment makes them 0; with divisions=4 they run 0,
        // 0.25, 0.5, 0.75, 1.
        float v = -step;

        // Initialize corner colors
        final int[][] colors = new int[4][3];

        // As the colour blend shows, corners[0] goes with point 0 (u=0,v=0), corners[3] with point
        // 9 (u=1,v=0), corners[1] with point 3 (u=0,v=1) and corners[2] with point 6 (u=1,v=1).
        for (int i = 0; i < 4; i++) {
            colors[i] = new int[] { corners[i].getRed(), corners[i].getGreen(), corners[i].getBlue() };
        }

        int curPt = 0;
        final int[] color = new int[3];
        // Corner positions from the sampled edges: ttl and tbr are the ends of top and bottom at t
        // = 1, and tbl and tb are their starts, points 0 and 3.
        double ttlX = top[divisions].getX(), ttlY = top[divisions].getY();
        double tbrX = bottom[divisions].getX(), tbrY = bottom[divisions].getY();
        double tblX = top[0].getX(), tblY = top[0].getY();
        double tbx = bottom[0].getX(), tbY = bottom[0].getY();

        for (int yIndex = 0; yIndex < n; yIndex++) {

            v += step;
            final double mv = 1 - v;
            float u = -step;

            for (int xIndex = 0; xIndex < n; xIndex++) {

                u += step;
                final double mu = 1 - u;

                // Coons blend: the top/bottom ruled surface plus the left/right ruled surface,
                // minus the bilinear surface through the four corners, which would otherwise be
                // counted twice. With this, each edge is reproduced on the patch boundary.
                final double rw1x = mv * top[xIndex].getX() + v * bottom[xIndex].getX(),
                        rw1y = mv * top[xIndex].getY() + v * bottom[xIndex].getY();
                final double crw1x = mu * left[yIndex].getX() + u * right[yIndex].getX(), crw1y = mu * left[yIndex].getY()
                        + u * right[yIndex].getY();
                final double rw2x = mv * (mu * tblX + u * ttlX) + v * (mu * tbx + u * tbrX),
                        rw2y = mv * (mu * tblY + u * ttlY) + v * (mu * tbY + u * tbrY);

                ptX[curPt] = (float) (rw1x + crw1x - rw2x);
                ptY[curPt] = (float) (rw1y + crw1y - rw2y);

                for (int j = 0; j < 3; j++) {
                    // Bilinear corner colour per channel, truncated by the int cast; halfway
                    // between 255 and 0 gives 127.
                    color[j] = (int) (mv * (mu * colors[0][j] + u * colors[3][j]) + v * (mu * colors[1][j] + u * colors[2][j]));
                }

                // Packed as 0xRRGGBB with no alpha byte; TriangleGrid adds full alpha when it
                // blends these.
                ptColor[curPt++] = (color[0] << 16) | (color[1] << 8) | color[2];
            }
        }

        // Two triangles per cell: with divisions=4 that is 4*4*2 = 32.
        triangles = new Triangle[(n - 1) * (n - 1) << 1];

        Triangle t;
        final int cells = n - 1;
        int s = 0;
        for (int j = 0; j < cells; j++) { // row index

            final int i1 = j * n;
            final int i2 = (j + 1) * n;

            for (int i = 0; i < cells; i++) { // column index

                // p1 and p2 are neighbours in row j, and p3 and p4 are the points below them in
                // row j+1.
                final int p1 = i1 + i;
                final int p2 = p1 + 1;
                final int p3 = i2 + i;
                final int p4 = p3 + 1;

                // triangle 1
                t = new Triangle();

                t.x0 = ptX[p1];
                t.y0 = ptY[p1];

                t.x1 = ptX[p2];
                t.y1 = ptY[p2];

                t.x2 = ptX[p3];
                t.y2 = ptY[p3];

                t.rgb0 = ptColor[p1];
                t.rgb1 = ptColor[p2];
                t.rgb2 = ptColor[p3];

                triangles[s++] = t;

                // triangle 2
                t = new Triangle();

                // The second triangle shares edge p2-p3 with the first, so the pair covers the
                // cell without a gap.
                t.x0 = ptX[p2];
                t.y0 = ptY[p2];

                t.x1 = ptX[p4];
                t.y1 = ptY[p4];

                t.x2 = ptX[p3];
                t.y2 = ptY[p3];

                t.rgb0 = ptColor[p2];
                t.rgb1 = ptColor[p4];
                t.rgb2 = ptColor[p3];

                triangles[s++] = t;

            }
        }


        // TriangleGrid relies on these boxes for its overall bounds and for choosing the cells
        // each triangle is listed in.
        for (Triangle tri : this.triangles) {
            tri.minX = (Math.min(Math.min(tri.x0, tri.x1), tri.x2));

            tri.maxX = (Math.max(Math.max(tri.x0, tri.x1), tri.x2));

            tri.minY = (Math.min(Math.min(tri.y0, tri.y1), tri.y2));

            tri.maxY = (Math.max(Math.max(tri.y0, tri.y1), tri.y2));
        }

    }

    /**
     * Create interpolated points along a Bezier edge
     *
     * @param start         first point of the edge
     * @param controlPoint1 first control point
     * @param controlPoint2 second control point
     * @param stop          last point of the edge
     * @param steps         number of steps along the edge
     * @return steps + 1 points, starting with start
     */
    private static Point2D[] interpolateEdge(final Point2D start, final Point2D controlPoint1,
                                             final Point2D controlPoint2, final Point2D stop, final int steps) {

        // Calculate points on Bezier curve
        final Point2D[] points = new Point2D[steps + 1];

        // The start object itself is stored, not a copy, and t = 0 is never evaluated.
        points[0] = start;  // always defined

        for (int i = 1; i <= steps; i++) {

            // The parameter is i/steps, so with steps=4 the points fall at t = 0.25, 0.5, 0.75 and
            // 1; the last point comes from bezierPoint rather than being stop itself.
            final float t = (1.0F / steps) * i;
            points[i] = ShadingReader.bezierPoint(t, start, controlPoint1, controlPoint2, stop);
        }

        return points;
    }
}
