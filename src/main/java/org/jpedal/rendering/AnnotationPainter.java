/*
 * Paints one annotation onto the page. A removal mode, read from a system property, can skip it,
 * and flagged annotations are also skipped. Otherwise an appearance stream is found or built and
 * placed by a matrix that fits its BBox to the annotation rectangle. It is then clipped and drawn
 * either as an offscreen image or as inline content. Subtype 1919840408 and annotations named
 * "InkHighlight" go straight to AnnotationDrawer instead. paintAnnotation swaps in a fresh
 * GraphicsState and restores the saved one after drawing, and the transform and clipArea fields
 * carry values between its steps. findAppearance chooses a stream by appearance state, runs
 * AppearanceGenerator and retries when none exists, and otherwise builds one with StreamBuilder.
 */
package org.jpedal.rendering;

import java.awt.Rectangle;
import java.awt.geom.Area;
import java.awt.image.BufferedImage;

import org.jpedal.exception.PdfException;
import org.jpedal.objects.GraphicsState;
import org.jpedal.graphics.annotations.appearance.StreamBuilder;
import org.jpedal.graphics.annotations.fallback.AnnotationDrawer;
import org.jpedal.graphics.objects.AnnotationDict;
import org.jpedal.graphics.objects.AppearanceLookup;
import org.jpedal.objects.dictionary.PageInfo;
import org.jpedal.reader.ResourceCache;
import org.jpedal.io.annotations.generation.AppearanceGenerator;
import org.jpedal.rendering.offscreen.images.OffscreenRenderer;
import org.jpedal.bytes.GroupData;
import app.image.ImageUtils;

/**
 * Paints annotation appearance streams into the current rendering context,
 * choosing the stream by the annotation's appearance state.
 */
public final class AnnotationPainter {

    /**
     * Removal mode - configurable via -Dorg.jpedal.removeForms=MODE
     * Default value: ExcludeNone
     */
    private static RemoveFormsMode formRemovalMode;

    /**
     * Written only when the form has a matrix. It holds the form matrix combined with the
     * fit-to-rectangle matrix, and later replaces the CTM.
     */
    private float[][] transform;

    /** Clip for the annotation, in page space. */
    private Area clipArea;

    static {

        // Read once when the class loads, so changing the property later has no effect on
        // painting.
        String annotremove = System.getProperty("org.jpedal.removeForms");

        // do if set
        if (annotremove != null && !annotremove.isEmpty()) {
            formRemovalMode = RemoveFormsMode.fromName(annotremove);
        } else {
            // default
            formRemovalMode = RemoveFormsMode.ExcludeNone;
        }
    }

