/*
 * Builds a paint that picks one of six shading context classes from an integer type read from the
 * shading dictionary. On every createContext call it refreshes that context's transform and can
 * attach a rendered soft-mask image. The constructor reads the function entries and wraps each one
 * through ImageUtils.createFunction. It then hands them, with the bounds, ctm and offset, to the
 * chosen context. createContext combines the matrix taken from xform with any transform stored by
 * a(float[][]), works out which part of the user bounds the device area covers, renders only that
 * part of the mask and passes its origin to setMask; the same context object is returned every
 * time.
 */
package app.shading.mesh;

import app.image.ImageUtils;

import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.io.Serializable;

import org.jpedal.paint.s;
import org.jpedal.k.p;
import org.jpedal.n.d.ad;
import org.jpedal.n.d.ag;
import org.jpedal.bytes.GroupData;

/**
 * Generic Paint class which delegates to a PaintContext chosen by shading type.
 */
public final class ShadingPaint implements Serializable, s {


    /**
     * Shading type from the dictionary; 1 to 7 select a context class and any other value leaves
     * context null. It also decides how the mask is handed over, whether offset is applied and
     * whether getRGB asks the context.
     */
    private int type;

    /**
     * Shading context which determines behaviour for each shading type
     */
    private PaintContext context;

    /**
     * Set only through a(float[][]) and kept by reference; while null, createContext uses the
     * device matrix alone.
     */
    private float[][] transform;

    /**
     * Used to build the functions in the constructor and, in createContext, to receive the
     * soft-mask dictionary and to render the mask.
     */
    private p pdfContext;

    private org.jpedal.o.l pageResources;

    private boolean alpha;

    /**
     * Array of functions we use to get color or alpha value at point
     */
    private org.jpedal.g.PdfFunction[] functions;

    /**
     * Holder of the soft-mask dictionary, read on each createContext; null means no mask is
     * rendered.
     */
    private org.jpedal.n.a_2 mask;

    /**
     * Only applied for types 1 and 2, both in their context and when shifting the mask clip.
     */
    private float[] offset;

    /** True when the shading dictionary has a /Background colour. */
    private boolean background;

    public ShadingPaint(final ag currentPdfFile, final org.jpedal.a.k g2,
                        final p pdfContext,
                        final float[][] ctm, final float[] offset, org.jpedal.n.a_2 mask, org.jpedal.o.l pageResources, final float[] bounds) {

        this.type = currentPdfFile.g(1487255197);
        this.pdfContext=pdfContext;
        this.pageResources=pageResources;

        this.mask=mask;
        this.offset = offset;
        this.background = currentPdfFile.getRawValue(1921025959) != null;

        ad FunctionArray = currentPdfFile.c(1518239089);

        int funcCount = FunctionArray == null ? 0 : FunctionArray.i();

        // With no function entries (mesh shadings may have none: their vertices carry the colours),
        // functions stays null and is passed as null to every context.
        if (funcCount > 0) {
            final ag[] c = new ag[funcCount];

            for (int j = 0; j < funcCount; j++) {

                c[j] = org.jpedal.a.e.a(pdfContext, FunctionArray.d(true));
            }

            functions = new org.jpedal.g.PdfFunction[c.length];

            for (int j = 0; j < c.length; j++) {

                functions[j] = ImageUtils.createFunction(c[j], pdfContext);

                // Overwritten on each pass, so only the last function decides alpha.
                alpha = (c[j].g(2127019430) == 3);
            }
        }

        // Types 1 and 2 share one context class and are the only ones given offset; the type is
        // passed on to it.
        switch (type) {

            case 1:
            case 2:

                context = new Type1And2ShadingContext(type, g2, bounds, currentPdfFile, ctm, functions, offset);

                break;

            case 3:

                context = new Type3ShadingContext(g2, bounds, currentPdfFile, ctm, functions);
                break;
            case 4:

                context = new Type4ShadingContext(g2, bounds, currentPdfFile, ctm, functions);
                break;
            case 5:
                context = new Type5ShadingContext(g2, bounds, currentPdfFile, ctm, functions);
                break;
            case 6:
                context = new Type6ShadingContext(g2, bounds, currentPdfFile, ctm, functions);
                break;
            case 7:
                context = new Type7ShadingContext(g2, bounds, currentPdfFile, ctm, functions);
                break;
            // An unknown type leaves context null, so createContext matches no case below and
            // returns null.
            default:
                context = null;
                break;
        }
    }


