/*
 * JPEG 2000 packet iterator for the RLCP progression order (resolution, layer, component,
 * precinct).
 */
package app.codec.jpeg2000.core;

/**
 * Hands out the packets of one tile in RLCP order; components with fewer resolution levels are
 * skipped at the levels they lack.
 */
public final class ResolutionLayerIterator implements BlockSource {

    private final org.jpedal.r.Tile tile;

    private final int layers;

    private final int levels;

    private int resolution;

    private int layer;

    private int component;

    private int precinct;

    public ResolutionLayerIterator(final org.jpedal.k.d.DecoderContext context, final int tileIndex) {
        tile = context.tiles.get(tileIndex);
        layers = tile.codingStyle.layers;
        levels = maxLevels(tile);
    }

    @Override
    public org.jpedal.o.Packet next() {
        for (; resolution <= levels; resolution++) {
            for (; layer < layers; layer++) {
                for (; component < tile.components.size(); component++) {
                    final org.jpedal.r.TileComponent tileComponent = tile.components.get(component);
                    if (resolution < tileComponent.resolutions.size()) {
                        final org.jpedal.r.ResolutionLevel level = tileComponent.resolutions.get(resolution);
                        if (precinct < level.precincts.count) {
                            return packet(level, precinct++, layer);
                        }
                    }
                    precinct = 0;
                }
                component = 0;
            }
            layer = 0;
        }
        return null;
    }

    /** The most decomposition levels of any component of the tile. */
    static int maxLevels(final org.jpedal.r.Tile tile) {
        int levels = 0;
        for (final org.jpedal.r.TileComponent tileComponent : tile.components) {
            levels = Math.max(levels, tileComponent.resolutions.size() - 1);
        }
        return levels;
    }

    /** The packet of the given layer that carries the code blocks of one precinct of level. */
    static org.jpedal.o.Packet packet(final org.jpedal.r.ResolutionLevel level, final int precinct, final int layer) {
        final org.jpedal.o.Packet packet = new org.jpedal.o.Packet();
        packet.layer = layer;
        for (final SubbandBlocks subband : level.subbands) {
            for (final CodeBlock block : subband.codeBlocks) {
                if (block.precinctIndex == precinct) {
                    packet.codeBlocks.add(block);
                }
            }
        }
        return packet;
    }
}
