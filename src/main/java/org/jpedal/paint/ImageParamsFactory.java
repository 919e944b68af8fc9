/*
 * Builds the colour space named by a /ColorSpace value. Every space is created as an
 * org.jpedal.a.k subclass so that it can be handed to the obfuscated paint code.
 */
package org.jpedal.paint;

import org.jpedal.bytes.LogWriter;
import org.jpedal.objects.dictionary.PdfArray;
import org.jpedal.reader.ResourceCache;

public final class ImageParamsFactory {

    private ImageParamsFactory() {
    }

    /**
     * The colour space for the value read by colorSpace (a family name, or an array starting with
     * one), or null when it is missing or its family is not supported yet.
     */
    public static ImageParams create(final ResourceCache cache, final PdfArray colorSpace) {
        if (colorSpace == null || !colorSpace.hasMoreTokens()) {
            return null;
        }
        final int family = colorSpace.nextValue(true);
        switch (family) {
            case 1568372915: // DeviceGray
                return new org.jpedal.a.g();
            case 1785221209: // DeviceRGB
                return new org.jpedal.a.i();
            case 1146450818: // Pattern, with an optional underlying space
                return new org.jpedal.a.p((org.jpedal.a.k) create(cache, colorSpace));
            default:
                LogWriter.logMessage("Colour space not supported yet: " + family);
                return null;
        }
    }
}
