/*
 * An object named by its "N G R" reference, read with PdfResolver.resolve.
 */
package org.jpedal.model.objects;

import org.jpedal.objects.dictionary.PageInfo;

public class IndirectObject extends PageInfo {

    public IndirectObject(final String ref) {
        super(ref);
    }
}
