/*
 * Reads a PDF file: its cross-reference data (classic tables with /Prev chains and incremental
 * updates, cross-reference streams with /W and /Index, hybrid files with /XRefStm, or a scan of
 * the file when those are broken), object streams, the trailer, the standard security handler,
 * and the page tree. Objects are read on demand into PageInfo objects; raw bytes, offsets and
 * lengths are available for the inspector's cross-reference views.
 */
package org.jpedal.reader;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.image.ImageUtils;
import org.jpedal.bytes.LogWriter;
import org.jpedal.bytes.PdfStringCodec;
import org.jpedal.bytes.StreamUtils;
import org.jpedal.io.filter.StreamFilters;
import org.jpedal.objects.PdfPageData;
import org.jpedal.objects.dictionary.PageInfo;
import org.jpedal.objects.dictionary.PdfArray;
import org.jpedal.pdf.crypto.Decryption;
import org.jpedal.pdf.parser.ByteScanner;
import org.jpedal.pdf.parser.ObjectDecoder;

public class PdfResolver {

    private static final int TYPE = 608780341;
    private static final int LENGTH = 1043816557;
    private static final int PREV = 541209926;
    private static final int XREF_STM = 910911090;
    private static final int SIZE = 590957109;
    private static final int INDEX = 1043608929;
    private static final int W = 39;
    private static final int N = 30;
    private static final int FIRST = 960643930;
    private static final int ROOT = 574570308;
    private static final int INFO = 423507519;
    private static final int ENCRYPT = 1113489015;
    private static final int ID = 6420;
    private static final int XREF = 673330486;
    private static final int METADATA = 1365674082;
    private static final int PAGES = 825701731;
    private static final int PAGE = 540096309;
    private static final int KIDS = 456733763;
    private static final int RESOURCES = 2004251818;
    private static final int MEDIA_BOX = 1313305473;
    private static final int CROP_BOX = 1076199815;
    private static final int ROTATE = 1144088180;
    private static final int CATALOG = 827289723;

    /** How far a wrong offset is searched around for the object or section it should point at. */
    private static final int SEARCH_WINDOW = 1024;

    private byte[] data;

    /** Cross-reference entries by object number: type (0 free, 1 in file, 2 in an object stream). */
    private byte[] types = new byte[0];
    /** Type 1: byte offset; type 2: number of the object stream. */
    private long[] offsets = new long[0];
    /** Type 1: generation; type 2: index in the object stream. */
    private int[] generations = new int[0];
    private boolean[] known = new boolean[0];
    private boolean[] checked = new boolean[0];
    private int size;

    private final List<PageInfo> trailers = new ArrayList<>();
    private final List<PageInfo> xrefObjects = new ArrayList<>();
    private final List<String> xrefStreams = new ArrayList<>();
    /** Offsets of the cross-reference sections, which end the object before them. */
    private final List<Long> sectionOffsets = new ArrayList<>();
    private long[] sortedOffsets;

    /** Decoded object streams: the object numbers and the bytes of each object. */
    private final Map<Integer, int[]> streamNumbers = new HashMap<>();
    private final Map<Integer, byte[][]> streamObjects = new HashMap<>();

    private Decryption decryption;
    private List<PageInfo> pages;
    private PdfPageData pageData;

    /**
     * Reads the cross-reference data, trailer and decryption of file. Throws an IOException for
     * an unreadable file, a file that is not a PDF, or an encrypted file whose user password is
     * not empty.
     */
    public PdfResolver(final File file) throws IOException {
        data = Files.readAllBytes(file.toPath());
        if (indexOf("%PDF-", 0, Math.min(data.length, 1024)) < 0 && indexOf("obj", 0, Math.min(data.length, 4096)) < 0) {
            throw new IOException(file.getName() + " is not a PDF file");
        }
        boolean ok;
        try {
            ok = readCrossReferences();
        } catch (final RuntimeException e) {
            LogWriter.logWarning("Damaged cross-reference data: " + e.getMessage());
            ok = false;
        }
        if (!ok || trailerValue(ROOT) == null) {
            reconstruct();
        }
        if (trailerValue(ROOT) == null) {
            throw new IOException(file.getName() + ": no document catalog (/Root) found");
        }
        setUpDecryption();
    }

    /** Releases the file data. */
    public void close() {
        data = new byte[0];
        streamObjects.clear();
        streamNumbers.clear();
        pages = null;
    }

    // ------------------------------------------------------------------ cross-reference data

