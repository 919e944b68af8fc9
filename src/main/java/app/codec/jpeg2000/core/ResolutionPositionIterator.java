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

    private final org.jpedal.r.d tile;

    private final int layers;

    private final int levels;

    private int resolution;

    private int row;

    private int column;

    private int component;

    private int layer;

    public ResolutionPositionIterator(final org.jpedal.k.d.q context, final int idx) {
        tile = context.n.get(idx);
        layers = tile.a.e;
        levels = ResolutionLayerIterator.maxLevels(tile);
    }

    @Override
    public org.jpedal.o.a_2 next() {
        for (; resolution <= levels; resolution++) {
            int rows = 0;
            int columns = 0;
            for (final org.jpedal.r.h group : tile.l) {
                if (resolution < group.f.size()) {
                    rows = Math.max(rows, group.f.get(resolution).e.d);
                    columns = Math.max(columns, group.f.get(resolution).e.c);
                }
            }
            for (; row < rows; row++) {
                for (; column < columns; column++) {
                    for (; component < tile.l.size(); component++) {
                        final org.jpedal.r.h group = tile.l.get(component);
                        if (resolution < group.f.size()) {
                            final org.jpedal.r.j level = group.f.get(resolution);
                            if (row < level.e.d && column < level.e.c && layer < layers) {
                                return ResolutionLayerIterator.packet(level, row * level.e.c + column, layer++);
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
