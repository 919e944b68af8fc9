/*
 * Renders a pattern tile once and answers raster requests by wrapping each device pixel onto it.
 * The constructor multiplies the paint's reciprocal shrink by the device transform and inverts the
 * product, so device pixels can be mapped back to pattern space. It picks a pixel size for the
 * tile and clamps it to between 2 and 10000 per side. For large axis-aligned tiles it may render
 * only the sub-rectangle the device area touches. Rendered pixels can be shared through a
 * ResourceCache keyed by tile size and renderer id. getRaster wraps each mapped coordinate modulo
 * the tile step and reads the matching tile pixel, and unrotated transforms go through fillRaster.
 */
package org.jpedal.paint;

import java.awt.Graphics2D;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;

import org.jpedal.bytes.GroupData;
import org.jpedal.objects.dictionary.PageInfo;
import org.jpedal.resources.ColorResolver;
import org.jpedal.reader.ResourceCache;

final class TiledImagePaintContext implements PaintContext {

    /**
     * Row-major ARGB, pixelWidth by pixelHeight; this array may be the one stored in the cache, so
     * it is shared between contexts.
     */
    private final int[] pixels;

    /**
     * Uses the row-vector convention: x' = m00*x + m10*y + m20 and y' = m01*x + m11*y + m21.
     */
    private final double[][] inverseMatrix;

    private final double originX, originY, boundsWidth, boundsHeight;
    /**
     * These convert pattern units to tile pixels, and they are lowered when the tile size is
     * clamped.
     */
    private double scaleX, scaleY;
    private int pixelWidth, pixelHeight;

    private TiledImagePaint paint;

    /**
     * The tile-pixel rectangle that renderTile clips to; it equals the whole tile unless a partial
     * render was chosen.
     */
    private int regionX, regionY, regionWidth, regionHeight;

