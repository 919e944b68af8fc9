/*
 * Viewer preferences dictionary.
 */
package org.jpedal.n.d;

/**
 * Adds no fields; both constructors forward unchanged to the ag constructors.
 */
public class al extends ag {

    public al(final String ref) {
        super(ref);
    }

    public al(final int objNum, final int gen) {
        super(objNum, gen);
    }
}
