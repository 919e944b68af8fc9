/*
 * Decodes bits from an arithmetic-coded byte stream read through byteSource, keeping the interval
 * in codeRange and the code register in codeValue as 32-bit values inside longs. Each ContextStore
 * entry holds an adaptive state, a table index in bits 1 to 8 and the more probable bit in bit 0,
 * which decodeBit reads and updates. init must run before any decoding; decodeInteger and
 * decodeBits then build multi-bit values from decodeBit, chaining contextIndex so each bit's
 * context depends on the bits before it. The public context stores are shared with callers and
 * cleared through resetContexts, setContextA and setContextB.
 */
package org.jpedal.jbig2.mq;

import org.jpedal.jbig2.io.ByteSource;

final public class MqDecoder {

    final private ByteSource byteSource;

    /**
     * Masked with 0xffffffffL after every shift so it behaves as an unsigned 32-bit register.
     */
    private long codeValue;
    private long codeLow;
    /**
     * After each decodeBit that shifts, bit 31 is set again by the shifting loop.
     */
    private long codeRange;
    /**
     * codeHigh is the last byte already added to codeValue and codeLow the byte waiting behind it;
     * renormalize inspects both to handle 0xFF bytes.
     */
    private long codeHigh;

    /**
     * Running context label for decodeInteger and decodeBits; it starts at 1 so the leading 1
     * records how many bits follow.
     */
    private int contextIndex;
    /**
     * Bits of the most recently added byte not yet shifted out of codeValue; at 0 the next shift
     * fetches another byte.
     */
    private int bitsLeft;

    /**
     * Replaced or reset by setContextA and setContextB.
     */
    public ContextStore headerCtxA;
    public ContextStore headerCtxB;
    public ContextStore iaidCtx;

    // Standard Contexts ///////////////////////////////////////////////////////
    /** TABLE 1 - Context sizes for generic_context and refinement_context values */
    final private int[] sizeBitsA = { 16, 13, 10, 10 };
    final private int[] sizeBitsB = { 13, 10 };

    /** TABLE 2 - Qe Values */
    private final int[] qeTable = {
            ((0x5601 << 16) | (0 << 15)), ((0x3401 << 16) | (0 << 15)), ((0x1801 << 16) | (0 << 15)),
            ((0x0AC1 << 16) | (0 << 15)), ((0x0521 << 16) | (0 << 15)), ((0x0221 << 16) | (0 << 15)),
            ((0x5601 << 16) | (0 << 15)), ((0x5401 << 16) | (0 << 15)), ((0x4801 << 16) | (0 << 15)),
            ((0x3801 << 16) | (0 << 15)), ((0x3001 << 16) | (0 << 15)), ((0x2401 << 16) | (0 << 15)),
            ((0x1C01 << 16) | (0 << 15)), ((0x1601 << 16) | (0 << 15)), ((0x5601 << 16) | (0 << 15)),
            ((0x5401 << 16) | (0 << 15)), ((0x5101 << 16) | (0 << 15)), ((0x4801 << 16) | (0 << 15)),
            ((0x3801 << 16) | (0 << 15)), ((0x3401 << 16) | (0 << 15)), ((0x3001 << 16) | (0 << 15)),
            ((0x2801 << 16) | (0 << 15)), ((0x2401 << 16) | (0 << 15)), ((0x2201 << 16) | (0 << 15)),
            ((0x1C01 << 16) | (0 << 15)), ((0x1801 << 16) | (0 << 15)), ((0x1601 << 16) | (0 << 15)),
            ((0x1401 << 16) | (0 << 15)), ((0x1201 << 16) | (0 << 15)), ((0x1101 << 16) | (0 << 15)),
            ((0x0AC1 << 16) | (0 << 15)), ((0x09C1 << 16) | (0 << 15)), ((0x08A1 << 16) | (0 << 15)),
            ((0x0521 << 16) | (0 << 15)), ((0x0441 << 16) | (0 << 15)), ((0x02A1 << 16) | (0 << 15)),
            ((0x0221 << 16) | (0 << 15)), ((0x0141 << 16) | (0 << 15)), ((0x0111 << 16) | (0 << 15)),
            ((0x0085 << 16) | (0 << 15)), ((0x0049 << 16) | (0 << 15)), ((0x0025 << 16) | (0 << 15)),
            ((0x0015 << 16) | (0 << 15)), ((0x0009 << 16) | (0 << 15)), ((0x0005 << 16) | (0 << 15)),
            ((0x0001 << 16) | (0 << 15)), ((0x5601 << 16) | (0 << 15))
    };

