/*
 * Gives an annotation without an appearance stream a generated normal appearance (/AP /N) for the
 * types drawn from their geometry alone: Square, Circle, Line, Ink and PolyLine/Polygon, and a
 * Link's border when one is asked for. The form's BBox is /Rect, so its content is in page space.
 */
package org.jpedal.io.annotations.generation;

import java.nio.charset.StandardCharsets;

import org.jpedal.graphics.objects.AnnotationDict;
import org.jpedal.objects.dictionary.PageInfo;
import org.jpedal.reader.ResourceCache;

public final class AppearanceGenerator {

    private static final int AP = 4384, N = 30, RECT = 573911876, SUBTYPE = 1147962727, BBOX = 303185736,
        LENGTH = 1043816557, C = 19, IC = 6419, BS = 4643, W = 39, BORDER = 1110722433, L = 28,
        INK_LIST = 475169151, VERTICES = 1600681863,
        SQUARE = 1160865142, CIRCLE = 1110658926, LINE = 473513525, INK = 1654331, LINK = 473513531;

    /** Bezier control distance of a quarter ellipse, as a fraction of its radius. */
    private static final float KAPPA = 0.5523f;

    private AppearanceGenerator() {
    }

    /** Adds /AP /N to annotation when it has none and its type can be drawn; else nothing. */
    public static void generate(final AnnotationDict annotation, final ResourceCache cache) {
        final PageInfo ap = annotation.getDict(AP);
        final float[] rect = annotation.getFloatArray(RECT);
        if ((ap != null && ap.getDict(N) != null) || rect == null || rect.length != 4) {
            return;
        }
        final String content = content(annotation, rect);
        if (content == null) {
            return;
        }
        final PageInfo form = new PageInfo((String) null);
        form.setRawValue(SUBTYPE, "Subtype", "/Form".getBytes(StandardCharsets.ISO_8859_1));
        form.setRawValue(BBOX, "BBox", ("[" + rect[0] + " " + rect[1] + " " + rect[2] + " " + rect[3] + "]")
            .getBytes(StandardCharsets.ISO_8859_1));
        final byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
        form.setBytes(bytes);
        form.setConstant(LENGTH, bytes.length);
        final PageInfo appearances = ap != null ? ap : new PageInfo((String) null);
        appearances.setDict(N, form);
        annotation.setDict(AP, appearances);
    }

    /** The content stream drawing the annotation in page space, or null for a type not drawn here. */
    private static String content(final AnnotationDict annotation, final float[] r) {
        final int subtype = annotation.getInt(SUBTYPE);
        final float[] stroke = annotation.getFloatArray(C), fill = annotation.getFloatArray(IC);
        final float width = borderWidth(annotation);
        if (subtype == LINK && (width <= 0 || stroke == null || annotation.getRawValue(BORDER) == null && annotation.getDict(BS) == null)) {
            return null;
        }
        final StringBuilder s = new StringBuilder("q ").append(width).append(" w ");
        color(s, stroke, false);
        final boolean filled = color(s, fill, true) && (subtype == SQUARE || subtype == CIRCLE);
        final float x1 = Math.min(r[0], r[2]) + width / 2, y1 = Math.min(r[1], r[3]) + width / 2;
        final float x2 = Math.max(r[0], r[2]) - width / 2, y2 = Math.max(r[1], r[3]) - width / 2;
        if (subtype == SQUARE || subtype == LINK) {
            s.append(x1).append(' ').append(y1).append(' ').append(x2 - x1).append(' ').append(y2 - y1).append(" re ");
        } else if (subtype == CIRCLE) {
            final float cx = (x1 + x2) / 2, cy = (y1 + y2) / 2, rx = (x2 - x1) / 2, ry = (y2 - y1) / 2;
            final float kx = KAPPA * rx, ky = KAPPA * ry;
            s.append(cx + rx).append(' ').append(cy).append(" m ");
            curve(s, cx + rx, cy + ky, cx + kx, cy + ry, cx, cy + ry);
            curve(s, cx - kx, cy + ry, cx - rx, cy + ky, cx - rx, cy);
            curve(s, cx - rx, cy - ky, cx - kx, cy - ry, cx, cy - ry);
            curve(s, cx + kx, cy - ry, cx + rx, cy - ky, cx + rx, cy);
            s.append("h ");
        } else if (subtype == LINE) {
            polyline(s, annotation.getFloatArray(L));
        } else if (subtype == INK) {
            final byte[][] paths = annotation.getRefArray(INK_LIST);
            for (int i = 0; paths != null && i < paths.length; i++) {
                final byte[][] numbers = PageInfo.splitArray(paths[i], 0);
                final float[] points = new float[numbers.length];
                for (int j = 0; j < numbers.length; j++) {
                    points[j] = org.jpedal.bytes.StreamUtils.parseFloat(0, numbers[j].length, numbers[j]);
                }
                polyline(s, points);
            }
            s.append("1 J 1 j ");
        } else if ("PolyLine".equals(annotation.getName(SUBTYPE)) || "Polygon".equals(annotation.getName(SUBTYPE))) {
            polyline(s, annotation.getFloatArray(VERTICES));
            if ("Polygon".equals(annotation.getName(SUBTYPE))) {
                s.append("h ");
            }
        } else {
            return null;
        }
        return s.append(width <= 0 ? (filled ? "f" : "n") : filled ? "B" : "S").append(" Q").toString();
    }

    /** The border width: /BS /W, else the third /Border number, else 1. */
    private static float borderWidth(final AnnotationDict annotation) {
        final PageInfo bs = annotation.getDict(BS);
        if (bs != null && bs.getRawValue(W) != null) {
            return bs.getFloat(W);
        }
        final float[] border = annotation.getFloatArray(BORDER);
        return border != null && border.length >= 3 ? border[2] : 1;
    }

    /** Appends the colour operator for 1 (gray), 3 (RGB) or 4 (CMYK) components; false for none. */
    private static boolean color(final StringBuilder s, final float[] c, final boolean isFill) {
        if (c == null || (c.length != 1 && c.length != 3 && c.length != 4)) {
            return false;
        }
        for (final float v : c) {
            s.append(v).append(' ');
        }
        final String op = c.length == 1 ? "g " : c.length == 3 ? "rg " : "k ";
        s.append(isFill ? op : op.toUpperCase());
        return true;
    }

    private static void curve(final StringBuilder s, final float... points) {
        for (final float p : points) {
            s.append(p).append(' ');
        }
        s.append("c ");
    }

    /** Appends x1 y1 m x2 y2 l ... for the coordinate pairs. */
    private static void polyline(final StringBuilder s, final float[] points) {
        for (int i = 0; points != null && i + 1 < points.length; i += 2) {
            s.append(points[i]).append(' ').append(points[i + 1]).append(i == 0 ? " m " : " l ");
        }
    }
}
