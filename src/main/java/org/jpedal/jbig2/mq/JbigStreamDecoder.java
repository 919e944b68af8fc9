/*
 * Reads JBIG2 data: the embedded organisation of PDF (segment after segment) or a file with its
 * header (sequential or random-access), after the segments of /JBIG2Globals. Each segment header
 * (T.88 7.2) is parsed and its segment decoded in turn: immediate regions go onto their page,
 * dictionaries, tables and intermediate regions are kept for the segments that refer to them.
 */
package org.jpedal.jbig2.mq;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jpedal.jbig2.Jbig2Exception;
import org.jpedal.jbig2.Jbig2Input;
import org.jpedal.jbig2.image.Bitmap;
import org.jpedal.jbig2.io.ByteSource;

public final class JbigStreamDecoder {

    /** The largest page, region or symbol accepted, in pixels (32 MB of bitmap). */
    static final long MAX_PIXELS = 1L << 28;

    private static final byte[] FILE_ID = {(byte) 0x97, 'J', 'B', '2', 0x0D, 0x0A, 0x1A, 0x0A};

    private byte[] data;
    /** By segment number: symbol lists, pattern arrays, Huffman tables and intermediate regions. */
    private final Map<Integer, Object> results = new HashMap<>();
    /** By symbol dictionary segment number: its generic and refinement statistics. */
    private final Map<Integer, ContextStore[]> dictionaryStats = new HashMap<>();
    private final Map<Integer, Page> pages = new LinkedHashMap<>();

    /** One segment header. */
    private record Segment(int number, int type, int page, int[] refs, int start, int length) {
    }

    public void setData(final byte[] data) {
        this.data = data;
    }

    /** Decodes the data set with setData, after the globals of input (when it has any). */
    public void decode(final Jbig2Input input) throws Jbig2Exception {
        results.clear();
        dictionaryStats.clear();
        pages.clear();
        try {
            if (input != null && input.getGlobals() != null) {
                readSegments(input.getGlobals(), false);
            }
            readSegments(data, true);
        } catch (final IndexOutOfBoundsException | NegativeArraySizeException | ClassCastException e) {
            throw new Jbig2Exception("Bad JBIG2 data: " + e);
        }
        if (pages.isEmpty()) {
            throw new Jbig2Exception("No page in the JBIG2 data");
        }
    }

    /** Page number (1 in PDF), or the first page decoded when there is no such page. */
    public Page getPage(final int number) {
        final Page page = pages.get(number);
        return page != null || pages.isEmpty() ? page : pages.values().iterator().next();
    }

    private void readSegments(final byte[] d, final boolean fileHeaderAllowed) throws Jbig2Exception {
        final ByteSource in = new ByteSource(d, 0, d.length);
        boolean randomAccess = false;
        if (fileHeaderAllowed && d.length > 12 && Arrays.equals(d, 0, 8, FILE_ID, 0, 8)) {
            in.setPosition(8);
            final int flags = in.readByte();
            randomAccess = (flags & 1) == 0;
            if ((flags & 2) == 0) {
                in.readInt(); // number of pages
            }
        }
        if (!randomAccess) {
            while (!in.atEnd()) {
                Segment s = readHeader(in);
                if (s.length == -1) {
                    s = new Segment(s.number, s.type, s.page, s.refs, s.start, unknownLength(d, s.start));
                }
                in.setPosition(s.start + s.length);
                if (!process(d, s)) {
                    return;
                }
            }
            return;
        }
        // random access: all the headers, then all the data in the same order
        final List<Segment> headers = new ArrayList<>();
        while (!in.atEnd()) {
            final Segment s = readHeader(in);
            headers.add(s);
            if (s.type == 51) {
                break;
            }
        }
        int start = in.getPosition();
        for (final Segment s : headers) {
            if (!process(d, new Segment(s.number, s.type, s.page, s.refs, start, s.length))) {
                return;
            }
            start += s.length;
        }
    }

    /** The segment header at in (7.2), taking its data to follow it. */
    private static Segment readHeader(final ByteSource in) throws Jbig2Exception {
        final int number = in.readInt();
        final int flags = in.readByte();
        int count = in.readByte();
        if (count >> 5 == 7) {
            in.setPosition(in.getPosition() - 1);
            count = in.readInt() & 0x1fffffff;
            if (count > in.remaining()) {
                throw new Jbig2Exception("Bad referred-to segment count");
            }
            in.setPosition(in.getPosition() + (count + 8) / 8); // the retention flags
        } else {
            count >>= 5;
            if (count > 4) {
                throw new Jbig2Exception("Bad referred-to segment count");
            }
        }
        final int[] refs = new int[count];
        for (int i = 0; i < count; i++) {
            refs[i] = Integer.compareUnsigned(number, 256) <= 0 ? in.readByte()
                    : Integer.compareUnsigned(number, 65536) <= 0 ? in.readShort() : in.readInt();
        }
        final int page = (flags & 0x40) != 0 ? in.readInt() : in.readByte();
        final int length = in.readInt();
        return new Segment(number, flags & 0x3f, page, refs, in.getPosition(), length);
    }

    /**
     * The length of an immediate generic region segment whose header gives none (7.2.7): its
     * data end with 0xFF 0xAC (arithmetic) or 0x00 0x00 (MMR) and a 4-byte row count.
     */
    private static int unknownLength(final byte[] d, final int start) throws Jbig2Exception {
        if (start + 18 > d.length) {
            throw new Jbig2Exception("Truncated generic region");
        }
        final boolean mmr = (d[start + 17] & 1) != 0;
        for (int i = start + 18; i + 5 < d.length; i++) {
            if (mmr ? d[i] == 0 && d[i + 1] == 0 : d[i] == (byte) 0xff && d[i + 1] == (byte) 0xac) {
                return i + 6 - start;
            }
        }
        throw new Jbig2Exception("No end to a generic region of unknown length");
    }

