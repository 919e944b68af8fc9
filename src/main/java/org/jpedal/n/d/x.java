/*
 * Optional content dictionaries (/OCProperties, /OC, /OCGs, usage, view, zoom, layer).
 */
package org.jpedal.n.d;

public class x extends ag {

    public x(final String ref) {
        super(ref);
    }

    public x(final int objNum, final int gen) {
        super(objNum, gen);
    }
}
