/*
 * Library-wide rendering defaults: the settings instance the painters read and the switch that
 * draws text even when its glyph widths are zero.
 */
package org.jpedal.rendering;

import org.jpedal.engine.Settings;

public final class Defaults implements Settings {

    public static final Defaults instance = new Defaults();

    /** Draw text whose glyphs report no width (off by default). */
    public static boolean forceTextDisplay;

    private Defaults() {
    }
}
