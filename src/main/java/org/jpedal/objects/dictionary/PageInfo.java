/*
 * A PDF object: usually a dictionary (with its stream, if any), read from the file by its
 * "N G R" reference or parsed inline inside another object. Entries are held as the raw bytes of
 * their values and read through typed getters keyed by the key hash (ObjectUtils.getIntKey).
 * Child dictionaries are created through ImageUtils.createPageInfo, so each is the per-type class
 * for its key. Keys with a declared Java field of the same name (only structural keys whose
 * values the inspector expands) keep their resolved value in that field; all other keys are
 * listed by getUnknownKeys. Fields that are not PDF keys start with a lower-case letter.
 */
package org.jpedal.objects.dictionary;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import app.image.ImageUtils;
import org.jpedal.bytes.PdfStringCodec;
import org.jpedal.bytes.StreamUtils;
import org.jpedal.pdf.LiteralStrings;
import org.jpedal.pdf.crypto.Decryption;
import org.jpedal.pdf.parser.ByteScanner;
import org.jpedal.reader.PdfResolver;

public class PageInfo {

    /** getStatus values: not found or unreadable, a dictionary, another kind of value. */
    public static final int STATUS_MISSING = 0;
    public static final int STATUS_DICTIONARY = 1;
    public static final int STATUS_VALUE = 2;

    /** Resource dictionary (pages, forms, patterns, Type 3 fonts, annotation appearances). */
    protected PageInfo Resources;
    /** Annotations of a page. */
    protected PdfArray Annots;
    /** Content streams of a page: one reference, or the elements of its array. */
    protected byte[][] Contents;

    private static final AtomicInteger inlineIds = new AtomicInteger();

