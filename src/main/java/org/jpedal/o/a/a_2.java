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
public class a_2 {

    /** First code-block column. */
    public int a;

    /** First code-block row. */
    public int b;

    /** Last code-block column, inclusive. */
    public int c;

    /** Last code-block row, inclusive. */
    public int d;

    /** Inclusion tag tree. */
    public TagTree e_3;

    /** Zero-bit-plane tag tree. */
    public ZeroBitPlaneTree f;
}