    private boolean readCrossReferences() {
        final int startxref = lastIndexOf("startxref", data.length);
        if (startxref < 0) {
            return false;
        }
        final int numStart = ByteScanner.skipSpaces(data, startxref + 9);
        long offset = parseLong(numStart);
        final Set<Long> visited = new HashSet<>();
        boolean first = true;
        while (offset >= 0 && visited.add(offset)) {
            final int pos = locateSection(offset);
            if (pos < 0) {
                return !first;
            }
            final PageInfo trailer;
            if (ByteScanner.startsWith(data, pos, "xref")) {
                sectionOffsets.add((long) pos);
                final Set<Integer> freed = new HashSet<>();
                trailer = readTable(pos + 4, freed);
                if (trailer == null) {
                    return !first;
                }
                final long xrefStm = trailer.getRawValue(XREF_STM) == null ? -1 : trailer.getLong(XREF_STM);
                if (xrefStm > 0) {
                    final int streamPos = locateSection(xrefStm);
                    if (streamPos >= 0 && !ByteScanner.startsWith(data, streamPos, "xref")) {
                        readXRefStream(streamPos, freed);
                    }
                }
            } else {
                trailer = readXRefStream(pos, new HashSet<>());
                if (trailer == null) {
                    return !first;
                }
            }
            trailers.add(trailer);
            first = false;
            offset = trailer.getRawValue(PREV) == null ? -1 : trailer.getLong(PREV);
        }
        return true;
    }

    /** The position of the "xref" keyword or "N G obj" header at or near offset, or -1. */
    private int locateSection(final long offset) {
        if (offset < 0 || offset >= data.length) {
            return offset >= data.length ? findNear((int) Math.max(0, data.length - SEARCH_WINDOW)) : -1;
        }
        final int pos = ByteScanner.skipSpaces(data, (int) offset);
        if (ByteScanner.startsWith(data, pos, "xref") || parseHeader(pos) != null) {
            return pos;
        }
        return findNear((int) offset);
    }

    /** The nearest "xref" keyword or object header within the search window around pos. */
    private int findNear(final int pos) {
        for (int delta = 1; delta < SEARCH_WINDOW; delta++) {
            for (final int p : new int[]{pos - delta, pos + delta}) {
                if (p >= 0 && p < data.length && (p == 0 || ByteScanner.isWhitespace(data[p - 1]))
                        && (ByteScanner.startsWith(data, p, "xref") || parseHeader(p) != null)) {
                    return p;
                }
            }
        }
        return -1;
    }

    /** Reads the subsections of a classic table from pos, then its trailer. */
    private PageInfo readTable(int pos, final Set<Integer> freed) {
        while (true) {
            pos = ByteScanner.skipSpaces(data, pos);
            if (pos >= data.length) {
                return null;
            }
            if (ByteScanner.startsWith(data, pos, "trailer")) {
                final PageInfo trailer = new PageInfo("0 0 R");
                trailer.setResolver(this);
                ObjectDecoder.findDictionaryEnd(trailer, pos + 7, data, 0, this);
                return trailer;
            }
            if (!ByteScanner.isDigit(data[pos])) {
                return null;
            }
            final int firstEnd = ByteScanner.findTokenEnd(data, pos);
            final int first = StreamUtils.parseInt(pos, firstEnd, data);
            pos = ByteScanner.skipSpaces(data, firstEnd);
            final int countEnd = ByteScanner.findTokenEnd(data, pos);
            final int count = StreamUtils.parseInt(pos, countEnd, data);
            pos = countEnd;
            for (int i = 0; i < count; i++) {
                pos = ByteScanner.skipSpaces(data, pos);
                final int offsetEnd = ByteScanner.findTokenEnd(data, pos);
                final long entryOffset = parseLong(pos);
                pos = ByteScanner.skipSpaces(data, offsetEnd);
                final int genEnd = ByteScanner.findTokenEnd(data, pos);
                final int gen = StreamUtils.parseInt(pos, genEnd, data);
                pos = ByteScanner.skipSpaces(data, genEnd);
                if (pos >= data.length) {
                    return null;
                }
                final byte kind = data[pos];
                pos++;
                final int num = first + i;
                if (kind == 'n') {
                    setEntry(num, 1, entryOffset, gen, freed);
                } else if (kind == 'f') {
                    if (setEntry(num, 0, 0, gen, freed)) {
                        freed.add(num);
                    }
                } else {
                    return null;
                }
            }
        }
    }

