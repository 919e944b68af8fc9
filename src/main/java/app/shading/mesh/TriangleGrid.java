/*
 * Indexes the triangles of every tessellated patch in a uniform grid and answers colour queries by
 * barycentric interpolation inside the first triangle that holds the point. The constructor
 * gathers all triangles and their overall bounds, then sizes the grid from the triangle count and
 * the bounds' aspect ratio. It builds a compact cell-to-triangle list in two passes: count, prefix
 * sum, then fill. colorAt maps a point to one cell and tests only the triangles listed there.
 */
package app.shading.mesh;

import java.util.List;

final class TriangleGrid {
		    /**
		     * Uniform grid over the triangle bounds, used to find the triangles
		     * which may contain a point.
		     */

		        private final Triangle[] triangles;

        private final float minX;

        private final float minY;

        private final float maxX;

        private final float maxY;

        /**
         * Grid size; both are 0 only when there are no triangles, which colorAt checks first.
         */
        private final int cols;

        private final int rows;

        /**
         * Cells per unit along each axis: cols/width and rows/height.
         */
        private final float scaleX;

            private final float scaleY;

            /**
             * Offsets into cellTriangles: cell c owns entries cellStart[c] up to cellStart[c+1]-1,
             * which is why there is one extra slot.
             */
            private final int[] cellStart;

            /**
             * Triangle indices per cell; a triangle is listed in every cell its bounding box
             * touches.
             */
            private final int[] cellTriangles;

            TriangleGrid(final List patchCache) {
                int triangleCount = 0;
                // patchCache is a raw List; every element must be a PatchTessellator or this cast
                // fails.
                for (PatchTessellator tessellator : (List<PatchTessellator>) patchCache) {
                    triangleCount += tessellator.triangles.length;
                }

                triangles = new Triangle[triangleCount];
                float minTX = Float.MAX_VALUE, minTY = Float.MAX_VALUE, maxTX = -Float.MAX_VALUE, maxTY = -Float.MAX_VALUE;
                int cp = 0;
                for (PatchTessellator tessellator : (List<PatchTessellator>) patchCache) {
                    for (Triangle triangle : tessellator.triangles) {
                        triangles[cp++] = triangle;
                        minTX = Math.min(minTX, triangle.minX);
                        minTY = Math.min(minTY, triangle.minY);
                        maxTX = Math.max(maxTX, triangle.maxX);
                        maxTY = Math.max(maxTY, triangle.maxY);
                    }
                }

                // An empty list gives a grid with no cells; cellStart keeps one slot so its length
                // is still cells + 1.
                if (triangleCount == 0) {
                    minX = minY = maxX = maxY = 0;
                    cols = rows = 0;
                    scaleX = scaleY = 0;
                    cellStart = new int[1];
                    cellTriangles = new int[0];
                    return;
                }

                minX = minTX;
                minY = minTY;
                maxX = maxTX;
                maxY = maxTY;

                // Floored at Float.MIN_NORMAL so triangles with zero extent on one axis do not
                // cause a division by zero below.
                float width = Math.max(maxX - minX, Float.MIN_NORMAL);
                float height = Math.max(maxY - minY, Float.MIN_NORMAL);
                // cols*rows comes to about the triangle count and cols/rows to about width/height.
                // For example, 32 triangles over 200 by 50 give sqrt 32 ≈ 5.66 and sqrt 4 = 2, so
                // 11 columns and 3 rows. Each side is held within 1 to 1024.
                double triangleAspect = Math.sqrt(triangleCount);
                double boundsAspect = Math.sqrt(width / height);
                cols = (int) Math.max(1, Math.min(1024, Math.round(triangleAspect * boundsAspect)));
                rows = (int) Math.max(1, Math.min(1024, Math.round(triangleAspect / boundsAspect)));
                scaleX = cols / width;
                scaleY = rows / height;

                cellStart = new int[cols * rows + 1];
                // The first pass counts entries per cell at index cell+1, so the prefix sum below
                // turns the counts into start offsets.
                for (Triangle triangle : triangles) {
                    final int left = gridX(triangle.minX);
                    final int right = gridX(triangle.maxX);
                    final int bottom = gridY(triangle.minY);
                    final int top = gridY(triangle.maxY);

                    for (int y = bottom; y <= top; y++) {
                        for (int x = left; x <= right; x++) {
                            cellStart[(y * cols) + x + 1]++;
                        }
                    }
                }

                // Afterwards cellStart[c] is where cell c begins, and the last slot is the total
                // number of entries.
                for (int i = 1; i < cellStart.length; i++) {
                    cellStart[i] += cellStart[i - 1];
                }

                cellTriangles = new int[cellStart[cellStart.length - 1]];
                // A write cursor per cell, starting at that cell's offset and advanced as indices
                // are placed; within each cell, triangles end up in ascending index order.
                final int[] currentFill = new int[cols * rows];
                System.arraycopy(cellStart, 0, currentFill, 0, currentFill.length);

                for (int i = 0; i < triangles.length; i++) {
                    Triangle triangle = triangles[i];
                    final int left = gridX(triangle.minX);
                    final int right = gridX(triangle.maxX);
                    final int bottom = gridY(triangle.minY);
                    final int top = gridY(triangle.maxY);

                    for (int y = bottom; y <= top; y++) {
                        for (int x = left; x <= right; x++) {
                            cellTriangles[currentFill[y * cols + x]++] = i;
                        }
                    }
                }
            }

