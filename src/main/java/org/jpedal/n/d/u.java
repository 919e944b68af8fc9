/*
 * Name tree dictionaries (/Names, /Dests, /Strings, /XFAImages, JavaScript).
 */
package org.jpedal.n.d;

public class u extends ag {

    public u(final String ref) {
        super(ref);
    }

    public u(final int objNum, final int gen) {
        super(objNum, gen);
    }
}
