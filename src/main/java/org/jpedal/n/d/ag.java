/*
 * Short-named view of PageInfo used by the image and drawing code; every dictionary class of
 * this package extends it. Each member calls the PageInfo member named beside it.
 */
package org.jpedal.n.d;

import org.jpedal.objects.dictionary.PageInfo;
import org.jpedal.objects.dictionary.PdfArray;

public class ag extends PageInfo {

    public ag(final String ref) {
        super(ref);
    }

    public ag(final int objNum, final int gen) {
        super(objNum, gen);
    }

    /** getBytes */
    public byte[] J() {
        return getBytes();
    }

    /** getFloatArray */
    public float[] l(final int key) {
        return getFloatArray(key);
    }

    /** getInt */
    public int g(final int key) {
        return getInt(key);
    }

    /** getIntArray */
    public int[] h(final int key) {
        return getIntArray(key);
    }

    /** getFloat */
    public float m(final int key) {
        return getFloat(key);
    }

    /**
     * getArray; a single value that is not an array (a name, a dictionary or a reference to one,
     * as /ColorSpace and /Function allow) is read as an array of that one value. Null when absent.
     */
    public ad c(final int key) {
        final PdfArray array = getArray(key);
        if (array != null) {
            return new ad(array);
        }
        final byte[] raw = getRawValue(key);
        return raw == null ? null : new ad(new PdfArray(new byte[][]{raw}));
    }

    /** setUnresolvedData */
    public void a(final byte[] raw, final int objectType) {
        setUnresolvedData(raw, objectType);
    }

    /** setConstant */
    public void a(final int key, final int value) {
        setConstant(key, value);
    }

    /** setObjectType */
    public void A(final int objectType) {
        setObjectType(objectType);
    }

    /** getName */
    public String e(final int key) {
        return getName(key);
    }

    /** getDict */
    public ag a(final int key) {
        final PageInfo dict = getDict(key);
        return dict instanceof ag ? (ag) dict : null;
    }

    /** getTextString */
    public String d(final int key) {
        return getTextString(key);
    }

    /** getConstant */
    public int b(final int key) {
        return getConstant(key);
    }

    /** getObjectRef */
    public String K() {
        return getObjectRef();
    }
}
