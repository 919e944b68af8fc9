/*
 * Walks the packets in one byte range, reads each packet header bit by bit, and attaches the body
 * bytes that follow it to code blocks as segments. decodePackets drives all of it. For each packet
 * it aligns to a byte, may skip an SOP marker, takes the next group from band.packets, and reads
 * the inclusion, zero bit-plane, pass-count and length fields through readBits. readBits shares
 * the bit buffer, the stuffing flag and position with alignToByte and checkMarker. Header fields
 * are queued so that the bodies, which come after the whole header, are read afterwards in the
 * same code-block order. Tag trees are stored on each precinct, so their decoding state carries
 * over from one packet to the next.
 */
package app.codec.jpeg2000.core;

import java.util.LinkedList;
import java.util.List;

/**
 * A JPEG 2000 packet decoder. Parses the packet headers and records where the data of each code block lies
 */
public final class PacketDecoder {

    /**
     * Source buffer shared with the created segments; every read indexes it as offset + position,
     * so position counts from offset.
     */
    private final byte[] data;

    private final int offset;

    /**
     * Number of bytes to parse; decodePackets stops once position reaches it.
     */
    private final int length;

    private final org.jpedal.r.Tile band;

    private int position;

    /**
     * Set after a 0xFF byte is read, so the next byte adds only 7 bits and alignToByte skips it.
     */
    private boolean bitStuffed;

    private int bitCount;

    /**
     * Unread bits sit in the low bitCount bits, most significant first.
     */
    private int bitBuffer;

    public PacketDecoder(final byte[] data, final int offset, final int length, final org.jpedal.r.Tile band) {
        this.data = data;
        this.offset = offset;
        this.length = length;
        this.band = band;
    }

    /**
     * Returns the next length bits, most significant first, loading one byte at a time. Example:
     * with byte 0xA0 loaded, readBits(3) drops bitCount from 8 to 5 and returns (0xA0 >>> 5) & 7 =
     * 5, which leaves the low 5 bits for later calls.
     */
    private int readBits(final int length) {

        int buffer;

        while (this.bitCount < length) {

            buffer = this.data[offset + position] & 0xFF;

            position++;

            // The byte after 0xFF carries a stuffed bit, so only 7 of its bits are appended.
            if (bitStuffed) {
                bitBuffer <<= 7;
                bitBuffer |= buffer;
                bitCount += 7;

                bitStuffed = false;
            } else {
                bitBuffer <<= 8;
                bitBuffer |= buffer;
                bitCount += 8;
            }

            if (buffer == 0xFF) {
                bitStuffed = true;
            }
        }

        bitCount -= length;

        buffer = (bitBuffer >>> bitCount) & ((1 << length) - 1);

        return buffer;
    }

    /**
     * Check if the given value follows `0xFF` at the current position, skipping it if so
     *
     * @param val marker code
     * @return True if value follows `0xFF`, otherwise false
     */
    private boolean checkMarker(final int val) {

        // Covers the case where the marker's 0xFF was already read as the last byte of the header
        // bits.
        if (position > 0 && (data[offset + position - 1] & 0xFF) == 0xFF && (data[offset + position] & 0xFF) == val) {
            position++;
            return true;
        }

        if ((data[offset + position] & 0xFF) == 0xFF && (data[offset + position + 1] & 0xFF) == val) {
            position += 2;
            return true;
        }

        return false;
    }

    /**
     * Drops any unread bits. If the last byte read was 0xFF, its stuffed follower is skipped too,
     * so the next read starts on a real byte.
     */
    private void alignToByte() {

        bitCount = 0;

        if (bitStuffed) {
            position++;
            bitStuffed = false;
        }
    }

    /**
     * Decodes the number of coding passes. 0 gives 1; 10 gives 2; 11 plus two bits below 3 gives 3
     * to 5; four 1 bits plus five bits below 31 give 6 to 36; anything longer adds seven bits for
     * 37 to 164. Example: bits 1,1 then 1,0 read a value of 2 and return 5.
     */
    private int readLengthPrefix() {

        if (readBits(1) == 0)
            return 1;

        if (readBits(1) == 0)
            return 2;

        int value = readBits(2);

        if (value < 3)
            return value + 3;

        value = readBits(5);

        if (value < 31)
            return value + 6;

        return readBits(7) + 37;
    }

