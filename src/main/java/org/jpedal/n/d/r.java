/*
 * Appearance characteristics dictionary (/MK).
 */
package org.jpedal.n.d;

public class r extends ag {

    public r(final String ref) {
        super(ref);
    }

    public r(final int objNum, final int gen) {
        super(objNum, gen);
    }
}
