/*
 * Where decoded image XObjects go. It carries nothing: ImageDecoder returns its images.
 */
package org.jpedal.parser;

public final class ImageOutput {
}
