/*
 * Value parser for keys whose value is usually an array (/D, /K, /XFA, /OpenAction); called by
 * ImageUtils.parseStreamValue. The value category it is given (18, a PdfArray) needs no special
 * handling: the raw value is kept whatever its kind and PageInfo.getArray reads it as an array.
 */
package org.jpedal.k.d;

import org.jpedal.io.parser.StreamParser;
import org.jpedal.n.d.ag;
import org.jpedal.reader.PdfResolver;

public class a_2 extends StreamParser {

    public a_2(final PdfResolver resolver, final int start, final int valueType, final byte[] data) {
        super(resolver, start, data);
    }

    /** readValue */
    public int a(final ag obj, final int key) {
        return readValue(obj, key);
    }
}