    /**
     * Reads the cross-reference stream whose object header is at pos; returns its dictionary (the
     * trailer of that section) or null.
     */
    private PageInfo readXRefStream(final int pos, final Set<Integer> freed) {
        final int[] header = parseHeader(pos);
        if (header == null) {
            return null;
        }
        final PageInfo xref = ImageUtils.createPageInfo(XREF, header[0] + " " + header[1] + " R", -1, -1);
        xref.setObjectType(XREF);
        parseObjectAt(xref, header[2], data, false);
        if (xref.getConstant(TYPE) != XREF) {
            return null;
        }
        final byte[] raw = xref.getRawStream();
        final byte[] decoded = raw == null ? new byte[0] : StreamFilters.decode(raw, xref, this);
        xref.setBytes(decoded);
        xrefObjects.add(xref);
        xrefStreams.add(xref.getObjectRef());
        sectionOffsets.add((long) pos);

        final int[] w = xref.getIntArray(W);
        if (w == null || w.length < 3) {
            return xref;
        }
        int[] index = xref.getIntArray(INDEX);
        if (index == null || index.length < 2) {
            index = new int[]{0, Math.max(0, xref.getInt(SIZE))};
        }
        final int rowLength = w[0] + w[1] + w[2];
        int row = 0;
        for (int i = 0; i + 1 < index.length; i += 2) {
            for (int j = 0; j < index[i + 1]; j++, row++) {
                final int p = row * rowLength;
                if (rowLength == 0 || p + rowLength > decoded.length) {
                    return xref;
                }
                final int type = w[0] == 0 ? 1 : (int) field(decoded, p, w[0]);
                final long f2 = field(decoded, p + w[0], w[1]);
                final long f3 = field(decoded, p + w[0] + w[1], w[2]);
                final int num = index[i] + j;
                if (type == 1 || type == 2) {
                    setEntry(num, type, f2, (int) f3, freed);
                } else if (type == 0) {
                    setEntry(num, 0, 0, (int) f3, freed);
                }
            }
        }
        return xref;
    }

    private static long field(final byte[] bytes, final int pos, final int width) {
        long value = 0;
        for (int i = 0; i < width; i++) {
            value = (value << 8) | (bytes[pos + i] & 255);
        }
        return value;
    }

    /**
     * Records an entry unless a newer section already gave one (entries freed by the table of the
     * same hybrid section may still be given by its /XRefStm). Returns whether it was recorded.
     */
    private boolean setEntry(final int num, final int type, final long offset, final int gen, final Set<Integer> freed) {
        if (num < 0 || num > 10_000_000) {
            return false;
        }
        ensureCapacity(num + 1);
        if (known[num] && !(freed.contains(num) && types[num] == 0)) {
            return false;
        }
        known[num] = true;
        types[num] = (byte) type;
        offsets[num] = offset;
        generations[num] = gen;
        size = Math.max(size, num + 1);
        return true;
    }

    private void ensureCapacity(final int count) {
        if (count > types.length) {
            final int length = Math.max(count, types.length * 2);
            types = Arrays.copyOf(types, length);
            offsets = Arrays.copyOf(offsets, length);
            generations = Arrays.copyOf(generations, length);
            known = Arrays.copyOf(known, length);
            checked = Arrays.copyOf(checked, length);
        }
    }

    /** Rebuilds the entries by scanning the file for object headers and trailers. */
    private void reconstruct() {
        LogWriter.logWarning("Rebuilding the cross-reference data by scanning the file");
        trailers.clear();
        Arrays.fill(known, false);
        Arrays.fill(types, (byte) 0);
        int pos = 0;
        while ((pos = indexOf("obj", pos, data.length)) >= 0) {
            int start = pos - 1;
            while (start >= 0 && ByteScanner.isWhitespace(data[start])) {
                start--;
            }
            while (start >= 0 && ByteScanner.isDigit(data[start])) {
                start--;
            }
            while (start >= 0 && ByteScanner.isWhitespace(data[start])) {
                start--;
            }
            while (start >= 0 && ByteScanner.isDigit(data[start])) {
                start--;
            }
            start++;
            final int[] header = parseHeader(start);
            if (header != null && header[2] == pos + 3 && (start == 0 || !ByteScanner.isDigit(data[start - 1]))) {
                ensureCapacity(header[0] + 1);
                // later copies of an object (incremental updates) replace earlier ones
                known[header[0]] = true;
                types[header[0]] = 1;
                offsets[header[0]] = start;
                generations[header[0]] = header[1];
                checked[header[0]] = true;
                size = Math.max(size, header[0] + 1);
            }
            pos += 3;
        }
        int trailerPos = data.length;
        while ((trailerPos = lastIndexOf("trailer", trailerPos)) >= 0) {
            final PageInfo trailer = new PageInfo("0 0 R");
            trailer.setResolver(this);
            ObjectDecoder.findDictionaryEnd(trailer, trailerPos + 7, data, 0, this);
            if (trailer.getRawValue(ROOT) != null) {
                trailers.add(trailer);
                break;
            }
        }
        // object streams and cross-reference streams
        for (int num = 0; num < size; num++) {
            if (types[num] != 1) {
                continue;
            }
            final int[] header = parseHeader((int) offsets[num]);
            final PageInfo obj = new PageInfo(num + " " + header[1] + " R");
            parseObjectAt(obj, header[2], data, true);
            final int type = obj.getConstant(TYPE);
            if (type == XREF && trailers.isEmpty()) {
                trailers.add(obj);
            } else if (type == 975397743) {
                final int[] numbers = objectStreamNumbers(num);
                for (int i = 0; numbers != null && i < numbers.length; i++) {
                    if (numbers[i] < types.length && !known[numbers[i]] || numbers[i] >= types.length) {
                        setEntry(numbers[i], 2, num, i, new HashSet<>());
                    }
                }
            } else if (type == CATALOG && trailers.isEmpty()) {
                final PageInfo trailer = new PageInfo("0 0 R");
                trailer.setRawValue(ROOT, "Root", (num + " " + header[1] + " R").getBytes(StandardCharsets.ISO_8859_1));
                trailers.add(trailer);
            }
        }
        sortedOffsets = null;
    }

