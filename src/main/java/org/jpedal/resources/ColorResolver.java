/*
 * The colour settings a document is rendered with, handed by the resource cache to every
 * renderer it creates (PageRenderer, tiling patterns). It carries no overrides yet: colours are
 * drawn as the colour spaces give them.
 */
package org.jpedal.resources;

public class ColorResolver {
}
