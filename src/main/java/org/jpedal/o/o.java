/*
 * Resource table (org.jpedal.rendering.o) with the property-list lookup ImageUtils calls.
 */
package org.jpedal.o;

public class o extends org.jpedal.rendering.o {

    /** Raw bytes of the named property list, or null. */
    public byte[] b(final String name) {
        final Object value = a(PROPERTIES, name);
        return value instanceof byte[] ? (byte[]) value : null;
    }
}
