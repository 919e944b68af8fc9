/*
 * Lattice-form triangle meshes (type 5): rows of /VerticesPerRow vertices (point and colour, no
 * flags); each cell between two rows is split into two triangles with blended colours.
 */
package app.shading.mesh;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.List;

import org.jpedal.n.d.ag;

final class Type5ShadingContext extends MeshShadingContext {

    Type5ShadingContext(final org.jpedal.a.k g2, final float[] bounds, final ag shading, final float[][] ctm,
                        final org.jpedal.g.PdfFunction[] functions) {
        super(g2, bounds, shading, ctm, functions);
    }

    @Override
    public void configure(final ag shading) {
        final Mesh mesh = new Mesh(shading);
        // Values below 2 become 2, so a row always has at least one cell.
        final int perRow = Math.max(2, shading.getInt(-1180057884)); // VerticesPerRow
        final List<Point2D> vertices = new ArrayList<>();
        final List<Color> vertexColors = new ArrayList<>();
        // Unlike type 4, there are no flags and no byte alignment between vertices. Points and
        // colours are read back to back until a whole vertex no longer fits.
        while (mesh.reader.hasBits(mesh.pointBits + mesh.colorBits)) {
            vertices.add(mesh.point());
            vertexColors.add(mesh.color());
        }
        final List<Point2D> points = new ArrayList<>();
        final List<Color> colors = new ArrayList<>();
        // Trailing vertices that don't fill a whole row are dropped.
        final int rows = vertices.size() / perRow;
        for (int r = 0; r + 1 < rows; r++) {
            for (int col = 0; col + 1 < perRow; col++) {
                final int i = r * perRow + col;
                // Each cell gives two triangles that share its diagonal. For example, with perRow
                // 3 and i 0, this gives (0, 1, 3) and (1, 4, 3).
                for (final int k : new int[]{i, i + 1, i + perRow, i + 1, i + perRow + 1, i + perRow}) {
                    points.add(vertices.get(k));
                    colors.add(vertexColors.get(k));
                }
            }
        }
        addTriangles(points, colors);
    }
}
