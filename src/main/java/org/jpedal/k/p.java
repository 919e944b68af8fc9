/*
 * Short-named view of ResourceCache used by the image and drawing code; the runtime cache is
 * created as this class.
 */
package org.jpedal.k;

import org.jpedal.n.d.ag;
import org.jpedal.reader.PdfResolver;
import org.jpedal.reader.ResourceCache;

public class p extends ResourceCache {

    public p(final PdfResolver resolver) {
        super(resolver);
    }

    /** readObject */
    public void a(final ag obj) {
        readObject(obj);
    }

    /** getResolver */
    public PdfResolver e() {
        return getResolver();
    }
}
