/*
 * Dictionary read under the key hash 1061502534 ("Bound").
 */
package org.jpedal.n.d;

public class aj extends ag {

    public aj(final String ref) {
        super(ref);
    }

    public aj(final int objNum, final int gen) {
        super(objNum, gen);
    }
}
