/*
 * Colour space resources of the page being decoded, as the image decoder's signature takes them.
 * It holds nothing: the image decoder reads colour spaces from the image dictionary itself.
 */
package org.jpedal.objects;

public final class ColorResources {
}
