/*
 * Paints page content onto the inherited g2. Each entry point reads colours, stroke, alphas and
 * draw state from the GraphicsState. It sets clipRegion bounds from the CTM or from the shape's
 * box, and then hands the work to the inherited renderImage, renderOperation, renderPath or
 * paintShape. clipShape keeps lastClip, lastClipSet and lastClipKey between calls so that an
 * unchanged clip does not reset the Graphics2D clip again.
 */
package org.jpedal.paint2;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;

import org.jpedal.objects.GraphicsState;
import org.jpedal.objects.PathObject;
import org.jpedal.paint.ColorSpec;
import org.jpedal.image2.ImageData;
import org.jpedal.bytes.ShapeUtils;
import org.jpedal.bytes.geom.clip.ClipRegion;
import org.jpedal.resources.ColorResolver;

/**
 * draws page content onto a Graphics2D
 */
public final class PageRenderer extends ShapePainter {

    /**
     * line width
     */
    private float lineWidth;


    public PageRenderer(final int w, final boolean x, final int w2, final ColorResolver colorResolver) {

        renderType = 2;
        renderMode = 0;

        this.colorResolver = colorResolver;

        embedded = false;

        clipRegion = new ClipRegion(20);
    }

    @Override
    public final void setLineWidth(final float width) {
        // The value is also kept locally, so getLineWidth returns the last width set here rather
        // than the interface default of 0.
        super.setLineWidth(width);
        lineWidth = width;
    }

    @Override
    public final float getLineWidth() {
        return lineWidth;
    }

    @Override
    public final void applyTransform(final AffineTransform transform, final Rectangle bounds) {

    }

    @Override
    public final int drawImageData(final int pageNum, final BufferedImage image, final GraphicsState currentGraphicsState, final boolean isPrinting,
                                   final String key, final int optionsApplied) {

        // The image width is |CTM[0][0]|, truncated to int, falling back to |CTM[0][1]| when that
        // is 0. Example: CTM[0][0] of 0 and CTM[0][1] of -300 give 300, while 0 and 150 give 150,
        // because the assignment inside the condition has already stored it.
        int imgWidth = (int) currentGraphicsState.CTM[0][0], imgHeight;

        if (imgWidth < 0) {
            imgWidth = -imgWidth;
        } else if (imgWidth == 0 && (imgWidth = (int) currentGraphicsState.CTM[0][1]) < 0) {
            imgWidth = -imgWidth;
        }

        // The height follows the same rule from CTM[1][1], falling back to CTM[1][0].
        if ((imgHeight = (int) currentGraphicsState.CTM[1][1]) < 0) {
            imgHeight = -imgHeight;
        } else if (imgHeight == 0 && (imgHeight = (int) currentGraphicsState.CTM[1][0]) < 0) {
            imgHeight = -imgHeight;
        }

        // The bounds are x and y from the CTM translation row plus the width and height above.
        final int[] trans = new int[]{(int) currentGraphicsState.CTM[2][0], (int) currentGraphicsState.CTM[2][1], imgWidth, imgHeight};

        clipRegion.setBounds(trans);


        drawState = currentGraphicsState.getDrawState();

        // Only the fill alpha, getAlpha(2), is passed on, and the method then always returns -1.
        renderImage(null,image,currentGraphicsState.getAlpha(2),currentGraphicsState, currentGraphicsState.x,currentGraphicsState.y);

        return -1;
    }

    @Override
    public final void clipShape(final GraphicsState gs,  Shape currentClipShape, final boolean lastClipCommand) {

        //allow user to offset clips
        final float am = Float.parseFloat(System.getProperty("org.jpedal.offsetclips","0"));

        Area new_clip_paint = gs.getClip();

        //offset clip
        if(new_clip_paint!=null)
            new_clip_paint = (Area) ShapeUtils.offsetShape(new_clip_paint, 1, am);

        //offset shape
        if(currentClipShape!=null){
            currentClipShape = ShapeUtils.offsetShape(currentClipShape, 1, am);
        }

        // When this is marked as the last clip command and the offset clip equals the one recorded
        // last time, nothing is reset.
        if (lastClipCommand && lastClipSet && lastClip != null && new_clip_paint != null && new_clip_paint.equals(lastClip)
                )
        {
            return;
        }

        //get key
        final long clipKey = gs.getClipKey();

        //check same
        if (g2 != null && (currentClipShape != null || clipKey != this.lastClipKey)) {
            //reset clip and re-draw clips
            clipHandler.resetClip(new_clip_paint, null, currentClipShape, g2);

            // The reset above runs when g2 exists and either an explicit shape is given or the
            // clip key changed. Recording -1 after an explicit shape means a following call
            // without a shape still resets, unless its key is -1.
            lastClipKey = (currentClipShape == null) ? clipKey : -1L;
        }

        //allow repeated same clip without change
        lastClip = new_clip_paint;
        // Recorded even when no reset happened, for example while g2 is null, so the early-return
        // check compares against the latest clip seen.
        lastClipSet = true;
    }

