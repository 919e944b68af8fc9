/*
 * Outline and list dictionaries (/Outlines, /First, /Last, /T).
 */
package org.jpedal.n.d;

public class y extends ag {

    public y(final String ref) {
        super(ref);
    }

    public y(final int objNum, final int gen) {
        super(objNum, gen);
    }
}