    /**
     * Paint a single annotation's appearance stream into the current rendering context.
     *
     * @param context     the render context (renderer, resources, settings, etc.)
     * @param annotation  annotation to paint
     * @param asImage     true to render to an offscreen image, false to draw the content stream directly
     * @param field       passed on when an appearance stream has to be built
     * @throws PdfException on rendering error
     */
    public final void paintAnnotation(final RenderContext context, final AnnotationDict annotation, final boolean asImage, final PageInfo field) throws PdfException {

        // do if set
        if (formRemovalMode != RemoveFormsMode.ExcludeNone) {

            //assume can
            boolean canPaint = true;

            // modes are matched by their declared position
            switch (formRemovalMode.ordinal()) {

                // Cases are matched on ordinal, so reordering the RemoveFormsMode constants
                // changes which rule applies. Ordinal 1 skips any annotation whose 5668 value is
                // not -1.
                case 1:
                    if (annotation.getInt(5668) != -1) {
                        canPaint = false;
                    }
                    break;

                case 2:
                    // Ordinal 2 skips only annotations whose 608780341 value is 1044266837 and
                    // whose 5668 value is -1.
                    if (annotation.getInt(608780341) == 1044266837 && annotation.getInt(5668) == -1) {
                        canPaint = false;
                    }
                    break;

                case 3:
                    // Ordinal 3 skips every annotation.
                    canPaint = false;
                    break;

                // Ordinal 0 and any later constants paint everything.
                default:
                    break;
            }

            if (!canPaint) {
                return;
            }
        }

        final RenderSettings settings = context.settings;
        final int currentPageIndex = settings.getPageIndex();

        final int subtype = annotation.getInt(1147962727);

        if (subtype != 1919840408 && !"InkHighlight".equals(annotation.getName(6436))) {

            // flagged annotations are not painted
            boolean[] flags = annotation.getFlags();
            // If flags 0, 1 or 5 are set, or the subtype is 1061176672, nothing is drawn and the
            // method returns at the end of the outer block.
            if (!flags[0] && !flags[1] && !flags[5] && annotation.getInt(1147962727) != 1061176672) {

                // Find the right annotation appearance stream
                final PageInfo form = findAppearance(context, annotation, field, currentPageIndex, subtype);

                if (form == null)
                    return;

                // Reset GraphicsState for annotation painting - no bleed-through from page content.
                org.jpedal.n.a_2 savedGS = context.gs;
                // A fresh state keeps the page's CTM, clip and colours from affecting the annotation.
                // The saved state is put back after drawing.
                context.gs = new org.jpedal.n.a_2();

                settings.setInGroup(true);

                /* draw the annotation resources */
                final PageInfo formRes = form.getDict(2004251818);
                // The form's resource dictionary is processed before its content is drawn.
                if (formRes != null)
                    context.setSoftMask(formRes, false);

                // work out matrix and BBox values
                float[] rect = annotation.getFloatArray(573911876);
                Rectangle bbox = null;

                // For type 129 forms (built from the annotation's text) the annotation Rectangle
                // replaces rect, as its two corners.
                if (form != null && form.getType() == 129) {
                    bbox = annotation.getRect();
                    if (bbox != null) {
                        rect = new float[]{bbox.x, bbox.y, bbox.x + bbox.width, bbox.y + bbox.height};
                    }
                }

                if (rect == null) {
                    rect = new float[]{0, 0, 1, 1};
                }

                // rectNorm is the same array as rect, reordered in place, so every later use of
                // rect sees the sorted corners.
                float[] rectNorm = normalizeRect(rect);

                float matrixCacheX = rectNorm[0];
                float matrixCacheY = rectNorm[1];

                float[] mat = form.getFloatArray(1145198201);
                if (mat != null) {

                    float[] bboxArray = form.getFloatArray(303185736);
                    if (bboxArray == null) {
                        bboxArray = new float[]{0, 0, 1, 1};
                    }

                    final float[] matBoxes = normalizeRect(bboxArray);

                    // For this nested-widget case, a matrix that flips the axes is replaced by a
                    // plain shift that moves the BBox origin to zero.
                    if (mat[1] > 0 && mat[2] < 0 && rectNorm[1] > 0 && rectNorm[3] > 0 && form.getInt(1147962727) == 373244477 && annotation.getParent() != null && !((AnnotationDict) annotation.getParent()).getObjectRef().equals(annotation.getObjectRef())) {
                        mat = new float[]{1, 0, 0, 1, -matBoxes[0], -matBoxes[1]}; //move it to matBoxes[0] and matBoxes[1]
                    }

                    float minX = Float.MAX_VALUE;
                    float minY = Float.MAX_VALUE;
                    float maxX = -Float.MAX_VALUE;
                    float maxY = -Float.MAX_VALUE;

                    // Each corner of the BBox goes through the form matrix in turn: i=0 gives
                    // (x1,y1), 1 gives (x2,y1), 2 gives (x1,y2) and 3 gives (x2,y2). The min and
                    // max of the results give the transformed box.
                    for (int i = 0; i < 4; i++) {

                        // find 0 or 2
                        float refX = ((i & 1) == 0) ? matBoxes[0] : matBoxes[2];

                        // 1 or 3 for y
                        float refY = (i < 2) ? matBoxes[1] : matBoxes[3];

                        // apply matrix
                        float refXX = (refX * mat[0]) + (refY * mat[2]) + mat[4];
                        float refYY = (refX * mat[1]) + (refY * mat[3]) + mat[5];

                        minX = Math.min(minX, refXX);
                        maxX = Math.max(maxX, refXX);
                        minY = Math.min(minY, refYY);
                        maxY = Math.max(maxY, refYY);
                    }

                    // Example: with BBox 0 0 100 50, an identity matrix and rect 200 300 400 400,
                    // the box is 100 by 50. Both scales are 2, and the translation is (200, 300).
                    float bboxWidth = maxX - minX;
                    float bboxHeight = maxY - minY;

                    // A zero-size transformed box keeps a scale of 1 rather than dividing by zero.
                    float scaleX = (bboxWidth == 0) ? 1f : (rectNorm[2] - rectNorm[0]) / bboxWidth;
                    float scaleY = (bboxHeight == 0) ? 1f : (rectNorm[3] - rectNorm[1]) / bboxHeight;

                    // maps the transformed box onto the annotation rectangle
                    float[][] scaledRectMatrix = new float[][]{{scaleX, 0, 0}, {0, scaleY, 0}, {rectNorm[0] - (minX * scaleX), rectNorm[1] - (minY * scaleY), 1}};

                    transform = GroupData.multiply(new float[][]{{mat[0], mat[1], 0}, {mat[2], mat[3], 0}, {mat[4], mat[5], 1}}, scaledRectMatrix);
                }

                if (mat != null) {
                    // Width and height are padded by 2. Rect 200 300 400 400 gives the clip
                    // Rectangle(200, 300, 202, 102).
                    clipArea = new Area(new Rectangle((int) rectNorm[0], (int) rectNorm[1], (int) (rectNorm[2] - rectNorm[0] + 2), (int) (rectNorm[3] - rectNorm[1] + 2))); //offset so it fits annotation
                } else {

                    if (form != null) {
                        /*
                         * create matrix - scale the BBox to the annotation rectangle
                         */
                        float[] extraBox = {0, 0, 0, 0};

                        // The BBox origin of the normal appearance, chosen by state as in
                        // findAppearance, is subtracted from the translation.
                        PageInfo APN = annotation.getDict(4384);
                        PageInfo extraN = null;

                        if (APN != null)
                            extraN = APN.getDict(30);

                        if (extraN != null) {

                            String As = annotation.getName(4387);
                            Object[] possForm = AppearanceLookup.getAppearances(annotation, context.cache.getResolver());

                            if (As != null && As.equals(annotation.getName())) {
                                extraN = (PageInfo) possForm[1];
                            } else {
                                extraN = (PageInfo) possForm[2];
                            }

                            if (extraN != null) {
                                float[] tmpBBox = extraN.getFloatArray(303185736);

                                if (tmpBBox != null) {
                                    extraBox = normalizeRect(tmpBBox);
                                }
                            }
                        }

                        float[] formBBox = form.getFloatArray(303185736);

                        if (formBBox != null) {
                            float[] normBBox = normalizeRect(formBBox);

                            float w = normBBox[2] - normBBox[0];
                            float h = normBBox[3] - normBBox[1];

                            // rect has already been sorted, so both scales come out non-negative
                            // unless the BBox has zero size.
                            float scaleX = (rect[2] - rect[0]) / w;
                            float scaleY = (rect[3] - rect[1]) / h;

                            //negative scale flips payload
                            if (scaleX < 0)
                                scaleX = -scaleX;

                            if (scaleY < 0)
                                scaleY = -scaleY;

                            // Example: BBox 0 0 50 20 and rect 100 100 200 140 give a scale of 2,
                            // and with no extra box the translation is (100, 100); the box origin is
                            // scaled too, so it lands on the rectangle's corner.
                            float[][] newTrans = new float[][]{{scaleX, 0, 0}, {0, scaleY, 0}, {matrixCacheX - extraBox[0] * scaleX, matrixCacheY - extraBox[1] * scaleY, 1}};

                            context.gs.CTM = newTrans;
                        } else {

                            float[][] newTrans = new float[][]{{1, 0, 0}, {0, 1, 0}, {matrixCacheX, matrixCacheY, 1}};

                            context.gs.CTM = newTrans;
                        }
                    } else {
                        if (annotation.getInt(1147962727) == 1654331) {

                            float[][] newTrans = new float[][]{{1, 0, 0}, {0, 1, 0}, {matrixCacheX - rect[0], matrixCacheY - rect[1], 1}};

                            context.gs.CTM = newTrans;
                        } else {

                            float[][] newTrans = new float[][]{{1, 0, 0}, {0, 1, 0}, {matrixCacheX, matrixCacheY, 1}};

                            context.gs.CTM = newTrans;

                        }
                    }

                    // The clip is the annotation rectangle (x, y, width, height), with no padding.
                    clipArea = new Area(new Rectangle((int) rect[0], (int) rect[1], (int) (rect[2] - rect[0]), (int) (rect[3] - rect[1])));
                }

                if (mat != null) {

                    GraphicsState gs = context.gs;

                    // This overrides any CTM set above. The cached origin is then read from the
                    // matrix's translation row, which the image placement uses.
                    gs.CTM = transform;

                    matrixCacheX = context.gs.CTM[2][0];
                    matrixCacheY = context.gs.CTM[2][1];
                }

                final Area expanded = ImageUtils.expandArea(clipArea);

                // get content for form
                byte[] content = form.getBytes();

                // A copy of the expanded area is set, so later clip changes do not alter
                // clipArea's expansion.
                if (expanded != null)
                    context.gs.setClip(new Area(expanded));
                context.renderer.clipShape(context.gs, null, false);

                // This opens a group that is closed by the markGroup call with true after drawing.
                context.renderer.markGroup(context.gs, null, false);

                if (asImage) {
                    // Render to offscreen image, painted at 1/4 scale

                    final int interm_width = (int) (rectNorm[2] - rectNorm[0]);
                    // The image size comes from the sorted rectangle truncated to ints. A width or
                    // height under 1 skips the image entirely.
                    final int interm_height = (int) (rectNorm[3] - rectNorm[1]);

                    if (interm_width > 0 && interm_height > 0) {
                        final BufferedImage imb = OffscreenRenderer.renderImage(form, 0, interm_width, interm_height, context.cache, null, settings.getOptions());

                        // The int division truncates, so an image 201 wide gives a scale of 50.
                        // The translation row is then overwritten with the cached origin.
                        context.gs.CTM = new float[][]{{imb.getWidth() / 4, 0, 0}, {0, imb.getHeight() / 4, 0}, {0, 0, 1}};
                        context.gs.x = matrixCacheX;
                        context.gs.y = matrixCacheY;
                        context.gs.CTM[2][0] = matrixCacheX;
                        context.gs.CTM[2][1] = matrixCacheY;

                        // Inverted annotations pass -3 instead of -2 to the renderer.
                        final int imageFlag = (annotation.isInverted()) ? -3 : -2;
                        context.renderer.drawImage(context.settings.getPageIndex(), imb, context.gs, false, annotation.isSmooth(), imageFlag);
                    }
                } else if (content != null) {
                    // Just paint content stream; its patterns are placed in the appearance's space
                    final float[][] savedBase = context.patternBase;
                    context.patternBase = context.gs.CTM;
                    context.decodeStream(content, false, false);
                    context.patternBase = savedBase;
                }

                // The clip is cleared and the group is closed on the annotation's own state before
                // the page state comes back.
                context.gs.setClip((Area) null);
                context.renderer.markGroup(context.gs, null, true);

                // Roll back to saved GS
                context.gs = savedGS;
                settings.setInGroup(false);

                context.renderer.clipShape(context.gs, null, false);
            }

            return;
        }

        // Annotations excluded above are drawn by AnnotationDrawer using the current page's
        // layout.
        AnnotationDrawer.draw(annotation, context.renderer, currentPageIndex, context.pageLayout.getRotation(currentPageIndex));
    }

