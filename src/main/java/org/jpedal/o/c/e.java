/*
 * Alias of org.jpedal.image2.ImageData with the member names of the obfuscated image code.
 */
package org.jpedal.o.c;

import org.jpedal.image2.ImageData;
import org.jpedal.objects.dictionary.PageInfo;

public class e extends ImageData {

    public e(final PageInfo pageInfo, final byte[] data) {
        super(pageInfo, data);
    }

    /** getData2 */
    public byte[] f() {
        return getData2();
    }

    /** getWidth */
    public int c() {
        return getWidth();
    }

    /** getHeight */
    public int d() {
        return getHeight();
    }

    /** getBitsPerComponent */
    public int e() {
        return getBitsPerComponent();
    }

    /** getDecodeArray: the Decode array used when the samples are turned into RGB */
    public float[] q() {
        return getDecodeArray();
    }
}
