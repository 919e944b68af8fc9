/*
 * Resource dictionary (/Resources, /DR).
 */
package org.jpedal.n.d;

import org.jpedal.objects.dictionary.PageInfo;

/**
 * Adds seven PageInfo fields to ag, one per resource kind.
 */
public class ah extends ag {

    /** Named resources by kind. */
    PageInfo Font;
    PageInfo XObject;
    PageInfo ExtGState;
    PageInfo ColorSpace;
    PageInfo Pattern;
    PageInfo Shading;
    PageInfo Properties;

    public ah(final String ref) {
        super(ref);
    }

    /**
     * Each constructor simply forwards its arguments to the matching ag constructor.
     */
    public ah(final int objNum, final int gen) {
        super(objNum, gen);
    }
}
