/*
 * Tensor-product patch meshes (type 7): read like type 6 with 16 control points per patch; the 4
 * inner points are skipped, so each patch is drawn as the Coons patch of its boundary.
 */
package app.shading.mesh;

import org.jpedal.n.d.ag;

final class Type7ShadingContext extends Type6ShadingContext {

    Type7ShadingContext(final org.jpedal.a.k g2, final float[] bounds, final ag shading, final float[][] ctm,
                        final org.jpedal.g.PdfFunction[] functions) {
        super(g2, bounds, shading, ctm, functions);
    }

    @Override
    public void configure(final ag shading) {
        readPatches(shading, 16);
    }
}
