/*
 * Base of the shading contexts whose colour comes from functions of a point (type 1) or of a
 * parameter t along an axis or between circles (types 2 and 3): the colour space, the functions,
 * /Domain and /Extend, and the way from device pixels to shading space (inverse of /Matrix x ctm,
 * after the device transform that ShadingPaint hands over on each createContext).
 */
package app.shading.mesh;

import java.awt.PaintContext;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.Raster;

import org.jpedal.bytes.GroupData;
import org.jpedal.n.d.ag;

abstract class FunctionShadingContext implements PaintContext, ShadingRaster.Source {

    /** Colours sampled along t for types 2 and 3. */
    private static final int LUT_SIZE = 1024;

    private final org.jpedal.a.k colorSpace;

    private final org.jpedal.g.PdfFunction[] functions;

    /** /Domain: t0 t1 for types 2 and 3, x0 x1 y0 y1 for type 1. */
    protected final float[] domain;

    /** /Extend: paint beyond the start and the end of the axis or circles. */
    protected final boolean extendStart, extendEnd;

    /** Page space to shading space. */
    private final float[][] toShading;

    /** Device space to page space, set by updateTransform. */
    private float[][] toPage = GroupData.identityMatrix();

    final ShadingRaster area;

    private int[] lut;

    FunctionShadingContext(final org.jpedal.a.k colorSpace, final ag shading, final float[][] ctm,
                           final org.jpedal.g.PdfFunction[] functions, final float[] offset) {
        this.colorSpace = colorSpace;
        this.functions = functions;
        final float[] d = shading.getFloatArray(1026641277); // Domain
        domain = d != null ? d : new float[]{0, 1, 0, 1};
        final boolean[] extend = shading.getBooleanArray(1144345468); // Extend
        extendStart = extend != null && extend.length > 0 && extend[0];
        extendEnd = extend != null && extend.length > 1 && extend[1];
        float[][] m = GroupData.identityMatrix();
        final float[] matrix = shading.getFloatArray(1145198201); // Matrix (type 1)
        if (matrix != null && matrix.length == 6) {
            m = new float[][]{{matrix[0], matrix[1], 0}, {matrix[2], matrix[3], 0}, {matrix[4], matrix[5], 1}};
        }
        if (ctm != null) {
            m = GroupData.multiply(m, ctm);
        }
        if (offset != null && offset.length == 2) {
            m = GroupData.multiply(m, new float[][]{{1, 0, 0}, {0, 1, 0}, {offset[0], offset[1], 1}});
        }
        toShading = GroupData.invert(m);
        area = new ShadingRaster(shading, colorSpace);
    }

    /** The colour for function input values, as opaque ARGB. */
    protected final int colorFor(final float... input) {
        final float[] components = functions != null ? ShadingReader.applyFunctions(functions, input) : input;
        colorSpace.setColor(components);
        return colorSpace.getColor().getRGB() | 0xff000000;
    }

    /** The colour at s (0 start, 1 end of the axis or circles), from a table over the domain. */
    protected final int colorAtParameter(final float s) {
        if (lut == null) {
            final int[] table = new int[LUT_SIZE];
            for (int i = 0; i < LUT_SIZE; i++) {
                table[i] = colorFor(domain[0] + (domain[1] - domain[0]) * i / (LUT_SIZE - 1));
            }
            lut = table;
        }
        final int i = Math.round(s * (LUT_SIZE - 1));
        return lut[i < 0 ? 0 : Math.min(i, LUT_SIZE - 1)];
    }

    /** Takes the device matrix (and a path matrix, when one is set) of the next fill. */
    public final void updateTransform(final float[][] deviceMatrix, final float[][] pathCTM) {
        toPage = GroupData.invert(pathCTM != null ? GroupData.multiply(GroupData.invert(pathCTM), deviceMatrix) : deviceMatrix);
    }

    /** A luminosity soft mask whose first pixel is at page point (x, y), one pixel per unit. */
    public final void setMask(final BufferedImage mask, final float x, final float y) {
        area.setMask(mask, x, y, 1);
    }

    @Override
    public final Raster getRaster(final int x, final int y, final int w, final int h) {
        return area.paint(x, y, w, h, toPage, toShading, this);
    }

    @Override
    public final ColorModel getColorModel() {
        return ColorModel.getRGBdefault();
    }

    @Override
    public final void dispose() {
    }
}
