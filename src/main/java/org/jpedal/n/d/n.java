/*
 * Group attributes dictionary (/Group).
 */
package org.jpedal.n.d;

public class n extends ag {

    public n(final String ref) {
        super(ref);
    }

    /**
     * Object number and generation go straight to ag; nothing else is stored.
     */
    public n(final int objNum, final int gen) {
        super(objNum, gen);
    }
}
