/*
 * Holds guard bits, mantissa bits, a sign flag and exponent and mantissa arrays, which toString
 * prints, plus two static routines that render a content-stream object into an off-screen ARGB
 * image. Both routines read the decoded stream, build a PageRenderer and a RenderContext from the
 * page context, and pass a dictionary from the object to setSoftMask. They prepare a Graphics2D on
 * a new image and may switch the composite for transparency groups. Finally they decode the stream
 * and dispose the context. renderWithTransform also clears everything outside the bounding box.
 */
package org.jpedal.image2;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import org.jpedal.bytes.GroupData;
import org.jpedal.bytes.LogWriter;
import org.jpedal.paint.ImageParams;
import org.jpedal.paint.ImageParamsFactory;
import org.jpedal.paint.RenderHints;
import org.jpedal.paint2.PageRenderer;
import org.jpedal.paint2.PaintTarget;
import org.jpedal.objects.GraphicsState;
import org.jpedal.objects.dictionary.PageInfo;
import org.jpedal.objects.dictionary.PdfArray;
import org.jpedal.parser.ImageOptions;
import org.jpedal.rendering.RenderContext;
import org.jpedal.render.PageContext;
import org.jpedal.resources.ColorResolver;
import org.jpedal.reader.ResourceCache;

public class SubbandInfo {

    public int guardBits, mantissaBits;
    public boolean signed;
    public int[] exponentValues, mantissaValues;

    public SubbandInfo() {

    }

