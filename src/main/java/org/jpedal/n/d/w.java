/*
 * Structure parent tree (/ParentTree).
 */
package org.jpedal.n.d;

public class w extends ag {

    /**
     * Forwards the reference string to ag; all behaviour comes from ag.
     */
    public w(final String ref) {
        super(ref);
    }

    public w(final int objNum, final int gen) {
        super(objNum, gen);
    }
}
