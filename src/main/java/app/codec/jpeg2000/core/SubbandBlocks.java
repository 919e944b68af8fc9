/*
 * A JPEG 2000 subband of one resolution level: its band type and its code blocks. Packets select
 * from its code blocks by precinct.
 */
package app.codec.jpeg2000.core;

import java.util.ArrayList;
import java.util.List;

/**
 * One subband and its code blocks.
 */
public class SubbandBlocks {

    /** Band type: 0 LL, 1 LH, 2 HL, 3 HH. */
    public int type;

    /** Bounds of the subband in its own coefficients: x0, y0 inclusive, x1, y1 exclusive. */
    public int x0;
    public int y0;
    public int x1;
    public int y1;

    /** Code blocks of the subband, in raster order. */
    public final List<CodeBlock> codeBlocks = new ArrayList<>();
}
