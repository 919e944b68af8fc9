/*
 * Value parser for every key without its own parser; called by ImageUtils.parseStreamValue.
 */
package org.jpedal.k.d;

import org.jpedal.io.parser.StreamParser;
import org.jpedal.n.d.ag;
import org.jpedal.reader.PdfResolver;

public class x extends StreamParser {

    public x(final PdfResolver resolver, final int start, final byte[] data) {
        super(resolver, start, data);
    }

    /** readValue */
    public int a(final ag obj, final int key) {
        return readValue(obj, key);
    }
}
