/*
 * Transfer function and soft-mask dictionaries (/TR, /TR2, /Mask, /SMask).
 */
package org.jpedal.n.d;

public class s extends ag {

    public s(final String ref) {
        super(ref);
    }

    public s(final int objNum, final int gen) {
        super(objNum, gen);
    }
}
