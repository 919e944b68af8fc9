/*
 * Value parser for colour arrays (/C, /IC), called by ImageUtils.parseStreamValue.
 */
package org.jpedal.pdf.parser;

import org.jpedal.io.parser.StreamParser;
import org.jpedal.n.d.ag;
import org.jpedal.reader.PdfResolver;

public class k extends StreamParser {

    public k(final PdfResolver resolver, final int start, final byte[] data) {
        super(resolver, start, data);
    }

    /** readValue */
    public int a(final ag obj, final int key) {
        return readValue(obj, key);
    }
}
