/*
 * Document-level access for the viewers and the drawing code: reads objects and streams through
 * the PdfResolver, and keeps a map for resolved fonts and a keyed store for other cached values
 * (for example tile pixels).
 */
package org.jpedal.reader;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import app.image.ImageUtils;
import org.jpedal.objects.dictionary.PageInfo;
import org.jpedal.pdf.crypto.Decryption;
import org.jpedal.pdf.parser.ByteScanner;

public class ResourceCache {

    private final PdfResolver resolver;
    private final Map<Object, Object> map = new HashMap<>();
    private final Map<String, Object> store = new HashMap<>();
    private org.jpedal.resources.ColorResolver colorResolver;

    public ResourceCache(final PdfResolver resolver) {
        this.resolver = resolver;
    }

    public PdfResolver getResolver() {
        return resolver;
    }

    /** The colour settings the renderers of this document share. */
    public org.jpedal.resources.ColorResolver getColorResolver() {
        if (colorResolver == null) {
            colorResolver = new org.jpedal.resources.ColorResolver();
        }
        return colorResolver;
    }

    public Decryption getDecryption() {
        return resolver.getDecryption();
    }

    /** Reads obj by its reference (see PdfResolver.readObject). */
    public void readObject(final PageInfo obj) {
        resolver.readObject(obj);
    }

    /**
     * The stream of obj, decrypted and (when decompress is set) with its non-image filters
     * undone; see PdfResolver.readStream. cache and keepRaw are passed on; unused is ignored.
     */
    public byte[] readStream(final PageInfo obj, final boolean cache, final boolean decompress, final boolean keepRaw,
                             final boolean isMetadata, final boolean unused, final Object objectKey) {
        return resolver.readStream(obj, cache, decompress, keepRaw, isMetadata, objectKey, null);
    }

    /** Called for each dictionary the object tree shows; nothing needs them kept here. */
    public void cacheObject(final PageInfo obj) {
    }

    /** Resolved objects kept by the drawing code (fonts by resource name). */
    public Map<Object, Object> getMap() {
        return map;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(final String key) {
        return (T) store.get(key);
    }

    public void put(final String key, final Object value) {
        store.put(key, value);
    }

    /**
     * The dictionary given by valueBytes: a reference "N G R" is read from the file, an inline
     * "<<...>>" dictionary is parsed. Null for anything else.
     */
    public PageInfo resolveObject(final byte[] valueBytes) {
        if (valueBytes == null) {
            return null;
        }
        final PageInfo obj;
        if (ByteScanner.isRef(valueBytes, 0)) {
            obj = ImageUtils.createPageInfo(-1, new String(valueBytes, StandardCharsets.ISO_8859_1).trim(), -1, -1);
        } else if (ByteScanner.isInlineObject(valueBytes, 0)) {
            obj = ImageUtils.createPageInfo(-1, (String) null, -1, -1);
            obj.markInline();
            obj.setUnresolvedData(valueBytes, -1);
        } else {
            return null;
        }
        resolver.readObject(obj);
        return obj;
    }
}
