/*
 * What a JBIG2 decode needs besides the stream bytes: the /JBIG2Globals stream of a PDF image
 * (its segments are read before the page's own), or null when there is none.
 */
package org.jpedal.jbig2;

public final class Jbig2Input {

    private final byte[] globals;

    public Jbig2Input(final byte[] globals) {
        this.globals = globals;
    }

    public byte[] getGlobals() {
        return globals;
    }
}
