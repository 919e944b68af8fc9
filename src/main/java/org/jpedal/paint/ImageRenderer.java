/*
 * Draws the cell of a tiling pattern (PatternType 1) for TiledImagePaint: the pattern's own
 * content stream is run through the interpreter (TileRender), in pattern space placed by the
 * pattern matrix. An uncoloured pattern (PaintType 2) is drawn in one colour, the one set in the
 * underlying colour space. Rendered tiles are kept in the document's ResourceCache.
 */
package org.jpedal.paint;

import java.util.Arrays;

import org.jpedal.objects.dictionary.PageInfo;
import org.jpedal.reader.ResourceCache;

public class ImageRenderer {

    private static final int MATRIX = 1145198201, BBOX = 303185736, X_STEP = 591672680, Y_STEP = 591672681,
        PAINT_TYPE = 1434615449;

    private final ResourceCache cache;
    private final PageInfo pattern;
    /** The colour of an uncoloured pattern, null for a coloured one. */
    private final ColorSpec tint;
    private final String id;

    private ImageRenderer(final ResourceCache cache, final PageInfo pattern, final ColorSpec tint, final float[][] matrix) {
        this.cache = cache;
        this.pattern = pattern;
        this.tint = tint;
        this.id = Arrays.deepToString(matrix) + (tint == null ? "" : " " + Integer.toHexString(tint.getRGB()));
    }

    /**
     * The paint of a tiling pattern whose matrix (pattern space to the page space the paint is
     * used in) is matrix; tint is the colour for an uncoloured pattern. Null when the pattern has
     * no BBox, no steps or no content.
     */
    public static TiledImagePaint createPaint(final ResourceCache cache, final PageInfo pattern, final float[][] matrix,
                                              final ColorSpec tint) {
        final float[] bbox = pattern.getFloatArray(BBOX);
        final byte[] content = pattern.getBytes();
        if (bbox == null || bbox.length < 4 || content == null || pattern.getFloat(X_STEP) == 0 || pattern.getFloat(Y_STEP) == 0) {
            return null;
        }
        final ColorSpec color = pattern.getInt(PAINT_TYPE) == 2 ? tint : null;
        return new TiledImagePaint(new PlacedPattern(pattern, matrix), content,
                new ImageRenderer(cache, pattern, color, matrix), cache.getColorResolver());
    }

    /** The store tile pixels are cached in. */
    public ResourceCache getCache() {
        return cache;
    }

    /** Tells apart tiles of one pattern drawn under different matrices or colours. */
    public String getId() {
        return id;
    }

    /**
     * A drawing of the cell: matrix maps pattern space onto the tile's space (the pattern matrix
     * less the tile origin), content is the pattern's content stream.
     */
    public TileRender createTile(final PageInfo source, final float[][] matrix, final float scale, final byte[] content,
                                 final org.jpedal.resources.ColorResolver settings) {
        final TileRender tile = new TileRender(cache, matrix, tint, settings);
        tile.init(content, pattern.getDict(2004251818)); // Resources
        return tile;
    }

    /** The pattern dictionary as TiledImagePaint reads it, with the matrix it is drawn under. */
    private static final class PlacedPattern extends PageInfo {

        private final PageInfo pattern;
        private final float[] matrix;

        PlacedPattern(final PageInfo pattern, final float[][] m) {
            super(pattern.getObjectRef());
            this.pattern = pattern;
            this.matrix = new float[]{m[0][0], m[0][1], m[1][0], m[1][1], m[2][0], m[2][1]};
        }

        @Override
        public float[] getFloatArray(final int key) {
            return key == MATRIX ? matrix.clone() : pattern.getFloatArray(key);
        }

        @Override
        public float getFloat(final int key) {
            return pattern.getFloat(key);
        }
    }
}
