/*
 * Value parser for transfer functions and optional content groups (/TR, /TR2, /OCGs): a name, a reference or an array; called by ImageUtils.parseStreamValue.
 */
package org.jpedal.k.d;

import org.jpedal.io.parser.StreamParser;
import org.jpedal.n.d.ag;
import org.jpedal.reader.PdfResolver;

public class p extends StreamParser {

    public p(final PdfResolver resolver, final int start, final byte[] data) {
        super(resolver, start, data);
    }

    /** readValue */
    public int a(final ag obj, final int key) {
        return readValue(obj, key);
    }
}
