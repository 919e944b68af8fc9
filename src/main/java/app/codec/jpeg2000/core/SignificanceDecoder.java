/*
 * Decodes the coefficient bits of one code block pass by pass, using an ArithmeticDecoder that
 * setDecoder must supply before any pass runs. The passes share per-sample arrays taken from the
 * DecoderContext. render holds neighbour-significance counts plus a self bit; magnitudes and signs
 * hold the value decoded so far; flags marks samples already coded in this bit plane or waiting
 * for their first refinement; lastBitPlane counts the passes that coded each sample. Every pass
 * scans stripes four rows high, column by column. decodeCleanup skips samples whose flags bit 0
 * was set by decodeSignificance, and decodeSignificance clears that bit, so within a plane the
 * significance pass has to run before cleanup.
 */
package app.codec.jpeg2000.core;

public final class SignificanceDecoder {

    private final int width, height;

    /**
     * Maps a neighbourhood byte to a significance context number; the table is chosen by
     * header.type.
     */
    private final byte[] ctxs;

    /**
     * Bits 0-1 count significant horizontal neighbours (+1 each), bits 2-3 vertical ones (+4 each)
     * and bits 4-6 diagonal ones (+16 each); bit 7 marks the sample itself significant. The maxima
     * of 2, 8 and 64 never carry into the next field.
     */
    private final byte[] render;
    public final byte[] signs;
    public final byte[] lastBitPlane;
    public final int[] magnitudes;
    /**
     * Bit 0: already coded in the current bit plane. Bit 1: became significant and not yet
     * refined.
     */
    private final byte[] flags;
    /**
     * One probability state per context: 9 to 13 for signs, 14 to 16 for refinement, and 17 and 18
     * for cleanup run mode and the segmentation symbol. Lower indices come from ctxs.
     */
    private final byte[] contextStates;

    private ArithmeticDecoder coder;

    public SignificanceDecoder(final int width, final int height, final SubbandBlocks header, final int initialCount, final org.jpedal.k.d.DecoderContext d) {

        this.width = width;
        this.height = height;

        this.ctxs = header.type == 3 ? ContextConstants.type3Contexts : (header.type == 2 ? ContextConstants.type2Contexts : ContextConstants.defaultContexts);

        final int totalSize = width * height;


        render = d.neighbourhood;
        signs = d.signs;
        magnitudes = d.magnitudes;
        flags = d.passFlags;
        lastBitPlane = d.bitPlanes;
        contextStates = new byte[19];

        // The arrays come from the shared context, so the first width*height entries are cleared
        // before use.
        for (int n = 0; n < totalSize; n++) {
            magnitudes[n] = 0;
            render[n] = 0;
            signs[n] = 0;
            flags[n] = 0;
            lastBitPlane[n] = 0;
        }

        // Pass counts start at initialCount instead of zero.
        if (initialCount != 0) {
            for (int n = 0; n < totalSize; n++)
                lastBitPlane[n] = (byte) initialCount;
        }

        // Contexts 0, 17 and 18 start from non-zero states; every other context starts at 0.
        contextStates[0] = 8;
        contextStates[17] = 92;
        contextStates[18] = 6;
    }

    public final void setDecoder(final ArithmeticDecoder coder) {
        this.coder = coder;
    }

    /** Restores the initial context states, for the RESET code-block style. */
    public final void reset() {
        // Uses the same values as the constructor, so a reset matches a new decoder.
        java.util.Arrays.fill(contextStates, (byte) 0);
        contextStates[0] = 8;
        contextStates[17] = 92;
        contextStates[18] = 6;
    }

    /**
     * Records that sample i has just become significant. Each in-bounds diagonal neighbour gets
     * +16, each vertical neighbour +4 and each horizontal neighbour +1, and i itself gets bit 7.
     * Example: a sample at x = 0 in the top row updates only its east, south and south-east
     * neighbours.
     */
    private void updateNeighbors(final int y, final int x, final int i) {

        final boolean left = x > 0;
        final boolean right = x + 1 < width;

        //North
        if (y > 0) {
            final int n = i - width;

            if (left) {
                render[n - 1] = (byte) ((render[n - 1] & 0xFF) + 16);
            }
            if (right) {
                render[n + 1] = (byte) ((render[n + 1] & 0xFF) + 16);
            }
            render[n] = (byte) ((render[n] & 0xFF) + 4);
        }

        //South
        if (y + 1 < height) {
            final int n = i + width;

            if (left) {
                render[n - 1] = (byte) ((render[n - 1] & 0xFF) + 16);
            }
            if (right) {
                render[n + 1] = (byte) ((render[n + 1] & 0xFF) + 16);
            }
            render[n] = (byte) ((render[n] & 0xFF) + 4);
        }

        //Neighbours
        if (left)
            render[i - 1] = (byte) ((render[i - 1] & 0xFF) + 1);

        if (right)
            render[i + 1] = (byte) ((render[i + 1] & 0xFF) + 1);

        render[i] = (byte) ((render[i] & 0xFF) | 0b10000000);

    }

