/*
 * Defines the calls a renderer receives while page content is painted. A Graphics2D comes in
 * through initGraphics, while text, images, paths, clips, pixels and line settings arrive through
 * the other methods, and flags and parameters are addressed by integer keys.
 */
package org.jpedal.paint2;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

import app.image.io.codec.options.ImageSettings;
import org.jpedal.image2.ImageData;
import org.jpedal.objects.GraphicsState;
import org.jpedal.objects.PathObject;

/**
 * Output target that page content (text, paths and images) is drawn to.
 */
public interface PaintTarget {

    /**
     * Optional hooks: an implementation that does not override setContext or setOption ignores
     * them.
     */
    default void setContext(ImageSettings settings) {
    }

    default void setOption(int key, String value) {
    }

    void initGraphics(Graphics2D g2);

    void applyTransform(AffineTransform transform, Rectangle bounds);

    void drawText(float[][] textPrint, String text, GraphicsState gs, float x, float y, Font nonEmbeddedFont);

    void setPixelColor(int x, int y, Color color);

    int drawImageData(int currentPageNumber, BufferedImage image, GraphicsState gs, boolean isPrinting, String cachedImage, int previousPageNumber);

    void drawPath(PathObject pathObject, GraphicsState currentGraphicsState, int type);

    void setLineParam(int val, float valF, int op);

    void selectMode(int m);

    void clipShape(GraphicsState gs, Shape currentClipShape, boolean lastClipCommand);

    void drawOperation(float[][] textPrint, int type, ImageData df, Object data, int clip, GraphicsState gs, double[] dx);

    void setLineWidth(float width);

    void setParameter(int key, Object value);

    /** The current line width. */
    default float getLineWidth() {
        // Returns 0 unless overridden; PageRenderer overrides it to return the value last passed
        // to setLineWidth.
        return 0;
    }

    void setFlag(int key, int value);

    boolean isEnabled(int key);

    /** Scale from user space to device pixels of the output, used to size thin lines. */
    void setScaleFactor(float scaleFactor);

    /** Opens (end false) or closes (end true) a group of content drawn under gs. */
    void markGroup(GraphicsState gs, Object group, boolean end);

    /** Draws an image placed by gs; smooth asks for interpolation, flag is -2 normal, -3 inverted. */
    void drawImage(int pageNumber, BufferedImage image, GraphicsState gs, boolean isPrinting, boolean smooth, int flag);
}
