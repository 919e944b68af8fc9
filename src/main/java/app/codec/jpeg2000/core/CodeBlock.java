/*
 * A JPEG 2000 code block of one subband: its place in the code-block grid, the precinct it belongs
 * to, and the state the packet-header decoder keeps for it across layers.
 */
package app.codec.jpeg2000.core;

import java.util.ArrayList;
import java.util.List;

/**
 * One code block and the compressed data segments collected for it.
 */
public class CodeBlock {

    /** Column and row of the block in the subband's code-block grid. */
    public int x;
    public int y;

    /** Bounds of the block in subband coefficients: x0, y0 inclusive, x1, y1 exclusive. */
    public int x0;
    public int y0;
    public int x1;
    public int y1;

    /** The code-block grid of the precinct that holds this block (in this subband). */
    public org.jpedal.o.a.PrecinctGrid precinct;

    /** Index of that precinct within the resolution level. */
    public int precinctIndex;

    /** Null until the block is first included in a packet, then TRUE. */
    public Boolean included;

    /** Lblock: bits in the length field of a segment; starts at 3 and only grows. */
    public int lengthBits = 3;

    /** Most significant bit planes that are all zero, from the zero-bit-plane tag tree. */
    public int zeroBitPlanes;

    /** Data segments in packet order. */
    public final List<org.jpedal.k.d.CodeBlockSegment> segments = new ArrayList<>();
}