    /** The value of key in the newest trailer that has it. */
    private byte[] trailerValue(final int key) {
        final PageInfo trailer = trailerWith(key);
        return trailer == null ? null : trailer.getRawValue(key);
    }

    private PageInfo trailerWith(final int key) {
        for (final PageInfo trailer : trailers) {
            if (trailer.getRawValue(key) != null) {
                return trailer;
            }
        }
        return null;
    }

    private void setUpDecryption() throws IOException {
        final PageInfo trailer = trailerWith(ENCRYPT);
        if (trailer == null) {
            return;
        }
        final byte[] value = trailer.getRawValue(ENCRYPT);
        final PageInfo encrypt;
        if (ByteScanner.isRef(value, 0)) {
            encrypt = new PageInfo(text(value));
            encrypt.setObjectType(ENCRYPT);
            readObject(encrypt);
        } else {
            encrypt = trailer.getDict(ENCRYPT);
        }
        if (encrypt == null || encrypt.getStatus() != PageInfo.STATUS_DICTIONARY) {
            throw new IOException("The encryption dictionary cannot be read");
        }
        byte[] id0 = new byte[0];
        final PageInfo idTrailer = trailerWith(ID);
        final PdfArray ids = idTrailer == null ? null : idTrailer.getArray(ID);
        if (ids != null && ids.hasMoreTokens()) {
            final byte[] first = ids.getNextValueAsBytes(true);
            if (first.length > 0 && (first[0] == '(' || first[0] == '<')) {
                id0 = PageInfo.decodeString(first);
            }
        }
        decryption = new Decryption(encrypt, id0);
    }

    // ------------------------------------------------------------------ object locations

    /** The number of object entries (the trailer /Size, or more when the entries go further). */
    public int getObjectCount() {
        final byte[] sizeValue = trailerValue(SIZE);
        final int trailerSize = sizeValue == null ? 0 : StreamUtils.parseInt(0, sizeValue.length, sizeValue);
        return Math.max(size, trailerSize);
    }

    /** Byte offset of the "N G obj" header of object objNum; 0 for free or compressed objects. */
    public long getOffset(final int objNum) {
        return locate(objNum);
    }

    /** Offset of object num in the file (checked, and corrected if the entry is a little off). */
    private long locate(final int num) {
        if (num < 0 || num >= size || types[num] != 1) {
            return 0;
        }
        if (!checked[num]) {
            checked[num] = true;
            final long offset = offsets[num];
            final int[] header = offset < data.length ? parseHeader(ByteScanner.skipSpaces(data, (int) offset)) : null;
            if (header != null && header[0] == num) {
                offsets[num] = ByteScanner.skipSpaces(data, (int) offset);
            } else {
                final long found = findHeader(num, (int) Math.min(offset, data.length));
                if (found >= 0) {
                    offsets[num] = found;
                    sortedOffsets = null;
                } else {
                    LogWriter.logWarning("Object " + num + " not found at offset " + offset);
                }
            }
        }
        return offsets[num];
    }

    /** The header of object num near pos, else its last header anywhere in the file; -1 if none. */
    private long findHeader(final int num, final int pos) {
        for (int delta = 0; delta < SEARCH_WINDOW; delta++) {
            for (final int p : new int[]{pos - delta, pos + delta}) {
                if (p >= 0 && p < data.length && (p == 0 || !ByteScanner.isDigit(data[p - 1]))) {
                    final int[] header = parseHeader(p);
                    if (header != null && header[0] == num) {
                        return p;
                    }
                }
            }
        }
        final byte[] pattern = (num + " ").getBytes(StandardCharsets.ISO_8859_1);
        long last = -1;
        for (int p = 0; p + pattern.length < data.length; p++) {
            if (data[p] == pattern[0] && (p == 0 || !ByteScanner.isDigit(data[p - 1])) && ByteScanner.startsWith(data, p, num + " ")) {
                final int[] header = parseHeader(p);
                if (header != null && header[0] == num) {
                    last = p;
                }
            }
        }
        return last;
    }

    /** For "N G obj" at pos: {N, G, index just past "obj"}, else null. */
    private int[] parseHeader(final int pos) {
        if (pos < 0 || pos >= data.length || !ByteScanner.isDigit(data[pos])) {
            return null;
        }
        int p = pos;
        long num = 0;
        while (p < data.length && ByteScanner.isDigit(data[p])) {
            num = num * 10 + data[p++] - '0';
        }
        if (p >= data.length || !ByteScanner.isWhitespace(data[p]) || num > Integer.MAX_VALUE) {
            return null;
        }
        p = ByteScanner.skipSpaces(data, p);
        final int genStart = p;
        int gen = 0;
        while (p < data.length && ByteScanner.isDigit(data[p])) {
            gen = gen * 10 + data[p++] - '0';
        }
        if (p == genStart) {
            return null;
        }
        p = ByteScanner.skipSpaces(data, p);
        if (!ByteScanner.startsWith(data, p, "obj")) {
            return null;
        }
        return new int[]{(int) num, gen, p + 3};
    }

