/*
 * Portable collection dictionaries (/Collection, schema fields, folders, colours, parameters).
 */
package org.jpedal.n.d;

public class b extends ag {

    public b(final String ref) {
        super(ref);
    }

    public b(final int objNum, final int gen) {
        super(objNum, gen);
    }
}
