/*
 * Switches that change how images are decoded for rendering.
 */
package org.jpedal.image2;

public final class RenderFlags {

    /** When set, images are not turned into BufferedImages while a page is rendered to an image. */
    public static boolean fastPath;

    private RenderFlags() {
    }
}