    @Override
    public final void drawOperation(final float[][] textPrint, final int type, final ImageData df, final Object data, final int clip,
                              final GraphicsState gs, final double[] dx) {

        drawState = gs.getDrawState();

        AffineTransform at = null;
        // dx holds the four or six matrix values that AffineTransform's array constructor takes;
        // null means no extra transform.
        if (dx != null) {
            at = new AffineTransform(dx);
        }

        /**
         * special case path for 1
         */
        if (clip == 1) {

            // Clip value 1 paints data directly as a Shape. It moves the origin to textPrint[2],
            // applies the optional transform, and restores g2's transform afterwards, while the
            // stroke set for it is left on g2.
            ColorSpec strokeColor = null;
            ColorSpec fillColor = null;

            final int mode = gs.getFillType();

            if ((mode & 0x2) == 0x2) {
                fillColor = gs.fillColorSpace.getColor();
            }

            if ((mode & 0x1) == 0x1) {
                strokeColor = gs.strokeColorSpace.getColor();
            }

            final Stroke s = gs.getStroke();
            g2.setStroke(s);


            final AffineTransform OLD_AF = g2.getTransform();
            g2.translate(textPrint[2][0], textPrint[2][1]);

            if (at != null) {
                g2.transform(at);
            }

            // The stroke alpha getAlpha(1) and the fill alpha getAlpha(2) go to paintShape, which
            // passes them to setAlpha.
            paintShape(mode, (Shape) data, strokeColor, fillColor, gs.getAlpha(1), gs.getAlpha(2));

            g2.setTransform(OLD_AF);

            return;
        }

        ColorSpec strokeColor = null;
        ColorSpec fillColor = null;
        final int mode = gs.getFillType();

        if ((mode & 0x2) == 0x2) {
            fillColor = gs.fillColorSpace.getColor();
        }

        if ((mode & 0x1) == 0x1) {
            strokeColor = gs.strokeColorSpace.getColor();
        }

        final Stroke s = gs.getStroke();
        // Saved so it is restored after rendering; the stroke from gs is applied only in
        // stroke-only mode 1.
        final Stroke currentStroke = this.g2.getStroke();
        if (mode == 1) {
            this.g2.setStroke(s);
        }

        // One size is used for both the width and the height of the bounds: |CTM[1][1]|, falling
        // back to |CTM[0][1]| when that is 0. For example, CTM[1][1] of -12.5 gives 12.
        int dragRectWidth = (int) gs.CTM[1][1];
        if (dragRectWidth < 0) {
            dragRectWidth = -dragRectWidth;
        } else if (dragRectWidth == 0 && (dragRectWidth = (int) gs.CTM[0][1]) < 0) {
            dragRectWidth = -dragRectWidth;
        }

        if (dragRectWidth < 0) {
            dragRectWidth = -dragRectWidth;
        }

        final int[] trans = new int[]{(int) gs.CTM[2][0], (int) gs.CTM[2][1], dragRectWidth, dragRectWidth};

        clipRegion.setBounds(trans);


        renderOperation(mode, df, clip, at, strokeColor, fillColor,
                gs.getAlpha(1), gs.getAlpha(2), gs.getOutputMode());
        this.g2.setStroke(currentStroke);
    }

    @Override
    public final void drawPath(final PathObject pathObject, final GraphicsState currentGraphicsState, final int type) {
        final Shape currentDrawShape = pathObject.getShape();

        int x, y, w, h;
        
        // For types 70 and 66 under a CTM with no rotation or shear terms, the clip region gets
        // the shape's integer bounding box; every other case clears the bounds with null.
        if ((type == 70 || type == 66) && currentGraphicsState.CTM[0][1] == 0f && currentGraphicsState.CTM[1][0] == 0f) {
            x = currentDrawShape.getBounds().x;
            y = currentDrawShape.getBounds().y;
            w = currentDrawShape.getBounds().width;
            h = currentDrawShape.getBounds().height;

            final int[] trans = new int[]{x, y, w, h};
            clipRegion.setBounds(trans);
           
        } else {
            clipRegion.setBounds(null);
        }

        drawState = currentGraphicsState.getDrawState();

        //do any drawing
        final int mode = currentGraphicsState.getDrawMode();

        // Both the stroke and fill colours are read whatever the draw mode, and the mode goes to
        // renderPath with them.
        renderPath(null, mode,
                currentGraphicsState.strokeColorSpace.getColor(),
                currentGraphicsState.fillColorSpace.getColor(),
                currentGraphicsState.getStroke(), currentDrawShape,
                currentGraphicsState.getAlpha(1),
                currentGraphicsState.getAlpha(2));
    }
}
