/*
 * Symbol dictionaries (T.88 6.5, 7.4.2) and text regions (6.4, 7.4.3), arithmetic or Huffman
 * coded, with refinement and aggregation. One instance decodes one segment; a symbol dictionary
 * uses the text region procedure for its aggregate symbols.
 */
package org.jpedal.jbig2.mq;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jpedal.jbig2.Jbig2Exception;
import org.jpedal.jbig2.image.Bitmap;
import org.jpedal.jbig2.io.ByteSource;

/**
 * The static readDictionary and readTextRegion each create an instance, set its fields from the
 * segment header and call textRegion. The field defaults (one strip, refCorner 1 for top left, not
 * transposed, combOp 0, dsOffset 0, default pixel 0) are those of a dictionary's aggregate text
 * regions, which set only the refinement fields and, with Huffman coding, the tables.
 */
final class SymbolDecoder {

    /**
     * A Huffman table's out-of-band value; decodeInt also maps an invalid arithmetic result to it,
     * so both codings test for OOB the same way.
     */
    private static final int OOB = HuffmanTable.OOB;

    /**
     * Shared with mq: Huffman codes, raw bits and arithmetic data are all read from this one
     * source.
     */
    private final ByteSource in;
    /** Null with Huffman coding. */
    private final MqDecoder mq;

    // text region parameters
    private int strips = 1;
    private int logStrips;
    private int refCorner = 1;
    private boolean transposed;
    private int combOp;
    private int defaultPixel;
    private int dsOffset;
    private boolean refine;
    private int refineTemplate;
    private int[] refineAt;
    private int symbolCodeLength;
    /** Huffman symbol ID codes; null for fixed-length codes of symbolCodeLength bits. */
    private HuffmanTable symbolCodes;
    /**
     * Huffman tables for the text region integers; with arithmetic coding decodeInt uses mq's
     * contexts instead.
     */
    private HuffmanTable fs, ds, dt, rdw, rdh, rdx, rdy, rsize;
    /** Refinement statistics between the separately coded refinements of Huffman coding. */
    private ContextStore refineStats;

    private SymbolDecoder(final ByteSource in, final boolean huffman) {
        this.in = in;
        this.mq = huffman ? null : new MqDecoder(in);
    }

