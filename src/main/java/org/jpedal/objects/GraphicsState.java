/*
 * The PDF graphics state while content is drawn: the current matrix, colour spaces, soft mask,
 * clip, line width, draw mode and paint modes. Copies are made for the q/Q stack.
 */
package org.jpedal.objects;

import java.awt.BasicStroke;
import java.awt.Stroke;
import java.awt.geom.Area;

import org.jpedal.bytes.GroupData;
import org.jpedal.objects.dictionary.PageInfo;
import org.jpedal.paint.ImageParams;

public class GraphicsState implements Cloneable {

    /** Current transformation matrix (3x3, row-vector convention). */
    public float[][] CTM = GroupData.identityMatrix();

    /** The matrix before the last cm operator. */
    public float[][] lastCTM = GroupData.identityMatrix();

    /** Draw origin. */
    public float x, y;

    /** Current colour spaces (DeviceGray black at the start of a page). */
    public ImageParams fillColorSpace = new org.jpedal.a.Gray();
    public ImageParams strokeColorSpace = new org.jpedal.a.Gray();

    /** Current soft-mask dictionary, or null. */
    public PageInfo softMask;

    /** The CTM when the soft mask was set (its group is placed by it), or null. */
    public float[][] softMaskCTM;

    private Area clip;

    /** Changes whenever the clip changes, so renderers can tell clips apart cheaply. */
    private long clipKey;

    private float lineWidth = 1;

    /** 1 stroke, 2 fill, 3 both. */
    private int fillType;

    private int strokePaintMode;
    private int fillPaintMode;

    /** Line settings of the w, J, j, M and d operators (user space units). */
    private int lineCap, lineJoin;
    private float miterLimit = 10;
    private float[] dashArray;
    private float dashPhase;

    /** Constant alpha: CA (stroke) and ca (fill) of the ExtGState. */
    private float strokeAlpha = 1, fillAlpha = 1;

    /** Blend mode (/BM name hash) or -1 for Normal. */
    private int blendMode = -1;

    /** Text state (Tc, Tw, Tz, TL, Tf, Tr, Ts), kept for the text drawing. */
    public float charSpacing, wordSpacing, horizontalScaling = 100, leading, fontSize, rise;
    public String fontName;
    public int textRenderMode;

    /** Glyph outlines of clipping text (render modes 4-7) shown since the last takeTextClip. */
    private java.awt.geom.Path2D textClip;

    /** Adds a glyph outline (page space) to the text clip. */
    public void addShape(final java.awt.Shape shape) {
        if (textClip == null) {
            textClip = new java.awt.geom.Path2D.Float();
        }
        textClip.append(shape, false);
    }

    /** The text clip outlines added since the last call, or null when none were; clears them. */
    public java.awt.Shape takeTextClip() {
        final java.awt.Shape shapes = textClip;
        textClip = null;
        return shapes;
    }

    public float getLineWidth() {
        return lineWidth;
    }

    public void setLineWidth(final float lineWidth) {
        this.lineWidth = lineWidth;
    }

    public int getFillType() {
        return fillType;
    }

    public void setFillType(final int fillType) {
        this.fillType = fillType;
    }

    /** The current clip (the live area, not a copy), or null when nothing is clipped. */
    public Area getClip() {
        return clip;
    }

    public void setClip(final Area clip) {
        this.clip = clip;
        markClipChanged();
    }

    /** Records a change made to the area returned by getClip. */
    public void markClipChanged() {
        clipKey++;
    }

    public long getClipKey() {
        return clipKey;
    }

    public void setStrokePaintMode(final int mode) {
        strokePaintMode = mode;
    }

    public void setFillPaintMode(final int mode) {
        fillPaintMode = mode;
    }

    /** The paint mode for 1 (stroke) or 2 (fill). */
    public int getPaintMode(final int type) {
        return type == 1 ? strokePaintMode : fillPaintMode;
    }

    /** Sets the line cap style (J), 0..2. */
    public void setLineCap(final int lineCap) {
        this.lineCap = lineCap;
    }

    /** Sets the line join style (j), 0..2. */
    public void setLineJoin(final int lineJoin) {
        this.lineJoin = lineJoin;
    }

    public void setMiterLimit(final float miterLimit) {
        this.miterLimit = miterLimit;
    }

    /** Sets the dash pattern (d); an empty or null array gives solid lines. */
    public void setDash(final float[] dashArray, final float dashPhase) {
        this.dashArray = dashArray;
        this.dashPhase = dashPhase;
    }

    /** The stroke in the space of shapes built through the CTM: widths scaled by the CTM. */
    public Stroke getStroke() {
        final float scale = (float) Math.sqrt(Math.abs(CTM[0][0] * CTM[1][1] - CTM[0][1] * CTM[1][0]));
        float[] dash = null;
        if (dashArray != null && dashArray.length > 0) {
            dash = new float[dashArray.length];
            float total = 0;
            for (int i = 0; i < dash.length; i++) {
                dash[i] = Math.max(0, dashArray[i] * scale);
                total += dash[i];
            }
            if (total <= 0) {
                dash = null;
            }
        }
        final int cap = lineCap == 1 ? BasicStroke.CAP_ROUND : lineCap == 2 ? BasicStroke.CAP_SQUARE : BasicStroke.CAP_BUTT;
        final int join = lineJoin == 1 ? BasicStroke.JOIN_ROUND : lineJoin == 2 ? BasicStroke.JOIN_BEVEL : BasicStroke.JOIN_MITER;
        return new BasicStroke(getLineWidth() * scale, cap, join, Math.max(1, miterLimit), dash, dash == null ? 0 : dashPhase * scale);
    }

    /** Sets the constant alpha of 1 (stroke) or 2 (fill). */
    public void setAlpha(final int type, final float alpha) {
        if (type == 1) {
            strokeAlpha = alpha;
        } else {
            fillAlpha = alpha;
        }
    }

    /** The constant alpha of 1 (stroke) or 2 (fill). */
    public float getAlpha(final int type) {
        return type == 1 ? strokeAlpha : fillAlpha;
    }

    /** How a path is painted: 1 stroke, 2 fill, 3 both (the fill type). */
    public int getDrawMode() {
        return fillType;
    }

    /** The text render mode (Tr). */
    public int getOutputMode() {
        return textRenderMode;
    }

    public void setBlendMode(final int blendMode) {
        this.blendMode = blendMode;
    }

    /** The blend mode (/BM name hash) or -1 for Normal. */
    public int getDrawState() {
        return blendMode;
    }

    /**
     * A copy of the same class whose matrices, clip and colour spaces are independent of this
     * state (colour operators change the current colour space in place). The soft mask is shared.
     */
    public GraphicsState copy() {
        try {
            final GraphicsState copy = (GraphicsState) super.clone();
            copy.CTM = copyMatrix(CTM);
            copy.lastCTM = copyMatrix(lastCTM);
            copy.clip = clip == null ? null : (Area) clip.clone();
            copy.fillColorSpace = fillColorSpace == null ? null : fillColorSpace.copy();
            copy.strokeColorSpace = strokeColorSpace == null ? null : strokeColorSpace.copy();
            return copy;
        } catch (final CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    private static float[][] copyMatrix(final float[][] matrix) {
        if (matrix == null) {
            return null;
        }
        final float[][] copy = new float[matrix.length][];
        for (int row = 0; row < matrix.length; row++) {
            copy[row] = matrix[row].clone();
        }
        return copy;
    }
}
