/*
 * Filter parameter dictionary (/DecodeParms, /JBIG2Globals).
 */
package org.jpedal.n.d;

public class e extends ag {

    public e(final String ref) {
        super(ref);
    }

    public e(final int objNum, final int gen) {
        super(objNum, gen);
    }
}
