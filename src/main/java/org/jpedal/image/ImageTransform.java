/*
 * Turns an image and the graphics state's 3x3 transform into a pixel image plus an integer
 * position and size. The constructor divides the transform by the image's width and height. When
 * that per-pixel matrix is not an identity scale and no scale or skew entry exceeds 5 in
 * magnitude, it resamples the image through it into a new ARGB image. Width, height and offsets
 * come from the undivided transform alone, so they hold whether or not resampling ran, and the
 * getters return what the constructor stored.
 */
package org.jpedal.image;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;

import org.jpedal.bytes.GroupData;
import org.jpedal.bytes.LogWriter;
import org.jpedal.image2.ImageUtils;
import org.jpedal.objects.GraphicsState;
import org.jpedal.paint.RenderHints;

/**
 * Class for handling transforms of Images
 */
public final class ImageTransform {

    private BufferedImage image;
    private int offsetX;

    private int offsetY;

    private int width;

    private int height;

    /**
     * Per-pixel form of inputMatrix: scale and skew entries are divided by the image size with
     * skew signs flipped, and the translation is copied.
     */
    final private float[][] matrix;
    final private float[][] inputMatrix;

    public ImageTransform(final GraphicsState gs, final BufferedImage image2) {

        this.image = image2;
        int iw = this.image.getWidth();
        int ih = this.image.getHeight();

        inputMatrix = gs.CTM;// get transform
        matrix = new float[3][3];

        // For a 100x50 image under a transform scaling by 200 and 100, matrix[0][0] and
        // matrix[1][1] both become 2, so resampling doubles the image to 200x100.
        matrix[0][0] = inputMatrix[0][0] / iw;
        matrix[0][1] = -(inputMatrix[0][1] / iw);
        matrix[1][0] = -(inputMatrix[1][0] / ih);
        matrix[1][1] = inputMatrix[1][1] / ih;
        matrix[2][0] = inputMatrix[2][0];
        matrix[2][1] = inputMatrix[2][1];
        matrix[2][2] = 1;

        //snap values just below 1 to 1 to catch rounding errors on matrix
        for (int x = 0; x < 3; x++) {
            for (int y = 0; y < 3; y++) {
                // Only entries strictly between 0.99 and 1 change; values of 1 or more and
                // negative ones are kept.
                if ((matrix[y][x] > 0.99) & (matrix[y][x] < 1)) {
                    matrix[y][x] = 1;
                }
            }
        }

        int h = ih, w = iw;

        // Resampling is skipped for an identity scale with no skew, when any scale or skew entry
        // exceeds 5 in magnitude, or for images one pixel high; the image is then kept unchanged.
        if (((matrix[0][0] != 1.0D) || (matrix[1][1] != 1.0D) ||
                (matrix[0][1] != 0.0D) || (matrix[1][0] != 0.0D)) &&
                (!(Math.abs(matrix[0][0]) > 5.0F)) && (!(Math.abs(matrix[0][1]) > 5.0F)) && (!(Math.abs(matrix[1][0]) > 5.0F)) && (!(Math.abs(matrix[1][1]) > 5.0F)) && (h > 1)) {

            final Shape newShape =
                    (GroupData.toAffine(matrix)).createTransformedShape(new Rectangle(0, 0, w, h));
            final Rectangle2D bounds = newShape.getBounds2D();

            final AffineTransform transformation = new AffineTransform();
            // The transformed bounds can start at negative coordinates, so the result is shifted
            // back to the origin before the matrix is applied.
            transformation.translate(-bounds.getX(), -bounds.getY());
            transformation.concatenate(GroupData.toAffine(matrix));

            // Rendering hints are dropped for images one pixel wide.
            final AffineTransformOp transformop = new AffineTransformOp(transformation, (w > 1) ? RenderHints.defaultHints : null);

            if (inputMatrix[1][0] != 0 || inputMatrix[0][1] != 0) {
                this.image = ImageUtils.prepareForRotation(this.image);
            }

            final int bw = Math.max(1, (int) bounds.getWidth());
            // Height gets 0.7 added before truncation, so a bounds height of 99.4 becomes 100,
            // while width is simply truncated; both are kept at least 1.
            final int bh = Math.max(1, (int) (bounds.getHeight() + 0.7));
            final BufferedImage resized = new BufferedImage(bw, bh, BufferedImage.TYPE_INT_ARGB);

            try {
                this.image = transformop.filter(this.image, resized);
            } catch (final Exception e) {
                // If filtering fails, the error is logged and the image stays as it was before
                // filter, including any rotation preparation.
                LogWriter.logMessage("Exception: " + e.getMessage());
            }
        }

        /** get points */
        if (inputMatrix[1][0] == 0 && inputMatrix[0][1] == 0) {
            // With no skew, the translation gives the position and the diagonal gives the size,
            // made positive below.
            offsetX = (int) inputMatrix[2][0];
            offsetY = (int) inputMatrix[2][1];
            width = (int) inputMatrix[0][0];
            height = (int) inputMatrix[1][1];

            //use absolute width and height
            if (width < 0) {
                width = -width;
            }

            if (height < 0) {
                height = -height;
            }

        } else {
            // With skew, the image fills the bounding box of the transformed unit square, as the
            // resampled image does: rows (0, 50) and (-100, 0) give width 100, height 50 and
            // offsetX the x translation minus 100.
            width = (int) (Math.abs(inputMatrix[0][0]) + Math.abs(inputMatrix[1][0]));
            height = (int) (Math.abs(inputMatrix[0][1]) + Math.abs(inputMatrix[1][1]));
            offsetX = (int) (inputMatrix[2][0] + Math.min(0, inputMatrix[0][0]) + Math.min(0, inputMatrix[1][0]));
            offsetY = (int) (inputMatrix[2][1] + Math.min(0, inputMatrix[0][1]) + Math.min(0, inputMatrix[1][1]));
            // the box is already in place
            return;
        }

        /** put back in right position */
        if (inputMatrix[1][1] < 0) {
            // A negative diagonal entry flips that axis, so the offset moves back by the size:
            // scale 100 and -50 with translation (10, 200) gives offsetY 150.
            offsetY -= height;
        }
        if (inputMatrix[0][0] < 0) {
            offsetX -= width;
        }

    }

    /**
     * @return Returns the offsetY.
     */
    public final int getOffsetY() {
        return offsetY;
    }

    /**
     * @return Returns the img.
     */
    public final BufferedImage getImage() {
        return image;
    }

    /**
     * @return Returns the width.
     */
    public final int getWidth() {
        return width;
    }

    /**
     * @return Returns the height.
     */
    public final int getHeight() {
        return height;
    }

    /**
     * @return Returns the offsetX.
     */
    public final int getOffsetX() {
        return offsetX;
    }
}
