/*
 * Builds the colour space named by a /ColorSpace value. Every space is created as an
 * org.jpedal.a.k subclass so that it can be handed to the shading, form, soft-mask and image code.
 */
package org.jpedal.paint;

import java.nio.charset.StandardCharsets;

import org.jpedal.a.CieBased;
import org.jpedal.bytes.LogWriter;
import org.jpedal.bytes.StreamUtils;
import org.jpedal.objects.dictionary.PageInfo;
import org.jpedal.objects.dictionary.PdfArray;
import org.jpedal.pdf.parser.ByteScanner;
import org.jpedal.reader.ResourceCache;

public final class ImageParamsFactory {

    private ImageParamsFactory() {
    }

    /**
     * The colour space for the value read by colorSpace (a family name, or an array starting with
     * one), or null when it is missing or its family is not supported.
     */
    public static ImageParams create(final ResourceCache cache, final PdfArray colorSpace) {
        if (colorSpace == null || !colorSpace.hasMoreTokens()) {
            return null;
        }
        final int family = colorSpace.nextValue(true);
        switch (family) {
            case 1568372915: // DeviceGray
            case 23: // G (inline images)
                return new org.jpedal.a.Gray();
            case 1785221209: // DeviceRGB
            case 2234130: // RGB
                return new org.jpedal.a.Rgb();
            case 1498837125: // DeviceCMYK
            case 320678171: // CMYK
                return new org.jpedal.a.Cmyk();
            case 391471749: // CalGray
            case 1008872003: // CalRGB
            case 1847602: // Lab
                return new CieBased(family, cache.resolveObject(colorSpace.getNextValueAsBytes(true)));
            case 1247168582: { // ICCBased
                final PageInfo stream = cache.resolveObject(colorSpace.getNextValueAsBytes(true));
                if (stream == null) {
                    return null;
                }
                final int n = stream.getInt(30);
                ImageParams alternate = create(cache, toArray(cache, stream.getRawValue(2054519176)));
                if (alternate == null || alternate.getComponentCount() != n) {
                    alternate = n == 1 ? new org.jpedal.a.Gray() : n == 4 ? new org.jpedal.a.Cmyk() : new org.jpedal.a.Rgb();
                }
                return new org.jpedal.a.IccBased(stream.getBytes(), alternate.getComponentCount(), alternate);
            }
            case 895578984: // Indexed
            case 25: { // I
                final ImageParams base = create(cache, toArray(cache, colorSpace.getNextValueAsBytes(true)));
                final byte[] hival = directValue(cache, colorSpace.getNextValueAsBytes(true));
                final byte[] lookup = colorSpace.getNextValueAsBytes(true);
                if (base == null || hival == null || lookup == null) {
                    return null;
                }
                final PageInfo lookupStream = ByteScanner.isRef(lookup, 0) ? cache.resolveObject(lookup) : null;
                final byte[] table = lookupStream != null && lookupStream.getBytes() != null ? lookupStream.getBytes()
                        : PageInfo.decodeString(directValue(cache, lookup));
                return table == null ? null : new org.jpedal.a.Indexed(base,
                        (int) StreamUtils.parseFloat(0, hival.length, hival), table);
            }
            case -2073385820: // Separation
            case 960981604: { // DeviceN
                final byte[] names = directValue(cache, colorSpace.getNextValueAsBytes(true));
                final int n = family == 960981604 && names != null ? PageInfo.splitArray(names, ByteScanner.skipSpaces(names, 0)).length : 1;
                final ImageParams alternate = create(cache, toArray(cache, colorSpace.getNextValueAsBytes(true)));
                final PageInfo function = cache.resolveObject(colorSpace.getNextValueAsBytes(true));
                if (alternate == null) {
                    return null;
                }
                return new org.jpedal.a.Separation(family, n, alternate, function instanceof org.jpedal.n.d.ag
                        ? app.image.ImageUtils.createFunction((org.jpedal.n.d.ag) function, (org.jpedal.k.p) cache) : null,
                        family == -2073385820 && names != null && "/None".equals(new String(names, StandardCharsets.ISO_8859_1).trim()));
            }
            case 1146450818: // Pattern, with an optional underlying space
                return new org.jpedal.a.Pattern((org.jpedal.a.k) create(cache, colorSpace));
            default:
                LogWriter.logMessage("Colour space not supported: " + family);
                return null;
        }
    }

    /**
     * A colour-space value as an array to read with create: an array, a name (one element), or a
     * reference to either. Null for null.
     */
    public static PdfArray toArray(final ResourceCache cache, final byte[] raw) {
        final byte[] v = directValue(cache, raw);
        if (v == null) {
            return null;
        }
        final int start = ByteScanner.skipSpaces(v, 0);
        if (ByteScanner.isArray(v, start)) {
            return new PdfArray(PageInfo.splitArray(v, start));
        }
        return new PdfArray(new byte[][]{new String(v, StandardCharsets.ISO_8859_1).trim().getBytes(StandardCharsets.ISO_8859_1)});
    }

    /** raw, or for a reference the value of the object it names (null when it cannot be read). */
    public static byte[] directValue(final ResourceCache cache, final byte[] raw) {
        if (raw == null || !ByteScanner.isRef(raw, 0)) {
            return raw;
        }
        final byte[] body = cache.getResolver().getObjectBytes(new String(raw, StandardCharsets.ISO_8859_1).trim());
        if (body == null) {
            return null;
        }
        final int start = ByteScanner.skipSpaces(body, 0);
        return java.util.Arrays.copyOfRange(body, start, ByteScanner.skipValue(body, start));
    }
}