    /**
     * Byte count from the offset of object objNum through its "endobj"; 0 for objects that are
     * not at a file offset (free or compressed), -1 when unknown.
     */
    public int getObjectLength(final int objNum) {
        if (objNum < 0 || objNum >= size || types[objNum] != 1) {
            return 0;
        }
        final long offset = locate(objNum);
        if (offset <= 0 && parseHeader((int) offset) == null) {
            return -1;
        }
        final long next = nextBoundary(offset);
        // the first endobj after the stream data, if any: a superseded object may lie before next
        final int endstream = indexOf("endstream", (int) offset, (int) next);
        final int endobj = indexOf("endobj", endstream < 0 ? (int) offset : endstream, (int) next);
        if (endobj >= 0) {
            return endobj + 6 - (int) offset;
        }
        return (int) (next - offset);
    }

    /** The smallest object or section offset after offset, or the file length. */
    private long nextBoundary(final long offset) {
        if (sortedOffsets == null) {
            final long[] all = new long[size + sectionOffsets.size()];
            int count = 0;
            for (int i = 0; i < size; i++) {
                if (types[i] == 1) {
                    all[count++] = locate(i);
                }
            }
            for (final long section : sectionOffsets) {
                all[count++] = section;
            }
            sortedOffsets = Arrays.copyOf(all, count);
            Arrays.sort(sortedOffsets);
        }
        int index = Arrays.binarySearch(sortedOffsets, offset + 1);
        if (index < 0) {
            index = -index - 1;
        }
        return index < sortedOffsets.length ? sortedOffsets[index] : data.length;
    }

    /** The object stream holding object objStm's entry index: that object's own number. */
    public int getCompressedObjectNumber(final int objStm, final int index) {
        final int[] numbers = objectStreamNumbers(objStm);
        if (numbers == null || index < 0 || index >= numbers.length) {
            return -1;
        }
        return numbers[index];
    }

    // ------------------------------------------------------------------ raw bytes

    /** Undecoded file bytes from offset; shorter (or empty) where the file ends first. */
    public byte[] readBytes(final long offset, final int len) {
        if (offset < 0 || offset >= data.length || len <= 0) {
            return new byte[0];
        }
        return Arrays.copyOfRange(data, (int) offset, (int) Math.min(data.length, offset + len));
    }

    /**
     * The bytes of the object ref as written: from its "N G obj" header through "endobj" for an
     * object in the file; for an object in an object stream its value wrapped in a header and
     * "endobj". Null when the object does not exist.
     */
    public byte[] readObjectData(final String ref) {
        final int[] numbers = refNumbers(ref);
        final int num = numbers[0];
        if (num < 0 || num >= size) {
            return null;
        }
        if (types[num] == 1) {
            final int length = getObjectLength(num);
            return length <= 0 ? null : readBytes(locate(num), length);
        }
        if (types[num] == 2) {
            final byte[] value = compressedObject(num);
            if (value == null) {
                return null;
            }
            final byte[] head = (num + " 0 obj\n").getBytes(StandardCharsets.ISO_8859_1);
            final byte[] tail = "\nendobj".getBytes(StandardCharsets.ISO_8859_1);
            final byte[] all = new byte[head.length + value.length + tail.length];
            System.arraycopy(head, 0, all, 0, head.length);
            System.arraycopy(value, 0, all, head.length, value.length);
            System.arraycopy(tail, 0, all, head.length + value.length, tail.length);
            return all;
        }
        return null;
    }

    /** readObjectData for object objNum, generation gen (the offset is found from the entries). */
    public byte[] readObjectData(final PageInfo obj, final long offset, final int objNum, final int gen) {
        return readObjectData(objNum + " " + gen + " R");
    }

    /**
     * The body of the object ref: the bytes after its "N G obj" header, through "endobj" (an
     * object in an object stream has only its value). Null when it does not exist.
     */
    public byte[] getObjectBytes(final String ref) {
        final int num = refNumbers(ref)[0];
        if (num < 0 || num >= size) {
            return null;
        }
        if (types[num] == 2) {
            return compressedObject(num);
        }
        if (types[num] != 1) {
            return null;
        }
        final long offset = locate(num);
        final int[] header = parseHeader((int) offset);
        final int length = getObjectLength(num);
        if (header == null || length <= 0) {
            return null;
        }
        return Arrays.copyOfRange(data, header[2], (int) Math.min(data.length, offset + length));
    }