    /**
     * The exported symbols of the symbol dictionary segment data in, given the symbols of the
     * dictionaries it refers to, its user tables and the bitmap coding statistics [generic,
     * refinement] of the last dictionary referred to (read when the dictionary says so and
     * replaced by this one's).
     */
    static List<Bitmap> readDictionary(final ByteSource in, final List<Bitmap> inputSymbols,
                                       final Iterator<HuffmanTable> userTables, final ContextStore[] stats) throws Jbig2Exception {
        // Flags: bit 0 Huffman, bit 1 refinement/aggregation, bits 2 to 7 the Huffman table
        // selections, bit 8 reuse of the previous statistics, bits 10 to 11 the generic template
        // and bit 12 the refinement template.
        final int flags = in.readShort();
        final boolean huffman = (flags & 1) != 0;
        final boolean refAgg = (flags & 2) != 0;
        final int template = (flags >> 10) & 3;
        final SymbolDecoder d = new SymbolDecoder(in, huffman);
        final int[] at = huffman ? null : readAt(in, template == 0 ? 4 : 1);
        d.refineTemplate = (flags >> 12) & 1;
        d.refineAt = refAgg && d.refineTemplate == 0 ? readAt(in, 2) : null;
        final int numExported = in.readInt();
        final int numNew = in.readInt();
        final int numInput = inputSymbols.size();
        // At most 2^20 new symbols are accepted.
        if (numNew < 0 || numExported < 0 || numNew > 1 << 20) {
            throw new Jbig2Exception("Bad symbol count");
        }
        // Symbol IDs number the input symbols first, then the new ones: 3 input and 2 new symbols
        // give log2(5) = 3 bits.
        d.symbolCodeLength = log2(numInput + numNew);
        final boolean useStats = (flags & 0x100) != 0;
        HuffmanTable dh = null, dw = null, bmSize = null, aggInst = null;
        if (huffman) {
            // Selections are read in header order, which is also the order user tables are taken:
            // height selection 0 gives standard table 4, 1 gives table 5, 3 the next user table,
            // and 2 fails in choose.
            dh = choose(userTables, (flags >> 2) & 3, 3, 4, 5);
            dw = choose(userTables, (flags >> 4) & 3, 3, 2, 3);
            bmSize = choose(userTables, (flags >> 6) & 1, 1, 1);
            aggInst = choose(userTables, (flags >> 7) & 1, 1, 1);
            // Huffman refinements use refineStats, so only the refinement statistics can be
            // carried over.
            d.refineStats = useStats ? stats[1] : null;
        } else {
            // Contexts are set before init: earlier statistics are taken over when bit 8 is set,
            // otherwise null is passed.
            d.mq.setContextA(template, useStats ? stats[0] : null);
            d.mq.setContextB(d.refineTemplate, useStats ? stats[1] : null);
            d.mq.resetContexts(d.symbolCodeLength);
            d.mq.init();
        }
        if (refAgg) {
            // the aggregate text regions (6.5.8.2.3)
            d.refine = true;
            // With Huffman coding, aggregates use fixed standard tables, never user ones.
            if (huffman) {
                d.fs = HuffmanTable.standard(6);
                d.ds = HuffmanTable.standard(8);
                d.dt = HuffmanTable.standard(11);
                d.rdw = d.rdh = d.rdx = d.rdy = HuffmanTable.standard(15);
                d.rsize = HuffmanTable.standard(1);
            }
        }
        // New symbols are appended after the input ones, so an aggregate can refer to symbols
        // decoded earlier in this same dictionary.
        final List<Bitmap> symbols = new ArrayList<>(inputSymbols);
        final int total = numInput + numNew;
        int height = 0;
        long pixels = 0;
        // One pass per height class; a class may add no symbol, so the class count is bounded to
        // stop data that never reaches total.
        for (int classes = 0; symbols.size() < total; classes++) {
            if (classes > total + 64) {
                throw new Jbig2Exception("Empty height classes");
            }
            // Heights and widths are deltas: height accumulates over all classes, while width
            // restarts at 0 in each class.
            height += d.decodeInt(d.mq == null ? null : d.mq.iadhCtx, dh);
            int width = 0;
            int totalWidth = 0;
            final int first = symbols.size();
            while (true) {
                final int dwValue = d.decodeInt(d.mq == null ? null : d.mq.iadwCtx, dw);
                if (dwValue == OOB) {
                    break;
                }
                if (symbols.size() >= total) {
                    throw new Jbig2Exception("Too many symbols in a symbol dictionary");
                }
                width += dwValue;
                totalWidth += width;
                // pixels sums the area of all new symbols, so the bound applies to the dictionary
                // as a whole, not just to each symbol.
                pixels += (long) width * height;
                if (width < 0 || height < 0 || pixels > JbigStreamDecoder.MAX_PIXELS) {
                    throw new Jbig2Exception("Bad symbol size");
                }
                // A placeholder of height 0 keeps the symbol's index and width until the class's
                // collective bitmap is split below.
                if (huffman && !refAgg) {
                    // a place kept for the collective bitmap; the width is all that is known
                    symbols.add(new Bitmap(width, 0));
                } else if (!refAgg) {
                    symbols.add(RegionDecoder.generic(d.mq, width, height, template, false, at, null));
                } else {
                    // One instance means a single refinement of an existing symbol, with its
                    // offsets applied as read; more than one means an aggregate text region of
                    // that many instances.
                    final int instances = d.decodeInt(d.mq == null ? null : d.mq.iaaiCtx, aggInst);
                    if (instances == 1) {
                        final int id = huffman ? in.readBits(d.symbolCodeLength) : (int) d.mq.decodeBits(d.symbolCodeLength, d.mq.iaidCtx);
                        final int dx = d.decodeInt(d.mq == null ? null : d.mq.iardxCtx, d.rdx);
                        final int dy = d.decodeInt(d.mq == null ? null : d.mq.iardyCtx, d.rdy);
                        if (id >= symbols.size()) {
                            throw new Jbig2Exception("Bad symbol ID " + id);
                        }
                        symbols.add(d.refineSymbol(symbols.get(id), width, height, dx, dy));
                    } else {
                        symbols.add(d.textRegion(width, height, instances, symbols));
                    }
                }
            }
            if (huffman && !refAgg) {
                // Size 0 means an uncompressed collective bitmap, each row padded to a byte;
                // otherwise size bytes of MMR data follow.
                final int size = bmSize.decode(in);
                in.alignByte();
                if ((long) totalWidth * height > JbigStreamDecoder.MAX_PIXELS) {
                    throw new Jbig2Exception("Bad collective bitmap size");
                }
                final Bitmap collective;
                if (size == 0) {
                    collective = new Bitmap(totalWidth, height);
                    for (int y = 0; y < height; y++) {
                        for (int x = 0; x < totalWidth; x++) {
                            if (in.readBit() != 0) {
                                collective.setPixel(x, y);
                            }
                        }
                        in.alignByte();
                    }
                } else {
                    collective = MmrDecoder.decode(in.slice(size), totalWidth, height);
                }
                // The collective bitmap is cut left to right in symbol order: widths 3 and 5 take
                // columns 0 to 2 and 3 to 7.
                for (int i = first, x = 0; i < symbols.size(); i++) {
                    final int w = symbols.get(i).getWidth();
                    symbols.set(i, collective.extract(x, 0, w, height));
                    x += w;
                }
            }
        }
        // the export flags, in runs that alternate between not exported and exported
        final List<Bitmap> exported = new ArrayList<>();
        // Export run lengths use standard table 1 with Huffman coding and the IAEX contexts
        // otherwise.
        final HuffmanTable runTable = huffman ? HuffmanTable.standard(1) : null;
        // Runs cover input and new symbols alike; flag starts at 0 and flips after each run, so
        // runs 2 and 3 over 5 symbols export the last 3. The runs count stops endless zero-length
        // runs.
        for (int i = 0, flag = 0, runs = 0; i < total; flag ^= 1) {
            final int run = d.decodeInt(d.mq == null ? null : d.mq.iaexCtx, runTable);
            if (run < 0 || run > total - i || ++runs > 2 * total + 2) {
                throw new Jbig2Exception("Bad symbol export run");
            }
            if (flag == 1) {
                exported.addAll(symbols.subList(i, i + run));
            }
            i += run;
        }
        // The caller's array receives this dictionary's statistics, which JbigStreamDecoder keeps
        // under this segment's number; with Huffman coding stats[0] keeps whatever it already
        // held.
        if (huffman) {
            stats[1] = d.refineStats;
        } else {
            stats[0] = d.mq.headerCtxA;
            stats[1] = d.mq.headerCtxB;
        }
        return exported;
    }

