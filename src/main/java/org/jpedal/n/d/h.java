/*
 * Embedded file and file specification dictionaries (/EF, /FS, /EmbeddedFiles, assets, rich media).
 */
package org.jpedal.n.d;

public class h extends ag {

    public h(final String ref) {
        super(ref);
    }

    public h(final int objNum, final int gen) {
        super(objNum, gen);
    }
}
