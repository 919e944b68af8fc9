/*
 * Thrown when a hinting program reads outside the control value table. The interpreter stops the
 * program and the glyph is drawn unhinted.
 */
package org.jpedal.fonts.truetype.hinting;

final class ValueException extends Exception {

    private static final long serialVersionUID = 1L;

    ValueException(final PixelValues table) {
        super("control value index out of range (table of " + table.getPixels().length + ")");
    }
}
