package app.codec.jpeg2000.core;

import java.awt.Rectangle;

/**
 * Yields the code blocks of each precinct in turn, once for every layer.
 */
public final class ComponentPositionIterator implements BlockSource {

    private final org.jpedal.r.Tile band;

    private final int tileCount;

    private final int componentCount;

    private final CellTable cells;

    private int tileIndex;

    private int componentCounter;

    private int blockWidth;

    private int blockHeight;

    private int layer;

    public ComponentPositionIterator(final org.jpedal.k.d.DecoderContext context, final int idx) {

        final org.jpedal.image.codestream.header.ImageAndTileSize header = context.siz;

        this.band = (org.jpedal.r.Tile) context.tiles.get(idx);
        this.componentCount = band.codingStyle.layers;
        this.tileCount = header.componentCount;

        this.cells = buildCells(band);
    }

    @Override
    public final org.jpedal.o.Packet next() {

        while (this.layer < tileCount) {
            final org.jpedal.r.TileComponent group = (org.jpedal.r.TileComponent) band.components.get(layer);
            final BlockCell cell = cells.entries[layer];

            final int tiles = band.codingStyle.levels;

            while (tileIndex < cell.rows) {

                while (blockWidth < cell.columns) {

                    while (blockHeight <= tiles) {

                        final org.jpedal.r.ResolutionLevel components = (org.jpedal.r.ResolutionLevel) group.resolutions.get(blockHeight);
                        
                        final Rectangle rect = cell.levelSizes[blockHeight];
                        
                        final boolean nonIterated= (blockWidth * cell.stepX) % rect.width == 0 && (tileIndex * cell.stepY) % rect.height == 0;
                        
                        if (!nonIterated) {
                        	blockHeight++;
                        	continue;
                        }
                        
                        final int rowOffset = (tileIndex * cell.stepY) / rect.height * components.precincts.across;
                        final int columnOffset = (blockWidth * cell.stepX) / rect.width;
                        final int precinctIndex = columnOffset + rowOffset;

                        if (this.componentCounter < componentCount) {

                        	final org.jpedal.o.Packet next = new org.jpedal.o.Packet();
                        	next.layer = this.componentCounter;

                            for (final Object header : components.subbands) {
                                for (final CodeBlock block : ((SubbandBlocks) header).codeBlocks) {
                                    if (block.precinctIndex == precinctIndex) {
                                        next.codeBlocks.add(block);
                                    }
                                }
                            }
                            componentCounter++;
                            return next;
                        }
                        
                        //reset counter
                        this.componentCounter = 0;
                        
                        blockHeight++;
                    }

                    blockHeight = 0;
                    blockWidth++;

                }

                blockWidth = 0;

                tileIndex++;
            }

            tileIndex = 0;
            layer++;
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
