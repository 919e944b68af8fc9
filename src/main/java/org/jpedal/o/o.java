/*
 * Alias of the resource table org.jpedal.rendering.o under the name ImageUtils uses.
 */
package org.jpedal.o;

public class o extends org.jpedal.rendering.o {

    /** Raw bytes of the named property list, or null. */
    public byte[] b(final String name) {
        final Object value = a(PROPERTIES, name);
        return value instanceof byte[] ? (byte[]) value : null;
    }
}
