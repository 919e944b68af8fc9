/*
 * Launch parameters for Windows (/Win).
 */
package org.jpedal.n.d;

public class i extends ag {

    public i(final String ref) {
        super(ref);
    }

    public i(final int objNum, final int gen) {
        super(objNum, gen);
    }
}
