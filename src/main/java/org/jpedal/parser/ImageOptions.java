/*
 * Options for decoding image XObjects. It carries none yet; the image decoding work adds them.
 */
package org.jpedal.parser;

public final class ImageOptions {
}