    // blank constructor
    protected ShadingPaint() {

    }

    /**
     * Updates the shading context with the current transform and any soft mask and returns it
     */
    @Override
    public final PaintContext createContext(final ColorModel cm, final Rectangle deviceBounds,
                                            final Rectangle2D userBounds,
                                            final AffineTransform xform, final RenderingHints hints) {

        // mat is the GroupData.fromAffine form of the device transform; it is the base for the mask clip and the
        // matrix every context receives in updateTransform.
        final float[][] mat = GroupData.fromAffine(xform);

        BufferedImage mask=null;

        // xAdd and yAdd carry the clip's top-left offset into setMask; they stay 0 when the mask
        // is rendered over the whole user bounds.
        int xAdd=0,yAdd=0;
        float x = (float) userBounds.getMinX(), y = (float) userBounds.getMinY(), width = (float) userBounds.getWidth(), height = (float) userBounds.getHeight();

        //try scaling bitmap mask if present
        org.jpedal.n.a_2 gs = this.mask;
        if(gs != null){
            final ag baseDict = (ag) gs.softMask;
            if (baseDict != null) {
                ag gsDict = baseDict.a(23);
                if (gsDict != null) {

                    int maskType = baseDict.b(35);

                    // Only this one mask type leads to a rendered mask; any other leaves mask null
                    // and the context gets no mask.
                    if(maskType == -2139971891) {

                        pdfContext.a(gsDict);

                        if (width == 0) {
                            width = 1;
                        }

                        if (height == 0) {
                            height = 1;
                        }

                        // The mask origin starts at the user-bounds corner, the origin the clip
                        // offsets below and the context's mask origin are measured from.
                        float maskX = x;
                        float maskY = y;
                        final int wd = Math.round(width), hd = Math.round(height);

                        int[] newClip = null;
                        if(deviceBounds!=null && !deviceBounds.isEmpty()) {

                            // When both sides of the device area exceed 3000 pixels newClip stays
                            // null, so the whole width by height area is rendered.
                            if (deviceBounds.width > 3000 && deviceBounds.height > 3000){
                                //large masks are rendered unclipped
                                newClip = null;
                            }else{
                                // Starts from mat, is combined with the inverse of the stored transform
                                // when one is set, then is inverted once more before the
                                // device corners are mapped.
                                float[][] invOffset = mat;

                                //combine
                                if (transform != null) {
                                    invOffset = GroupData.multiply(GroupData.invert(transform), invOffset);
                                }

                                //invert
                                invOffset = GroupData.invert(invOffset);

                                // Only types 1 and 2 subtract offset from the mapped corners, in
                                // step with only their context receiving offset.
                                float offsetX = (type == 1 || type == 2) && offset != null ? offset[0] : 0;
                                float offsetY = (type == 1 || type == 2) && offset != null ? offset[1] : 0;
                                // The four device corners use width - 1 and height - 1, so the far
                                // corners are the last pixels inside; for x=10 and width=100 the x
                                // values are 10 and 109.
                                float[][] points = new float[][]{{deviceBounds.x, deviceBounds.y}, {deviceBounds.x + deviceBounds.width - 1, deviceBounds.y},
                                        {deviceBounds.x, deviceBounds.y + deviceBounds.height - 1}, {deviceBounds.x + deviceBounds.width - 1, deviceBounds.y + deviceBounds.height - 1}};

                                // Bounding box of the four corners after transformPointInPlace on each; it
                                // starts from the extremes so the first point sets it.
                                float lowX = Float.MAX_VALUE, lowY = Float.MAX_VALUE, hiX = -Float.MAX_VALUE, hiY = -Float.MAX_VALUE;
                                for (float[] point : points) {

                                    GroupData.transformPointInPlace(invOffset, point);

                                    lowX = Math.min(lowX, point[0] - offsetX);
                                    hiX = Math.max(hiX, point[0] - offsetX);
                                    lowY = Math.min(lowY, point[1] - offsetY);
                                    hiY = Math.max(hiY, point[1] - offsetY);
                                }

                                // Any non-finite bound leaves newClip null, so the full mask area
                                // is used.
                                if(Float.isFinite(lowX) && Float.isFinite(hiX) && Float.isFinite(lowY) && Float.isFinite(hiY)) {
                                    //not fully calculating so add margin pixel then allow for top left and then make width
                                    lowX = (int) Math.max(0, Math.min(wd - 1, Math.floor(lowX - x) - 1));
                                    lowY = (int) Math.max(0, Math.min(hd - 1, Math.floor(lowY - y) - 1));
                                    hiX = (int) Math.max(lowX + 1, Math.min(wd, Math.ceil(hiX - x) + 2));
                                    hiY = (int) Math.max(lowY + 1, Math.min(hd, Math.ceil(hiY - y) + 2));

                                    // A clip equal to the full 0,0,wd,hd area is dropped, and the
                                    // mask is rendered unclipped instead.
                                    if (lowX != 0 || lowY != 0 || (hiX != wd || hiY != hd)) {
                                        newClip = new int[]{(int) lowX, (int) lowY, (int) (hiX - lowX), (int) (hiY - lowY)};
                                    }
                                }
                            }
                        }
                        // Shifting maskX and maskY by the clip start and shrinking width and
                        // height renders only the covered part; xAdd and yAdd later tell the
                        // context where that part begins.
                        if (newClip != null) {
                            xAdd = newClip[0];
                            yAdd = newClip[1];

                            maskX += newClip[0];
                            maskY += newClip[1];

                            width = newClip[2];
                            height = newClip[3];
                        }

                        mask = org.jpedal.o.c.f.a(gsDict, maskX, maskX + width, maskY, maskY + height, pdfContext, pageResources, 1, 1.0F, true, 1.0F);
                    }
                }
            }
        }

        // Each context gets the new transform on every call; only types 1 to 4 accept a mask, and
        // types 5 to 7 ignore one even when it was rendered.
        switch(type){
            case 1:
            case 2:

                ((Type1And2ShadingContext)context).updateTransform(mat, transform);

                if(mask!=null){
                    ((Type1And2ShadingContext)context).setMask(mask, x+xAdd, y+yAdd);
                }
                break;
            case 3:

                ((Type3ShadingContext)context).updateTransform(mat, transform);
                // Type 3 gets the mask origin truncated to int; type 4 also receives the clipped
                // width and height.
                if(mask!=null){
                    ((Type3ShadingContext)context).setMask(mask, (int)x+xAdd, (int)y+yAdd);
                }
                break;
            case 4:
                ((Type4ShadingContext)context).updateTransform(mat, transform);
                if(mask!=null){
                    ((Type4ShadingContext)context).setMask(mask, x+xAdd, y+yAdd,width, height);
                }
                break;
            case 5:

                ((Type5ShadingContext)context).updateTransform(mat, transform);
                break;
            case 6:
                ((Type6ShadingContext)context).updateTransform(mat, transform);
                break;
            case 7:
                ((Type7ShadingContext)context).updateTransform(mat, transform);
                break;
        }

        // The same context instance is returned on every call, so its transform and mask are
        // shared by all uses of this paint.
        return context;
    }