    TiledImagePaintContext(final TiledImagePaint paint, final AffineTransform transform, final Rectangle2D bounds,
                           final double[][] shrinkInverse, final Rectangle deviceBounds) {
        this.paint = paint;

        // The reciprocal shrink comes first, so device coordinates scale back up before the device
        // transform applies; the AWT transform is laid out as rows to match GroupData's
        // convention (shearX, the y term of x', in row 1; shearY in row 0).
        final double[][] initialTransform = GroupData.multiply(shrinkInverse,
                new double[][]{
                        {transform.getScaleX(), transform.getShearY(), 0},
                        {transform.getShearX(), transform.getScaleY(), 0},
                        {transform.getTranslateX(), transform.getTranslateY(), 1}
                });

        // inverse the transform so that we apply inverse transform when going from device -> user
        final double[][] m = initialTransform;
        // Determinant by cofactor expansion; the entries below are the adjugate divided by it.
        final double d = m[2][0] * m[0][1] * m[1][2] - m[2][0] * m[0][2] * m[1][1] - m[1][0] * m[0][1] * m[2][2] + m[1][0] * m[0][2] * m[2][1] +
                m[0][0] * m[1][1] * m[2][2] - m[0][0] * m[1][2] * m[2][1];
        inverseMatrix = new double[3][3];
        inverseMatrix[0][0] = (m[1][1] * m[2][2] - m[1][2] * m[2][1]) / d;
        inverseMatrix[0][1] = -(m[0][1] * m[2][2] - m[0][2] * m[2][1]) / d;
        inverseMatrix[0][2] = (m[0][1] * m[1][2] - m[0][2] * m[1][1]) / d;
        inverseMatrix[1][0] = -(-m[2][0] * m[1][2] + m[1][0] * m[2][2]) / d;
        inverseMatrix[1][1] = (-m[2][0] * m[0][2] + m[0][0] * m[2][2]) / d;
        inverseMatrix[1][2] = -(-m[1][0] * m[0][2] + m[0][0] * m[1][2]) / d;
        inverseMatrix[2][0] = (-m[2][0] * m[1][1] + m[1][0] * m[2][1]) / d;
        inverseMatrix[2][1] = -(-m[2][0] * m[0][1] + m[0][0] * m[2][1]) / d;
        inverseMatrix[2][2] = (-m[1][0] * m[0][1] + m[0][0] * m[1][1]) / d;

        originX = bounds.getMinX();
        originY = bounds.getMinY();
        boundsWidth = bounds.getWidth();
        boundsHeight = bounds.getHeight();
        // The device length of a unit step along each axis (the row norms), so rotated and
        // flipped transforms still give a positive pixel size.
        scaleX = Math.hypot(m[0][0], m[0][1]);
        scaleY = Math.hypot(m[1][0], m[1][1]);
        pixelWidth = (int) (scaleX * boundsWidth);
        pixelHeight = (int) (scaleY * boundsHeight);

        // Example: a width of 25000 divides scaleX by 2.5 and sets the width to 10000. A width
        // below 2 resets scaleX to 1 and sets the width to 2.
        if (pixelWidth < 2 || pixelHeight < 2 ||
                pixelWidth > 10000.0F || pixelHeight > 10000.0F) {
            scaleX = pixelWidth > 10000.0F ? scaleX / (pixelWidth / 10000.0F) : scaleX;
            scaleY = pixelHeight > 10000.0F ? scaleY / (pixelHeight / 10000.0F) : scaleY;
            scaleX = pixelWidth < 2 ? 1 : scaleX;
            scaleY = pixelHeight < 2 ? 1 : scaleY;
            pixelWidth = (int) (boundsWidth > 2 ? Math.max(2.0F, Math.min(pixelWidth, 10000.0F)) : 2.0F);
            pixelHeight = (int) (boundsHeight > 2 ? Math.max(2.0F, Math.min(pixelHeight, 10000.0F)) : 2.0F);
        }

        regionWidth = pixelWidth;
        regionHeight = pixelHeight;
        // Partial rendering needs a non-empty device area, no rotation or shear, and a tile of at
        // least 65536 pixels, so small tiles are always rendered whole.
        final boolean isRegionDependent =
                deviceBounds != null && !deviceBounds.isEmpty() &&
                        inverseMatrix[1][0] == 0 && inverseMatrix[0][1] == 0 &&
                        (long) pixelWidth * pixelHeight >= 65536L;
        if (isRegionDependent) {
            computeRegion(deviceBounds);

            // If the region exceeds half the tile, the whole tile is rendered; for example, a
            // 300x300 region in a 400x400 tile gives 180000*2 > 160000, so the whole tile is
            // drawn.
            if (((long) regionWidth * regionHeight) << 1 > ((long) pixelWidth) * pixelHeight) {
                regionX = 0;
                regionY = 0;
                regionWidth = pixelWidth;
                regionHeight = pixelHeight;
            }
        }

        final int w = pixelWidth;
        final int h = pixelHeight;

        final ResourceCache cache = this.paint.renderer.getCache();
        final String key = this.paint.source.getObjectRef();
        final String id = this.paint.renderer.getId();
        // A key is built only when the cache, id and key are all present and the key ends with "
        // R"; it includes w and h, so renders of different sizes never share an entry.
        final String cacheKey = (cache == null || id == null || key == null || !key.endsWith(" R")) ?
                null : key + " " + w + "x" + h + " " + id;
        final boolean partial = regionWidth != w || regionHeight != h;

        if (cacheKey == null) {
            final BufferedImage image = renderTile(w, h,
                    this.paint.renderer, this.paint.settings, this.paint.source, this.paint.imageData);
            pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        } else {
            // A cached full tile is reused even when only a region was asked for.
            int[] cached = cache.get(cacheKey);
            if (cached != null) {
                pixels = cached;
            } else if (partial) {
                // mark that a partial render of this tile was done; partial renders are not cached
                final String regionKey = cacheKey + " region";
                // The first partial request stores an empty marker and renders only the clipped
                // region without caching it; a later partial request for the same key then renders
                // and caches the full tile.
                if (cache.get(regionKey) == null) {
                    cache.put(regionKey, new int[0]);

                    final BufferedImage image = renderTile(w, h,
                            this.paint.renderer, this.paint.settings, this.paint.source, this.paint.imageData);
                    pixels = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
                } else {
                    // a partial render was done before, so render and cache the full tile
                    regionX = 0;
                    regionY = 0;
                    regionWidth = w;
                    regionHeight = h;

                    final BufferedImage image = renderTile(w, h,
                            this.paint.renderer, this.paint.settings, this.paint.source, this.paint.imageData);
                    final int[] fresh = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
                    cache.put(cacheKey, fresh);
                    pixels = fresh;
                }
            } else {
                final BufferedImage image = renderTile(w, h,
                        this.paint.renderer, this.paint.settings, this.paint.source, this.paint.imageData);
                final int[] fresh = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
                cache.put(cacheKey, fresh);
                pixels = fresh;
            }
        }
    }

