/*
 * Pattern dictionary.
 */
package org.jpedal.n.d;

/**
 * Declares only constructors, so every lookup uses methods inherited from ag.
 */
public class ac extends ag {

    public ac(final String ref) {
        super(ref);
    }

    public ac(final int objNum, final int gen) {
        super(objNum, gen);
    }
}
