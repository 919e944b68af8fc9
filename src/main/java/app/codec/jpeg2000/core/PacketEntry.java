/*
 * One code block's entry in a decoded packet header: how many coding passes and how many bytes
 * of data the packet body carries for it.
 */
package app.codec.jpeg2000.core;

/**
 * A code block's contribution to one packet, read from the packet header.
 */
public class PacketEntry {

    public CodeBlock block;

    /** Coding passes in this contribution. */
    public byte passes;

    /** Length in bytes of the contribution in the packet body. */
    public int length;
}