    /** Decodes segment s of d; false at the end of the file. */
    private boolean process(final byte[] d, final Segment s) throws Jbig2Exception {
        final ByteSource in = new ByteSource(d, s.start, s.start + s.length);
        switch (s.type) {
            case 0 -> readDictionary(in, s);
            case 4, 6, 7, 20, 22, 23, 36, 38, 39, 40, 42, 43 -> readRegion(d, in, s);
            case 16 -> results.put(s.number, HalftoneDecoder.readPatterns(in));
            case 48 -> {
                final int w = in.readInt();
                final int h = in.readInt();
                in.readInt(); // resolutions
                in.readInt();
                final int flags = in.readByte();
                if (w <= 0 || h == 0 || (h != -1 && (h < 0 || (long) w * h > MAX_PIXELS))) {
                    throw new Jbig2Exception("Bad page size " + w + " x " + h);
                }
                pages.put(s.page, new Page(w, h, (flags >> 2) & 1));
            }
            case 50 -> {
                final int row = in.readInt();
                if (row < 0 || (long) page(s).getWidth() * row > MAX_PIXELS) {
                    throw new Jbig2Exception("Bad end-of-stripe row " + row);
                }
                page(s).endStripe(row);
            }
            case 51 -> {
                return false;
            }
            case 53 -> results.put(s.number, HuffmanTable.read(in));
            default -> {
                // end of page (49), profiles, extensions and the rest: nothing to do
            }
        }
        return true;
    }

    private Page page(final Segment s) throws Jbig2Exception {
        final Page p = pages.get(s.page);
        if (p == null) {
            throw new Jbig2Exception("Segment " + s.number + " comes before its page");
        }
        return p;
    }

    private void readDictionary(final ByteSource in, final Segment s) throws Jbig2Exception {
        final List<Bitmap> input = new ArrayList<>();
        ContextStore[] stats = new ContextStore[2];
        for (final int ref : s.refs) {
            if (results.get(ref) instanceof List<?> symbols) {
                input.addAll(symbolList(symbols));
                stats = dictionaryStats.getOrDefault(ref, stats).clone();
            }
        }
        results.put(s.number, SymbolDecoder.readDictionary(in, input, tables(s).iterator(), stats));
        dictionaryStats.put(s.number, stats);
    }

    private void readRegion(final byte[] d, final ByteSource in, final Segment s) throws Jbig2Exception {
        final int w = in.readInt();
        int h = in.readInt();
        final int x = in.readInt();
        final int y = in.readInt();
        final int op = in.readByte() & 7;
        if (s.type >= 36 && s.type <= 39 && h == -1) {
            // unknown height: the row count ends the data
            h = new ByteSource(d, s.start + s.length - 4, s.start + s.length).readInt();
        }
        if (w < 0 || h < 0 || (long) w * h > MAX_PIXELS) {
            throw new Jbig2Exception("Bad region size " + w + " x " + h);
        }
        final Bitmap region;
        if (s.type <= 7) {
            final List<Bitmap> symbols = new ArrayList<>();
            for (final int ref : s.refs) {
                if (results.get(ref) instanceof List<?> list) {
                    symbols.addAll(symbolList(list));
                }
            }
            region = SymbolDecoder.readTextRegion(in, w, h, symbols, tables(s).iterator());
        } else if (s.type <= 23) {
            Bitmap[] patterns = null;
            for (final int ref : s.refs) {
                if (results.get(ref) instanceof Bitmap[] p) {
                    patterns = p;
                }
            }
            if (patterns == null) {
                throw new Jbig2Exception("Halftone region without patterns");
            }
            region = HalftoneDecoder.readHalftone(in, w, h, patterns);
        } else if (s.type <= 39) {
            final int flags = in.readByte();
            final int template = (flags >> 1) & 3;
            if ((flags & 1) != 0) {
                region = MmrDecoder.decode(in, w, h);
            } else {
                final int[] at = SymbolDecoder.readAt(in, template == 0 ? 4 : 1);
                final MqDecoder mq = new MqDecoder(in);
                mq.setContextA(template, null);
                mq.init();
                region = RegionDecoder.generic(mq, w, h, template, (flags & 8) != 0, at, null);
            }
        } else {
            final int flags = in.readByte();
            final int template = flags & 1;
            final int[] at = template == 0 ? SymbolDecoder.readAt(in, 2) : null;
            Bitmap reference = null;
            for (final int ref : s.refs) {
                if (results.get(ref) instanceof Bitmap b) {
                    reference = b;
                }
            }
            if (reference == null) {
                reference = page(s).getArea(x, y, w, h);
            }
            final MqDecoder mq = new MqDecoder(in);
            mq.setContextB(template, null);
            mq.init();
            region = RegionDecoder.refine(mq, w, h, template, reference, 0, 0, (flags & 2) != 0, at);
        }
        if ((s.type & 3) == 0) {
            results.put(s.number, region); // intermediate
        } else {
            page(s).combine(region, x, y, op);
        }
    }

    /** The user Huffman tables s refers to, in order. */
    private List<HuffmanTable> tables(final Segment s) {
        final List<HuffmanTable> tables = new ArrayList<>();
        for (final int ref : s.refs) {
            if (results.get(ref) instanceof HuffmanTable t) {
                tables.add(t);
            }
        }
        return tables;
    }

    @SuppressWarnings("unchecked")
    private static List<Bitmap> symbolList(final List<?> list) {
        return (List<Bitmap>) list;
    }
}
