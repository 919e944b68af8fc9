/*
 * Short-named view of PdfArray used by the image and drawing code. Each member calls the
 * PdfArray member named beside it.
 */
package org.jpedal.n.d;

import org.jpedal.objects.dictionary.PdfArray;

public class ad extends PdfArray {

    public ad(final PdfArray array) {
        super(array);
    }

    /** isEmpty */
    public boolean a() {
        return isEmpty();
    }

    /** hasMoreTokens */
    public boolean b() {
        return hasMoreTokens();
    }

    /** getNextValueAsBytes */
    public byte[] d(final boolean advance) {
        return getNextValueAsBytes(advance);
    }

    /** getTokenCount */
    public int i() {
        return getTokenCount();
    }

    /** reset */
    public void k() {
        reset();
    }
}
