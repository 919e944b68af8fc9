/*
 * Receives the rows restored by ImageUtils.unfilterPngToRaster.
 */
package org.jpedal.r;

public interface c {

    /** Takes length bytes of row data starting at offset. */
    void a(byte[] data, int offset, int length);
}
