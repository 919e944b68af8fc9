/*
 * Finds the normal appearance streams (/AP /N) of an annotation: with a state dictionary the
 * stream of its "on" state and the stream /AS names (else /Off); with a single stream, that one.
 */
package org.jpedal.graphics.objects;

import java.nio.charset.StandardCharsets;

import org.jpedal.objects.dictionary.ObjectUtils;
import org.jpedal.objects.dictionary.PageInfo;
import org.jpedal.reader.PdfResolver;

public final class AppearanceLookup {

    private static final int AP = 4384, N = 30, AS = 4387;

    private AppearanceLookup() {
    }

    /**
     * [0] the /N entry, [1] the stream of the "on" state (AnnotationDict.getName), [2] the stream
     * of any other state (/AS, else /Off) or the single /N stream; each may be null.
     */
    public static Object[] getAppearances(final AnnotationDict annotation, final PdfResolver resolver) {
        final PageInfo ap = annotation.getDict(AP);
        final PageInfo n = ap == null ? null : ap.getDict(N);
        if (n == null || n.getBytes() != null) {
            return new Object[]{n, null, n};
        }
        final String on = annotation.getName();
        String other = annotation.getName(AS);
        if (other == null || other.equals(on)) {
            other = "Off";
        }
        return new Object[]{n, state(n, on, resolver), state(n, other, resolver)};
    }

    /** The stream under the state name in the state dictionary, or null. */
    private static PageInfo state(final PageInfo states, final String name, final PdfResolver resolver) {
        final byte[] raw = name == null ? null : states.getRawValue(ObjectUtils.getIntKey(name));
        if (raw == null) {
            return null;
        }
        final PageInfo stream = new PageInfo(new String(raw, StandardCharsets.ISO_8859_1).trim());
        resolver.readObject(stream);
        return stream.getStatus() == PageInfo.STATUS_DICTIONARY && stream.getBytes() != null ? stream : null;
    }
}
