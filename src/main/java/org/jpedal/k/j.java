/*
 * Short-named view of ObjectReader used by the image utilities.
 */
package org.jpedal.k;

import org.jpedal.io.ObjectReader;
import org.jpedal.n.d.ag;
import org.jpedal.reader.PdfResolver;

public class j extends ObjectReader {

    public j(final PdfResolver resolver) {
        super(resolver);
    }

    /** readObject */
    public void a(final ag obj) {
        readObject(obj);
    }

    /** setEndPoint */
    public void a(final int end) {
        setEndPoint(end);
    }

    /** readDictionary */
    public void a(final ag obj, final int start, final byte[] data) {
        readDictionary(obj, start, data);
    }
}
