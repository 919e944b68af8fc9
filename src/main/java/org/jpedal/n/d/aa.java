/*
 * Page dictionary reached through /Pg (structure elements, marked content).
 */
package org.jpedal.n.d;

public class aa extends ag {

    public aa(final String ref) {
        super(ref);
    }

    public aa(final int objNum, final int gen) {
        super(objNum, gen);
    }
}