    /** The /Type value of the object ref as name bytes (e.g. "/Page"), or null. */
    public byte[] lookupObjectBytes(final String ref) {
        final PageInfo obj = new PageInfo(ref);
        readObject(obj, false);
        final byte[] type = obj.getStatus() == PageInfo.STATUS_DICTIONARY ? obj.getRawValue(TYPE) : null;
        return type != null && type.length > 1 && type[0] == '/' ? type : null;
    }

    // ------------------------------------------------------------------ objects

    /**
     * Fills obj: parses the data given to its setUnresolvedData, else reads the object its ref
     * names. Sets its status (missing, dictionary or other value), its raw stream, and its
     * object type from /Type when none was set.
     */
    public void readObject(final PageInfo obj) {
        readObject(obj, true);
    }

    /** readObject; withStream false skips copying the stream data (for a look at the dictionary). */
    private void readObject(final PageInfo obj, final boolean withStream) {
        obj.setResolver(this);
        final byte[] pending = obj.takeUnresolvedData();
        if (pending != null) {
            final int start = ByteScanner.skipSpaces(pending, 0);
            if (ByteScanner.isInlineObject(pending, start)) {
                parseObjectAt(obj, start, pending, false);
            } else {
                ObjectDecoder.readEntries(obj, start, pending, pending.length, this);
            }
            return;
        }
        final int num = refNumbers(obj.getObjectRef())[0];
        if (num < 0 || num >= size || types[num] == 0) {
            obj.setStatus(PageInfo.STATUS_MISSING);
            return;
        }
        if (types[num] == 2) {
            final byte[] value = compressedObject(num);
            if (value == null) {
                obj.setStatus(PageInfo.STATUS_MISSING);
                return;
            }
            obj.setCompressedStream(true);
            parseObjectAt(obj, 0, value, true);
            return;
        }
        final int[] header = parseHeader((int) locate(num));
        if (header == null) {
            obj.setStatus(PageInfo.STATUS_MISSING);
            return;
        }
        parseObjectAt(obj, header[2], data, !withStream);
    }

    /** Reads obj (resolve and readObject are one operation: indirect values resolve on use). */
    public void resolve(final PageInfo obj) {
        readObject(obj);
    }

    /**
     * Parses the object value at buffer[pos] into obj, with its stream unless noStream is set
     * (objects from object streams have none).
     */
    private void parseObjectAt(final PageInfo obj, final int pos, final byte[] buffer, final boolean noStream) {
        obj.setResolver(this);
        final int start = ByteScanner.skipSpaces(buffer, pos);
        if (!ByteScanner.isInlineObject(buffer, start)) {
            obj.setStatus(PageInfo.STATUS_VALUE);
            return;
        }
        obj.setStatus(PageInfo.STATUS_DICTIONARY);
        final int end = ObjectDecoder.findDictionaryEnd(obj, start, buffer, 0, this);
        if (obj.getObjectType() == -1 && obj.getConstant(TYPE) != -1) {
            obj.setObjectType(obj.getConstant(TYPE));
        }
        if (noStream) {
            return;
        }
        int p = ByteScanner.skipSpaces(buffer, end);
        if (!ByteScanner.startsWith(buffer, p, "stream")) {
            return;
        }
        p += 6;
        if (p < buffer.length && buffer[p] == '\r') {
            p++;
        }
        if (p < buffer.length && buffer[p] == '\n') {
            p++;
        }
        obj.setRawStream(Arrays.copyOfRange(buffer, p, streamEnd(obj, buffer, p)));
    }

    /** End of the stream data starting at start: by /Length when "endstream" follows it, else by search. */
    private int streamEnd(final PageInfo obj, final byte[] buffer, final int start) {
        final int length = obj.getInt(LENGTH);
        if (length >= 0 && start + (long) length <= buffer.length) {
            final int after = ByteScanner.skipSpaces(buffer, start + length);
            if (ByteScanner.startsWith(buffer, after, "endstream") || after >= buffer.length) {
                return start + length;
            }
        }
        final int endstream = indexOf(buffer, "endstream", start, buffer.length);
        if (endstream < 0) {
            return length >= 0 ? (int) Math.min(buffer.length, start + (long) length) : buffer.length;
        }
        int end = endstream;
        if (end > start && buffer[end - 1] == '\n') {
            end--;
        }
        if (end > start && buffer[end - 1] == '\r') {
            end--;
        }
        return end;
    }

    /**
     * The stream of obj, decrypted and, when decompress is set, with its non-image filters
     * undone. isMetadata marks a metadata stream (left as it is when /EncryptMetadata is false);
     * objectKey is the key input from obj.getObjectKey (its ref when null). Null without a stream.
     * cache and keepRaw are not used: streams are decoded from the file data on each call.
     */
    public byte[] readStream(final PageInfo obj, final boolean cache, final boolean decompress, final boolean keepRaw,
                             final boolean isMetadata, final Object objectKey, final Object extra) {
        byte[] stream = obj.getRawStream();
        if (stream == null) {
            // not read yet (or no stream): read it by its ref
            readObject(obj);
            stream = obj.getRawStream();
            if (stream == null) {
                return null;
            }
        }
        if (decryption != null && obj.getConstant(TYPE) != XREF && !hasIdentityCryptFilter(obj)) {
            final String ref = objectKey != null ? objectKey.toString() : obj.getObjectRef();
            stream = decryption.decryptStream(stream, ref, isMetadata || obj.getConstant(TYPE) == METADATA);
        }
        if (decompress) {
            stream = StreamFilters.decode(stream, obj, this);
        }
        return stream;
    }

