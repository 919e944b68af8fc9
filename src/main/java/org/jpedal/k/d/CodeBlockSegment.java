/*
 * JPEG 2000 code-block data segment: where one packet's contribution to a code block lies.
 */
package org.jpedal.k.d;

/**
 * Bytes data[start..end) of the codestream hold the given number of coding passes of one code
 * block.
 */
public class CodeBlockSegment {

    /** The codestream bytes. */
    public byte[] data;

    /** Start offset in data. */
    public int start;

    /** End offset in data, exclusive. */
    public int end;

    /** Number of coding passes. */
    public int passes;
}
