/*
 * Version of this build: shown in the window title and the About box, compared with the update
 * server's latest version, and the key of the run counter.
 */
package org.jpedal.util;

public final class BuildInfo {

    /// Dotted numeric version, e.g. 1.0.0
    public static final String VERSION = "1.0.0";

    private BuildInfo() {
    }
}
