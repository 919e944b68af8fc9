/*
 * Base for the shading PaintContext classes. The constructor reads the shading's decode ranges and
 * builds a matrix from an optional six-value entry and the ctm. It then creates empty entries and
 * cache lists and calls the subclass's configure. samplePoint and sampleColor turn raw bit fields
 * from a ShadingReader into coordinates and colours using those ranges. ShadingPaint calls
 * updateTransform before returning the context, and each call replaces transform.
 */
package app.shading.mesh;

import java.awt.Color;
import java.awt.PaintContext;
import java.awt.geom.Point2D;
import java.awt.image.ColorModel;
import java.util.ArrayList;
import java.util.List;

import org.jpedal.n.d.ag;
import org.jpedal.bytes.GroupData;

public abstract class ShadingContext implements PaintContext{


     /**
      * sampleColor passes component values to its a method and then reads the colour from b().
      */
     protected final org.jpedal.a.k renderer;

    /**
     * allow for transform
     */
    protected float[][] transform = GroupData.identityMatrix();

    /**
     * allow for inverted transform
     */
    protected final float[][] inverseTransform;


    /**
     * array of shading coords
     */
    private float[] coords;

    /**
     * number of color components
     */
    private int componentCount;

    /**
     * Array of functions we use to get color at point
     */
    private org.jpedal.g.PdfFunction[] functions;


    /**
     * The bounds array given to the constructor, kept by reference.
     */
    protected final float[] domain;


    protected final List entries;

    protected final List cache;

    ShadingContext(final org.jpedal.a.k g2, final float[] bounds, final ag currentPdfFile,
                   final float[][] ctm, final org.jpedal.g.PdfFunction[] functions) {


        this.renderer = g2;

        // copy coords
        coords = currentPdfFile.l(859785322);
        this.functions = functions;

        domain = bounds;

        // coords holds x min and max, y min and max, then a min/max pair per colour component; 10
        // values give (10-4)/2 = 3 components.
        componentCount = coords.length - 4; //remove bounds
        componentCount = componentCount / 2;


        final float[][] tranMatrix;

        if (ctm != null) {
            tranMatrix = ctm;
        } else {
            tranMatrix = GroupData.identityMatrix();
        }

        final float[][] g = GroupData.identityMatrix();
        float[] gVal;
        // When the six-value entry is present it fills g as rows (a b 0), (c d 0), (e f 1);
        // otherwise g keeps its identity value.
        if ((gVal = currentPdfFile.l(1145198201)) != null) {
            g[0][0] = gVal[0];
            g[0][1] = gVal[1];
            g[1][0] = gVal[2];
            g[1][1] = gVal[3];
            g[2][0] = gVal[4];
            g[2][1] = gVal[5];
            g[0][2] = 0;
            g[1][2] = 0;
            g[2][2] = 1;
        }

        //get new matrix
        final float[][] mf = GroupData.multiply(g, tranMatrix);

        this.inverseTransform = GroupData.invert(mf); //get inverse

        // Both lists are created before configure runs, so a subclass can fill them there.
        this.entries = new ArrayList();

        this.cache = new ArrayList();

        // configure runs inside this constructor, so a subclass override runs before that
        // subclass's own field initializers and constructor body. It can use only the fields set
        // above.
        configure(currentPdfFile);
    }

    public abstract void configure(final ag currentPdfFile);

    @Override
    public void dispose() {

    }

    @Override
    public ColorModel getColorModel() {
        return ColorModel.getRGBdefault();
    }

    /**
     * used by shading to give updated transforms
     */
    public final void updateTransform(final float[][] newMatrix, final float[][] pathCTM) {

        // A non-null path matrix is combined with newMatrix; with null, newMatrix alone is used.
        // Either way the result is inverted before being stored.
        float[][] pathMatrix = pathCTM;

        if (pathMatrix != null) {
            //multiply current matrix by CTM
            pathMatrix = GroupData.multiply(GroupData.invert(pathMatrix), newMatrix);
        } else {
            pathMatrix = newMatrix;
        }


        transform = GroupData.invert(pathMatrix);

    }


    protected final Point2D samplePoint(final ShadingReader source, final double scale, final int k) {


        // Two reads of k bits each, x first and then y, so this order fixes which field of the
        // stream is which.
        final long rawX = source.readBits(k);
        final long rawY = source.readBits(k);

        // Scale to vertex coord range
        final double sx = (rawX * scale * (coords[1] - coords[0])) + coords[0];
        final double sy = (rawY * scale * (coords[3] - coords[2])) + coords[2];

        return new Point2D.Double(sx, sy);
    }


    protected final Color sampleColor(final ShadingReader source, final double scale, final int k) {

        final float[] f = new float[componentCount];

        int p = 4; // first 4 values are bounds, other values are color

        // One k-bit read per component, each mapped onto its own min/max pair starting at
        // coords[4].
        for (int j = 0; j < componentCount; j++) {

            final long raw = source.readBits(k);

            f[j] = (float) ((raw * scale * (coords[p + 1] - coords[p])) + coords[p]);
            p = p + 2;
        }

        // With functions, the decoded values go through ShadingReader.applyFunctions first;
        // without them, they go to the renderer unchanged.
        if (functions != null) {

            final float[] fc = ShadingReader.applyFunctions(functions, f);

            renderer.a(fc);
        }else {
            renderer.a(f);
        }
        // Color(int) ignores the top byte, so the returned colour is always opaque.
        final int rgb = renderer.b().getRGB();

        return new Color(rgb);
    }
}
