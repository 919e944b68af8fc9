/*
 * Checks which installed TrueType file is chosen to stand in for a font that is not embedded,
 * given its name, its descriptor flags and its weight. Each CSV row is one case, and it passes
 * when the returned path ends in that file name plus ".ttf".
 */
package org.jpedal.fonts;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/** The installed substitute chosen for a font that is not embedded: by name, descriptor flags and weight. */
class FontMappingsTest {

    /**
     * The unknown-name rows leave the choice to the flags and weight, and the flags are the PDF
     * descriptor bits: 1 fixed pitch, 2 serif, 4 symbolic, 64 italic.
     */
    @ParameterizedTest
    @CsvSource({
        "Helvetica,            0,      400, LiberationSans-Regular",
        "Arial-BoldItalicMT,   0,      400, LiberationSans-BoldItalic",
        "Times-Bold,           0,      400, LiberationSerif-Bold",
        "NimbusRomNo9L-Regu,   0,      400, LiberationSerif-Regular",
        "Courier,              0,      400, LiberationMono-Regular",
        "NimbusMonL-Regu,      0,      400, LiberationMono-Regular",
        "ABCDEF+Unknown,       1,      400, LiberationMono-Regular",
        "ABCDEF+Unknown,       2,      700, LiberationSerif-Bold",
        "ABCDEF+Unknown,       64,     400, LiberationSans-Italic",
        "Symbol,               4,      400, DejaVuSans",
    })
    void substitutes(final String name, final int flags, final float weight, final String file) {
        final String path = FontMappings.findSubstitute(name, flags, weight);
        // A null path fails here too, with the path as the message; the leading slash keeps a
        // longer file name that merely ends the same way from passing.
        assertTrue(path != null && path.endsWith("/" + file + ".ttf"), path);
    }
}
