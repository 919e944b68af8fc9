/*
 * Graphics state parameter dictionary (/ExtGState).
 */
package org.jpedal.n.d;

public class g extends ag {

    public g(final String ref) {
        super(ref);
    }

    public g(final int objNum, final int gen) {
        super(objNum, gen);
    }
}
