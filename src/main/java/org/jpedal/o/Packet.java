/*
 * JPEG 2000 packet: a layer number and the code blocks of one precinct that the packet carries.
 */
package org.jpedal.o;

import java.util.ArrayList;
import java.util.List;

import app.codec.jpeg2000.core.CodeBlock;

/**
 * One packet as handed out by a packet iterator.
 */
public class Packet {

    /** Layer. */
    public int layer;

    /** Code blocks of the precinct, over all subbands of the resolution level. */
    public final List<CodeBlock> codeBlocks = new ArrayList<>();
}