    /** Declared key fields of each dictionary class, by key hash. */
    private static final ClassValue<Map<Integer, Field>> keyFields = new ClassValue<>() {
        @Override
        protected Map<Integer, Field> computeValue(final Class<?> type) {
            final Map<Integer, Field> fields = new HashMap<>();
            for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
                for (final Field f : c.getDeclaredFields()) {
                    if (!java.lang.reflect.Modifier.isStatic(f.getModifiers()) && !ObjectUtils.isInternalField(f.getName())) {
                        f.setAccessible(true);
                        fields.putIfAbsent(ObjectUtils.getIntKey(f.getName()), f);
                    }
                }
            }
            return fields;
        }
    };

    private final String ref;
    private int objectId;
    private int objectType = -1;
    private int parentType = -1;
    private int kind;
    private int status = STATUS_DICTIONARY;
    private boolean compressed;
    private PdfResolver resolver;
    private byte[] unresolvedData;
    private byte[] rawStream;
    private byte[] decodedStream;

    /** Key names in file order, and the raw value bytes of each key. */
    private final Map<Integer, String> keyNames = new LinkedHashMap<>();
    private final Map<Integer, byte[]> rawValues = new HashMap<>();
    /** Strings as read (escapes undone, decrypted), ints/name hashes and booleans set directly. */
    private final Map<Integer, byte[]> strings = new HashMap<>();
    private final Map<Integer, Integer> constants = new HashMap<>();
    private final Map<Integer, Boolean> booleans = new HashMap<>();
    /** Resolved child dictionaries, array elements and indirect values of keys without a field. */
    private final Map<Integer, Object> resolved = new HashMap<>();
    private final Map<Integer, byte[]> indirectValues = new HashMap<>();

    /** An object for the reference "N G R" (a blank or malformed ref gives object -1). */
    public PageInfo(final String ref) {
        this.ref = ref;
        final byte[] bytes = ref == null ? new byte[0] : ref.getBytes(StandardCharsets.ISO_8859_1);
        final int objectNumber = ByteScanner.isRef(bytes, 0) ? ByteScanner.readObjectRef(bytes, 0)[0] : -1;
        objectId = objectNumber >= 0 ? objectNumber : -inlineIds.incrementAndGet();
    }

    /** The object with number objNum and generation gen. */
    public PageInfo(final int objNum, final int gen) {
        this(objNum + " " + gen + " R");
    }

    public String getObjectRef() {
        return ref;
    }

    public int getObjectType() {
        return objectType;
    }

    public void setObjectType(final int objectType) {
        this.objectType = objectType;
    }

    /** Internal kind of object, not a key hash: 129 for an annotation form built from its text, else 0. */
    public int getType() {
        return kind;
    }

    public void setType(final int kind) {
        this.kind = kind;
    }

    public int getParentType() {
        return parentType;
    }

    public void setParentType(final int parentType) {
        this.parentType = parentType;
    }

    /** Unique per object: the object number, or a negative number for inline dictionaries. */
    public int getObjectId() {
        return objectId;
    }

    /** Marks this object as an inline dictionary of the object its ref names. */
    public void markInline() {
        objectId = -inlineIds.incrementAndGet();
    }

    /** STATUS_MISSING (not shown), STATUS_DICTIONARY or STATUS_VALUE. */
    public int getStatus() {
        return status;
    }

    public void setStatus(final int status) {
        this.status = status;
    }

    public void setResolver(final PdfResolver resolver) {
        this.resolver = resolver;
    }

    /** True when the object was read from an object stream (its strings are not encrypted). */
    public boolean isCompressedStream() {
        return compressed;
    }

    public void setCompressedStream(final boolean compressed) {
        this.compressed = compressed;
    }

    /** Not kept: nothing asks whether an object was fully resolved. */
    public void setFullyResolved(final boolean fullyResolved) {
    }

    /** Raw dictionary bytes to be parsed by the next readObject, as an object of objectType. */
    public void setUnresolvedData(final byte[] raw, final int objectType) {
        this.unresolvedData = raw;
        this.objectType = objectType;
    }

    /** Returns the bytes given to setUnresolvedData, once. */
    public byte[] takeUnresolvedData() {
        final byte[] data = unresolvedData;
        unresolvedData = null;
        return data;
    }

    /** The undecoded (still encrypted and filtered) stream bytes, or null without a stream. */
    public byte[] getRawStream() {
        return rawStream;
    }

    public void setRawStream(final byte[] rawStream) {
        this.rawStream = rawStream;
    }

    /**
     * The decoded stream (decrypted, filters other than image filters undone); read on first
     * use when the object has a stream. Null without one.
     */
    public byte[] getBytes() {
        if (decodedStream == null && rawStream != null && resolver != null) {
            decodedStream = resolver.readStream(this, true, true, false, objectType == 1365674082, getObjectKey(), null);
        }
        return decodedStream;
    }

    public void setBytes(final byte[] data) {
        this.decodedStream = data;
    }

    /** The input of the per-object decryption key: this object's reference. */
    public Object getObjectKey() {
        return ref;
    }

    /** getObjectKey() when the document is encrypted (decryption not null), else null. */
    public Object getObjectKey(final Object decryption) {
        return decryption == null ? null : getObjectKey();
    }

    // ---------------------------------------------------------------- storing values

    /** Stores the raw bytes of the value of key keyName. */
    public void setRawValue(final int key, final String keyName, final byte[] raw) {
        keyNames.put(key, keyName);
        rawValues.put(key, raw);
        ObjectUtils.addName(key, keyName);
    }

    /** Stores the name data[start, start+len) (without its slash) as the value of key. */
    public void setName(final int key, final int start, final int len, final byte[] data) {
        final byte[] name = new byte[len + 1];
        name[0] = '/';
        System.arraycopy(data, start, name, 1, len);
        rawValues.put(key, name);
    }

    /** Stores the bytes of a string value (escapes undone, decrypted). */
    public void setStringValue(final int key, final byte[] value) {
        strings.put(key, value);
    }

    /** Stores the raw bytes of a value, e.g. a reference "12 0 R". */
    public void setValueBytes(final int key, final byte[] value) {
        rawValues.put(key, value);
    }

    /** Stores an int or name hash as the value of key. */
    public void setConstant(final int key, final int value) {
        constants.put(key, value);
    }

    public void setBoolean(final int key, final boolean value) {
        booleans.put(key, value);
    }

    /** Stores an inline child dictionary read under key. */
    public void setDict(final int key, final PageInfo child) {
        store(key, child);
    }

    // ---------------------------------------------------------------- reading values

    /** The raw bytes of the value of key, or null. */
    public byte[] getRawValue(final int key) {
        return rawValues.get(key);
    }

    /** The value of key with a reference replaced by the referenced object's value. */
    private byte[] value(final int key) {
        final byte[] raw = rawValues.get(key);
        if (raw == null || resolver == null || !ByteScanner.isRef(raw, 0)) {
            return raw;
        }
        final byte[] known = indirectValues.get(key);
        if (known != null) {
            return known;
        }
        final byte[] body = resolver.getObjectBytes(new String(raw, StandardCharsets.ISO_8859_1).trim());
        byte[] direct = raw;
        if (body != null) {
            final int start = ByteScanner.skipSpaces(body, 0);
            final int end = ByteScanner.skipValue(body, start);
            if (end > start) {
                direct = java.util.Arrays.copyOfRange(body, start, end);
            }
        }
        indirectValues.put(key, direct);
        return direct;
    }

    /** The name value of key as a hash, -1 if key is absent or not a name. */
    public int getConstant(final int key) {
        final Integer constant = constants.get(key);
        if (constant != null) {
            return constant;
        }
        final byte[] v = value(key);
        if (v == null || v.length == 0 || v[0] != '/') {
            return -1;
        }
        final byte[] name = decodeName(v, 1, v.length - 1);
        final int hash = ObjectUtils.getIntKey(0, name.length, name);
        ObjectUtils.addName(hash, new String(name, StandardCharsets.ISO_8859_1));
        return hash;
    }

    /** The hash of element index of the array under key (index 0 also reads a plain name). */
    public int getParameterConstant(final int key, final int index) {
        final byte[][] elements = elements(key);
        if (elements == null) {
            return index == 0 ? getConstant(key) : -1;
        }
        if (index < 0 || index >= elements.length) {
            return -1;
        }
        final PdfArray array = new PdfArray(new byte[][]{elements[index]});
        return array.nextValue(false);
    }

    /** An integer (a real is truncated), the hash of a name value, or -1 when absent. */
    public int getInt(final int key) {
        final Integer constant = constants.get(key);
        if (constant != null) {
            return constant;
        }
        final byte[] v = value(key);
        if (v == null || v.length == 0) {
            return -1;
        }
        if (v[0] == '/') {
            return getConstant(key);
        }
        if (isNumber(v)) {
            return (int) StreamUtils.parseFloat(0, v.length, v);
        }
        return -1;
    }

    public float getFloat(final int key) {
        final Integer constant = constants.get(key);
        if (constant != null) {
            return constant;
        }
        final byte[] v = value(key);
        return v != null && isNumber(v) ? StreamUtils.parseFloat(0, v.length, v) : -1;
    }

    public long getLong(final int key) {
        final Integer constant = constants.get(key);
        if (constant != null) {
            return constant;
        }
        final byte[] v = value(key);
        if (v == null || !isNumber(v)) {
            return -1;
        }
        final String text = new String(v, StandardCharsets.ISO_8859_1);
        try {
            return Long.parseLong(text);
        } catch (final NumberFormatException e) {
            return (long) StreamUtils.parseFloat(0, v.length, v);
        }
    }

    public boolean getBoolean(final int key) {
        final Boolean set = booleans.get(key);
        if (set != null) {
            return set;
        }
        final byte[] v = value(key);
        return v != null && ByteScanner.startsWith(v, 0, "true");
    }

    /** A name value as text without its slash (#xx escapes undone), or null. */
    public String getName(final int key) {
        final byte[] v = value(key);
        if (v == null || v.length == 0 || v[0] != '/') {
            return null;
        }
        return new String(decodeName(v, 1, v.length - 1), StandardCharsets.ISO_8859_1);
    }

    /** A text string value decoded to Java text, or null. */
    public String getTextString(final int key) {
        final byte[] bytes = stringBytes(key);
        return bytes == null ? null : PdfStringCodec.decodeText(bytes);
    }

    /** A string value, one char per byte, or null. */
    public String getStringValue(final int key) {
        final byte[] bytes = stringBytes(key);
        return bytes == null ? null : new String(bytes, StandardCharsets.ISO_8859_1);
    }

    /** The bytes of a string value (escapes undone, decrypted), or null. */
    private byte[] stringBytes(final int key) {
        final byte[] set = strings.get(key);
        if (set != null) {
            return set;
        }
        final byte[] raw = rawValues.get(key);
        final byte[] v = value(key);
        if (v == null || v.length == 0 || (v[0] != '(' && v[0] != '<') || (v.length > 1 && v[0] == '<' && v[1] == '<')) {
            return null;
        }
        byte[] bytes = decodeString(v);
        // a string read here came through a reference (direct strings are stored when parsed),
        // so it is decrypted with the key of the object holding it
        if (raw != v && resolver != null && resolver.getDecryption() != null) {
            final Decryption decryption = resolver.getDecryption();
            bytes = decryption.decrypt(bytes, new String(raw, StandardCharsets.ISO_8859_1).trim());
        }
        strings.put(key, bytes);
        return bytes;
    }

    public int[] getIntArray(final int key) {
        final byte[][] elements = elements(key);
        if (elements == null) {
            return null;
        }
        final int[] values = new int[elements.length];
        for (int i = 0; i < elements.length; i++) {
            values[i] = (int) StreamUtils.parseFloat(0, elements[i].length, elements[i]);
        }
        return values;
    }

    public float[] getFloatArray(final int key) {
        final byte[][] elements = elements(key);
        if (elements == null) {
            return null;
        }
        final float[] values = new float[elements.length];
        for (int i = 0; i < elements.length; i++) {
            values[i] = StreamUtils.parseFloat(0, elements[i].length, elements[i]);
        }
        return values;
    }

    public double[] getDoubleArray(final int key) {
        final float[] values = getFloatArray(key);
        if (values == null) {
            return null;
        }
        final double[] doubles = new double[values.length];
        for (int i = 0; i < values.length; i++) {
            doubles[i] = values[i];
        }
        return doubles;
    }

    public boolean[] getBooleanArray(final int key) {
        final byte[][] elements = elements(key);
        if (elements == null) {
            return null;
        }
        final boolean[] values = new boolean[elements.length];
        for (int i = 0; i < elements.length; i++) {
            values[i] = ByteScanner.startsWith(elements[i], 0, "true");
        }
        return values;
    }

    /** The elements of an array value as text. */
    public Object[] getObjectArray(final int key) {
        final byte[][] elements = elements(key);
        if (elements == null) {
            return null;
        }
        final Object[] values = new Object[elements.length];
        for (int i = 0; i < elements.length; i++) {
            values[i] = new String(elements[i], StandardCharsets.ISO_8859_1);
        }
        return values;
    }

    /** The elements of an array value (typically references). */
    public byte[][] getRefArray(final int key) {
        return elements(key);
    }

    /** The references of a stream or array of streams: one element for a single reference. */
    public byte[][] getStreamArray(final int key) {
        final Object known = stored(key);
        if (known instanceof byte[][]) {
            return (byte[][]) known;
        }
        final byte[] raw = rawValues.get(key);
        if (raw == null) {
            return null;
        }
        final byte[][] streams;
        if (ByteScanner.isRef(raw, 0) && !ByteScanner.isArray(value(key), 0)) {
            streams = new byte[][]{raw};
        } else {
            streams = elements(key);
        }
        if (streams != null && field(key) != null) {
            store(key, streams);
        }
        return streams;
    }

    /** The array value of key (a reference to an array is followed), or null. */
    public PdfArray getArray(final int key) {
        final byte[][] elements = elements(key);
        if (elements == null) {
            return null;
        }
        final PdfArray array = new PdfArray(elements);
        if (field(key) != null) {
            store(key, array);
        }
        return array;
    }

    /** The elements of the array value of key, or null when the value is not an array. */
    private byte[][] elements(final int key) {
        final Object known = resolved.get(key);
        if (known instanceof byte[][]) {
            return (byte[][]) known;
        }
        final byte[] v = value(key);
        if (v == null || !ByteScanner.isArray(v, ByteScanner.skipSpaces(v, 0))) {
            return null;
        }
        final byte[][] elements = splitArray(v, ByteScanner.skipSpaces(v, 0));
        resolved.put(key, elements);
        return elements;
    }

    /**
     * The dictionary value of key: an inline dictionary, or the referenced object read as the
     * per-type class for key. Null when absent or not a dictionary.
     */
    public PageInfo getDict(final int key) {
        final Object known = stored(key);
        if (known instanceof PageInfo) {
            return (PageInfo) known;
        }
        final byte[] raw = rawValues.get(key);
        if (raw == null || resolver == null || !ByteScanner.isRef(raw, 0)) {
            return null;
        }
        final PageInfo child = ImageUtils.createPageInfo(key, new String(raw, StandardCharsets.ISO_8859_1).trim(), objectType, parentType);
        child.setObjectType(key);
        child.setParentType(objectType);
        resolver.readObject(child);
        if (child.getStatus() != STATUS_DICTIONARY) {
            return null;
        }
        store(key, child);
        return child;
    }

    /**
     * The entries whose keys are not shown through a declared field: key name bytes to raw value
     * bytes, in file order.
     */
    public Map<byte[], byte[]> getUnknownKeys() {
        final Map<byte[], byte[]> unknown = new LinkedHashMap<>();
        for (final Map.Entry<Integer, String> entry : keyNames.entrySet()) {
            final int key = entry.getKey();
            if (!isShownByField(key)) {
                byte[] value = rawValues.get(key);
                // in an encrypted file a string is shown as its decrypted bytes
                if (strings.containsKey(key) && resolver != null && resolver.getDecryption() != null) {
                    value = toLiteral(strings.get(key));
                }
                unknown.put(entry.getValue().getBytes(StandardCharsets.ISO_8859_1), value);
            }
        }
        return unknown;
    }

    /** True when key has a declared field, a category here, and a value of that category. */
    private boolean isShownByField(final int key) {
        if (field(key) == null) {
            return false;
        }
        return switch (ObjectUtils.getKeyType(key, objectType)) {
            case ObjectUtils.DICTIONARY, ObjectUtils.KEY_PAIRS -> getDict(key) != null;
            case ObjectUtils.PDF_ARRAY -> elements(key) != null;
            case ObjectUtils.STREAM_ARRAY -> getStreamArray(key) != null;
            default -> false;
        };
    }

    public KeyPairIterator getKeyPairsIterator() {
        final List<String> keys = new ArrayList<>();
        final List<byte[]> values = new ArrayList<>();
        for (final Map.Entry<Integer, String> entry : keyNames.entrySet()) {
            keys.add(entry.getValue());
            values.add(rawValues.get(entry.getKey()));
        }
        return new KeyPairIterator(keys, values);
    }

    // ---------------------------------------------------------------- helpers

    private Field field(final int key) {
        return keyFields.get(getClass()).get(key);
    }

    /** The stored resolved value of key: its field when declared, else the resolved map. */
    private Object stored(final int key) {
        final Field f = field(key);
        if (f == null) {
            return resolved.get(key);
        }
        try {
            return f.get(this);
        } catch (final IllegalAccessException e) {
            return null;
        }
    }

    private void store(final int key, final Object value) {
        final Field f = field(key);
        if (f != null && f.getType().isInstance(value)) {
            try {
                f.set(this, value);
                return;
            } catch (final IllegalAccessException e) {
                // fall back to the map
            }
        }
        resolved.put(key, value);
    }

    private static boolean isNumber(final byte[] v) {
        return v.length > 0 && (ByteScanner.isDigit(v[0]) || v[0] == '-' || v[0] == '+' || v[0] == '.');
    }

    /** Splits the array starting at data[start] ('[') into the raw bytes of its elements. */
    public static byte[][] splitArray(final byte[] data, final int start) {
        final List<byte[]> values = new ArrayList<>();
        int pos = start + 1;
        while (true) {
            pos = ByteScanner.skipSpaces(data, pos);
            if (pos >= data.length || data[pos] == ']') {
                break;
            }
            int end = ByteScanner.skipValue(data, pos);
            if (end <= pos) {
                end = pos + 1;
            }
            values.add(java.util.Arrays.copyOfRange(data, pos, end));
            pos = end;
        }
        return values.toArray(new byte[0][]);
    }

    /**
     * The bytes of a literal "(...)" or hex "<...>" string token, escapes undone and line ends
     * kept as written (so binary strings such as IDs stay intact).
     */
    public static byte[] decodeString(final byte[] token) {
        if (token[0] == '(') {
            final int end = ByteScanner.skipLiteralString(token, 0);
            return LiteralStrings.readText(Math.max(1, end - 1), token, 1, true);
        }
        return org.jpedal.io.filter.ASCIIHexFilter.decode(java.util.Arrays.copyOfRange(token, 1, token.length));
    }

    /** A literal string token "(...)" for bytes, with ( ) and \\ escaped. */
    private static byte[] toLiteral(final byte[] bytes) {
        final java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(bytes.length + 2);
        out.write('(');
        for (final byte b : bytes) {
            if (b == '(' || b == ')' || b == '\\') {
                out.write('\\');
            }
            out.write(b);
        }
        out.write(')');
        return out.toByteArray();
    }

    /** A name's bytes data[start, start+len) with #xx escapes undone. */
    public static byte[] decodeName(final byte[] data, final int start, final int len) {
        boolean escaped = false;
        for (int i = start; i < start + len; i++) {
            if (data[i] == '#') {
                escaped = true;
                break;
            }
        }
        if (!escaped) {
            return java.util.Arrays.copyOfRange(data, start, start + len);
        }
        final java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream(len);
        for (int i = start; i < start + len; i++) {
            if (data[i] == '#' && i + 2 < start + len
                    && Character.digit(data[i + 1], 16) >= 0 && Character.digit(data[i + 2], 16) >= 0) {
                out.write(Character.digit(data[i + 1], 16) * 16 + Character.digit(data[i + 2], 16));
                i += 2;
            } else {
                out.write(data[i]);
            }
        }
        return out.toByteArray();
    }
}