    /** The w x h region of the text region segment data in, after its region information. */
    static Bitmap readTextRegion(final ByteSource in, final int w, final int h, final List<Bitmap> symbols,
                                 final Iterator<HuffmanTable> userTables) throws Jbig2Exception {
        // Flags: bit 0 Huffman, bit 1 refinement, bits 2 to 3 log2 of the strip size, 4 to 5 the
        // reference corner, 6 transposition, 7 to 8 the combination operator, 9 the default pixel,
        // 10 to 14 the S offset and 15 the refinement template.
        final int flags = in.readShort();
        final boolean huffman = (flags & 1) != 0;
        final SymbolDecoder d = new SymbolDecoder(in, huffman);
        d.refine = (flags & 2) != 0;
        d.logStrips = (flags >> 2) & 3;
        d.strips = 1 << d.logStrips;
        d.refCorner = (flags >> 4) & 3;
        d.transposed = (flags & 0x40) != 0;
        d.combOp = (flags >> 7) & 3;
        d.defaultPixel = (flags >> 9) & 1;
        // Sign-extends the 5-bit field: 0x0F gives 15, 0x10 gives -16 and 0x1F gives -1.
        d.dsOffset = ((flags >> 10) & 0x1f) << 27 >> 27;
        d.refineTemplate = (flags >> 15) & 1;
        final int tableFlags = huffman ? in.readShort() : 0;
        d.refineAt = d.refine && d.refineTemplate == 0 ? readAt(in, 2) : null;
        final int instances = in.readInt();
        if (instances < 0 || instances > Math.min((long) w * h + 1024, 1 << 22)) {
            throw new Jbig2Exception("Bad symbol instance count");
        }
        d.symbolCodeLength = log2(symbols.size());
        if (huffman) {
            // User tables are taken in this order: FS, DS, DT, RDW, RDH, RDX, RDY, then the
            // refinement size. For example, DS selection 2 gives standard table 10.
            d.fs = choose(userTables, tableFlags & 3, 3, 6, 7);
            d.ds = choose(userTables, (tableFlags >> 2) & 3, 3, 8, 9, 10);
            d.dt = choose(userTables, (tableFlags >> 4) & 3, 3, 11, 12, 13);
            d.rdw = choose(userTables, (tableFlags >> 6) & 3, 3, 14, 15);
            d.rdh = choose(userTables, (tableFlags >> 8) & 3, 3, 14, 15);
            d.rdx = choose(userTables, (tableFlags >> 10) & 3, 3, 14, 15);
            d.rdy = choose(userTables, (tableFlags >> 12) & 3, 3, 14, 15);
            d.rsize = choose(userTables, (tableFlags >> 14) & 1, 1, 1);
            // The symbol ID code lengths follow the table flags, AT pixels and instance count in
            // the data.
            d.symbolCodes = readSymbolCodes(in, symbols.size());
        } else {
            // Only the refinement contexts are set up, because textRegion decodes no generic
            // region.
            d.mq.setContextB(d.refineTemplate, null);
            d.mq.resetContexts(d.symbolCodeLength);
            d.mq.init();
        }
        return d.textRegion(w, h, instances, symbols);
    }

