/*
 * Page context (through org.jpedal.o.l) under the short name the form and soft-mask code use;
 * the interpreter creates its page contexts as this class.
 */
package org.jpedal.rendering;

public class l extends org.jpedal.o.l {

    public l(final int renderPage, final int renderMode, final int extractionMode, final int printMode,
             final boolean rendering, final boolean renderingToImage) {
        super(renderPage, renderMode, extractionMode, printMode, rendering, renderingToImage);
    }

    /** getRenderPage */
    public int p() {
        return getRenderPage();
    }
}
