/*
 * Metadata stream dictionary.
 */
package org.jpedal.n.d;

public class t extends ag {

    public t(final String ref) {
        super(ref);
    }

    /**
     * Passes object number and generation on to ag, storing nothing itself.
     */
    public t(final int objNum, final int gen) {
        super(objNum, gen);
    }
}
