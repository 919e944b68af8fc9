/*
 * Short name of the colour-space factory used by the sh operator code (FormDrawer): the colour
 * space of a /ColorSpace value, built by ImageParamsFactory.
 */
package org.jpedal.paint;

public class e {

    /** ImageParamsFactory.create; null when the value is missing or its family unsupported. */
    public static org.jpedal.a.k a(final org.jpedal.k.p cache, final org.jpedal.n.d.ad colorSpace) {
        return (org.jpedal.a.k) ImageParamsFactory.create(cache, colorSpace);
    }
}
