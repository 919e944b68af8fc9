/*
 * Font resources of the page being decoded, as the image decoder's signature takes them. It holds
 * nothing: the image decoder does not use fonts.
 */
package org.jpedal.objects;

public final class FontResources {
}
