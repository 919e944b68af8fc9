/*
 * Where decoded image XObjects go. It carries nothing yet; the image decoding work fills it.
 */
package org.jpedal.parser;

public final class ImageOutput {
}