    /** TABLE 2 - Next index on MPS */
    private final int[] nextStateMps = { 1, 2, 3, 4, 5, 38, 7, 8, 9, 10, 11, 12, 13, 29, 15, 16, 17, 18, 19,
            20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43,
            44,	45, 45, 46 };

    /** TABLE 2 - Next index on LPS */
    private final int[] nextStateLps = { 1, 6, 9, 12, 29, 33, 6, 14, 14, 14, 17, 18, 20, 21, 14, 14, 15, 16, 17, 18,
            19, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 46 };

    /** TABLE 2 - Switch form MPS to LPS when 1 */
    private final int[] switchTable = { 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0,	0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };

    /**
     * headerCtxA, headerCtxB and iaidCtx start with two entries and are resized later; the other
     * stores have 512 entries, enough for the labels decodeContextBit produces.
     */
    public MqDecoder(ByteSource bs) {
        byteSource = bs;

        /** Initialize context arrays for default value */
        headerCtxA = new ContextStore(2);
        headerCtxB = new ContextStore(2);
        iadhCtx = new ContextStore(512);
        iadwCtx = new ContextStore(512);
        iaexCtx = new ContextStore(512);
        iaaiCtx = new ContextStore(512);
        iadtCtx = new ContextStore(512);
        iafsCtx = new ContextStore(512);
        iadsCtx = new ContextStore(512);
        iaitCtx = new ContextStore(512);
        iariCtx = new ContextStore(512);
        iardwCtx = new ContextStore(512);
        iardhCtx = new ContextStore(512);
        iardxCtx = new ContextStore(512);
        iardyCtx = new ContextStore(512);
        iaidCtx = new ContextStore(2);
    }

    /**
     * Clears every fixed store and sizes iaidCtx to 1 << (codeLength + 1) entries, reusing it
     * when the size already matches: codeLength 3 needs 16.
     */
    public final void resetContexts(final int codeLength) {
        iadhCtx.reset();
        iadwCtx.reset();
        iaexCtx.reset();
        iaaiCtx.reset();
        iadtCtx.reset();
        iafsCtx.reset();
        this.iadsCtx.reset();
        iaitCtx.reset();
        iariCtx.reset();
        iardwCtx.reset();
        iardhCtx.reset();
        iardxCtx.reset();
        iardyCtx.reset();
        if (iaidCtx.getSize() == 1 << (codeLength+1))
            iaidCtx.reset();
        else
            iaidCtx = new ContextStore(1 << (codeLength+1));
    }

    /**
     * choice indexes sizeBitsA, so it must be 0 to 3. When contextCache is non-null and has the
     * 1 << width entries of the chosen width, its state goes into headerCtxA, in place or as a new
     * copy; otherwise headerCtxA is reset or replaced by a fresh store of 1 << width entries.
     */
    public final void setContextA(final int choice, final ContextStore contextCache) {
        final int sizeBits = sizeBitsA[choice];
        if (contextCache != null && contextCache.getSize() == 1 << sizeBits) {
            if (headerCtxA.getSize() == 1 << sizeBits)
                headerCtxA.copyFrom(contextCache);
            else
                headerCtxA = contextCache.copy();
        }
        else {
            if (headerCtxA.getSize() == 1 << sizeBits)
                headerCtxA.reset();
            else
                headerCtxA = new ContextStore(1 << sizeBits);
        }
    }

    /**
     * Works like setContextA for headerCtxB, with choice 0 or 1 indexing sizeBitsB.
     */
    public final void setContextB(final int choice, final ContextStore contextCache) {
        final int sizeBits = sizeBitsB[choice];

        if (contextCache != null && contextCache.getSize() == 1 << sizeBits) {
            if (headerCtxB.getSize() == 1 << sizeBits)
                headerCtxB.copyFrom(contextCache);
            else
                headerCtxB = contextCache.copy();
        }
        else {
            if (headerCtxB.getSize() == 1 << sizeBits)
                headerCtxB.reset();
            else
                headerCtxB = new ContextStore(1 << sizeBits);
        }
    }

    /**
     * Loads the first byte inverted into bits 16 to 23 (a first byte of 0x00 gives 0xFF0000), lets
     * renormalize add the second, then shifts by 7 and charges those bits to bitsLeft. codeRange
     * starts at 0x80000000. Must be called before the first decode.
     */
    public final void init() {
        codeHigh = byteSource.readByte();
        codeLow = byteSource.readByte();
        codeValue = ((codeHigh ^ 0xff) << 16);
        codeValue &= 0xffffffffL;
        renormalize();
        codeValue <<= 7;
        codeValue &= 0xffffffffL;
        bitsLeft -= 7;
        codeRange = 0x80000000L;
    }

