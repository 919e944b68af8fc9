/*
 * JPEG 2000 precinct within one subband: the range of code blocks it covers and its two tag
 * trees.
 */
package org.jpedal.o.a;

import app.codec.jpeg2000.core.TagTree;
import app.codec.jpeg2000.core.ZeroBitPlaneTree;

/**
 * The code-block grid of one precinct in one subband. The trees are created when the first
 * packet of the precinct is read.
 */
public class PrecinctGrid {

    /** First code-block column. */
    public int firstColumn;

    /** First code-block row. */
    public int firstRow;

    /** Last code-block column, inclusive. */
    public int lastColumn;

    /** Last code-block row, inclusive. */
    public int lastRow;

    /** Inclusion tag tree. */
    public TagTree inclusionTree;

    /** Zero-bit-plane tag tree. */
    public ZeroBitPlaneTree zeroBitPlaneTree;
}
