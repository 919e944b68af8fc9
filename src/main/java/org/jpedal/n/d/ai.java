/*
 * Shading dictionary.
 */
package org.jpedal.n.d;

/**
 * Declares only constructors; all lookups are inherited from ag.
 */
public class ai extends ag {

    public ai(final String ref) {
        super(ref);
    }

    public ai(final int objNum, final int gen) {
        super(objNum, gen);
    }
}