            private int gridX(final float x) {
                // Clamped to 0..cols-1, so maxX, which maps to exactly cols, lands in the last
                // column.
                return Math.min(cols - 1, Math.max(0, (int) ((x - minX) * scaleX)));
            }

        private int gridY(final float y) {
            return Math.min(rows - 1, Math.max(0, (int) ((y - minY) * scaleY)));
        }

        final int colorAt(final float rX, final float rY) {
            // Points outside the overall bounds, or any point when the grid is empty, give 0, a
            // fully transparent pixel in ARGB.
            if (cols == 0 || rX < minX || rX > maxX || rY < minY || rY > maxY) {
                return 0;
            }

            final int cell = gridY(rY) * cols + gridX(rX);
            for (int i = cellStart[cell], stop = cellStart[cell + 1]; i < stop; i++) {
                final Triangle triangle = triangles[cellTriangles[i]];

                // Barycentric weights for vertices 0, 1 and 2. For triangle (0,0),(10,0),(0,10)
                // and point (2,3): den = 100, c1 = 0.5, c2 = 0.2 and c3 = 0.3, which rebuild
                // (2,3).
                final float rX0 = rX - triangle.x2, rX1 = triangle.x2 - triangle.x1, rX2 = triangle.x0 - triangle.x2;
                final float rY0 = rY - triangle.y2, rY1 = triangle.y2 - triangle.y0, rY2 = triangle.y1 - triangle.y2;
                final float den = rY2 * rX2 + rX1 * (triangle.y0 - triangle.y2);

                // A zero den means the three vertices are collinear, and that triangle is skipped.
                if (den != 0) {
                    final float c1 = (rY2 * rX0 + rX1 * rY0) / den;
                    final float c2 = (rX2 * rY0 + rY1 * rX0) / den;
                    final float c3 = 1 - c1 - c2;

                    // A negative weight means outside; zero weights count as inside, so a point on
                    // a shared edge takes the first listed triangle.
                    if (c1 < 0 || c2 < 0 || c3 < 0) {
                        continue;
                    }

                    // Every channel is blended with the same three weights, and the alpha byte is
                    // set to opaque.
                    final int p = 0xFF000000 | ((int) (c1 * ((triangle.rgb0 >> 16) & 0xFF) + c2 * ((triangle.rgb1 >> 16) & 0xFF) + c3 * ((triangle.rgb2 >> 16) & 0xFF)) << 16)
                            | ((int) (c1 * ((triangle.rgb0 >> 8) & 0xFF) + c2 * ((triangle.rgb1 >> 8) & 0xFF) + c3 * ((triangle.rgb2 >> 8) & 0xFF)) << 8)
                            | ((int) (c1 * (triangle.rgb0 & 0xFF) + c2 * (triangle.rgb1 & 0xFF) + c3 * (triangle.rgb2 & 0xFF)));

                    if (p != 0) {
                        return p;
                    }
                }
            }

            return 0;
        }
}
