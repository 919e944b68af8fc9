/*
 * A PDF object read by reference (or parsed from raw bytes given to setUnresolvedData), as the
 * font code builds one: a PageInfo.
 */
package org.jpedal.graphics.objects;

import org.jpedal.objects.dictionary.PageInfo;

public class PdfValue extends PageInfo {

    public PdfValue(final String ref) {
        super(ref);
    }
}
