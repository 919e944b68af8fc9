/*
 * Hands out one tile's packets component by component. Within a component, precinct positions are
 * walked row by row and column by column on the component grid, in steps of the smallest precinct
 * size. At each position, every resolution level that has a precinct starting there yields one
 * packet per layer. The constructor precomputes each component's precinct sizes and loop bounds
 * with buildCells. next keeps its loop counters in fields, so each call resumes where the previous
 * one returned. Counters only move forward, so each packet comes out once, and null follows the
 * last component.
 */
package app.codec.jpeg2000.core;

import java.awt.Rectangle;

/**
 * Yields the code blocks of each precinct in turn, once for every layer.
 */
public final class ComponentPositionIterator implements BlockSource {

    private final org.jpedal.r.Tile tile;

    private final int componentCount;

    private final int layers;

    private final CellTable cells;

    /**
     * Loop counters, outermost first: component, row, column, resolution, layer. next advances
     * them in that nesting and resets an inner counter whenever the loop around it moves on.
     */
    private int row;

    private int layer;

    private int column;

    private int resolution;

    private int component;

    public ComponentPositionIterator(final org.jpedal.k.d.DecoderContext context, final int tileIndex) {

        final org.jpedal.image.codestream.header.ImageAndTileSize header = context.siz;

        this.tile = context.tiles.get(tileIndex);
        this.layers = tile.codingStyle.layers;
        this.componentCount = header.componentCount;

        this.cells = buildCells(tile);
    }

    @Override
    public final org.jpedal.o.Packet next() {

        while (this.component < componentCount) {
            final org.jpedal.r.TileComponent tileComponent = tile.components.get(component);
            final BlockCell cell = cells.entries[component];

            final int levels = tile.codingStyle.levels;

            while (row < cell.rows) {

                while (column < cell.columns) {

                    while (resolution <= levels) {

                        final org.jpedal.r.ResolutionLevel level = tileComponent.resolutions.get(resolution);
                        
                        final Rectangle rect = cell.levelSizes[resolution];
                        
                        // A level contributes at this position only when the position lies on one
                        // of that level's precinct edges. For example, with step 32 and a level
                        // precinct width of 64, columns 0, 2 and 4 qualify and column 1 does not.
                        final boolean onBoundary= (column * cell.stepX) % rect.width == 0 && (row * cell.stepY) % rect.height == 0;
                        
                        if (!onBoundary) {
                        	resolution++;
                        	continue;
                        }
                        
                        // Dividing the position by the level's precinct size gives the precinct
                        // row and column. The precinct index is row * across + column.
                        final int rowOffset = (row * cell.stepY) / rect.height * level.precincts.across;
                        final int columnOffset = (column * cell.stepX) / rect.width;
                        final int precinctIndex = columnOffset + rowOffset;

                        // While layers remain, the packet for this precinct is returned and the
                        // resolution stays the same, so the next call yields the following layer.
                        if (this.layer < layers) {

                        	final org.jpedal.o.Packet next = new org.jpedal.o.Packet();
                        	next.layer = this.layer;

                            for (final SubbandBlocks subband : level.subbands) {
                                for (final CodeBlock block : subband.codeBlocks) {
                                    // Collects the blocks from every subband of the level that
                                    // belong to this precinct.
                                    if (block.precinctIndex == precinctIndex) {
                                        next.codeBlocks.add(block);
                                    }
                                }
                            }
                            layer++;
                            return next;
                        }
                        
                        //reset counter
                        this.layer = 0;
                        
                        resolution++;
                    }

                    resolution = 0;
                    column++;

                }

                column = 0;

                row++;
            }

            row = 0;
            component++;
        }

        return null;

    }

    private static CellTable buildCells(final org.jpedal.r.Tile tile) {

        final int componentCount = tile.components.size();
        int width;
        int height;

        int xSize = Integer.MAX_VALUE;
        int ySiz = Integer.MAX_VALUE;
        int wp = 0;
        int hp = 0;

        final BlockCell[] rs = new BlockCell[componentCount];

        for (int i = 0; i < componentCount; i++) {

            final org.jpedal.r.TileComponent tileComponent = tile.components.get(i);
            final int levels = tile.codingStyle.levels;
            final Rectangle[] levelSizes = new Rectangle[levels + 1];

            int stepX = Integer.MAX_VALUE;
            int stepY = Integer.MAX_VALUE;
            int columns = 0;
            int rows = 0;


            int scale = 1;

            // Scale doubles from the highest level down, so level r's precinct on the component
            // grid is its size times 2^(levels - r). For example, with 3 levels and precinct width
            // 64 everywhere, the widths are 64, 128, 256 and 512 for levels 3 down to 0.
            for (int resLevel = levels; resLevel >= 0; resLevel--, scale <<= 1) {
                final org.jpedal.r.ResolutionLevel level = tileComponent.resolutions.get(resLevel);

                width = scale * level.precincts.width;
                height = scale * level.precincts.height;

                stepX = Math.min(stepX, width);
                stepY = Math.min(stepY, height);
                columns = Math.max(columns, level.precincts.across);
                rows = Math.max(rows, level.precincts.down);

                levelSizes[resLevel] = new Rectangle(width, height);
            }

            xSize = Math.min(xSize, stepX);
            ySiz = Math.min(ySiz, stepY);
            wp = Math.max(wp, columns);
            hp = Math.max(hp, rows);

            final BlockCell size = new BlockCell();
            size.levelSizes = levelSizes;
            size.stepX = stepX;
            size.stepY = stepY;
            size.rows = rows;
            size.columns = columns;
            rs[i] = size;
        }

        final CellTable table = new CellTable();
        table.entries = rs;
        return table;
    }
}
