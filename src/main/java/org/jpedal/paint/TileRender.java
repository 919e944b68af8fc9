/*
 * One drawing of a tiling pattern's cell: the pattern's content stream run by the interpreter
 * (RenderContext) onto a Graphics2D through a PageRenderer, its CTM starting at the given
 * matrix. For an uncoloured pattern every fill and stroke uses the pattern's colour.
 */
package org.jpedal.paint;

import java.awt.Graphics2D;

import org.jpedal.objects.GraphicsState;
import org.jpedal.objects.dictionary.PageInfo;
import org.jpedal.paint2.PageRenderer;
import org.jpedal.paint2.RenderState;
import org.jpedal.reader.ResourceCache;
import org.jpedal.rendering.RenderContext;

public class TileRender {

    private final ResourceCache cache;
    private final float[][] matrix;
    private final ColorSpec tint;
    private final org.jpedal.resources.ColorResolver settings;

    private byte[] content;
    private PageInfo resources;

    TileRender(final ResourceCache cache, final float[][] matrix, final ColorSpec tint,
               final org.jpedal.resources.ColorResolver settings) {
        this.cache = cache;
        this.matrix = matrix;
        this.tint = tint;
        this.settings = settings;
    }

    /** Sets the cell's content stream (byte[]) and resources (PageInfo); null lets them go. */
    public void init(final Object content, final Object resources) {
        this.content = (byte[]) content;
        this.resources = (PageInfo) resources;
    }

    /** An interpolation hint for scaling the tile; cells are drawn at tile size, so none (null). */
    public Object hasInterpolation() {
        return null;
    }

    /** Draws the cell onto g (whose transform maps the tile's space onto tile pixels). */
    public void draw(final Graphics2D g) {
        if (content == null) {
            return;
        }
        final PageRenderer renderer = new PageRenderer(0, false, 20, settings);
        if (tint != null) {
            renderer.setParameter(RenderState.PAINT_OVERRIDE, tint);
        }
        renderer.initGraphics(g);
        final RenderContext interpreter = new RenderContext(cache);
        interpreter.setRenderer(renderer);
        interpreter.setSoftMask(resources, false);
        final GraphicsState state = new GraphicsState();
        state.CTM = matrix;
        interpreter.setGraphicsState(state);
        try {
            interpreter.decodeStream(content, false, false);
        } finally {
            interpreter.dispose();
        }
    }
}
