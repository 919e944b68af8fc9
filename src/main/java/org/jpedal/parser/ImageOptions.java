/*
 * Options for decoding image XObjects. It carries none: images are decoded one way.
 */
package org.jpedal.parser;

public final class ImageOptions {
}
