/*
 * Document catalog (the trailer's /Root).
 */
package org.jpedal.n.d;

import org.jpedal.objects.dictionary.PageInfo;

public class a_2 extends ag {

    /** Interactive form, name trees and optional content of the document. */
    PageInfo AcroForm;
    PageInfo Names;
    PageInfo OCProperties;

    public a_2(final String ref) {
        super(ref);
    }

    public a_2(final int objNum, final int gen) {
        super(objNum, gen);
    }
}
