/*
 * A PDF object read by reference (or parsed from raw bytes given to setUnresolvedData) where the
 * font code needs one: the canonical PageInfo under the name its callers use.
 */
package org.jpedal.graphics.objects;

import org.jpedal.objects.dictionary.PageInfo;

public class PdfValue extends PageInfo {

    public PdfValue(final String ref) {
        super(ref);
    }
}
