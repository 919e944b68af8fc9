/*
 * Shading extension dictionary (/Extends).
 */
package org.jpedal.n.d;

/**
 * Only constructors are declared, each passing its arguments straight to ag.
 */
public class d extends ag {

    public d(final String ref) {
        super(ref);
    }

    public d(final int objNum, final int gen) {
        super(objNum, gen);
    }
}
