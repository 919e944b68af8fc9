/*
 * Free-form triangle meshes (type 4): each vertex has an edge flag, a point and a colour; flag 0
 * starts a triangle from the next three vertices, 1 and 2 make one from a new vertex and an edge of
 * the last triangle (vb vc or va vc). Colours are blended across each triangle.
 */
package app.shading.mesh;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.jpedal.n.d.ag;

final class Type4ShadingContext extends MeshShadingContext {

    Type4ShadingContext(final org.jpedal.a.k g2, final float[] bounds, final ag shading, final float[][] ctm,
                        final org.jpedal.g.PdfFunction[] functions) {
        super(g2, bounds, shading, ctm, functions);
    }

    @Override
    public void configure(final ag shading) {
        final Mesh mesh = new Mesh(shading);
        final List<Point2D> points = new ArrayList<>();
        final List<Color> colors = new ArrayList<>();
        final Point2D[] p = new Point2D[3];
        final Color[] c = new Color[3];
        int pending = -1; // vertices still to read for a triangle begun with flag 0; -1 before the first
        while (mesh.reader.hasBits(mesh.flagBits + mesh.pointBits + mesh.colorBits)) {
            final int flag = (int) mesh.reader.readBits(mesh.flagBits);
            final Point2D v = mesh.point();
            final Color vc = mesh.color();
            mesh.reader.align();
            if (pending > 0) {
                p[3 - pending] = v;
                c[3 - pending] = vc;
                pending--;
            } else if (flag == 0 || pending < 0) {
                p[0] = v;
                c[0] = vc;
                pending = 2;
                continue;
            } else {
                if (flag == 1) {
                    p[0] = p[1];
                    c[0] = c[1];
                }
                p[1] = p[2];
                c[1] = c[2];
                p[2] = v;
                c[2] = vc;
            }
            if (pending == 0) {
                for (int i = 0; i < 3; i++) {
                    points.add(p[i]);
                    colors.add(c[i]);
                }
            }
        }
        addTriangles(points, colors);
    }

    /** A luminosity soft mask w x h page units from page point (x, y), rendered one pixel per unit. */
    void setMask(final BufferedImage mask, final float x, final float y, final float w, final float h) {
        area.setMask(mask, x, y, w > 0 ? mask.getWidth() / w : 1);
    }
}