    /** True when the stream's own filters include /Crypt (only /Identity is defined for streams). */
    private static boolean hasIdentityCryptFilter(final PageInfo obj) {
        return StreamFilters.getFilters(obj).contains("Crypt");
    }

    /** The decoded bytes of the value of compressed object num, or null. */
    private byte[] compressedObject(final int num) {
        final int objStm = (int) offsets[num];
        final int index = generations[num];
        final int[] numbers = objectStreamNumbers(objStm);
        if (numbers == null) {
            return null;
        }
        final byte[][] objects = streamObjects.get(objStm);
        if (index < numbers.length && numbers[index] == num) {
            return objects[index];
        }
        for (int i = 0; i < numbers.length; i++) {
            if (numbers[i] == num) {
                return objects[i];
            }
        }
        return null;
    }

    /** Decodes object stream objStm (once) and returns the numbers of its objects, or null. */
    private int[] objectStreamNumbers(final int objStm) {
        int[] numbers = streamNumbers.get(objStm);
        if (numbers != null || streamNumbers.containsKey(objStm)) {
            return numbers;
        }
        streamNumbers.put(objStm, null);
        final PageInfo stream = new PageInfo(objStm + " 0 R");
        if (objStm < size && types[objStm] == 1) {
            final int[] header = parseHeader((int) locate(objStm));
            if (header != null) {
                parseObjectAt(stream, header[2], data, false);
            }
        }
        if (stream.getRawStream() == null) {
            return null;
        }
        final byte[] decoded = readStream(stream, false, true, false, false, stream.getObjectRef(), null);
        final int count = stream.getInt(N);
        final int first = stream.getInt(FIRST);
        if (decoded == null || count <= 0 || first < 0) {
            return null;
        }
        numbers = new int[count];
        final int[] starts = new int[count];
        int p = 0;
        for (int i = 0; i < count; i++) {
            p = ByteScanner.skipSpaces(decoded, p);
            int end = ByteScanner.findTokenEnd(decoded, p);
            numbers[i] = StreamUtils.parseInt(p, end, decoded);
            p = ByteScanner.skipSpaces(decoded, end);
            end = ByteScanner.findTokenEnd(decoded, p);
            starts[i] = first + StreamUtils.parseInt(p, end, decoded);
            p = end;
        }
        final byte[][] objects = new byte[count][];
        for (int i = 0; i < count; i++) {
            final int start = Math.min(starts[i], decoded.length);
            final int end = i + 1 < count ? Math.min(Math.max(start, starts[i + 1]), decoded.length) : decoded.length;
            objects[i] = Arrays.copyOfRange(decoded, start, end);
        }
        streamNumbers.put(objStm, numbers);
        streamObjects.put(objStm, objects);
        return numbers;
    }

    // ------------------------------------------------------------------ document level

    /** The cross-reference stream refs ("N G R"); empty when the file uses classic tables only. */
    public List<?> getXRefStreams() {
        return xrefStreams;
    }

    /** The cross-reference stream objects, each with its decoded stream in getBytes. */
    public List<PageInfo> getXRefObjects() {
        return xrefObjects;
    }

    /** The document information dictionary, or null. */
    public PageInfo getInfoObject() {
        final byte[] ref = trailerValue(INFO);
        if (ref == null || !ByteScanner.isRef(ref, 0)) {
            return null;
        }
        final PageInfo info = ImageUtils.createPageInfo(INFO, text(ref), -1, -1);
        info.setObjectType(INFO);
        readObject(info);
        return info.getStatus() == PageInfo.STATUS_DICTIONARY ? info : null;
    }

    /** The document catalog. */
    public PageInfo getRootObject() {
        final PageInfo root = ImageUtils.createPageInfo(ROOT, text(trailerValue(ROOT)), -1, -1);
        readObject(root);
        return root;
    }

    /** The decryption handler, or null for an unencrypted file. */
    public Decryption getDecryption() {
        return decryption;
    }

    public int getPageCount() {
        return pages().size();
    }

    /**
     * Page dictionary of page (1-based), with /Resources, /MediaBox, /CropBox and /Rotate
     * inherited from the page tree where the page has none. Null for a page number out of range.
     */
    public PageInfo getPage(final int page) {
        final List<PageInfo> all = pages();
        return page >= 1 && page <= all.size() ? all.get(page - 1) : null;
    }

