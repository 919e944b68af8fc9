/*
 * Builds the geometry of one JPEG 2000 tile (T.800 B.3 to B.7): tile-components, resolution
 * levels with their precinct partitions, subbands, code blocks and each precinct's code-block
 * grid.
 */
package app.codec.jpeg2000.core;

import java.util.HashMap;
import java.util.Map;

import org.jpedal.image.codestream.header.ImageAndTileSize;

/**
 * Lays out a tile from the image header and the coding styles in force for it.
 */
public final class TileBuilder {

    private TileBuilder() {
    }

    /**
     * The tile at index, with coding style cod and one coding style per component (COD or COC).
     */
    public static org.jpedal.r.Tile build(final ImageAndTileSize siz, final int index, final org.jpedal.r.Tile.CodingStyle cod,
                                       final org.jpedal.r.Tile.CodingStyle[] styles) {

        // Tiles are numbered row by row: with 4 tiles across, index 6 gives p = 2, q = 1. The tile
        // rectangle is then clipped to the image area.
        final int across = siz.tilesAcross();
        final int p = index % across;
        final int q = index / across;
        final int tx0 = Math.max(siz.tileX0 + p * siz.tileWidth, siz.x0);
        final int ty0 = Math.max(siz.tileY0 + q * siz.tileHeight, siz.y0);
        final int tx1 = Math.min(siz.tileX0 + (p + 1) * siz.tileWidth, siz.width);
        final int ty1 = Math.min(siz.tileY0 + (q + 1) * siz.tileHeight, siz.height);

        final org.jpedal.r.Tile tile = new org.jpedal.r.Tile();
        tile.codingStyle = cod;
        for (int c = 0; c < siz.componentCount; c++) {
            final org.jpedal.r.TileComponent component = new org.jpedal.r.TileComponent();
            component.style = styles[c];
            // Component bounds are the tile bounds divided by the component's subsampling, rounded
            // up: tx0 = 5 with dx 2 gives 3.
            component.x0 = ceilDiv(tx0, siz.dx[c]);
            component.y0 = ceilDiv(ty0, siz.dy[c]);
            component.x1 = ceilDiv(tx1, siz.dx[c]);
            component.y1 = ceilDiv(ty1, siz.dy[c]);
            for (int r = 0; r <= component.style.levels; r++) {
                component.resolutions.add(level(component, r));
            }
            tile.components.add(component);
        }
        return tile;
    }

