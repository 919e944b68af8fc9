/*
 * Font settings shared by the font readers: the face to take from a font collection, by
 * lower-case font name (none by default: the first face).
 */
package org.jpedal.fonts;

import java.util.Map;

public final class FontSettings {

    public static Map<String, Integer> cmapEncodings;

    private FontSettings() {
    }
}