    /**
     * render the object into an ARGB image using the placement scaling and the optional matrix
     */
    public static BufferedImage renderWithTransform(final PageInfo objectData, final ImagePlacement pi, final float[][] _gCTM,
                                                    final ResourceCache resourceCache, final PageContext pageContext,
                                                    final ImageOptions imageOptions, final int maxPixel, final float scaling,
                                                    final boolean useGroupAlpha, final GraphicsState gs) {

        // The stream is read before any rendering objects exist; if it yields null, the image is
        // still created and returned with nothing drawn.
        final byte[] decodedPdfData = resourceCache.readStream(objectData, true, true, false, false, false, objectData.getObjectKey(resourceCache.getDecryption()));

        final ColorResolver cc = resourceCache.getColorResolver();

        final PaintTarget v = new PageRenderer(0, false, 20, cc);

        //setup for image render
        AffineTransform gg = AffineTransform.getScaleInstance(pi.getScaleX(), pi.getScaleY());
        // The order is scale, then shift by the negative placement origin, then the optional
        // matrix, so a content point goes through the matrix first, then the shift, then the
        // scale.
        gg.translate(-pi.getX(), -pi.getY());

        if (_gCTM != null) {
            gg.concatenate(GroupData.toAffine(_gCTM));
        }

        // The renderer's scale factor is the shorter of the transform's two column lengths; a pure
        // scale of 2 by 3 gives 2.
        v.setScaleFactor((float) Math.min(Math.hypot(gg.getScaleX(), gg.getShearY()), Math.hypot(gg.getShearX(), gg.getScaleY())));

        final RenderContext imgP = new RenderContext(resourceCache);
        imgP.setParameters(pageContext.getRenderPage(), pageContext.getRenderMode(), pageContext.getExtractionMode(), pageContext.getPrintMode(), false);
        imgP.setColorMode(-8, cc);

        imgP.setRenderer(v);
        imgP.setScaling(scaling);
        imgP.setMaxPixel(maxPixel);

        //activate settings
        if (imageOptions != null) {
            imgP.getRenderSettings().setOptions(imageOptions);
        }

        final GraphicsState gs2;

        if (gs != null) {
            // Only the fill and stroke colour spaces are copied into a fresh graphics state;
            // without a state passed in, the context keeps its own.
            gs2 = new GraphicsState();
            gs2.fillColorSpace = gs.fillColorSpace;
            gs2.strokeColorSpace = gs.strokeColorSpace;

            imgP.setGraphicsState(gs2);
        }

        BufferedImage imageFragment;
        final PageInfo resourceDict = objectData.getDict(2004251818);

        if (resourceDict != null) {
            imgP.setSoftMask(resourceDict, false);
        }

        // setup Graphics2D with scaling and render
        try {
            // The image size comes from the placement. An Error here is logged and leaves
            // imageFragment null, yet the stream is still decoded afterwards.
            imageFragment = new BufferedImage(pi.getWidth(), pi.getHeight(), BufferedImage.TYPE_INT_ARGB);
            final Graphics2D g2 = imageFragment.createGraphics();

            g2.setRenderingHints(RenderHints.defaultHints);

            g2.transform(gg);

            v.initGraphics(g2);

            final PageInfo groupDict;
            // A group dictionary is used only when group alpha is requested; a Transparency name
            // plus the boolean under key 27 switches the composite to SRC_OVER.
            if (useGroupAlpha && ((groupDict = objectData.getDict(1111442775)) != null)) {

                resourceCache.cacheObject(groupDict);

                final String S = groupDict.getName(35);

                if (("Transparency".equals(S))) {
                    if (groupDict.getBoolean(27)) {
                        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER));
                    }
                }
            }

        } catch (final Error e) {
            LogWriter.logMessage("Exception: " + e.getMessage());
            imageFragment = null;
        }

        if (decodedPdfData != null) {
            imgP.decodeStream(decodedPdfData, false, false);
        }

        imgP.dispose();

        //clear everything outside the BBox

        if (imageFragment != null && _gCTM != null) {
            // Runs only when a matrix was supplied. The box is normalised from any corner order,
            // so [10 20 0 5] gives x 0, y 5, width 10, height 15. It is then mapped through the
            // same transform, and the image area outside it is cleared.
            final float[] box = objectData.getFloatArray(303185736);
            if (box != null) {
                final Rectangle2D.Float bbox = new Rectangle2D.Float(
                        Math.min(box[0], box[2]),
                        Math.min(box[1], box[3]),
                        Math.abs(box[2] - box[0]),
                        Math.abs(box[3] - box[1]));

                final Area bboxArea = new Area(new Rectangle(0, 0, imageFragment.getWidth(), imageFragment.getHeight()));

                bboxArea.subtract(new Area(gg.createTransformedShape(bbox)));
                final Graphics2D g2 = imageFragment.createGraphics();
                g2.setComposite(AlphaComposite.Clear);
                g2.fill(bboxArea);
                g2.dispose();
            }
        }

        return imageFragment;
    }

    /**
     * render the object inside the given bounds to an ARGB image
     */
    public static BufferedImage renderScaled(final PageInfo objectData, final float BBox_x1, final float BBox_x2,
                                             final float BBox_Y1, final float BBox_Y2, final ResourceCache resourceCache,
                                             final PageContext pageContext, final int maxPixel, final float scaling,
                                             final boolean useGroupAlpha, final float renderScaling) {

        // Set up like renderWithTransform, but with no graphics state, no image options and no
        // bounding-box clearing afterwards.
        final byte[] decodedPdfData = resourceCache.readStream(objectData, true, true, false, false, false, objectData.getObjectKey(resourceCache.getDecryption()));

        final ColorResolver cc = resourceCache.getColorResolver();

        final PaintTarget v = new PageRenderer(0, false, 20, cc);

        //setup for image render
        final RenderContext ip = new RenderContext(resourceCache);
        ip.setParameters(pageContext.getRenderPage(), pageContext.getRenderMode(), pageContext.getExtractionMode(), pageContext.getPrintMode(), false);
        ip.setColorMode(-8, cc);

        ip.setRenderer(v);
        ip.setScaling(scaling);
        ip.setMaxPixel(maxPixel);

        BufferedImage imageFragment;
        final PageInfo resourceDict = objectData.getDict(2004251818);

        if (resourceDict != null) {
            ip.setSoftMask(resourceDict, false);
        }

        // setup Graphics2D with boundary and render

        float subImageW = BBox_x2 - BBox_x1, subImageH = BBox_Y2 - BBox_Y1;

        // Extents are made positive, and a zero extent becomes 1, so a degenerate box still yields
        // a region to size the image from.
        if (subImageW < 0) {
            subImageW = -subImageW;
        }
        if (subImageW == 0) {
            subImageW = 1;
        }
        if (subImageH < 0) {
            subImageH = -subImageH;
        }
        if (subImageH == 0) {
            subImageH = 1;
        }

        float RGBscaling = renderScaling;

        //make sure only scaled so big
        while ((subImageW * RGBscaling) > 3000 && (subImageH * RGBscaling) > 3000) {
            // Halves the scale only while both sides exceed 3000, so one long side alone may stay
            // above it. A 2000 by 1600 box at scale 2 gives 4000 by 3200, and one halving brings
            // it back to 2000 by 1600.
            RGBscaling /= 2;
        }

        try {
            // Sizes are rounded to whole pixels; scaling then shifting by the first corner puts
            // (BBox_x1, BBox_Y1) at the image origin.
            imageFragment = new BufferedImage(Math.round(subImageW * RGBscaling), Math.round(subImageH * RGBscaling), BufferedImage.TYPE_INT_ARGB);
            final Graphics2D g2 = imageFragment.createGraphics();

            g2.scale(RGBscaling, RGBscaling);

            g2.translate(-BBox_x1, -BBox_Y1);
            v.initGraphics(g2);

            final PageInfo groupDict;
            if (useGroupAlpha && (groupDict = objectData.getDict(1111442775)) != null) {

                resourceCache.cacheObject(groupDict);

                final String S = groupDict.getName(35);

                final PdfArray colorSpace = groupDict.getArray(2087749783);

                if (colorSpace != null && colorSpace.getTokenCount() > 0) {

                    final ImageParams imageParams = ImageParamsFactory.create(resourceCache, colorSpace);

                    // Beyond the Transparency name, the colour-space identifier must differ from
                    // one value. In addition, either boolean flag must be set, ImageParams must be
                    // null, or the identifier must differ from a second value.
                    if ((groupDict.getBoolean(25) || groupDict.getBoolean(27) || imageParams == null || imageParams.getColorSpaceId() != 1498837125) &&
                            "Transparency".equals(S) &&
                            (imageParams != null ? imageParams.getColorSpaceId() : 0) != 1785221209) {

                        g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER));
                    }
                }
            }
        } catch (final Error e) {
            LogWriter.logMessage("Exception: " + e.getMessage());
            imageFragment = null;
        }

        if (decodedPdfData != null) {
            ip.decodeStream(decodedPdfData, false, false);
        }

        ip.dispose();

        return imageFragment;
    }


    /**
     * Always starts with the guard-bit line; each array section appears only when its array is
     * non-null, with values tab-separated, so exponents {8, 9} print as tab 8 tab 9.
     */
    @Override
    public String toString() {
        final StringBuilder text = new StringBuilder("Guard Bit: " + guardBits + " ExponentValues\n");
        if (exponentValues != null) {
            for (int exponentValue : exponentValues) {
                text.append('\t').append(exponentValue);
            }
            text.append('\n');
        }
        if (mantissaValues != null) {
            text.append("MantissaValues\n");
            for (int mantissaValue : mantissaValues) {
                text.append('\t').append(mantissaValue);
            }
            text.append('\n');
        }
        return text.toString();
    }
}
