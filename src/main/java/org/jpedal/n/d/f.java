/*
 * Crypt filter dictionary (/CF).
 */
package org.jpedal.n.d;

/**
 * Constructors mirror ag's pair: a reference string, or object and generation numbers.
 */
public class f extends ag {

    public f(final String ref) {
        super(ref);
    }

    public f(final int objNum, final int gen) {
        super(objNum, gen);
    }
}
