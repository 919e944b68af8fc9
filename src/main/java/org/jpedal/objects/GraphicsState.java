/*
 * The PDF graphics state while content is drawn: the current matrix, colour spaces, soft mask,
 * clip, line width, draw mode and paint modes. Copies are made for the q/Q stack.
 */
package org.jpedal.objects;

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
    public ImageParams fillColorSpace = new org.jpedal.a.g();
    public ImageParams strokeColorSpace = new org.jpedal.a.g();

    /** Current soft-mask dictionary, or null. */
    public PageInfo softMask;

    private Area clip;

    /** Changes whenever the clip changes, so renderers can tell clips apart cheaply. */
    private long clipKey;

    private float lineWidth = 1;

    /** 1 stroke, 2 fill, 3 both. */
    private int fillType;

    private int strokePaintMode;
    private int fillPaintMode;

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
