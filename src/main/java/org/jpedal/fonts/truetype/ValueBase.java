/*
 * Common base of the font tables that hold values for later lookups (cmap, cvt).
 */
package org.jpedal.fonts.truetype;

public abstract class ValueBase {
}
