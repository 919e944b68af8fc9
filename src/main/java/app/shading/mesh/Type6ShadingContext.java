/*
 * Coons patch meshes (type 6): each patch is an edge flag, 12 boundary control points and 4 corner
 * colours; flags 1 to 3 take the first edge (4 points, 2 colours) from an edge of the previous
 * patch. Patches are tessellated by PatchTessellator, finer when there are few.
 */
package app.shading.mesh;

import java.awt.Color;
import java.awt.geom.Point2D;

import org.jpedal.n.d.ag;

class Type6ShadingContext extends MeshShadingContext {

    Type6ShadingContext(final org.jpedal.a.k g2, final float[] bounds, final ag shading, final float[][] ctm,
                        final org.jpedal.g.PdfFunction[] functions) {
        super(g2, bounds, shading, ctm, functions);
    }

    @Override
    public void configure(final ag shading) {
        readPatches(shading, 12);
    }

    /** Reads the patches (pointCount control points each, only the 12 boundary ones used) into cache. */
    final void readPatches(final ag shading, final int pointCount) {
        final Mesh mesh = new Mesh(shading);
        final java.util.List<Point2D[]> patches = new java.util.ArrayList<>();
        final java.util.List<Color[]> patchColors = new java.util.ArrayList<>();
        Point2D[] prev = null;
        Color[] prevColors = null;
        while (mesh.reader.hasBits(mesh.flagBits)) {
            int flag = (int) mesh.reader.readBits(mesh.flagBits);
            if (prev == null || flag < 0 || flag > 3) {
                flag = 0;
            }
            final int shared = flag == 0 ? 0 : 4;
            if (!mesh.reader.hasBits((pointCount - shared) * mesh.pointBits + (shared == 0 ? 4 : 2) * mesh.colorBits)) {
                break;
            }
            final Point2D[] points = new Point2D[12];
            final Color[] colors = new Color[4];
            if (shared > 0) {
                final int edge = 3 * flag; // flag 1: points 3..6, 2: 6..9, 3: 9, 10, 11, 0
                for (int k = 0; k < 4; k++) {
                    points[k] = prev[(edge + k) % 12];
                }
                colors[0] = prevColors[flag];
                colors[1] = prevColors[(flag + 1) % 4];
            }
            for (int k = shared; k < pointCount; k++) {
                final Point2D p = mesh.point();
                if (k < 12) {
                    points[k] = p;
                }
            }
            for (int k = shared == 0 ? 0 : 2; k < 4; k++) {
                colors[k] = mesh.color();
            }
            mesh.reader.align();
            patches.add(points);
            patchColors.add(colors);
            prev = points;
            prevColors = colors;
        }
        final int divisions = patches.size() <= 16 ? 24 : patches.size() <= 256 ? 12 : 6;
        for (int i = 0; i < patches.size(); i++) {
            cache.add(new PatchTessellator(patches.get(i), patchColors.get(i), divisions));
        }
    }
}
