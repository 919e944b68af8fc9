/*
 * Page tree node (/Pages).
 */
package org.jpedal.n.d;

import org.jpedal.objects.dictionary.PdfArray;

public class ab extends ag {

    /** Child page tree nodes and pages. */
    PdfArray Kids;

    public ab(final String ref) {
        super(ref);
    }

    public ab(final int objNum, final int gen) {
        super(objNum, gen);
    }
}