    /**
     * Orders the corners of a rectangle in place so that y1 <= y2 and x1 <= x2.
     */
    private static float[] normalizeRect(final float[] rect) {

        // The passed array itself is changed and returned, so callers share the result. Example:
        // {10, 50, 0, 20} becomes {0, 20, 10, 50}.

        // swap y values if needed
        float raw_y1 = rect[1];
        float raw_y2 = rect[3];

        if (raw_y1 > raw_y2) {
            rect[1] = raw_y2;
            rect[3] = raw_y1;
        }

        // swap x values if needed
        float raw_x1 = rect[0];
        float raw_x2 = rect[2];

        if (raw_x1 > raw_x2) {
            rect[0] = raw_x2;
            rect[2] = raw_x1;
        }
        return rect;
    }

    /**
     * Look up the appropriate appearance stream for this annotation.
     * Uses the appearance state to choose a stream, generates one if missing,
     * and otherwise builds one from the annotation's stream data.
     */
    private static PageInfo findAppearance(final RenderContext context, final AnnotationDict annotation, final PageInfo field, final int currentPageIndex, final int subtype) {

        final ResourceCache formResources = context.cache;

        PageInfo form = null;
        PageInfo appearanceDic = annotation.getDict(4384);
        PageInfo AADic = annotation.getDict(7451);

        // A lookup is only attempted when dictionary 4384 has entry 30 or dictionary 7451 has
        // entry 25.
        if ((appearanceDic != null && appearanceDic.getDict(30) != null) || (AADic != null && AADic.getDict(25) != null)) {

            final String ss = annotation.getName(4387);
            // forms[1] is used when the appearance state equals the annotation's name, and
            // forms[2] otherwise. Index 0 is never read here.
            Object[] forms = AppearanceLookup.getAppearances(annotation, formResources.getResolver());

            // the appearance state selects which stream is used
            if (ss != null && ss.equals(annotation.getName())) {
                form = (PageInfo) forms[1];
            } else {
                form = (PageInfo) forms[2];
            }
        }

        if (form != null) {

            byte[] content = form.getBytes();
            if (content != null) {
                // The content is decoded with the platform charset, and only substring checks are
                // made on it.
                String sdf = new String(content);
                String contents = annotation.getTextString(38);
                // marked content without text is dropped so the appearance is built from the text instead
                if (!sdf.isEmpty() && sdf.contains("BMC") && !sdf.contains("BT") && contents != null && !contents.isEmpty())
                    form = null;
            }

        } else {

            // The generator adds an appearance to the annotation. The method calls itself again
            // only when the generated entry 30 has a positive 1043816557 value and stream bytes,
            // so that the first branch can pick it up.
            AppearanceGenerator.generate(annotation, formResources);

            if (annotation.getDict(4384) != null && annotation.getDict(4384).getDict(30) != null && annotation.getDict(4384).getDict(30).getInt(1043816557) > 0 && annotation.getDict(4384).getDict(30).getBytes() != null) {
                form = findAppearance(context, annotation, field, currentPageIndex, subtype);
            }
        }

        // if not found - build from stream data
        if (form == null) {

            final String streamText = annotation.getTextString(38);
            // When there is text and the annotation is not inline, the builder is given the text
            // as contents. Otherwise the raw 5137 stream bytes become the form content.
            byte[] streamData = annotation.getStream(5137);

            if (streamData != null) {
                StreamBuilder streamBuilder = new StreamBuilder(annotation, 0, formResources, field);

                if (streamText != null && !streamText.isEmpty() && !ImageUtils.isInlineAnnotation(annotation)) {
                    streamBuilder.setContents(streamText);
                    form = streamBuilder.build();
                } else {
                    form = streamBuilder.build();
                    form.setBytes(streamData);
                }
            }

            // Subtype 607471684 with no stream data is drawn here directly. The method still
            // returns null, so paintAnnotation draws nothing further.
            if (form == null && streamData == null && subtype == 607471684) {
                AnnotationDrawer.draw(annotation, context.renderer, currentPageIndex, context.pageLayout.getRotation(currentPageIndex));
            }
        }

        // Every form that is returned, whether found, generated or built, is registered with the
        // page resources before use.
        if (form != null)
            formResources.cacheObject(form);

        return form;
    }
}
