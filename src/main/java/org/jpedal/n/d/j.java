/*
 * Font and font-related dictionaries (fonts, descriptors, font files, encodings, CMaps, CharProcs).
 */
package org.jpedal.n.d;

public class j extends ag {

    public j(final String ref) {
        super(ref);
    }

    public j(final int objNum, final int gen) {
        super(objNum, gen);
    }
}
