/*
 * XObject, OPI, thumbnail or soft-mask group dictionary (/XObject, /G, /Thumb, /OPI).
 */
package org.jpedal.n.d;

public class am extends ag {

    public am(final String ref) {
        super(ref);
    }

    public am(final int objNum, final int gen) {
        super(objNum, gen);
    }
}
