/*
 * Colour space resources of the page being decoded. It holds nothing yet; the rendering work fills
 * it.
 */
package org.jpedal.objects;

public final class ColorResources {
}