    /**
     * Since the transform has no shear, x depends only on the column and y only on the row. One
     * pass along the top row and one down the left column therefore finds the smallest and largest
     * wrapped tile pixel indices the area touches. When the area wraps past a tile edge, the span
     * runs from the lowest index to the highest.
     */
    private void computeRegion(final Rectangle area) {
        int minX = pixelWidth, maxX = -1;
        for (int x = 0; x < area.width; x++) {
            final double ux = inverseMatrix[0][0] * (area.x + x + 0.5) + inverseMatrix[1][0] * (area.y + 0.5) + inverseMatrix[2][0] - originX;
            final int px = wrapIndex(ux, paint.tileWidth, boundsWidth, scaleX, pixelWidth);
            if (px >= 0) {
                minX = Math.min(minX, px);
                maxX = Math.max(maxX, px);
            }
        }

        int minY = pixelHeight, maxY = -1;
        for (int y = 0; y < area.height; y++) {
            final double uy = inverseMatrix[0][1] * (area.x + 0.5) + inverseMatrix[1][1] * (area.y + y + 0.5) + inverseMatrix[2][1] - originY;
            final int py = wrapIndex(uy, paint.tileHeight, boundsHeight, scaleY, pixelHeight);
            if (py >= 0) {
                minY = Math.min(minY, py);
                maxY = Math.max(maxY, py);
            }
        }

        // When no column lands inside the bounds, a 1-pixel region is used, so the clip rectangle
        // is never empty in size.
        if (maxX < 0) {
            // every pixel in device bounds is empty
            regionX = 0;
            regionWidth = 1;
        } else {
            regionX = minX;
            regionWidth = maxX - minX + 1;
        }

        if (maxY < 0) {
            regionY = 0;
            regionHeight = 1;
        } else {
            regionY = minY;
            regionHeight = maxY - minY + 1;
        }
    }

    /**
     * Copies paint.matrix before changing it, so the shared matrix is left as it is.
     */
    private BufferedImage renderTile(int width, int height, ImageRenderer renderer, ColorResolver settings,
                                     PageInfo source, final byte[] imageData) {
        final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

        final float[][] patternMatrix = new float[3][3];
        for (int i = 0; i < 3; i++) {
            System.arraycopy(paint.matrix[i], 0, patternMatrix[i], 0, 3);
        }
        // create the tile at the min bound offset along x/y
        patternMatrix[2][0] -= paint.bounds.getX();
        patternMatrix[2][1] -= paint.bounds.getY();

        // For example, bounds of 100x50 rendered at 200x100 give 2. Zero-size bounds make the
        // ratio non-finite, and 0 is passed instead.
        final double scale = Math.max(width / paint.bounds.getWidth(), height / paint.bounds.getHeight());
        final TileRender tile = renderer.createTile(source, patternMatrix,
                Double.isFinite(scale) ? (float) scale : 0, imageData, settings);
        final Graphics2D g = image.createGraphics();

        if (tile.hasInterpolation() != null) {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        } else {
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
        }

        // The clip is applied before the scale, so the region stays in tile pixels.
        if (regionWidth != width || regionHeight != height) {
            g.clip(new Rectangle(regionX, regionY, regionWidth, regionHeight));
        }

        g.scale(width / paint.bounds.getWidth(), height / paint.bounds.getHeight());
        // a BBox larger than the step: the cells before this one that reach into it are drawn under it
        for (int i = (int) (paint.bounds.getWidth() / paint.tileWidth); i >= 0; i--) {
            for (int j = (int) (paint.bounds.getHeight() / paint.tileHeight); j >= 0; j--) {
                final Graphics2D cell = (Graphics2D) g.create();
                cell.translate(-i * paint.tileWidth, -j * paint.tileHeight);
                tile.draw(cell);
                cell.dispose();
            }
        }
        tile.init(null, null);
        g.dispose();

        return image;
    }

    @Override
    public void dispose() {
    }

    @Override
    public ColorModel getColorModel() {
        // Matches the TYPE_INT_ARGB layout of the rasters returned.
        return ColorModel.getRGBdefault();
    }

