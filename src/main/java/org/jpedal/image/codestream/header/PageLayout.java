/*
 * JPEG 2000 image and tile size (the SIZ marker segment).
 */
package org.jpedal.image.codestream.header;

/**
 * The image header of a JPEG 2000 codestream.
 */
public class PageLayout {

    /** Number of components (Csiz). */
    public int rowCount;
}
