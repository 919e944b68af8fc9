/*
 * The inclusion tag tree of one precinct in one subband (T.800 B.10.2): for each code block, the
 * first layer that includes it. It is decoded incrementally, one layer at a time: each node keeps
 * a lower bound on its value, and a node is known once a 1 bit has been read for it.
 */
package app.codec.jpeg2000.core;

import java.util.Arrays;

/**
 * Inclusion tag tree over a w x h grid of code blocks (ZeroBitPlaneTree reads the zero-bit-plane
 * tree with the same nodes). Protocol per code block and layer: call
 * start; if it returns true, read bits, calling skip on a 0 bit (and stop: not included in this
 * layer) and step on a 1 bit, until step returns false (the block is included in this layer).
 * The caller asks only about blocks that are not yet included.
 */
public class TagTree {

    /** Nodes per row on each level; level 0 holds the leaves, the last level the root. */
    protected final int[] widths;

    /** Lower bound on each node's value, per level. */
    protected final int[][] bounds;

    /** Whether each node's value is known, per level. */
    protected final boolean[][] known;

    /** Node index on each level along the path from the current leaf to the root. */
    protected final int[] path;

    /** Level of the node the next bit is read for. */
    protected int level;

    /**
     * Every node starts with lower bound layer, the first layer whose packets can include blocks
     * of this precinct.
     */
    public TagTree(final int w, final int h, final int layer) {

        int levels = 1;
        for (int size = Math.max(w, h); size > 1; size = (size + 1) >> 1) {
            levels++;
        }

        widths = new int[levels];
        bounds = new int[levels][];
        known = new boolean[levels][];
        path = new int[levels];

        int levelWidth = w;
        int levelHeight = h;
        for (int i = 0; i < levels; i++) {
            widths[i] = levelWidth;
            bounds[i] = new int[levelWidth * levelHeight];
            Arrays.fill(bounds[i], layer);
            known[i] = new boolean[levelWidth * levelHeight];
            levelWidth = (levelWidth + 1) >> 1;
            levelHeight = (levelHeight + 1) >> 1;
        }
    }

    /**
     * Prepares to decode the block at (x, y) for layer. Returns false when the tree already shows
     * the block is not included up to layer (no bits to read), otherwise true, with the highest
     * node of the path whose value is not yet known as the current node.
     */
    public boolean start(int x, int y, final int layer) {

        level = -1;
        for (int i = 0; i < path.length; i++, x >>= 1, y >>= 1) {
            path[i] = x + y * widths[i];
            if (known[i][path[i]]) {
                break;
            }
            level = i;
            if (bounds[i][path[i]] > layer) {
                propagate();
                return false;
            }
        }
        return true;
    }

    /**
     * A 0 bit: the current node's value is greater than layer.
     */
    public void skip(final int layer) {
        bounds[level][path[level]] = layer + 1;
        propagate();
    }

    /**
     * A 1 bit: the current node's value equals its lower bound. Moves to the child on the path
     * and returns true, or returns false when the node was the leaf.
     */
    public boolean step() {

        final int value = bounds[level][path[level]];
        known[level][path[level]] = true;
        if (level == 0) {
            return false;
        }
        level--;
        bounds[level][path[level]] = Math.max(bounds[level][path[level]], value);
        return true;
    }

    /** A node's value is never below its parent's: raises the bounds below the current node. */
    private void propagate() {
        final int value = bounds[level][path[level]];
        for (int i = level - 1; i >= 0; i--) {
            bounds[i][path[i]] = Math.max(bounds[i][path[i]], value);
        }
    }
}