    /**
     * Significance propagation: codes only samples that are still insignificant and have at least
     * one significant neighbour, in the context ctxs gives for their neighbourhood byte.
     */
    public final void decodeSignificance() {

        final int scanWidth = width << 1;
        final int lineWidth = width * 3;

        for (int y = 0; y < height; y += 4) {

            // Only full four-row stripes test a column for all-zero neighbourhoods, because the
            // last stripe may have fewer rows than i + lineWidth assumes.
            final boolean fullWidth = y + 4 <= height;

            for (int x = 0; x < width; x++) {
                //index of the top row of this column in the stripe
                int i = y * width + x;

                if (fullWidth) {
                    //this tells us if array is empty(will have value zero)
                    final int rx = render[i] | render[i + width] | render[i + scanWidth] | render[i + lineWidth];

                    //skip if array is empty
                    if (rx == 0)
                        continue;
                }

                //visit up to 4 rows of this column
                for (int j = 0; j < 4 && y + j < height; j++, i += width) {

                    // Clears the visited bit left over from the previous plane before deciding
                    // whether to code this sample.
                    flags[i] = (byte) ((flags[i] & 0xFF) & ~1);

                    //skip if already significant, or if nothing is nearby
                    if (magnitudes[i] != 0 || render[i] == 0)
                        continue;

                    final int ctx = ctxs[render[i] & 0xFF];
                    final int bit = coder.decodeBit(contextStates, ctx);

                    //if true we mark and set value of column to 1
                    if (bit != 0) {

                        int value = decodeSign(y + j, x, i);
                        signs[i] = (byte) value;

                        magnitudes[i] = 1;

                        // Neighbours are updated at once, so samples later in the same scan see
                        // the new significance.
                        updateNeighbors(y + j, x, i);
                        // Bit 1 tells decodeRefinement that this sample's next refinement is its
                        // first.
                        flags[i] = (byte) ((flags[i] & 0xFF) | 0x2);
                    }

                    lastBitPlane[i]++;

                    // Coded samples are marked whether or not they became significant, so
                    // refinement and cleanup in this plane skip them.
                    flags[i] = (byte) ((flags[i] & 0xFF) | 1);
                }
            }
        }
    }


    /**
     * The horizontal term h is +1 for each significant neighbour with sign 0 and -1 for sign 1,
     * clamped to -1..1, which is why 1 - right - left is used when both neighbours count. The
     * vertical term v is built the same way, and cx = 3h + v falls in -4..4. The context is 9 +
     * |cx|, and the bit is inverted when cx is negative. Example: with only the right neighbour
     * significant and signed 1, h = -1 and cx = -3, so context 12 is used with the bit flipped.
     */
    private int decodeSign(final int y, final int x, final int i) {

        final boolean left = x > 0 && magnitudes[i - 1] != 0;
        int cx;

        if (x + 1 < width && magnitudes[i + 1] != 0) {
            final int right = signs[i + 1] & 0xFF;

            if (left) {
                final int index = signs[i - 1] & 0xFF;

                cx = 1 - right - index;
            } else
                cx = 1 - right - right;
        } else if (left) {
            final int index = signs[i - 1] & 0xFF;

            cx = 1 - index - index;
        } else
            cx = 0;

        cx *= 3;

        final boolean up = y > 0 && magnitudes[i - width] != 0;

        if (y + 1 < height && magnitudes[i + width] != 0) {
            final int down = signs[i + width] & 0xFF;

            if (up) {
                final int index = signs[i - width] & 0xFF;

                cx = 1 - down - index + cx;
            } else
                cx = 1 - down - down + cx;
        } else if (up) {
            final int index = signs[i - width] & 0xFF;

            cx = 1 - index - index + cx;
        }

        final int decisionBit;

        if (cx >= 0) {
            decisionBit = coder.decodeBit(contextStates, cx + 9);
        } else {
            decisionBit = coder.decodeBit(contextStates, 9 - cx) ^ 1;
        }

        return decisionBit;
    }

