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
                        
                        final boolean onBoundary= (column * cell.stepX) % rect.width == 0 && (row * cell.stepY) % rect.height == 0;
                        
                        if (!onBoundary) {
                        	resolution++;
                        	continue;
                        }
                        
                        final int rowOffset = (row * cell.stepY) / rect.height * level.precincts.across;
                        final int columnOffset = (column * cell.stepX) / rect.width;
                        final int precinctIndex = columnOffset + rowOffset;

                        if (this.layer < layers) {

                        	final org.jpedal.o.Packet next = new org.jpedal.o.Packet();
                        	next.layer = this.layer;

                            for (final SubbandBlocks subband : level.subbands) {
                                for (final CodeBlock block : subband.codeBlocks) {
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

    private static CellTable buildCells(final org.jpedal.r.Tile band) {

        final int packetCount = band.components.size();
        int xCB;
        int levelX;

        int xSize = Integer.MAX_VALUE;
        int ySiz = Integer.MAX_VALUE;
        int wp = 0;
        int hp = 0;

        final BlockCell[] rs = new BlockCell[packetCount];

        for (int i = 0; i < packetCount; i++) {

            final org.jpedal.r.TileComponent group = (org.jpedal.r.TileComponent) band.components.get(i);
            final int levels = band.codingStyle.levels;
            final Rectangle[] tileSize = new Rectangle[levels + 1];

            int xSize_1 = Integer.MAX_VALUE;
            int ySize = Integer.MAX_VALUE;
            int d = 0;
            int componentSize = 0;


            int componentIndex = 1;

            for (int resLevel = levels; resLevel >= 0; resLevel--, componentIndex <<= 1) {
                final org.jpedal.r.ResolutionLevel resolution = (org.jpedal.r.ResolutionLevel) group.resolutions.get(resLevel);

                xCB = componentIndex * resolution.precincts.width;
                levelX = componentIndex * resolution.precincts.height;

                xSize_1 = Math.min(xSize_1, xCB);
                ySize = Math.min(ySize, levelX);
                d = Math.max(d, resolution.precincts.across);
                componentSize = Math.max(componentSize, resolution.precincts.down);

                tileSize[resLevel] = new Rectangle(xCB, levelX);
            }

            xSize = Math.min(xSize, xSize_1);
            ySiz = Math.min(ySiz, ySize);
            wp = Math.max(wp, d);
            hp = Math.max(hp, componentSize);

            final BlockCell size = new BlockCell();
            size.levelSizes = tileSize;
            size.stepX = xSize_1;
            size.stepY = ySize;
            size.rows = componentSize;
            size.columns = d;
            rs[i] = size;
        }

        final CellTable tileSize = new CellTable();
        tileSize.entries = rs;
        return tileSize;
    }
}
