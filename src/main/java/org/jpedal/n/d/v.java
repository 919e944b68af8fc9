/*
 * Navigator dictionary of a portable collection.
 */
package org.jpedal.n.d;

public class v extends ag {

    public v(final String ref) {
        super(ref);
    }

    public v(final int objNum, final int gen) {
        super(objNum, gen);
    }
}
