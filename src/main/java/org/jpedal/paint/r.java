/*
 * Alias of RgbColor under the name the soft-mask code uses.
 */
package org.jpedal.paint;

public class r extends RgbColor {

    public r(final int rgb) {
        super(rgb);
    }
}
