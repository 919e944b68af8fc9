/*
 * Builds a paint that fills an area by repeating a pre-rendered tile. The constructor reads a
 * matrix, an area and two step values from the PageInfo by numeric keys. It maps the area corners
 * through the matrix to get the tile's bounds, and maps the step vector to get the repeat
 * distance. It then caps the tile near four million pixels by shrinking the matrix and recording
 * the reciprocal in transform. createContext passes these to TiledImagePaintContext, which renders
 * the tile and wraps device pixels onto it.
 */
package org.jpedal.paint;

import static java.lang.Math.abs;
import static java.lang.Math.min;
import static java.lang.Math.round;

import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.io.Serializable;

import org.jpedal.bytes.GroupData;
import org.jpedal.objects.GraphicsState;
import org.jpedal.objects.dictionary.PageInfo;
import org.jpedal.resources.ColorResolver;

/**
 * Paint that fills an area by repeating a pre-rendered pattern tile.
 */
public final class TiledImagePaint implements Serializable, ColorSpec {

    /**
     * Stays identity unless the tile was shrunk; it then holds 1/scalingFactor on the diagonal, so
     * the context can scale device space back up to match.
     */
    private double[][] transform = {{1.0, 0.0, 0.0}, {0.0, 1.0, 0.0}, {0.0, 0.0, 1.0}};
    /**
     * The six stored values fill the rows [a b 0], [c d 0], [e f 1], so the last two values form
     * the translation row.
     */
    float[][] matrix;
    Rectangle2D bounds;
    float tileWidth;
    float tileHeight;
    final PageInfo source;
    final byte[] imageData;
    final ImageRenderer renderer;
    final ColorResolver settings;

    public TiledImagePaint(final PageInfo source, final byte[] imageData,
                            final ImageRenderer renderer, final ColorResolver settings) {
        this.source = source;
        this.imageData = imageData;
        this.renderer = renderer;
        this.settings = settings;

        final float[] matrixValues = this.source.getFloatArray(1145198201);
        this.matrix =
                matrixValues != null ?
                        new float[][]{
                                {
                                        matrixValues[0],
                                        matrixValues[1],
                                        0
                                },
                                {
                                        matrixValues[2],
                                        matrixValues[3],
                                        0
                                },
                                {
                                        matrixValues[4],
                                        matrixValues[5],
                                        1
                                }
                        } : GroupData.identityMatrix();

        // Must hold at least four values (two opposite corners), because indices 0 to 3 are read
        // with no length check.
        final float[] actualArea = this.source.getFloatArray(303185736);
        final float[] p1 = GroupData.transformPoint(matrix, actualArea[0], actualArea[1]);
        final float[] p2 = GroupData.transformPoint(matrix, actualArea[2], actualArea[3]);
        float x = min(p1[0], p2[0]);
        float y = min(p1[1], p2[1]);
        float width = abs(p1[0] - p2[0]);
        float height = abs(p1[1] - p2[1]);
        float xStep = this.source.getFloat(591672680);
        float yStep = this.source.getFloat(591672681);
        final float[] origin = GroupData.transformPoint(matrix, 0, 0);
        float[] stepEnd = GroupData.transformPoint(matrix, xStep, yStep);

        // The tile size is the absolute distance between the mapped origin and the mapped step;
        // with a uniform scale of 2 and steps 10 and 5, this gives 20 by 10.
        float xSpacing = abs(origin[0] - stepEnd[0]);
        float ySpacing = abs(origin[1] - stepEnd[1]);

        final int optimalWidth = round(width);
        final int optimalHeight = round(height);
        int safeWidth;
        // A side that rounds to zero counts as one pixel, so a degenerate area still has a nonzero
        // size.
        if (optimalWidth == 0) {
            safeWidth = 1;
        } else {
            safeWidth = optimalWidth;
        }
        int safeHeight;
        if (optimalHeight == 0) {
            safeHeight = 1;
        } else {
            safeHeight = optimalHeight;
        }
        int optimalSize = safeWidth * safeHeight;

        // scale the tile down to at most 4 million pixels
        if (optimalSize > 4e6F) {
            float scalingFactor = 4e6F / optimalSize;

            // The rebuilt matrix keeps only the diagonal and the translation row, so entries
            // [0][1] and [1][0] become zero.
            this.matrix = new float[][]{
                    {this.matrix[0][0] * scalingFactor, 0, 0},
                    {0, this.matrix[1][1] * scalingFactor, 0},
                    {this.matrix[2][0] * scalingFactor, this.matrix[2][1] * scalingFactor, 1}
            };

            final float[] q1 = GroupData.transformPoint(matrix, actualArea[0], actualArea[1]);
            final float[] q2 = GroupData.transformPoint(matrix, actualArea[2], actualArea[3]);
            x = min(q1[0], q2[0]);
            y = min(q1[1], q2[1]);
            width = abs(q1[0] - q2[0]);
            height = abs(q1[1] - q2[1]);
            // The steps are re-read and mapped through the shrunk matrix, so the tile size stays
            // in the same scaled space as the bounds.
            xStep = this.source.getFloat(591672680);
            yStep = this.source.getFloat(591672681);
            final float[] scaledOrigin = GroupData.transformPoint(matrix, 0, 0);
            float[] scaledStepEnd = GroupData.transformPoint(matrix, xStep, yStep);
            xSpacing = abs(scaledOrigin[0] - scaledStepEnd[0]);
            ySpacing = abs(scaledOrigin[1] - scaledStepEnd[1]);

            transform = new double[][]{
                    {1f / scalingFactor, 0, 0},
                    {0, 1f / scalingFactor, 0},
                    {0, 0, 1}
            };
        }

        // Both bounds and tile size are in the possibly shrunk pattern space, and the context
        // relies on that.
        this.bounds = new Rectangle2D.Float(x, y, width, height);
        this.tileWidth = xSpacing;
        this.tileHeight = ySpacing;
    }

    @Override
    public final int getTransparency() {
        return 0xFF;
    }

    @Override
    public final void applyHints(final GraphicsState gs) {
    }

    @Override
    public final void setTransform(final float[][] transform) {
    }

    @Override
    public final boolean supportsTiling() {
        return true;
    }

    @Override
    public final PaintContext createContext(
            final ColorModel cm, final Rectangle area,
            final Rectangle2D user, final AffineTransform transform,
            final RenderingHints hints) {
        // Creates a new context on every call from the device transform, the bounds, the
        // reciprocal shrink and the device area; cm, user and hints are ignored.
        return new TiledImagePaintContext(this, transform, bounds, this.transform, area);
    }

    @Override
    public final boolean isOpaque() {
        return false;
    }

    @Override
    public final int getRGB() {
        return 0;
    }
}
