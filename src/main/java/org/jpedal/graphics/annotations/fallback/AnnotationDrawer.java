/*
 * Draws the annotations AnnotationPainter sends here straight to the renderer, in page space:
 * highlights (their /QuadPoints, an ink highlight's /InkList, else /Rect) as translucent marks
 * in /C, and a note (Text) without appearance as a plain note icon at the top left of /Rect,
 * kept upright on a rotated page when flagged NoRotate.
 */
package org.jpedal.graphics.annotations.fallback;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;

import org.jpedal.graphics.objects.AnnotationDict;
import org.jpedal.objects.GraphicsState;
import org.jpedal.objects.PathObject;
import org.jpedal.paint.ImageParams;
import org.jpedal.paint2.PaintTarget;

public final class AnnotationDrawer {

    private static final int RECT = 573911876, SUBTYPE = 1147962727, C = 19, QUAD_POINTS = 1785890247,
        INK_LIST = 475169151, BS = 4643, W = 39, TEXT = 607471684;

    /** Side of the note icon in page units. */
    private static final float ICON = 20;

    private AnnotationDrawer() {
    }

    /** Draws annotation on page (its number) whose /Rotate is rotation. */
    public static void draw(final AnnotationDict annotation, final PaintTarget renderer, final int page, final int rotation) {
        final float[] r = annotation.getFloatArray(RECT);
        if (r == null || r.length != 4) {
            return;
        }
        final float x1 = Math.min(r[0], r[2]), y1 = Math.min(r[1], r[3]), x2 = Math.max(r[0], r[2]), y2 = Math.max(r[1], r[3]);
        float[] color = annotation.getFloatArray(C);
        if (color == null || (color.length != 1 && color.length != 3 && color.length != 4)) {
            color = new float[]{1, 1, 0};
        }
        final GraphicsState gs = new GraphicsState();
        // the page's clip does not apply to annotations
        renderer.clipShape(gs, null, false);
        if (annotation.getInt(SUBTYPE) == TEXT) {
            final float left = x1, top = y2;
            final GeneralPath icon = new GeneralPath(new Rectangle2D.Float(left + 0.5f, top - ICON + 0.5f, ICON - 1, ICON - 1));
            for (int i = 1; i <= 3; i++) {
                icon.moveTo(left + 4, top - 5 * i);
                icon.lineTo(left + ICON - 4, top - 5 * i);
            }
            Shape shape = icon;
            if (annotation.getFlags()[4] && rotation != 0) {
                shape = AffineTransform.getRotateInstance(Math.toRadians(rotation), left, top).createTransformedShape(icon);
            }
            fill(gs, color);
            gs.strokeColorSpace.setColor(new float[]{0});
            gs.setFillType(3);
            renderer.drawPath(new PathObject(shape), gs, 0);
            return;
        }
        final Area marks = new Area();
        final float[] quads = annotation.getFloatArray(QUAD_POINTS);
        final byte[][] inks = annotation.getRefArray(INK_LIST);
        if (quads != null && quads.length >= 8) {
            for (int i = 0; i + 7 < quads.length; i += 8) {
                final GeneralPath quad = new GeneralPath();
                // corners in the order upper-left, upper-right, lower-left, lower-right
                quad.moveTo(quads[i], quads[i + 1]);
                quad.lineTo(quads[i + 2], quads[i + 3]);
                quad.lineTo(quads[i + 6], quads[i + 7]);
                quad.lineTo(quads[i + 4], quads[i + 5]);
                quad.closePath();
                marks.add(new Area(quad));
            }
        } else if (inks != null) {
            final org.jpedal.objects.dictionary.PageInfo bs = annotation.getDict(BS);
            final float width = bs != null && bs.getRawValue(W) != null ? bs.getFloat(W) : 1;
            final BasicStroke pen = new BasicStroke(Math.max(1, width), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
            for (final byte[] ink : inks) {
                final byte[][] numbers = org.jpedal.objects.dictionary.PageInfo.splitArray(ink, 0);
                final GeneralPath line = new GeneralPath();
                for (int j = 0; j + 1 < numbers.length; j += 2) {
                    final float x = org.jpedal.bytes.StreamUtils.parseFloat(0, numbers[j].length, numbers[j]);
                    final float y = org.jpedal.bytes.StreamUtils.parseFloat(0, numbers[j + 1].length, numbers[j + 1]);
                    if (j == 0) {
                        line.moveTo(x, y);
                    } else {
                        line.lineTo(x, y);
                    }
                }
                marks.add(new Area(pen.createStrokedShape(line)));
            }
        } else {
            marks.add(new Area(new Rectangle2D.Float(x1, y1, x2 - x1, y2 - y1)));
        }
        fill(gs, color);
        gs.setFillType(2);
        gs.setAlpha(2, 0.4f);
        renderer.drawPath(new PathObject(marks), gs, 0);
    }

    /** Sets gs's fill colour from 1 (gray), 3 (RGB) or 4 (CMYK) components. */
    private static void fill(final GraphicsState gs, final float[] c) {
        final ImageParams space = c.length == 4 ? new org.jpedal.a.Cmyk() : c.length == 1 ? new org.jpedal.a.Gray() : new org.jpedal.a.Rgb();
        space.setColor(c);
        gs.fillColorSpace = space;
    }
}
