/*
 * Colour space dictionary.
 */
package org.jpedal.n.d;

/**
 * Holds no state of its own; reads use ag's inherited getters.
 */
public class c extends ag {

    public c(final String ref) {
        super(ref);
    }

    public c(final int objNum, final int gen) {
        super(objNum, gen);
    }
}
