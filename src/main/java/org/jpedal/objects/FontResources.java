/*
 * Font resources of the page being decoded. It holds nothing yet; the text rendering work fills it.
 */
package org.jpedal.objects;

public final class FontResources {
}
