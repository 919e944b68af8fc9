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

    private final org.jpedal.r.d tile;

    private final int layers;

    private final int levels;

    private int resolution;

    private int layer;

    private int component;

    private int precinct;

    public ResolutionLayerIterator(final org.jpedal.k.d.q context, final int idx) {
        tile = context.tiles.get(idx);
        layers = tile.codingStyle.layers;
        levels = maxLevels(tile);
    }

    @Override
    public org.jpedal.o.a_2 next() {
        for (; resolution <= levels; resolution++) {
            for (; layer < layers; layer++) {
                for (; component < tile.components.size(); component++) {
                    final org.jpedal.r.h group = tile.components.get(component);
                    if (resolution < group.resolutions.size()) {
                        final org.jpedal.r.j level = group.resolutions.get(resolution);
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
    static int maxLevels(final org.jpedal.r.d tile) {
        int levels = 0;
        for (final org.jpedal.r.h group : tile.components) {
            levels = Math.max(levels, group.resolutions.size() - 1);
        }
        return levels;
    }

    /** The packet of the given layer that carries the code blocks of one precinct of level. */
    static org.jpedal.o.a_2 packet(final org.jpedal.r.j level, final int precinct, final int layer) {
        final org.jpedal.o.a_2 packet = new org.jpedal.o.a_2();
        packet.layer = layer;
        for (final SubbandBlocks band : level.subbands) {
            for (final CodeBlock block : band.codeBlocks) {
                if (block.precinctIndex == precinct) {
                    packet.codeBlocks.add(block);
                }
            }
        }
        return packet;
    }
}