    @Override
    public Raster getRaster(int x, int y, final int w, final int h) {
        // A new image is made per call; its zeroed data leaves any pixel that is not written fully
        // transparent.
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        final int[] data = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();

        // With no rotation or shear, fillRaster can compute each column and each row once.
        if (inverseMatrix[1][0] == 0 && inverseMatrix[0][1] == 0) {
            fillRaster(data, x, y, w, h);

            return image.getRaster();
        }

        int rasterIndex = 0;

        final double[] coord = new double[2];
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                coord[0] = x + i + 0.5;
                coord[1] = y + j + 0.5;

                // transform to user space
                final double cx = coord[0];
                final double cy = coord[1];
                coord[0] = inverseMatrix[0][0] * cx + inverseMatrix[1][0] * cy + inverseMatrix[2][0];
                coord[1] = inverseMatrix[0][1] * cx + inverseMatrix[1][1] * cy + inverseMatrix[2][1];

                final int index = rasterIndex++;

                double xi = coord[0];
                double yi = coord[1];

                // wrap into the tile
                final double xj = xi - originX;
                final double yj = yi - originY;

                // Java's % keeps the sign of the dividend, so negative offsets get tileWidth added
                // below: xj = -3 with a tile width of 10 gives -3, then 7.
                xi = xj >= 0 && xj < paint.tileWidth ? xj : xj % paint.tileWidth;
                yi = yj >= 0 && yj < paint.tileHeight ? yj : yj % paint.tileHeight;

                if (yj < 0) {
                    yi = paint.tileHeight + yi;
                }
                if (xj < 0.0) {
                    xi = paint.tileWidth + xi;
                }

                int pixel = 0;
                // When the step exceeds the bounds, coordinates in the gap between tiles stay
                // transparent.
                if (xi >= 0 && yi >= 0 && xi < boundsWidth && yi < boundsHeight) {
                    int xn = (int) (xi * scaleX);
                    int yn = (int) (yi * scaleY);

                    // Truncation at the far edge can reach the limit, so the index is clamped to
                    // the last pixel.
                    if (yn >= pixelHeight || xn >= pixelWidth) {
                        yn = yn >= pixelHeight ? pixelHeight - 1 : yn;
                        xn = xn >= pixelWidth ? pixelWidth - 1 : xn;
                    }

                    pixel = pixels[yn * pixelWidth + xn];
                }

                data[index] = pixel;
            }
        }

        return image.getRaster();
    }

    /**
     * Fill data[] with pixels for the axis-aligned case (no rotation), looking up
     * x modular mapping once per column and y once per row.
     */
    private void fillRaster(final int[] data, final int x, final int y, final int w, final int h) {
        // colIndex depends only on the column, and uses row y as the constant term because the
        // shear entry is zero here.
        final int[] colIndex = new int[w];
        for (int i = 0; i < w; i++) {
            final double ux = inverseMatrix[0][0] * (x + i + 0.5) + inverseMatrix[1][0] * (y + 0.5) + inverseMatrix[2][0] - originX;
            colIndex[i] = wrapIndex(ux, paint.tileWidth, boundsWidth, scaleX, pixelWidth);
        }

        int rasterIndex = 0;
        for (int j = 0; j < h; j++) {
            final double uy = inverseMatrix[0][1] * (x + 0.5) + inverseMatrix[1][1] * (y + j + 0.5) + inverseMatrix[2][1] - originY;
            final int rowY = wrapIndex(uy, paint.tileHeight, boundsHeight, scaleY, pixelHeight);
            // Rows that fall in the gap past the bounds are skipped, leaving them as zero.
            if (rowY < 0) {
                rasterIndex += w;
                continue;
            }

            final int rowBase = rowY * pixelWidth;
            for (int i = 0; i < w; i++) {
                final int xi = colIndex[i];
                data[rasterIndex++] = xi < 0 ? 0 : pixels[rowBase + xi];
            }
        }
    }

    /**
     * Map a user-space coord to a tile-local coord (wrapping modulo tileSize), then
     * scale into the pre-rendered tile pixel grid. Returns -1 if out of bounds.
     */
    private static int wrapIndex(final double u, final float tileSize, final double bounds,
                                  final double scale, final int limit) {
        // For example, u = -3 with a tile size of 10 gives t = -3, then 7. Any t at or beyond
        // bounds returns -1, so the caller writes a transparent pixel.
        double t = u % tileSize;
        if (u < 0) {
            t = tileSize + t;
        }
        if (t < 0 || t >= bounds) {
            return -1;
        }
        final int idx = (int) (t * scale);
        // Clamps rounding at the far edge to the last valid index.
        return idx >= limit ? limit - 1 : idx;
    }

}
