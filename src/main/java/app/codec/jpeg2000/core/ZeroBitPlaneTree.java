/*
 * The zero-bit-plane tag tree of one precinct in one subband (T.800 B.10.2, B.10.5): for each
 * code block, the number of missing most significant bit planes. A block's value is decoded in
 * one go, when the block is first included; nodes decoded for earlier blocks are reused.
 */
package app.codec.jpeg2000.core;

/**
 * Tag tree over a w x h grid of code blocks, its nodes those of TagTree with values from 0.
 * Protocol per code block: call start, then for each bit read call increment on a 0 bit and step
 * on a 1 bit, until step returns false; value then gives the block's value.
 */
public class ZeroBitPlaneTree extends TagTree {

    public ZeroBitPlaneTree(final int w, final int h) {
        super(w, h, 0);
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
                base = bounds[i][path[i]];
                level = i - 1;
                break;
            }
        }
        bounds[level][path[level]] = base;
    }

    /** A 0 bit: the current node's value is at least one more. */
    public void increment() {
        bounds[level][path[level]]++;
    }

    /** The current block's value, once step has returned false. */
    public int value() {
        return bounds[0][path[0]];
    }
}
