/*
 * Base of the mesh shading contexts (types 4 to 7). The subclass reads its vertices or patches in
 * configure and leaves them in cache as PatchTessellators; this class indexes their triangles in a
 * TriangleGrid and colours device pixels from it. Later triangles and patches paint over earlier
 * ones, so cache is reversed first (the grid answers from the first triangle it lists).
 */
package app.shading.mesh;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.image.Raster;
import java.util.Collections;
import java.util.List;

import org.jpedal.n.d.ag;

abstract class MeshShadingContext extends ShadingContext implements ShadingRaster.Source {

    final ShadingRaster area;

    private final TriangleGrid grid;

    MeshShadingContext(final org.jpedal.a.k g2, final float[] bounds, final ag shading, final float[][] ctm,
                       final org.jpedal.g.PdfFunction[] functions) {
        super(g2, bounds, shading, ctm, functions);
        area = new ShadingRaster(shading, g2);
        Collections.reverse(cache);
        grid = new TriangleGrid(cache);
    }

    @Override
    public final int colorAt(final float x, final float y) {
        return grid.colorAt(x, y);
    }

    @Override
    public final Raster getRaster(final int x, final int y, final int w, final int h) {
        return area.paint(x, y, w, h, transform, inverseTransform, this);
    }

    /** Adds triangles (corner points and colours, three by three) to cache, the last one first. */
    final void addTriangles(final List<Point2D> points, final List<Color> colors) {
        final Triangle[] triangles = new Triangle[points.size() / 3];
        for (int i = 0; i < triangles.length; i++) {
            final int k = 3 * (triangles.length - 1 - i);
            final Triangle t = new Triangle();
            t.x0 = (float) points.get(k).getX();
            t.y0 = (float) points.get(k).getY();
            t.x1 = (float) points.get(k + 1).getX();
            t.y1 = (float) points.get(k + 1).getY();
            t.x2 = (float) points.get(k + 2).getX();
            t.y2 = (float) points.get(k + 2).getY();
            t.rgb0 = colors.get(k).getRGB() & 0xffffff;
            t.rgb1 = colors.get(k + 1).getRGB() & 0xffffff;
            t.rgb2 = colors.get(k + 2).getRGB() & 0xffffff;
            t.minX = Math.min(Math.min(t.x0, t.x1), t.x2);
            t.maxX = Math.max(Math.max(t.x0, t.x1), t.x2);
            t.minY = Math.min(Math.min(t.y0, t.y1), t.y2);
            t.maxY = Math.max(Math.max(t.y0, t.y1), t.y2);
            triangles[i] = t;
        }
        cache.add(new PatchTessellator(triangles));
    }

    /** The packed data of a mesh shading with its field widths (/BitsPerCoordinate, ...). */
    final class Mesh {

        final ShadingReader reader;

        final int coordBits, compBits, flagBits;

        /** Bits of one point and of one colour. */
        final int pointBits, colorBits;

        private final double coordScale, compScale;

        Mesh(final ag shading) {
            reader = new ShadingReader(shading.getBytes());
            coordBits = Math.max(1, shading.getInt(-335950113)); // BitsPerCoordinate
            compBits = Math.max(1, shading.getInt(-1344207655)); // BitsPerComponent
            flagBits = Math.max(0, shading.getInt(1500422077)); // BitsPerFlag (not in type 5)
            final float[] decode = shading.getFloatArray(859785322); // Decode
            pointBits = 2 * coordBits;
            colorBits = compBits * (decode == null ? 0 : (decode.length - 4) / 2);
            coordScale = 1.0 / ((1L << coordBits) - 1);
            compScale = 1.0 / ((1L << compBits) - 1);
        }

        Point2D point() {
            return samplePoint(reader, coordScale, coordBits);
        }

        Color color() {
            return sampleColor(reader, compScale, compBits);
        }
    }
}