    /** Resolution level r of component, with its precincts, subbands and code blocks. */
    private static org.jpedal.r.ResolutionLevel level(final org.jpedal.r.TileComponent component, final int r) {

        final org.jpedal.r.Tile.CodingStyle style = component.style;
        // Level r is the component reduced by 2^(levels - r); r = levels keeps full size and r = 0
        // is the coarsest.
        final int shift = style.levels - r;
        final org.jpedal.r.ResolutionLevel level = new org.jpedal.r.ResolutionLevel();
        level.x0 = ceilDiv(component.x0, 1 << shift);
        level.y0 = ceilDiv(component.y0, 1 << shift);
        level.x1 = ceilDiv(component.x1, 1 << shift);
        level.y1 = ceilDiv(component.y1, 1 << shift);

        // The low nibble of a precinct byte is the width exponent and the high nibble the height
        // exponent. Without a precinct table both are 15.
        final int ppx = style.precincts == null ? 15 : style.precincts[r] & 15;
        final int ppy = style.precincts == null ? 15 : style.precincts[r] >> 4;
        final org.jpedal.r.ResolutionLevel.PrecinctParameters precincts = new org.jpedal.r.ResolutionLevel.PrecinctParameters();
        precincts.width = 1 << ppx;
        precincts.height = 1 << ppy;
        // Precincts across are ceil(x1 / 2^ppx) - floor(x0 / 2^ppx), or 0 for an empty level. For
        // example, x0 = 10, x1 = 200, ppx = 6 give 4 - 0 = 4.
        precincts.across = level.x1 > level.x0 ? ceilDiv(level.x1, 1 << ppx) - (level.x0 >> ppx) : 0;
        precincts.down = level.y1 > level.y0 ? ceilDiv(level.y1, 1 << ppy) - (level.y0 >> ppy) : 0;
        precincts.count = precincts.across * precincts.down;
        level.precincts = precincts;

        // precincts and code blocks of a subband are one level finer than those of the level
        final int bandPpx = r == 0 ? ppx : ppx - 1;
        final int bandPpy = r == 0 ? ppy : ppy - 1;
        // A code block never exceeds the subband's precinct size.
        final int xcb = Math.min(style.xcb, bandPpx);
        final int ycb = Math.min(style.ycb, bandPpy);
        // bands is the decomposition depth of this level's subbands: r = 0 and r = 1 both give
        // levels.
        final int bands = style.levels - Math.max(r, 1) + 1;

        for (final int type : r == 0 ? new int[]{0} : new int[]{2, 1, 3}) {
            // HL and HH are offset horizontally, and LH and HH vertically, by 2^(bands - 1) before
            // dividing. HL with component x1 = 100 and bands 1 gives x1 = ceil(99 / 2) = 50.
            final int xob = type == 2 || type == 3 ? 1 << bands - 1 : 0;
            final int yob = type == 1 || type == 3 ? 1 << bands - 1 : 0;
            final SubbandBlocks band = new SubbandBlocks();
            band.type = type;
            band.x0 = ceilDiv(component.x0 - xob, 1 << bands);
            band.y0 = ceilDiv(component.y0 - yob, 1 << bands);
            band.x1 = ceilDiv(component.x1 - xob, 1 << bands);
            band.y1 = ceilDiv(component.y1 - yob, 1 << bands);
            level.subbands.add(band);
            // An empty band is still listed among the subbands, but it gets no code blocks.
            if (band.x1 <= band.x0 || band.y1 <= band.y0) {
                continue;
            }

            final Map<Integer, org.jpedal.o.a.PrecinctGrid> grids = new HashMap<>();
            // Blocks lie on a 2^xcb by 2^ycb grid anchored at 0 in band coordinates and are
            // clipped to the band, so edge blocks can be smaller.
            for (int y = band.y0 >> ycb; y << ycb < band.y1; y++) {
                for (int x = band.x0 >> xcb; x << xcb < band.x1; x++) {
                    final CodeBlock block = new CodeBlock();
                    block.x = x;
                    block.y = y;
                    block.x0 = Math.max(x << xcb, band.x0);
                    block.y0 = Math.max(y << ycb, band.y0);
                    block.x1 = Math.min(x + 1 << xcb, band.x1);
                    block.y1 = Math.min(y + 1 << ycb, band.y1);
                    // The block origin is mapped to its precinct column and row, each made
                    // relative to the level's first precinct, and combined row by row using
                    // precincts across.
                    block.precinctIndex = ((x << xcb) >> bandPpx) - (level.x0 >> ppx)
                            + (((y << ycb) >> bandPpy) - (level.y0 >> ppy)) * precincts.across;

                    // Blocks sharing a precinct share one grid. Its first column and row come from
                    // the first block met in raster order, and the last ones grow to cover every
                    // block added.
                    org.jpedal.o.a.PrecinctGrid grid = grids.get(block.precinctIndex);
                    if (grid == null) {
                        grid = new org.jpedal.o.a.PrecinctGrid();
                        grid.firstColumn = x;
                        grid.firstRow = y;
                        grids.put(block.precinctIndex, grid);
                    }
                    grid.lastColumn = Math.max(grid.lastColumn, x);
                    grid.lastRow = Math.max(grid.lastRow, y);
                    block.precinct = grid;
                    band.codeBlocks.add(block);
                }
            }
        }
        return level;
    }

    /** Ceiling of a / b for b > 0, for any sign of a. */
    public static int ceilDiv(final int a, final int b) {
        // Negating before and after floorDiv rounds up: a = -3, b = 2 gives -floorDiv(3, 2) = -1.
        return -Math.floorDiv(-a, b);
    }
}