    /**
     * Magnitude refinement: each sample that is already significant and was not coded earlier in
     * this plane gets one more magnitude bit.
     */
    public final void decodeRefinement() {

        final int totalSize = width * height;

        final int length = width << 2;
        final int scanWidth = width << 1;
        final int lineWidth = width * 3;

        for (int offset = 0; offset < totalSize; offset += length) {

            // The last stripe may end early, so max caps the rows visited in it.
            final int max = Math.min(totalSize, offset + length);
            final boolean fullColumn = max - offset == length;

            for (int j = 0; j < width; j++) {

                final int i = offset + j;

                if (fullColumn) {
                    // Skips a column only in a full stripe where all four magnitudes are zero.
                    final int val = magnitudes[i] | magnitudes[i + width] | magnitudes[i + scanWidth] | magnitudes[i + lineWidth];

                    if (val == 0)
                        continue;
                }

                for (int n = i; n < max; n += width) {

                    if (magnitudes[n] == 0 || (flags[n] & 0xFF & 1) != 0)
                        continue;

                    final int ctx;

                    //first refinement since the coefficient became significant
                    if ((flags[n] & 0xFF & 2) != 0) {
                        // XOR clears bit 1, which is known to be set here.
                        flags[n] = (byte) ((flags[n] & 0xFF) ^ 2);

                        //context 15 only if no neighbors
                        ctx = (render[n] & 0xFF & 0b1111111) == 0 ? 15 : 14;
                    } else {
                        ctx = 16;
                    }

                    // The decoded bit becomes the new lowest magnitude bit.
                    final int bit = coder.decodeBit(contextStates, ctx);

                    //append the refinement bit
                    magnitudes[n] = (magnitudes[n] << 1) | bit;

                    lastBitPlane[n]++;

                    //Skip this coefficient next time (refined already)
                    flags[n] = (byte) ((flags[n] & 0xFF) | 1);
                }
            }
        }
    }

    /**
     * Cleanup: codes every sample in the plane that is not yet significant and was not coded by
     * the significance pass, with a run mode for columns that have no neighbourhood activity.
     */
    public final void decodeCleanup() {

        final int scanWidth = this.width << 1;
        final int lineWidth = this.width * 3;

        for (int y = 0; y < height; ) {

            final int offset = y;

            //end of this stripe of up to 4 rows
            y = Math.min(y + 4, height);

            final int base = offset * width;

            //verify we have 4 rows
            final boolean fullColumn = offset + 3 < height;

            for (int j = 0; j < width; j++) {
                final int pos = base + j;

                //check if entire column is clear
                final boolean allClear = fullColumn && flags[pos] == 0 && flags[pos + width] == 0 && flags[pos + scanWidth] == 0 && flags[pos + lineWidth] == 0 && render[pos] == 0 && render[pos + width] == 0 &&
                        render[pos + scanWidth] == 0 && render[pos + lineWidth] == 0;
                int r, rx;
                int i;

                if (allClear) {

                    // One bit in context 18 says whether any of the four rows becomes significant.
                    rx = coder.decodeBit(contextStates, 18);
                    //bit is zero if we skip to next column
                    if (rx == 0) {
                        //No Significance
                        lastBitPlane[pos]++;
                        lastBitPlane[pos + width]++;
                        lastBitPlane[pos + scanWidth]++;
                        lastBitPlane[pos + lineWidth]++;
                        continue;
                    }

                    //non-zero, so get position
                    //this returns a 2 bit number
                    r = (coder.decodeBit(contextStates, 17) << 1) | coder.decodeBit(contextStates, 17);

                    i = pos;

                    if (r != 0) {
                        i += r * this.width;
                        r = offset + r;
                    } else
                        r = offset;

                    // The run bits already decided significance, so only the sign is decoded for
                    // this row.
                    signs[i] = (byte) decodeSign(r, j, i);

                    magnitudes[i] = 1;

                    updateNeighbors(r, j, i);
                    flags[i] = (byte) ((flags[i] & 0xFF) | 2);

                    //count the pass for all rows up to the significant one
                    i = pos;

                    // Rows above r were coded as insignificant by the run bits, so their counts
                    // rise too.
                    for (int n = offset; n <= r; n++) {
                        lastBitPlane[i]++;
                        i += this.width;
                    }

                    // rx becomes the number of rows handled, so decoding resumes just below r;
                    // without run mode it starts at the stripe's top row.
                    rx = r - offset + 1;
                } else
                    rx = 0;

                r = offset + rx;
                i = pos + rx * this.width;

                //decode the remaining rows of the column
                for (int n = r; n < y; n++, i += this.width) {

                    //skip if already significant or visited in this bit plane
                    if (magnitudes[i] != 0 || (flags[i] & 0xFF & 1) != 0)
                        continue;

                    //Change Context based on neighbor state
                    rx = render[i] & 0xFF;
                    rx = coder.decodeBit(contextStates, ctxs[rx]);

                    //coefficient becomes significant
                    if (rx == 1) {

                        signs[i] = (byte) decodeSign(n, j, i);

                        magnitudes[i] = 1;

                        updateNeighbors(n, j, i);
                        flags[i] = (byte) ((flags[i] & 0xFF) | 2);
                    }

                    // Every sample coded here is counted, whether or not it became significant.
                    lastBitPlane[i]++;
                }
            }
        }
    }

    /**
     * Reads four bits in context 17, most significant first, and expects the pattern 1010, value
     * 10. A mismatch is only logged and decoding carries on.
     */
    public final void checkSegmentationSymbol() {

        // read 4 bits
        final int r = coder.decodeBit(contextStates, 17) << 3 | coder.decodeBit(contextStates, 17) << 2 | coder.decodeBit(contextStates, 17) << 1 | coder.decodeBit(contextStates, 17);

        if (r != 10) {
            org.jpedal.bytes.LogWriter.logMessage("invalid segmentation symbol found in jpeg2000");
        }
    }
}