    /** The text region decoding procedure (6.4.5). */
    private Bitmap textRegion(final int w, final int h, final int instances, final List<Bitmap> symbols) throws Jbig2Exception {
        final Bitmap region = new Bitmap(w, h);
        // With default pixel 1 the region starts black and the symbols are combined onto it.
        if (defaultPixel != 0) {
            region.fill(1);
        }
        // refCorner 0 is bottom left, 1 top left, 2 bottom right and 3 top right.
        final boolean right = (refCorner & 2) != 0;
        final boolean bottom = (refCorner & 1) == 0;
        // STRIPT starts at minus the first DT value times the strip size, and each strip then adds
        // its own: with 4-row strips and DT values 2 then 3, stripT is -8 and then 4.
        int stripT = -decodeInt(mq == null ? null : mq.iadtCtx, dt) * strips;
        int firstS = 0;
        int n = 0;
        while (n < instances) {
            stripT += decodeInt(mq == null ? null : mq.iadtCtx, dt) * strips;
            int curS = 0;
            // a strip ends with OOB, the last one too
            for (boolean first = true; ; first = false) {
                if (first) {
                    // A strip's first S is relative to the first S of the previous strip, so
                    // firstS accumulates across strips.
                    firstS += decodeInt(mq == null ? null : mq.iafsCtx, fs);
                    curS = firstS;
                } else {
                    final int ids = decodeInt(mq == null ? null : mq.iadsCtx, ds);
                    if (ids == OOB) {
                        break;
                    }
                    // The check comes after the OOB test so that the closing OOB of the last strip
                    // is still read; the outer loop ends once n reaches instances.
                    if (n >= instances) {
                        throw new Jbig2Exception("Too many symbol instances");
                    }
                    curS += ids + dsOffset;
                }
                // T within the strip is 0 with one strip; otherwise it is logStrips raw bits with
                // Huffman coding or an IAIT integer.
                final int curT = strips == 1 ? 0 : mq == null ? in.readBits(logStrips) : mq.decodeInteger(mq.iaitCtx).value;
                final int t = stripT + curT;
                final int id;
                if (mq != null) {
                    id = (int) mq.decodeBits(symbolCodeLength, mq.iaidCtx);
                } else {
                    id = symbolCodes == null ? in.readBits(symbolCodeLength) : symbolCodes.decode(in);
                }
                if (id < 0 || id >= symbols.size()) {
                    throw new Jbig2Exception("Bad symbol ID " + id);
                }
                Bitmap symbol = symbols.get(id);
                if (refine && (mq == null ? in.readBit() : mq.decodeInteger(mq.iariCtx).value) != 0) {
                    final int dw = decodeInt(mq == null ? null : mq.iardwCtx, rdw);
                    final int dh = decodeInt(mq == null ? null : mq.iardhCtx, rdh);
                    final int dx = decodeInt(mq == null ? null : mq.iardxCtx, rdx);
                    final int dy = decodeInt(mq == null ? null : mq.iardyCtx, rdy);
                    // The refined symbol grows by dw x dh, and its offset adds half of each,
                    // rounded down by the shift: dw 3 with dx -1 gives an x offset of 0, and dw -3
                    // gives -2 plus dx.
                    symbol = refineSymbol(symbol, symbol.getWidth() + dw, symbol.getHeight() + dh, (dw >> 1) + dx, (dh >> 1) + dy);
                }
                final int wi = symbol.getWidth();
                final int hi = symbol.getHeight();
                // When the reference corner is on the far side along S (right, or bottom when
                // transposed), S moves to the symbol's far edge before placing; otherwise it moves
                // after. Either way curS ends on the last column or row the symbol covers. Top
                // left at curS 10 with width 4 gives x = 10, then curS 13; top right gives curS
                // 13, then x = 13 - 4 + 1 = 10.
                if (transposed ? bottom : right) {
                    curS += (transposed ? hi : wi) - 1;
                }
                final int x;
                final int y;
                // When transposed, T runs along x and S along y.
                if (transposed) {
                    x = right ? t - wi + 1 : t;
                    y = bottom ? curS - hi + 1 : curS;
                } else {
                    x = right ? curS - wi + 1 : curS;
                    y = bottom ? t - hi + 1 : t;
                }
                region.combine(symbol, x, y, combOp);
                if (transposed ? !bottom : !right) {
                    curS += (transposed ? hi : wi) - 1;
                }
                n++;
            }
        }
        return region;
    }

