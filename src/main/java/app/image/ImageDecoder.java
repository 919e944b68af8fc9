/*
 * A still-image format codec: turns a whole encoded image, given as bytes or as a file, into a
 * BufferedImage. app.codec.ImageDecoder (JPEG XL) implements it. Not the PDF image-XObject
 * decoder of the same simple name in org.jpedal.parser.image.
 */
package app.image;

import java.awt.image.BufferedImage;
import java.io.File;

public interface ImageDecoder {

    /** Decodes a whole encoded image held in memory. */
    BufferedImage decode(byte[] data) throws Exception;

    /** Decodes a whole encoded image read from a file. */
    BufferedImage decode(File file) throws Exception;
}