    /** Page sizes and rotations of every page. */
    public PdfPageData getPdfPageData() {
        if (pageData == null) {
            final List<PageInfo> all = pages();
            final float[][] mediaBoxes = new float[all.size()][];
            final float[][] cropBoxes = new float[all.size()][];
            final int[] rotations = new int[all.size()];
            for (int i = 0; i < all.size(); i++) {
                final PageInfo page = all.get(i);
                float[] media = page.getFloatArray(MEDIA_BOX);
                if (media == null || media.length < 4) {
                    media = new float[]{0, 0, 612, 792};
                }
                float[] crop = page.getFloatArray(CROP_BOX);
                if (crop == null || crop.length < 4) {
                    crop = media;
                }
                mediaBoxes[i] = normalise(media);
                cropBoxes[i] = normalise(crop);
                final int rotate = page.getRawValue(ROTATE) == null ? 0 : page.getInt(ROTATE);
                rotations[i] = ((rotate % 360) + 360) % 360;
            }
            pageData = new org.jpedal.n.g(mediaBoxes, cropBoxes, rotations);
        }
        return pageData;
    }

    private static float[] normalise(final float[] box) {
        return new float[]{Math.min(box[0], box[2]), Math.min(box[1], box[3]), Math.max(box[0], box[2]), Math.max(box[1], box[3])};
    }

    private List<PageInfo> pages() {
        if (pages == null) {
            pages = new ArrayList<>();
            final PageInfo root = getRootObject();
            final PageInfo tree = root.getDict(PAGES);
            if (tree != null) {
                collectPages(tree, new HashMap<>(), new HashSet<>(), 0);
            }
        }
        return pages;
    }

    /** Adds the leaf pages under node in order, carrying the inheritable values down. */
    private void collectPages(final PageInfo node, final Map<Integer, PageInfo> inherited, final Set<String> seen, final int depth) {
        if (!seen.add(node.getObjectRef()) || depth > 64) {
            return;
        }
        final Map<Integer, PageInfo> carried = new HashMap<>(inherited);
        for (final int key : new int[]{RESOURCES, MEDIA_BOX, CROP_BOX, ROTATE}) {
            if (node.getRawValue(key) != null) {
                carried.put(key, node);
            }
        }
        final PdfArray kids = node.getArray(KIDS);
        if (kids == null) {
            // a leaf (also when a /Pages node lacks /Kids)
            node.setObjectType(PAGE);
            for (final Map.Entry<Integer, PageInfo> entry : carried.entrySet()) {
                final int key = entry.getKey();
                final PageInfo from = entry.getValue();
                if (from != node) {
                    final String name = key == RESOURCES ? "Resources" : key == MEDIA_BOX ? "MediaBox" : key == CROP_BOX ? "CropBox" : "Rotate";
                    node.setRawValue(key, name, from.getRawValue(key));
                    if (key == RESOURCES && from.getDict(key) != null && !ByteScanner.isRef(from.getRawValue(key), 0)) {
                        node.setDict(key, from.getDict(key));
                    }
                }
            }
            pages.add(node);
            return;
        }
        while (kids.hasMoreTokens()) {
            final byte[] kid = kids.getNextValueAsBytes(true);
            if (!ByteScanner.isRef(kid, 0)) {
                continue;
            }
            final PageInfo child = ImageUtils.createPageInfo(KIDS, text(kid), PAGES, -1);
            readObject(child);
            if (child.getStatus() == PageInfo.STATUS_DICTIONARY) {
                collectPages(child, carried, seen, depth + 1);
            }
        }
    }

    // ------------------------------------------------------------------ helpers

    private static int[] refNumbers(final String ref) {
        if (ref == null) {
            return new int[]{-1, 0};
        }
        final byte[] bytes = ref.getBytes(StandardCharsets.ISO_8859_1);
        final int pos = ByteScanner.skipSpaces(bytes, 0);
        if (pos >= bytes.length || !ByteScanner.isDigit(bytes[pos])) {
            return new int[]{-1, 0};
        }
        return ByteScanner.readObjectRef(bytes, pos);
    }

    private static String text(final byte[] value) {
        return new String(value, StandardCharsets.ISO_8859_1).trim();
    }

    private long parseLong(final int pos) {
        long value = 0;
        int p = pos;
        while (p < data.length && ByteScanner.isDigit(data[p])) {
            value = value * 10 + data[p++] - '0';
        }
        return p == pos ? -1 : value;
    }

    private int indexOf(final String text, final int from, final int to) {
        return indexOf(data, text, from, to);
    }

    private static int indexOf(final byte[] buffer, final String text, final int from, final int to) {
        return PdfStringCodec.indexOf(buffer, text.getBytes(StandardCharsets.ISO_8859_1), from, to);
    }

    /** Last occurrence of text ending at or before index before. */
    private int lastIndexOf(final String text, final int before) {
        for (int i = Math.min(before, data.length) - text.length(); i >= 0; i--) {
            if (data[i] == text.charAt(0) && ByteScanner.startsWith(data, i, text)) {
                return i;
            }
        }
        return -1;
    }
}
