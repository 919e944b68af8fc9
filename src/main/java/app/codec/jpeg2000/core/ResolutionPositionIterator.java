/*
 * JPEG 2000 packet iterator for the RPCL progression order (resolution, position, component,
 * layer).
 */
package app.codec.jpeg2000.core;

/**
 * Hands out the packets of one tile in RPCL order. Positions are taken as precinct rows and
 * columns of each resolution level, which is the T.800 order when the components share one
 * sampling and precinct layout.
 */
public final class ResolutionPositionIterator implements BlockSource {

    private final org.jpedal.r.Tile tile;

    private final int layers;

    private final int levels;

    private int resolution;

    private int row;

    private int column;

    private int component;

    private int layer;

    public ResolutionPositionIterator(final org.jpedal.k.d.DecoderContext context, final int tileIndex) {
        tile = context.tiles.get(tileIndex);
        layers = tile.codingStyle.layers;
        levels = ResolutionLayerIterator.maxLevels(tile);
    }

    @Override
    public org.jpedal.o.Packet next() {
        for (; resolution <= levels; resolution++) {
            int rows = 0;
            int columns = 0;
            for (final org.jpedal.r.TileComponent tileComponent : tile.components) {
                if (resolution < tileComponent.resolutions.size()) {
                    rows = Math.max(rows, tileComponent.resolutions.get(resolution).precincts.down);
                    columns = Math.max(columns, tileComponent.resolutions.get(resolution).precincts.across);
                }
            }
            for (; row < rows; row++) {
                for (; column < columns; column++) {
                    for (; component < tile.components.size(); component++) {
                        final org.jpedal.r.TileComponent tileComponent = tile.components.get(component);
                        if (resolution < tileComponent.resolutions.size()) {
                            final org.jpedal.r.ResolutionLevel level = tileComponent.resolutions.get(resolution);
                            if (row < level.precincts.down && column < level.precincts.across && layer < layers) {
                                return ResolutionLayerIterator.packet(level, row * level.precincts.across + column, layer++);
                            }
                        }
                        layer = 0;
                    }
                    component = 0;
                }
                column = 0;
            }
            row = 0;
        }
        return null;
    }
}
