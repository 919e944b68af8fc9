/*
 * Document information dictionary (/Info).
 */
package org.jpedal.n.d;

public class o extends ag {

    /**
     * Only forwards the reference to ag; this class adds no members.
     */
    public o(final String ref) {
        super(ref);
    }

    public o(final int objNum, final int gen) {
        super(objNum, gen);
    }
}
