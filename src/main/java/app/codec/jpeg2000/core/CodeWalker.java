/*
 * The zero-bit-plane tag tree of one precinct in one subband (T.800 B.10.2, B.10.5): for each
 * code block, the number of missing most significant bit planes. A block's value is decoded in
 * one go, when the block is first included; nodes decoded for earlier blocks are reused.
 */
package app.codec.jpeg2000.core;

/**
 * Tag tree over a w x h grid of code blocks. Protocol per code block: call start, then for each
 * bit read call increment on a 0 bit and step on a 1 bit, until step returns false; value then
 * gives the block's value.
 */
public class CodeWalker {

    /** Nodes per row on each level; level 0 holds the leaves, the last level the root. */
    private final int[] widths;

    /** Each node's value, or its lower bound while it is being decoded, per level. */
    private final int[][] values;

    /** Whether each node's value is known, per level. */
    private final boolean[][] known;

    /** Node index on each level along the path from the current leaf to the root. */
    private final int[] path;

    /** Level of the node the next bit is read for. */
    private int level;

    public CodeWalker(final int w, final int h) {

        int levels = 1;
        for (int size = Math.max(w, h); size > 1; size = (size + 1) >> 1) {
            levels++;
        }

        widths = new int[levels];
        values = new int[levels][];
        known = new boolean[levels][];
        path = new int[levels];

        int levelWidth = w;
        int levelHeight = h;
        for (int i = 0; i < levels; i++) {
            widths[i] = levelWidth;
            values[i] = new int[levelWidth * levelHeight];
            known[i] = new boolean[levelWidth * levelHeight];
            levelWidth = (levelWidth + 1) >> 1;
            levelHeight = (levelHeight + 1) >> 1;
        }
    }

    /**
     * Starts decoding the block at (x, y): the current node becomes the highest node of the path
     * whose value is not known, starting from its known parent's value (0 under the root).
     */
    public void start(int x, int y) {

        int base = 0;
        level = path.length - 1;
        for (int i = 0; i < path.length; i++, x >>= 1, y >>= 1) {
            path[i] = x + y * widths[i];
            if (known[i][path[i]]) {
                base = values[i][path[i]];
                level = i - 1;
                break;
            }
        }
        values[level][path[level]] = base;
    }

    /**
     * A 1 bit: the current node's value is known. Moves to the child on the path and returns true,
     * or returns false when the node was the leaf.
     */
    public boolean step() {

        final int value = values[level][path[level]];
        known[level][path[level]] = true;
        if (level == 0) {
            return false;
        }
        level--;
        values[level][path[level]] = value;
        return true;
    }

    /** A 0 bit: the current node's value is at least one more. */
    public void increment() {
        values[level][path[level]]++;
    }

    /** The current block's value, once step has returned false. */
    public int value() {
        return values[0][path[0]];
    }
}