    /** A w x h refinement of symbol; with Huffman coding its arithmetic data follow a size. */
    private Bitmap refineSymbol(final Bitmap symbol, final int w, final int h, final int dx, final int dy) throws Jbig2Exception {
        if (w < 0 || h < 0 || (long) w * h > JbigStreamDecoder.MAX_PIXELS) {
            throw new Jbig2Exception("Bad refined symbol size");
        }
        // Arithmetic refinements continue in the segment's own mq and its refinement contexts.
        if (mq != null) {
            return RegionDecoder.refine(mq, w, h, refineTemplate, symbol, dx, dy, false, refineAt);
        }
        // With Huffman coding, each refinement has size bytes of its own arithmetic data;
        // refineStats carries the contexts from one refinement to the next, starting from null.
        final int size = rsize.decode(in);
        final MqDecoder part = new MqDecoder(in.slice(size));
        part.setContextB(refineTemplate, refineStats);
        part.init();
        final Bitmap b = RegionDecoder.refine(part, w, h, refineTemplate, symbol, dx, dy, false, refineAt);
        refineStats = part.headerCtxB;
        return b;
    }

    /** An integer from the arithmetic context ctx, or with Huffman coding from table; OOB as HuffmanTable.OOB. */
    private int decodeInt(final ContextStore ctx, final HuffmanTable table) throws Jbig2Exception {
        if (mq == null) {
            return table.decode(in);
        }
        final IntegerResult r = mq.decodeInteger(ctx);
        return r.valid ? r.value : OOB;
    }