    @Override
    public final int getTransparency() {
        return 0;
    }

    @Override
    public final boolean a() {
        return true;
    }

    /**
     * True when the shading has a /Background colour.
     */
    public final boolean hasBackground() {
        return background;
    }

    /**
     * Makes the context paint /Background where the shading itself paints nothing: shading
     * patterns do, the sh operator does not.
     */
    public final void paintBackground() {
        if (context instanceof FunctionShadingContext) {
            ((FunctionShadingContext) context).area.paintBackground();
        } else if (context instanceof MeshShadingContext) {
            ((MeshShadingContext) context).area.paintBackground();
        }
    }

    /**
     * Reports the flag set in the constructor; false when there were no functions.
     */
    public final boolean hasAlpha() {
        return alpha;
    }

    /**
     * return color from the context for type 2 shadings, otherwise 0
     */
    @Override
    public final int getRGB() {

        // Type 1 uses the same context class as type 2 but still returns 0 here.
        int v = 0;
        if (type == 2) {
            v = ((Type1And2ShadingContext) context).getRGB();
        } else{
            v = 0;
        }

        return v;
    }

    @Override
    public final boolean c() {
        return false;
    }

    /**
     * Must be called before createContext to affect the next context; the array is kept by
     * reference, not copied.
     */
    @Override
    public final void a(float[][] xform) {

        transform = xform;

    }

    /**
     * Replaces the mask holder read by the next createContext; null turns the mask off.
     */
    @Override
    public final void a(org.jpedal.n.a_2 gs) {
        this.mask = gs;
    }
}
