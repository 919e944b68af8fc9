/*
 * Function dictionary.
 */
package org.jpedal.n.d;

public class m extends ag {

    /**
     * Passes the reference string on to ag unchanged; no field is added.
     */
    public m(final String ref) {
        super(ref);
    }

    public m(final int objNum, final int gen) {
        super(objNum, gen);
    }
}