    public final void decodePackets() {
        final boolean optionSOP = band.codingStyle.sopMarkers;
        final boolean optionEPH = band.codingStyle.ephMarkers;

        int x, y;
        int v;
        boolean included;
        CodeBlock cblk;
        PacketEntry ppe;
        org.jpedal.k.d.CodeBlockSegment pps;

        final var source = band.packets;

        //parse packets
        while (position < this.length) {

            // Every packet header starts on a byte boundary.
            alignToByte();

            if (optionSOP) {

                if (checkMarker(0x91)) {
                    // Skips the SOP segment's length and sequence-number fields, two bytes each,
                    // that follow the marker.
                    this.position += 4;
                }
            }

            // One group per packet, in order. It is taken before the empty-packet bit is read, so
            // empty packets still advance the sequence.
            final var group = source.next();

            if (readBits(1) != 0) { //a zero first bit marks an empty packet

                final int layer = group.layer;

                final var ex = new LinkedList<PacketEntry>();

                for (final CodeBlock block : (List<CodeBlock>) group.codeBlocks) {

                    cblk = block;
                    final org.jpedal.o.a.PrecinctGrid subband = cblk.precinct;

                    // Block position inside the precinct's block grid, used as the leaf
                    // coordinates in both tag trees.
                    x = cblk.x - subband.firstColumn;
                    y = cblk.y - subband.firstRow;

                    included = false;
                    boolean firstInclusionCondition = false;
                    if(cblk.included!=null){

                        // A block included in an earlier layer needs just one inclusion bit.
                        included=readBits(1)!=0;
                    } else { //Check if it is included

                        TagTree tree;
                        if (subband.inclusionTree == null) { //We dont yet have a tag tree

                            // Both trees are sized to the precinct's block grid and stored on it,
                            // so later packets for that precinct reuse them.
                            tree = new TagTree(subband.lastColumn - subband.firstColumn + 1, subband.lastRow - subband.firstRow + 1, layer);
                            final var walker = new ZeroBitPlaneTree(subband.lastColumn - subband.firstColumn + 1, subband.lastRow - subband.firstRow + 1);
                            subband.inclusionTree = tree;
                            subband.zeroBitPlaneTree = walker;

                            // Reads and discards one bit per earlier layer before the first
                            // traversal of the new tree.
                            for (int tempInt = 0; tempInt < layer; tempInt++) {
                                readBits(1);
                            }
                        } else { //We have seen the subband
                            tree = subband.inclusionTree;
                        }

                        // Each 1 bit advances the traversal through step, and a 0 bit ends it
                        // through skip, leaving the block out of this packet. The block is
                        // included only when step reports that no levels remain.
                        if (tree.start(x, y, layer)) {
                            //Get lowest layer for inclusion using tag tree traversal
                            while (true) {
                                if (readBits(1) == 0) { //not included in this layer
                                    tree.skip(layer);
                                    break;
                                }
                                if (!tree.step()) { //traversal finished, so the block is included
                                    included = true;
                                    firstInclusionCondition = true;
                                    cblk.included = Boolean.TRUE;
                                    break;
                                }
                            }
                        }
                    }

                    if (included) { //determine passes and length if included

                        int passCount;

                        // If included first time, check how many zeros before inclusion
                        if (firstInclusionCondition) {
                            // The zero bit-plane count is coded only in the packet where a block
                            // is first included.
                            decodeCodeBlock(cblk, subband, x, y);
                        }

                        //Header Decode
                        passCount = readLengthPrefix();
                        //each 1 bit adds one bit to the length field of the block
                        while (readBits(1) != 0) {
                            cblk.lengthBits++;
                        }

                        //Take Log of number of passes
                        v = ceilLog2(passCount);

                        // Turns the ceiling into the floor of log2. passCount 5 gives ceilLog2 =
                        // 3, and 5 < 8 lowers v to 2; passCount 4 stays at 2; passCount 1 gives 0.
                        if (passCount < 1 << v) {
                            v--;
                        }

                        //length of the code block data in bytes
                        int entropyCodeword = readBits(v + cblk.lengthBits);

                        // Queued rather than consumed now, because the bodies begin only after the
                        // header ends and after any EPH marker.
                        final PacketEntry entry = new PacketEntry();
                        entry.block = block;
                        entry.passes = (byte) passCount;
                        entry.length = entropyCodeword;
                        ex.add(entry);
                    }
                }

                alignToByte();

                if (optionEPH) {
                    // The result is ignored: the EPH marker is skipped if present, and its absence
                    // is tolerated.
                    checkMarker(0x92);
                }

                // Bodies follow the header entries in the same order, so the FIFO queue pairs each
                // length with its bytes.
                while (!ex.isEmpty()) {
                    ppe = ex.poll();

                    if (ppe != null) {

                        cblk = ppe.block;

                        //keep the segment inside the packet data
                        final int available = Math.max(0, Math.min(this.length, data.length - offset) - position);
                        // Example: with length 100, position 95 and an entry length of 10,
                        // available is 5 and the segment is 5 bytes. A position past the end gives
                        // 0 rather than a negative length.
                        final int segmentLength = Math.max(0, Math.min(ppe.length, available));

                        pps = new org.jpedal.k.d.CodeBlockSegment();
                        // The segment points into the shared buffer by absolute indices instead of
                        // holding its own bytes.
                        pps.data = data;
                        pps.start = offset + position;
                        pps.end = offset + position + segmentLength;
                        pps.passes = ppe.passes;

                        cblk.segments.add(pps);

                        position += segmentLength;
                    }
                }
            }
        }
    }

    /**
     * Decodes the block's zero bit-plane count from the precinct's second tag tree. Each 0 bit
     * increments the current value, each 1 bit steps the traversal, and when step reports no more
     * levels the walker's value is stored on the block.
     */
    private void decodeCodeBlock(final CodeBlock block, final org.jpedal.o.a.PrecinctGrid subband, final int x, final int y) {

        final ZeroBitPlaneTree walker = subband.zeroBitPlaneTree;
        walker.start(x, y);

        while (true) {
            final boolean one = readBits(1) != 0;
            if (one) {
                final boolean hasMore;

                hasMore = walker.step();
                if (!hasMore) {
                    block.zeroBitPlanes = walker.value();
                    break;
                }
            } else {
                walker.increment();
            }
        }
    }

    /**
     * Returns the smallest v with 2^v >= n: n of 1 or less gives 0, and 5 gives 3.
     */
    private static int ceilLog2(final int n) {
        int v = 0;
        int iternum = 1;

        while (n > iternum) {
            iternum <<= 1;
            v++;
        }

        return v;
    }
}
