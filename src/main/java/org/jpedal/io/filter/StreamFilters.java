/*
 * Undoes the /Filter chain of a stream with its /DecodeParms: FlateDecode, LZWDecode,
 * ASCIIHexDecode, ASCII85Decode and RunLengthDecode, with PNG and TIFF predictors (undone by
 * ImageUtils.unfilterPngStream). Image filters (DCT, JPX, JBIG2, CCITT) are left for the image
 * decoder: decoding stops before the first of them. A /Crypt filter is skipped (decryption is
 * done before filtering).
 */
package org.jpedal.io.filter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.image.ImageUtils;
import org.jpedal.bytes.LogWriter;
import org.jpedal.objects.dictionary.PageInfo;
import org.jpedal.objects.dictionary.PdfArray;
import org.jpedal.pdf.parser.ByteScanner;
import org.jpedal.pdf.parser.ObjectDecoder;
import org.jpedal.reader.PdfResolver;

public class StreamFilters {

    /**
     * Integer keys passed to the PageInfo getters to look up the dictionary entries these
     * constants name.
     */
    private static final int FILTER = 1011108731;
    private static final int DECODE_PARMS = 1888135062;
    private static final int PREDICTOR = 1970893723;
    private static final int COLORS = 1010783618;
    private static final int BITS_PER_COMPONENT = -1344207655;
    private static final int COLUMNS = 1162902911;
    private static final int EARLY_CHANGE = 1838971823;

    /** The filter names of dict, in order (empty when it has none). */
    public static List<String> getFilters(final PageInfo dict) {
        final List<String> filters = new ArrayList<>();
        // A /Filter name is used on its own; the array form is read only when the entry is not a
        // name.
        final String single = dict.getName(FILTER);
        if (single != null) {
            filters.add(single);
        } else {
            final PdfArray array = dict.getArray(FILTER);
            while (array != null && array.hasMoreTokens()) {
                final String name = array.getNextValueAsString(true);
                // Array elements may come with their leading slash, which is dropped so they match
                // the names in decode.
                filters.add(name.startsWith("/") ? name.substring(1) : name);
            }
        }
        return filters;
    }

    public static boolean isImageFilter(final String name) {
        return switch (name) {
            // Both the full filter names and their inline-image short forms count.
            case "DCTDecode", "DCT", "JPXDecode", "JBIG2Decode", "CCITTFaxDecode", "CCF", "JXLDecode" -> true;
            default -> false;
        };
    }

    /** Decodes data with every filter of dict up to the first image filter. */
    public static byte[] decode(byte[] data, final PageInfo dict, final PdfResolver resolver) {
        final List<String> filters = getFilters(dict);
        // The params list is padded to the number of filters, so params.get(i) stays in range even
        // with fewer /DecodeParms entries; extra entries are ignored.
        final List<PageInfo> params = getParams(dict, filters.size(), resolver);
        for (int i = 0; i < filters.size(); i++) {
            final String name = filters.get(i);
            // Stopping here returns the data decoded only so far, e.g. [FlateDecode, DCTDecode]
            // gives inflated bytes that are still DCT-coded.
            if (isImageFilter(name)) {
                break;
            }
            final PageInfo parms = params.get(i);
            switch (name) {
                case "FlateDecode", "Fl" -> data = predict(FlateFilter.decode(data), parms);
                case "LZWDecode", "LZW" -> {
                    // EarlyChange is 1 when there are no parms or the entry reads as -1;
                    // /EarlyChange 0 passes 0 to the decoder.
                    final int early = parms == null || parms.getInt(EARLY_CHANGE) == -1 ? 1 : parms.getInt(EARLY_CHANGE);
                    data = predict(LZWFilter.decode(data, early), parms);
                }
                case "ASCIIHexDecode", "AHx" -> data = ASCIIHexFilter.decode(data);
                case "ASCII85Decode", "A85" -> data = ASCII85Filter.decode(data);
                case "RunLengthDecode", "RL" -> data = RunLengthFilter.decode(data);
                // Crypt leaves the bytes unchanged, keeping the chain going.
                case "Crypt" -> { }
                // An unknown filter is logged and its input passed on unchanged to the next
                // filter.
                default -> LogWriter.logWarning("Unsupported filter " + name + " in " + dict.getObjectRef());
            }
        }
        return data;
    }

    /** The /DecodeParms dictionary of each filter (null where there is none). */
    private static List<PageInfo> getParams(final PageInfo dict, final int count, final PdfResolver resolver) {
        final List<PageInfo> params = new ArrayList<>();
        final PageInfo single = dict.getDict(DECODE_PARMS);
        if (single != null) {
            params.add(single);
        } else {
            final PdfArray array = dict.getArray(DECODE_PARMS);
            while (array != null && array.hasMoreTokens()) {
                // Each element arrives as raw bytes: an inline dictionary is parsed into a new
                // PageInfo under dict's object ref, a reference is read through the resolver, and
                // anything else adds null so positions stay aligned with the filters.
                final byte[] value = array.getNextValueAsBytes(true);
                PageInfo element = null;
                if (ByteScanner.isInlineObject(value, 0)) {
                    element = new PageInfo(dict.getObjectRef());
                    element.markInline();
                    element.setResolver(resolver);
                    ObjectDecoder.findDictionaryEnd(element, 0, value, DECODE_PARMS, resolver);
                } else if (ByteScanner.isRef(value, 0) && resolver != null) {
                    // The trimmed reference text becomes the ref that readObject fills.
                    element = new PageInfo(new String(value, StandardCharsets.ISO_8859_1).trim());
                    resolver.readObject(element);
                }
                params.add(element);
            }
        }
        while (params.size() < count) {
            params.add(null);
        }
        return params;
    }

    /** Undoes a PNG (10-15) or TIFF (2) predictor given in parms. */
    private static byte[] predict(final byte[] data, final PageInfo parms) {
        if (parms == null) {
            return data;
        }
        final int predictor = parms.getInt(PREDICTOR);
        // Predictor values of 1 and below mean the data is returned as it is.
        if (predictor <= 1) {
            return data;
        }
        // Colors and Columns are forced to at least 1 and BitsPerComponent defaults to 8 when it
        // reads as -1, so an absent entry yields 1, 1 and 8.
        final int colors = Math.max(1, parms.getInt(COLORS));
        final int bits = parms.getInt(BITS_PER_COMPONENT) == -1 ? 8 : parms.getInt(BITS_PER_COMPONENT);
        final int columns = Math.max(1, parms.getInt(COLUMNS));
        final ByteArrayOutputStream out = new ByteArrayOutputStream(data.length);
        try {
            // TIFF predictor 2 and the PNG predictors both go to unfilterPngStream, which gets the
            // predictor number to choose between them.
            ImageUtils.unfilterPngStream(predictor, new ByteArrayInputStream(data), out, colors, bits, columns);
        } catch (final Exception e) {
            LogWriter.logWarning("Predictor " + predictor + " failed: " + e.getMessage());
        }
        return out.toByteArray();
    }
}