    /**
     * A sign bit is followed by prefix bits choosing width and offset: 0 reads 2 bits (0 to 3), 10
     * reads 4 bits plus 4, 110 six plus 20, 1110 eight plus 84, 11110 twelve plus 340, 11111
     * thirty-two plus 4436. Example: sign 0, prefix 10, bits 0011 gives 3 + 4 = 7. Every bit goes
     * through decodeContextBit with the same store.
     */
    public final IntegerResult decodeInteger(final ContextStore context) {
        long value;

        contextIndex = 1;
        /** Decode sign bit */
        int codeBit_1 = decodeContextBit(context);

        /** Decode value - direct coding of 2, 4, 6, 8, 12 or 32 bits */
        if (decodeContextBit(context) == 1) {
            if (decodeContextBit(context) == 1) {
                if (decodeContextBit(context) == 1) {
                    if (decodeContextBit(context) == 1) {
                        if (decodeContextBit(context) == 1) {
                            value = 0;
                            /** Read 32 bits */

                            for (int i = 0; i < 32; i++) {
                                value = ((value << 1) & 0xffffffffL);
                                value |= decodeContextBit(context);
                            }
                            value += 4436;
                        }
                        else {
                            value = 0;
                            /** Read 12 bits */
                            for (int i = 0; i < 12; i++) {
                                value = ((value << 1) & 0xffffffffL);
                                value |= decodeContextBit(context);
                            }
                            value += 340;
                        }
                    }
                    else {
                        value = 0;
                        /** Read 8 bits */
                        for (int i = 0; i < 8; i++) {
                            value = ((value << 1) & 0xffffffffL);
                            value |= decodeContextBit(context);
                        }
                        value += 84;
                    }
                }
                else {
                /** Read 6 bits */
                    value = 0;
                    for (int i = 0; i < 6; i++) {
                        value = ((value << 1) & 0xffffffffL);
                        value |= decodeContextBit(context);
                    }
                    value += 20;
                }
            }
            else {
            /** Read 4 bits */
                value = 0;
                value = ((value << 1) & 0xffffffffL);
                value |= decodeContextBit(context);
                value = ((value << 1) & 0xffffffffL);
                value |= decodeContextBit(context);
                value = ((value << 1) & 0xffffffffL);
                value |= decodeContextBit(context);
                value = ((value << 1) & 0xffffffffL);
                value |= decodeContextBit(context);
                value += 4;
            }
        }
        else {
        /** Read 2 bits */
            value = 0;
            value = ((value << 1) & 0xffffffffL);
            value |= decodeContextBit(context);
            value = ((value << 1) & 0xffffffffL);
            value |= decodeContextBit(context);
        }

        // A set sign with zero magnitude returns a result flagged false; any other set sign
        // returns the negated value.
        if (codeBit_1 == 1) {
            /** OOB检查 */
            if (value == 0)
                return new IntegerResult(0, false);
            else
                return new IntegerResult((int)-value, true);
        }
        else
            return new IntegerResult((int)value, true);
    }

    /**
     * Decodes length bits highest first, each using contextIndex, a 1 followed by the bits so far,
     * as its label; subtracting 1 << length removes that leading 1. Example: length 3 and bits 1,
     * 0, 1 move contextIndex 1, 3, 6, 13 and return 13 - 8 = 5.
     */
    public final long decodeBits(final long length, final ContextStore context) {
        int bit;
        long value;

        contextIndex = 1;
        for (long i = 0; i < length; i++) {
            bit = decodeBit(contextIndex, context);
            contextIndex = ((contextIndex << 1) | bit);
        }

        value = contextIndex - (1 << length);
        return value;
    }

