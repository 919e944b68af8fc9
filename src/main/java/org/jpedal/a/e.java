/*
 * Resolves a value (a reference or an inline dictionary) to a dictionary through the resource
 * cache.
 */
package org.jpedal.a;

import org.jpedal.n.d.ag;
import org.jpedal.objects.dictionary.PageInfo;

public class e {

    /** ResourceCache.resolveObject; null when the value is not a dictionary. */
    public static ag a(final org.jpedal.k.p cache, final byte[] valueBytes) {
        final PageInfo obj = cache.resolveObject(valueBytes);
        return obj instanceof ag ? (ag) obj : null;
    }
}
