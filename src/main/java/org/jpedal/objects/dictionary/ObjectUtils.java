/*
 * Tables for PDF keys: the key hash, the reverse table from hash to name, and how the inspector
 * shows each key (its value category, and for key-pair dictionaries how members are resolved).
 */
package org.jpedal.objects.dictionary;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ObjectUtils {

    /** Value categories of getKeyType (the cases of the inspector's dictionary view). */
    public static final int DICTIONARY = 1;
    public static final int KEY_PAIRS = 2;
    public static final int STREAM_ARRAY = 14;
    public static final int PDF_ARRAY = 18;

    /** Names of PDF keys and name values; every name read from a file is added as well. */
    private static final String[] KNOWN_NAMES = {
        "A", "AA", "AcroForm", "Annot", "Annots", "AP", "AS", "Assets", "BBox", "BC", "BDC", "BI",
        "BitsPerComponent", "BitsPerSample", "Bl", "Bounds", "BS", "Btn", "C", "C0", "C1", "CF", "CharProcs",
        "CIDFontType0", "CIDFontType2", "CIDSystemInfo", "CIDToGIDMap", "ClassMap", "Collection",
        "CollectionField", "Colors", "ColorSpace", "Columns", "Contents", "Count", "CropBox", "D", "DA", "DC",
        "Decode", "DecodeParms", "DescendantFonts", "Dests", "DeviceCMYK", "DeviceGray", "DeviceN", "DeviceRGB",
        "Domain", "DP", "DR", "DS", "E", "EF", "EmbeddedFile", "EmbeddedFiles", "Encode", "Encoding", "Encrypt",
        "Extends", "ExtGState", "F", "Filter", "First", "Fo", "Folders", "Font", "FontDescriptor", "FontFile",
        "FontFile2", "FontFile3", "Form", "FreeText", "FS", "FT", "Function", "Functions", "FunctionType", "G",
        "Group", "H", "Height", "Highlight", "I", "IC", "ICCBased", "ID", "IF", "Image", "Index", "Indexed",
        "Info", "Ink", "Intent", "IRT", "IT", "JBIG2Globals", "JPXDecode", "JS", "JXLDecode", "K", "Kids",
        "Last", "Layer", "Length", "Link", "Location", "Luminosity", "M", "MarkInfo", "Mask", "Matrix", "Matte",
        "MCID", "MediaBox", "Metadata", "MK", "N", "Name", "Names", "Navigator", "Next", "None", "O", "ObjStm",
        "OC", "OCG", "OCGs", "OCProperties", "Open", "OpenAction", "OpenType", "OPI", "Outlines", "P", "Page",
        "Pages", "Params", "Parent", "ParentTree", "Pattern", "PC", "Pg", "PI", "PieceInfo", "PO", "Popup",
        "Predictor", "Prev", "Properties", "PV", "R", "Range", "Reason", "Rect", "Resources", "RichMediaContent",
        "Root", "Rotate", "S", "Separation", "Shading", "ShadingType", "Sig", "Size", "SMask", "Sort", "Square",
        "Stamp", "Strings", "StructTreeRoot", "Style", "Subtype", "T", "Text", "Thumb", "Title", "ToUnicode",
        "TR", "TR2", "Transparency", "TrueType", "Type", "Type0", "Type1", "Type3", "U", "Usage", "V", "View",
        "ViewerPreferences", "W", "WC", "Widget", "Width", "Win", "WP", "WS", "X", "XFA", "XFAImages", "XML",
        "XObject", "XRef", "XStep", "YStep", "Zoom", "Catalog", "FlateDecode", "LZWDecode", "DCTDecode",
        "ASCIIHexDecode", "ASCII85Decode", "RunLengthDecode", "CCITTFaxDecode", "JBIG2Decode", "Crypt",
        "Standard", "StdCF", "Identity", "AESV2", "AESV3", "V2", "WinAnsiEncoding", "MacRomanEncoding",
        "StandardEncoding", "Identity-H", "Identity-V", "CIDFont", "MMType1", "Lab", "CalRGB", "CalGray",
        "Normal", "Multiply", "Screen", "Alpha", "Action", "URI", "GoTo", "GoToR", "Launch", "JavaScript",
        "Named", "Annotation", "Tx", "Ch", "Filespec", "OCMD", "StructElem", "XYZ", "Fit", "FitH", "FitV",
        "FitR", "FitB", "UseNone", "UseOutlines", "UseThumbs", "FullScreen", "SinglePage", "OneColumn",
        "Underline", "StrikeOut", "Squiggly", "Circle", "Line", "Polygon", "PolyLine", "FileAttachment",
        "Watermark", "Redact", "Perceptual", "RelativeColorimetric", "Sect", "Span", "Document", "Artifact",
        "Lang", "Producer", "Creator", "CreationDate", "ModDate", "Author", "Subject", "Keywords", "Trapped",
        "PageLayout", "PageMode", "Ascent", "Descent", "CapHeight", "Flags", "FontBBox", "FontName",
        "BaseFont", "FirstChar", "LastChar", "Widths", "ItalicAngle", "StemV", "MissingWidth", "Border",
        "Dest", "ProcSet", "PDF", "ImageB", "ImageC", "ImageI", "CA", "ca", "LW", "SA", "BM", "ExtensionLevel"
    };

    private static final Map<Integer, String> NAMES = new ConcurrentHashMap<>();

    static {
        for (final String name : KNOWN_NAMES) {
            NAMES.putIfAbsent(getIntKey(name), name);
        }
    }

    /**
     * The key hash of the bytes data[offset, offset+length): each step rotates the sum left by 8
     * bits and adds the byte minus '0'. "W" gives 39, "Type" 608780341.
     */
    public static int getIntKey(final int offset, final int length, final byte[] data) {
        int hash = 0;
        for (int i = offset; i < offset + length; i++) {
            hash = Integer.rotateLeft(hash, 8) + ((data[i] & 255) - 48);
        }
        return hash;
    }

    /** The key hash of a name given as text (ISO-8859-1 characters). */
    public static int getIntKey(final String name) {
        int hash = 0;
        for (int i = 0; i < name.length(); i++) {
            hash = Integer.rotateLeft(hash, 8) + ((name.charAt(i) & 255) - 48);
        }
        return hash;
    }

    /** Adds a name read from a file to the reverse table. */
    public static void addName(final int hash, final String name) {
        NAMES.putIfAbsent(hash, name);
    }

    /** The name whose hash is value, or "Unknown". */
    public static String constantToName(final int value) {
        final String name = NAMES.get(value);
        return name == null ? "Unknown" : name;
    }

    /**
     * True for Java fields of a dictionary class that are bookkeeping, not PDF keys. Key fields
     * are named exactly as their key and start with an upper-case letter; all other fields start
     * with a lower-case letter.
     */
    public static boolean isInternalField(final String fieldName) {
        return fieldName.isEmpty() || !Character.isUpperCase(fieldName.charAt(0));
    }

    /**
     * Value category under which the inspector shows key in a dictionary of the given type
     * (DICTIONARY, KEY_PAIRS, PDF_ARRAY, STREAM_ARRAY), or -1 when the key is shown from its raw
     * value among the other keys. Only keys with a declared field in a dictionary class have a
     * category.
     */
    public static int getKeyType(final int key, final int objectType) {
        return switch (key) {
            // Resources, AcroForm, Names, OCProperties, AP, A, MK
            case 2004251818, 661816444, 826094945, -1567847737, 4384, 17, 7451 -> DICTIONARY;
            // Font, XObject, ExtGState, ColorSpace, Pattern, Shading, Properties
            case 373243460, 979194486, -1938465939, 2087749783, 1146450818, 878474856, -2089186617 -> KEY_PAIRS;
            // Kids, Annots
            case 456733763, 1044338049 -> PDF_ARRAY;
            // Contents: the content streams of a Page; elsewhere (annotations) it is text
            case 1216184967 -> objectType == 540096309 ? STREAM_ARRAY : -1;
            default -> -1;
        };
    }

    /**
     * Whether a number under key is shown even when it is not positive (keys whose values are
     * often zero or negative, such as Descent, ItalicAngle, Rotate, Count and P).
     */
    public static boolean isAlwaysShown(final int key) {
        return switch (key) {
            // Descent, ItalicAngle, Rotate, Count, P, Ascent, Flags
            case 860451719, 2055844727, 1144088180, 1061502551, 32, 859131783, 1009858393 -> true;
            default -> false;
        };
    }

    /**
     * How the members of a key-pair dictionary are resolved: 1 reads each referenced member as a
     * dictionary (resource dictionaries of fonts, images, graphics states, patterns, shadings and
     * property lists), 40 builds each from what its reference points at (arrays, dictionaries or
     * streams, e.g. colour spaces).
     */
    public static int getMapType(final int key) {
        return switch (key) {
            case 373243460, 979194486, -1938465939, 1146450818, 878474856, -2089186617 -> 1;
            default -> 40;
        };
    }
}