    /**
     * Reads the state at contextLabel, takes qe from qeTable by its index and shrinks codeRange by
     * qe; each entry is shifted left 16 so it lines up with the 32-bit registers. Example: a fresh
     * entry 0 gives qe 0x56010000, and codeRange 0x80000000 falls to 0x29FF0000.
     */
    public final int decodeBit(final int contextLabel, final ContextStore context_16) {
        int context_32 = context_16.get(contextLabel);
        int bit;
        bit = context_32 & 0x1;
        int i = (context_32 >> 1) & 0xff;
        final int qe = qeTable[i];

        codeRange -= qe;

        // codeValue below codeRange selects the lower part of the interval; if codeRange still has
        // bit 31 set, the stored bit is returned with no state change and no shifting.
        if (codeValue < codeRange) {
            if ((codeRange & 0x80000000L) != 0) { //MS bit of CodeRange is set
                return bit;
            }
            else {
                //MPS exchange
                if (codeRange < qe) {
                    bit = 1 - bit;
                    // switchTable decides whether the stored bit follows the decoded bit;
                    // otherwise bit ^ 1 restores the old one, since ^ binds before |.
                    if (switchTable[i] == 1)
                        context_16.set(contextLabel, ((nextStateLps[i] << 1) | bit));
                    else
                        context_16.set(contextLabel, ((nextStateLps[i] << 1) | bit ^ 1));
                }
                else {
                    context_16.set(contextLabel, ((nextStateMps[i] << 1) | bit));
                }
                // Doubles both registers until bit 31 of codeRange is set, fetching a byte through
                // renormalize whenever bitsLeft reaches 0.
                do {
                    if (bitsLeft == 0) {
                        renormalize();
                    }
                    codeRange = ((codeRange << 1) & 0xffffffffL);
                    codeValue = ((codeValue << 1) & 0xffffffffL);
                    --bitsLeft;
                } while ((codeRange & 0x80000000L) == 0);
            }
        }
        else {
            //LPS exchange
            codeValue -= codeRange;
            // In the upper part codeValue drops by the lower part's size and the interval becomes
            // qe; if the lower part was smaller than qe the stored bit is decoded and the index
            // follows nextStateMps, otherwise the opposite bit is decoded as in the swap above.
            if (codeRange < qe) {
                context_16.set(contextLabel, ((nextStateMps[i] << 1) | bit));
            }
            else {
                bit = 1 - bit;
                if (switchTable[i] == 1)
                    context_16.set(contextLabel, ((nextStateLps[i] << 1) | bit));
                else
                    context_16.set(contextLabel, ((nextStateLps[i] << 1) | bit ^ 1));
            }
            codeRange = qe;
            do {
                if (bitsLeft == 0)
                    renormalize();
                codeRange = ((codeRange << 1) & 0xffffffffL);
                codeValue = ((codeValue << 1) & 0xffffffffL);
                --bitsLeft;
            } while ((codeRange & 0x80000000L) == 0);
        }
        return bit;
    }

    /**
     * Moves the waiting byte into codeValue and reads the next one into codeLow. Bytes are added
     * inverted: a byte 0x12 adds 0xED00 with 8 bits to shift. After a 0xFF the next byte adds only
     * 7 bits, one place higher. A 0xFF followed by a byte above 0x8F reads nothing and leaves
     * codeValue as is, so later shifts bring in zeros.
     */
    private void renormalize() {
        if (codeHigh == 0xff) {
            if (codeLow > 0x8f) {
                /** Marker Found */
                bitsLeft = 8;
            }
            else {
                codeHigh = codeLow;
                codeLow = byteSource.readByte();
                codeValue = codeValue + 0xfe00 - ((codeHigh << 9) & 0xffffffffL);
                bitsLeft = 7;
            }
        }
        else {
            codeHigh = codeLow;
            codeLow = byteSource.readByte();
            codeValue = codeValue + 0xff00 - ((codeHigh << 8) & 0xffffffffL);
            bitsLeft = 8;
        }
    }

    /**
     * Fixed stores of 512 entries, cleared in place by resetContexts.
     * Each holds the contexts of the T.88 integer decoding procedure it is named after (A.2, A.3).
     */
    final public ContextStore iadhCtx;
    final public ContextStore iadwCtx;
    final public ContextStore iaexCtx;
    final public ContextStore iaaiCtx;
    final public ContextStore iadtCtx;
    final public ContextStore iafsCtx;
    final public ContextStore iadsCtx;
    final public ContextStore iaitCtx;
    final public ContextStore iariCtx;
    final public ContextStore iardwCtx;
    final public ContextStore iardhCtx;
    final public ContextStore iardxCtx;
    final public ContextStore iardyCtx;

    /**
     * Decodes with contextIndex and appends the bit. Below 256 the label simply grows; from 256 on
     * only the low 8 bits after the shift are kept and bit 8 is forced, so labels stay in 256 to
     * 511. Example: 300 with bit 1 gives (601 & 511) | 256 = 345.
     */
    private int decodeContextBit(final ContextStore ctx) {
        final int bit = decodeBit(contextIndex, ctx);

        if (contextIndex < 256)
            contextIndex = (contextIndex << 1) | bit;
        else
            contextIndex = (((contextIndex << 1) | bit) & 511) | 256;

        return bit;
    }
}