    /** The symbol ID Huffman table of a text region (7.4.3.1.7). */
    private static HuffmanTable readSymbolCodes(final ByteSource in, final int count) throws Jbig2Exception {
        // 35 code lengths of 4 bits each define the run code table: values 0 to 31 are literal
        // lengths, 32 repeats the previous length 3 to 6 times, 33 gives 3 to 10 zeros and 34
        // gives 11 to 138 zeros.
        final int[] runLengths = new int[35];
        // index maps each row to its own number and serves both tables, so a decoded value is a
        // row index: first a run code value, then a symbol ID.
        final int[] index = new int[Math.max(35, count)];
        for (int i = 0; i < index.length; i++) {
            index[i] = i;
        }
        for (int i = 0; i < 35; i++) {
            runLengths[i] = in.readBits(4);
        }
        final HuffmanTable runCodes = new HuffmanTable(runLengths, new int[35], index, -1, -1, -1);
        final int[] lengths = new int[count];
        for (int i = 0; i < count; ) {
            final int code = runCodes.decode(in);
            if (code < 32) {
                lengths[i++] = code;
                continue;
            }
            // Code 32 before any length has been read repeats 0.
            final int value = code == 32 && i > 0 ? lengths[i - 1] : 0;
            final int repeat = code == 32 ? 3 + in.readBits(2) : code == 33 ? 3 + in.readBits(3) : 11 + in.readBits(7);
            // Repeats that would go past count are dropped.
            for (int r = 0; r < repeat && i < count; r++) {
                lengths[i++] = value;
            }
        }
        // The data continue on a byte boundary after the code lengths.
        in.alignByte();
        return new HuffmanTable(lengths, new int[count], index, -1, -1, -1);
    }

    /** The standard table standard[selection], or the next user table when selection is user. */
    private static HuffmanTable choose(final Iterator<HuffmanTable> userTables, final int selection, final int user,
                                       final int... standard) throws Jbig2Exception {
        if (selection == user) {
            if (!userTables.hasNext()) {
                throw new Jbig2Exception("Missing user Huffman table");
            }
            return userTables.next();
        }
        // For example, selection 2 with only two standard tables fails here.
        if (selection >= standard.length) {
            throw new Jbig2Exception("Bad Huffman table selection");
        }
        return HuffmanTable.standard(standard[selection]);
    }

    /** pairs AT pixels as signed x, y bytes. */
    static int[] readAt(final ByteSource in, final int pairs) {
        final int[] at = new int[2 * pairs];
        for (int i = 0; i < at.length; i++) {
            // The (byte) cast sign-extends, so offsets run from -128 to 127.
            at[i] = (byte) in.readByte();
        }
        return at;
    }

    /** The bits needed for n values: ceil(log2(n)). */
    static int log2(final int n) {
        // An n of 1 or less needs no bits; 5 gives 32 - numberOfLeadingZeros(4) = 3, 8 gives 3 and
        // 9 gives 4.
        return n <= 1 ? 0 : 32 - Integer.numberOfLeadingZeros(n - 1);
    }
}
