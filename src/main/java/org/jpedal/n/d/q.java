/*
 * Structure and marked-content dictionaries (/StructTreeRoot, /MarkInfo, /ClassMap, properties of BDC).
 */
package org.jpedal.n.d;

public class q extends ag {

    public q(final String ref) {
        super(ref);
    }

    public q(final int objNum, final int gen) {
        super(objNum, gen);
    }
}
