/*
 * Annotation, form field and action dictionaries (/Annot, /AcroForm fields, /A, /AA, /AP, /N,
 * /R, /D and the other one- and two-letter keys that lead to them).
 */
package org.jpedal.n.d;

import org.jpedal.objects.dictionary.PageInfo;

public class k extends ag {

    /** Appearance streams, action and appearance characteristics of an annotation. */
    PageInfo AP;
    PageInfo A;
    PageInfo MK;

    /** Field-type code given at creation, -1 when none was given. */
    private final int fieldType;

    public k(final String ref) {
        super(ref);
        fieldType = -1;
    }

    public k(final String ref, final int fieldType) {
        super(ref);
        this.fieldType = fieldType;
    }

    public k(final int objNum, final int gen) {
        super(objNum, gen);
        fieldType = -1;
    }

    /** The field-type code given at creation, -1 when none was given. */
    public int x() {
        return fieldType;
    }

    /** setBoolean */
    public void a(final int key, final boolean value) {
        setBoolean(key, value);
    }
}
