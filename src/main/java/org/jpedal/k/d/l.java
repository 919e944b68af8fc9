/*
 * JPEG 2000 code-block data segment: where one packet's contribution to a code block lies.
 */
package org.jpedal.k.d;

/**
 * Bytes a[b..c) of the codestream hold d coding passes of one code block.
 */
public class l {

    /** The codestream bytes. */
    public byte[] a;

    /** Start offset in a. */
    public int b;

    /** End offset in a, exclusive. */
    public int c;

    /** Number of coding passes. */
    public int d;
}
