/*
 * Static helpers for image decoding and page drawing. They detect an image format from its leading
 * bytes, run forward and inverse wavelet lifting, undo row predictors on filtered streams, merge
 * colour samples with a mask into RGBA bytes, and build paths and affine transforms for drawing.
 * No method keeps state between calls. Results come from the arguments, and many arrays passed in
 * are changed in place, so callers own them and must not share them while a call runs. The
 * predictor routines need rows in stream order, because each row is restored against a copy of the
 * row before it.
 */
package app.image;

import app.image.codec.wavelet.Subband;
import app.image.io.BigEndianReader;
import app.image.io.ByteBinaryPixelAccess;
import app.image.io.ByteGrayPixelAccess;
import app.image.io.ByteIndexedPixelAccess;
import app.image.io.FourByteAbgrPixelAccess;
import app.image.io.FourByteAbgrPrePixelAccess;
import app.image.io.GenericPixelAccess;
import app.image.io.IntArgbPixelAccess;
import app.image.io.IntArgbPrePixelAccess;
import app.image.io.IntBgrPixelAccess;
import app.image.io.IntRgbPixelAccess;
import app.image.io.LittleEndianReader;
import app.image.io.PixelAccess;
import app.image.io.ThreeByteBgrPixelAccess;
import app.image.io.Ushort555PixelAccess;
import app.image.io.Ushort565PixelAccess;
import app.image.io.UshortGrayPixelAccess;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;
import java.awt.print.PageFormat;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jpedal.g.PdfFunction;
import org.jpedal.g.StitchingFunction;
import org.jpedal.pdf.parser.k;
import org.jpedal.io.ObjectReader;
import org.jpedal.n.d.aa;
import org.jpedal.n.d.ab;
import org.jpedal.n.d.ac;
import org.jpedal.n.d.ad;
import org.jpedal.n.d.ag;
import org.jpedal.n.d.ah;
import org.jpedal.n.d.ai;
import org.jpedal.n.d.aj;
import org.jpedal.n.d.al;
import org.jpedal.n.d.am;
import org.jpedal.n.d.g;
import org.jpedal.n.d.h;
import org.jpedal.bytes.StreamUtils;

/**
 * Holds no instance state: every member is static, and all working arrays are either local or
 * supplied by the caller.
 */
public class ImageUtils {

    /**
     * Private int keys. In every H/V pair below, the V key is exactly 14 more than the H key, as
     * CMAP_h 56 and CMAP_v 70 show.
     */
    private static final int CMAP_83pv_RKSJ_H = 1763648115;
    private static final int CMAP_90msp_RKSJ_H = 1813470326;
    private static final int CMAP_90msp_RKSJ_V = 1813470340;
    private static final int CMAP_90ms_RKSJ_H = 1713381232;
    private static final int CMAP_90ms_RKSJ_UCS2 = 2105099041;
    private static final int CMAP_90ms_RKSJ_V = 1713381246;
    private static final int CMAP_90pv_RKSJ_H = 1763712883;
    private static final int CMAP_90pv_RKSJ_UCS2 = -2139339999;
    private static final int CMAP_90pv_RKSJ_UCS2C = 2084774291;
    private static final int CMAP_Add_RKSJ_H = 1461137511;
    private static final int CMAP_Add_RKSJ_V = 1461137525;
    private static final int CMAP_Adobe_CNS1_3 = 1764904787;
    private static final int CMAP_Adobe_CNS1_UCS2 = 1971082577;
    private static final int CMAP_Adobe_GB1_4 = 1145515610;
    private static final int CMAP_Adobe_GB1_UCS2 = 2069326384;
    private static final int CMAP_Adobe_Japan1_4 = -1755020442;
    private static final int CMAP_Adobe_Japan1_UCS2 = -2018867323;
    private static final int CMAP_Adobe_Korea1_2 = -1955429016;
    private static final int CMAP_Adobe_Korea1_UCS2 = -1952541305;
    private static final int CMAP_B5pc_H = 1077088029;
    private static final int CMAP_B5pc_UCS2 = 710104593;
    private static final int CMAP_B5pc_UCS2C = 1398149437;
    private static final int CMAP_B5pc_V = 1077088043;
    private static final int CMAP_CNS_EUC_H = 1127610944;
    private static final int CMAP_CNS_EUC_V = 1127610958;
    private static final int CMAP_ETen_B5_H = 909785898;
    private static final int CMAP_ETen_B5_UCS2 = 927554877;
    private static final int CMAP_ETen_B5_V = 909785912;
    private static final int CMAP_euc_h = 1160969581;
    private static final int CMAP_euc_v = 1160969595;
    private static final int CMAP_Ext_RKSJ_H = 1729574011;
    private static final int CMAP_Ext_RKSJ_V = 1729574025;
    private static final int CMAP_gb_euc_h = 2086992493;
    private static final int CMAP_gb_euc_v = 2086992507;
    private static final int CMAP_gbk2k_h = 41037683;
    private static final int CMAP_gbk2k_v = 41037697;
    private static final int CMAP_GBK_EUC_H = 925760068;
    private static final int CMAP_GBK_EUC_UCS2 = 1363824892;
    private static final int CMAP_GBK_EUC_V = 925760082;
    private static final int CMAP_GBKp_EUC_H = 1079185727;
    private static final int CMAP_GBKp_EUC_V = 1079185741;
    private static final int CMAP_GBpc_EUC_H = 1699090751;
    private static final int CMAP_GBpc_EUC_UCS2 = 1282959635;
    private static final int CMAP_GBpc_EUC_UCS2C = 2020152159;
    private static final int CMAP_GBpc_EUC_V = 1699090765;
    private static final int CMAP_GBT_EUC_H = 926349892;
    private static final int CMAP_GBT_EUC_V = 926349906;
    private static final int CMAP_h = 56;
    private static final int CMAP_HKscs_B5_H = 1429755952;
    private static final int CMAP_HKscs_B5_V = 1429755966;
    private static final int CMAP_KSC_EUC_H = 1210448456;
    private static final int CMAP_KSC_EUC_V = 1210448470;
    private static final int CMAP_KSCms_UHC_H = 1433476432;
    private static final int CMAP_KSCms_UHC_HW_H = 1350331957;
    private static final int CMAP_KSCms_UHC_HW_V = 1350331971;
    private static final int CMAP_KSCms_UHC_UCS2 = 1567134751;
    private static final int CMAP_KSCms_UHC_V = 1433476446;
    private static final int CMAP_KSCpc_EUC_H = 1700863296;
    private static final int CMAP_KSCpc_EUC_UCS2 = 1299743775;
    private static final int CMAP_KSCpc_EUC_UCS2C = 2021924704;
    private static final int CMAP_UniCNS_UCS2_H = -2076691090;
    private static final int CMAP_UniCNS_UCS2_V = -2076691076;
    private static final int CMAP_UniGB_UCS2_H = 1513970498;
    private static final int CMAP_UniGB_UCS2_V = 1513970512;
    private static final int CMAP_UniJIS_UCS2_H = -2076689303;
    private static final int CMAP_UniJIS_UCS2_HW_H = 1772827988;
    private static final int CMAP_UniJIS_UCS2_HW_V = 1772828002;
    private static final int CMAP_UniJIS_UCS2_V = -2076689289;
    private static final int CMAP_UniKS_UCS2_H = 1799183174;
    private static final int CMAP_UniKS_UCS2_V = 1799183188;
    private static final int CMAP_v = 70;
    private static final int CMAP_ETenms_B5_H = 1347904586;
    private static final int CMAP_ETenms_B5_V = 1347904600;

    /**
     * identify the image format from the leading bytes of the data
     */
    public static ImageFormat getImageFormat(final byte[] data) {

        // Checks run in a fixed order and the first match wins, so the AVIF test must stay before
        // the HEIC test, since both need the same four bytes at offset 4. No check reads
        // data.length first, so short input throws: reaching the end takes at least 12 bytes, and
        // input carrying these four bytes needs 24, because readTag at offset 20 reads index 23.
        if (data[4] == 'f' && data[5] == 't' && data[6] == 'y' && data[7] == 'p'
                && (readTag(data, 8) == 826685750 || readTag(data, 16) == 826685750 || readTag(data, 20) == 826685750)) {
            return ImageFormat.AVIF_IMAGE;
        }

        // Joins the first two bytes little-endian, the second byte shifted up 8 bits, and compares
        // the result with one fixed value.
        if ((data[0] & 0xff | (data[1] & 0xff) << 8) == 19778) {
            return ImageFormat.BMP_IMAGE;
        }

        // The length test comes first so that indexes 128 to 131 exist before they are read.
        // Shorter input skips this check instead of throwing.
        if (data.length > 132 && data[128] == 'D' && data[129] == 'I' && data[130] == 'C' && data[131] == 'M') {
            return ImageFormat.DICOM_IMAGE;
        }

        // Any input whose first four bytes form the little-endian int 1 is reported here, before
        // the GIF, JPEG and PNG tests get a chance to run.
        if (new LittleEndianReader(data).readInt() == 1) {
            return ImageFormat.EMF_IMAGE;
        }

        if (data[0] == 'G' && data[1] == 'I' && data[2] == 'F' && data[3] == '8' && (data[4] == '7' || data[4] == '9')
                && data[5] == 'a') {
            // Skips the 6-byte signature, then reads width, height and the packed flags byte and
            // skips the background colour index and aspect ratio bytes. Width times height later
            // bounds how many pixels the LZW walk counts.
            final LittleEndianReader reader = new LittleEndianReader(data);
            reader.skip(6);
            final int width = reader.readShort();
            final int height = reader.readShort();
            final int flags = reader.readByte();
            reader.skip(2);

            //skip global colour table
            if (flags >> 7 == 1) {
                // Precedence makes this 1 << ((flags & 7) + 1), and every entry is 3 bytes. For
                // example, flags 0xF7 gives 1 << 8 = 256 entries, so 768 bytes are skipped.
                final int colourCount = 1 << (flags & 7) + 1;
                for (int entry = 0; entry < colourCount; entry++) {
                    reader.skip(3);
                }
            }

            //count image blocks, decoding each one to find where it ends
            int frameCount = 0;
            // Each pass reads one block introducer. 33 starts an extension block, 44 starts an
            // image block, and any other byte ends the scan. Image data is walked only to find
            // where it ends, so the next introducer can be read.
            boolean readBlocks = true;
            while (readBlocks && reader.getPosition() < reader.getLength()) {
                switch (reader.readByte()) {
                    case 33: {
                        //extension block
                        reader.skip(1);
                        int size;
                        do {
                            size = reader.readByte();
                            reader.skip(size);
                        } while (size > 0);
                        break;
                    }
                    case 44: {
                        //image descriptor
                        reader.skip(8);
                        final int imageFlags = reader.readByte();
                        final boolean hasLocalTable = (imageFlags & 0x80) != 0;
                        // 2 << n equals 2^(n+1) entries of 3 bytes each. For example, low bits 3
                        // give 16 entries, so 48 bytes are skipped when the table flag is set.
                        final int localSize = 2 << (imageFlags & 7);
                        if (hasLocalTable) {
                            for (int entry = 0; entry < localSize; entry++) {
                                reader.skip(3);
                            }
                        }

                        //walk the LZW data
                        final int minCodeSize = reader.readByte();
                        final int[] prefix = new int[4096];
                        final byte[] block = new byte[256];
                        // Clear and end codes sit just above the literal range. For example, a
                        // minimum size of 8 gives clear 256, end 257 and first free slot 258.
                        final int clearCode = 1 << minCodeSize;
                        final int endCode = clearCode + 1;
                        int available = clearCode + 2;
                        int oldCode = -1;
                        // Codes start one bit wider than the minimum size. For example, size 8
                        // starts at 9 bits with mask 511.
                        int codeSize = minCodeSize + 1;
                        int codeMask = (1 << codeSize) - 1;
                        int pixelCount = 0;
                        int blockPtr = 0;
                        int stackSize = 0;
                        int blockRemaining = 0;
                        int bitCount = 0;
                        int datum = 0;
                        boolean dataEnded = false;
                        // Each pass emits one counted pixel, and a new code is read only when the
                        // count is used up. The walk stops after width × height pixels, or earlier
                        // on an empty sub-block, the end code, a code beyond the next free slot,
                        // or a full table.
                        while (pixelCount < width * height) {
                            if (stackSize == 0) {
                                // Bits are consumed least significant first: each new byte is
                                // shifted above the bits already held in datum until a whole code
                                // fits.
                                if (bitCount < codeSize) {
                                    // When a sub-block is used up, the next length byte is read
                                    // and that many bytes are buffered. A length of zero ends this
                                    // image's data.
                                    if (blockRemaining == 0) {
                                        int count = 0;
                                        int blockSize;
                                        if ((blockSize = reader.readByte()) > 0) {
                                            count = blockSize;
                                            reader.seek(reader.getPosition());
                                            for (int ptr = 0; ptr < count; ptr++) {
                                                block[ptr] = (byte) reader.readByte();
                                            }
                                        }
                                        blockRemaining = count;
                                        if (count <= 0) {
                                            dataEnded = true;
                                            break;
                                        }
                                        blockPtr = 0;
                                    }
                                    datum += (block[blockPtr] & 0xff) << bitCount;
                                    bitCount += 8;
                                    blockPtr++;
                                    blockRemaining--;
                                    continue;
                                }
                                // Takes the low codeSize bits as the code and drops them from
                                // datum.
                                int code = datum & codeMask;
                                datum >>= codeSize;
                                bitCount -= codeSize;
                                // A code above the next free slot cannot refer to any entry yet,
                                // so it ends the walk just as the end code does.
                                if (code > available || code == endCode) {
                                    break;
                                }
                                // A clear code resets the code width, the table size and the
                                // previous code. It produces no pixels.
                                if (code == clearCode) {
                                    codeSize = minCodeSize + 1;
                                    codeMask = (1 << codeSize) - 1;
                                    available = clearCode + 2;
                                    oldCode = -1;
                                    continue;
                                }
                                // The first code after a reset expands to a single pixel and adds
                                // no table entry.
                                if (oldCode == -1) {
                                    stackSize++;
                                    oldCode = code;
                                    continue;
                                }
                                final int inCode = code;
                                // A code equal to the next free slot names the entry still being
                                // built, the previous string plus its first pixel. So one extra
                                // pixel is counted and the expansion follows the previous code.
                                if (code == available) {
                                    stackSize++;
                                    code = oldCode;
                                }
                                // Follows the prefix chain down to a root code, counting one pixel
                                // per link.
                                for (; code > clearCode; code = prefix[code]) {
                                    stackSize++;
                                }
                                // The table has 4096 slots, and once it is full the walk of this
                                // image stops.
                                if (available >= 4096) {
                                    break;
                                }
                                // Records the new entry, counts its root pixel, and widens codes
                                // by one bit when available reaches the next power of two. For
                                // example, at 512 the mask grows from 511 to 1023, and widths
                                // never pass 12 bits.
                                prefix[available] = oldCode;
                                stackSize++;
                                available++;
                                if ((available & codeMask) == 0 && available < 4096) {
                                    codeSize++;
                                    codeMask += available;
                                }
                                oldCode = inCode;
                            }
                            // Pops one counted pixel per pass of the outer loop.
                            stackSize--;
                            pixelCount++;
                        }
                        // Skips any sub-blocks still unread up to the zero-length terminator (the
                        // current one is already buffered). A walk that stopped on the terminator
                        // has already read it.
                        if (!dataEnded) {
                            for (int size = reader.readByte(); size > 0; size = reader.readByte()) {
                                reader.skip(size);
                            }
                        }
                        // An image block counts as a frame even when its data ended early.
                        frameCount++;
                        break;
                    }
                    default:
                        readBlocks = false;
                        break;
                }
                // Returns as soon as a second image block has been walked. A single image falls
                // through to GIF_IMAGE once an unknown introducer or the end of data is reached.
                if (frameCount > 1) {
                    return ImageFormat.ANIMATED_GIF;
                }
            }
            return ImageFormat.GIF_IMAGE;
        }

        int brand;
        // brand is reassigned inside the condition, so each group of three comparisons tests the
        // tag at offset 8, 16 or 20 in turn.
        if (data[4] == 'f' && data[5] == 't' && data[6] == 'y' && data[7] == 'p'
                && ((brand = readTag(data, 8)) == 943012147 || brand == 943012168 || brand == 943015475
                || (brand = readTag(data, 16)) == 943012147 || brand == 943012168 || brand == 943015475
                || (brand = readTag(data, 20)) == 943012147 || brand == 943012168 || brand == 943015475)) {
            // The multi-frame brand is looked for only at offsets 8 and 20. A match found only at
            // offset 16 still gives HEIC_IMAGE.
            if (readTag(data, 8) == 943015475) {
                return ImageFormat.HEIC_MULTI_FRAME_IMAGE;
            }
            if (readTag(data, 20) == 943015475) {
                return ImageFormat.HEIC_MULTI_FRAME_IMAGE;
            }
            return ImageFormat.HEIC_IMAGE;
        }

        // Only the two leading marker bytes are tested.
        if ((data[0] & 0xff) == 255 && (data[1] & 0xff) == 216) {
            return ImageFormat.JPEG_IMAGE;
        }

        //JPEG XL as codestream or in container
        boolean isJpegXl = true;
        // isJpegXl stays true when the first two bytes are 255 and 10. Otherwise all twelve
        // leading bytes must equal the fixed container signature.
        if ((data[0] & 0xff) != 255 || data[1] != 10) {
            final byte[] signature = {0, 0, 0, 12, 74, 88, 76, 32, 13, 10, -121, 10};
            for (int ptr = 0; ptr < 12; ptr++) {
                if (data[ptr] != signature[ptr]) {
                    isJpegXl = false;
                    break;
                }
            }
        }
        if (isJpegXl) {
            return ImageFormat.JPEGXL_IMAGE;
        }

        //JPEG 2000 as codestream or in container
        final boolean isJpeg2000;
        // Two fixed leading bytes are enough. Otherwise the first box must be 12 bytes long and
        // have a fixed type value.
        if ((data[0] & 0xff) == 255 && (data[1] & 0xff) == 79) {
            isJpeg2000 = true;
        } else {
            final BigEndianReader reader = new BigEndianReader(data);
            final int boxLength = reader.readInt();
            final int boxType = reader.readInt();
            isJpeg2000 = boxLength == 12 && boxType == 1783636000;
        }
        if (isJpeg2000) {
            return ImageFormat.JPEG2000_IMAGE;
        }

        // All eight leading bytes must equal the fixed signature. The loop stops at the first
        // mismatch.
        final byte[] pngSignature = {-119, 80, 78, 71, 13, 10, 26, 10};
        boolean isPng = true;
        for (int ptr = 0; ptr < 8; ptr++) {
            if (data[ptr] != pngSignature[ptr]) {
                isPng = false;
                break;
            }
        }
        if (isPng) {
            return ImageFormat.PNG_IMAGE;
        }

        // Reads the first four bytes as one big-endian int and compares it with a fixed value.
        if (new BigEndianReader(data).readInt() == 943870035) {
            return ImageFormat.PSD_IMAGE;
        }

        // Only the two matching letters are needed, so any input starting with II or MM that
        // reaches this point is reported as TIFF.
        if (data[0] == 'I' && data[1] == 'I' || data[0] == 'M' && data[1] == 'M') {
            return ImageFormat.TIFF_IMAGE;
        }

        // Tags at offsets 0 and 8 must both match. Bytes 4 to 7 are not examined.
        final int riffTag = readTag(data, 0);
        final int webpTag = readTag(data, 8);
        if (riffTag == 572069398 && webpTag == 655692320) {
            return ImageFormat.WEBP_IMAGE;
        }

        // The first two bytes form a 16-bit value that must equal 474, and the third byte must be
        // 0 or 1.
        final int sgiMagic = data[0] << 8 | data[1] & 0xff;
        final byte storage = data[2];
        if (sgiMagic == 474 && (storage == 0 || storage == 1)) {
            return ImageFormat.SGI_IMAGE;
        }

        if (new LittleEndianReader(data).readInt() == -1698247209) {
            return ImageFormat.WMF_IMAGE;
        }

        // Reached by every input that matched nothing, including inputs with the offset-4 marker
        // but an unrecognised brand.
        return ImageFormat.UNSUPPORTED_IMAGE;
    }

    /**
     * read 4 bytes as a big-endian value with 48 taken from each byte
     */
    private static int readTag(final byte[] data, final int offset) {
        // Builds the value from byte offset+3 down to byte offset, each one shifted 8 bits
        // further, so data[offset] ends up in the top byte. 48 is subtracted from each byte first,
        // and the parts are added rather than ORed, so a byte below 48 borrows from the byte above
        // it. For example, bytes 48, 48, 48, 49 give 1.
        int value = 0;
        int shift = 0;
        for (int ptr = 3; ptr >= 0; ptr--) {
            int digit = data[offset + ptr];
            digit -= 48;
            value += digit << shift;
            shift += 8;
        }
        return value;
    }

    /**
     * Protected so that subclasses can exist, even though every member is static.
     */
    protected ImageUtils() {}

    /**
     * split samples into wavelet subbands over the given number of levels
     */
    public static List decompose(final float[] samples, final int width, final int height, final int levels,
                                 final boolean reversible) {
        // The first band wraps the caller's samples array, and level 1 overwrites it in place. At
        // each level the low/low quarter becomes the next input, and the three detail bands are
        // appended in reverse. After the final reverse, 2 levels give [LL2, HL2, LH2, HH2, HL1,
        // LH1, HH1]. With 0 levels the list holds one band that wraps the untouched samples.
        Subband band = new Subband();
        final List list = new ArrayList<>();
        band.width = width;
        band.height = height;
        band.samples = samples;
        for (int level = 1; level <= levels; level++) {
            final Subband[] bands = decomposeLevel(band, width, height, level, reversible);
            band = bands[0];
            for (int ptr = 3; ptr > 0; ptr--) {
                list.add(bands[ptr]);
            }
        }
        list.add(band);
        Collections.reverse(list);
        return list;
    }

    private static Subband[] decomposeLevel(final Subband band, final int width, final int height, final int level,
                                            final boolean reversible) {
        // Sized for the longer line plus 4 mirrored samples at each end, so one buffer serves both
        // the column and the row passes.
        final float[] buffer = new float[Math.max(band.height + 8, band.width + 8)];
        final int w = band.width;
        final int h = band.height;
        final int stride = band.width;

        //columns
        final float[] column = new float[band.height];
        // Columns are not contiguous in samples, so each one is gathered into column, transformed,
        // and scattered back. Rows are transformed in place because their samples are consecutive.
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                column[y] = band.samples[y * stride + x];
            }
            transformLine(column, 0, band.height, buffer, reversible);
            for (int y = 0; y < h; y++) {
                band.samples[y * stride + x] = column[y];
            }
        }

        //rows
        for (int y = 0; y < h; y++) {
            transformLine(band.samples, y * stride, w, buffer, reversible);
        }

        // Band sizes come from the full image size and the level, not from this band's own size.
        // Low bands take ceil(size / 2^level) and high bands ceil((size − 2^(level−1)) / 2^level).
        // For example, width 5 gives 3 low and 2 high columns at level 1, and 2 and 1 at level 2.
        final int scale = 1 << level;
        final int half = 1 << level - 1;
        final float[] src = band.samples;

        //low/low
        final Subband lowLow = new Subband();
        lowLow.width = (int) Math.abs(Math.ceil(1.0 * width / scale));
        lowLow.height = (int) Math.abs(Math.ceil(1.0 * height / scale));
        lowLow.samples = new float[lowLow.width * lowLow.height];
        float[] dst = lowLow.samples;
        int dstStride = lowLow.width;
        // After lifting, even positions hold low-pass values and odd positions high-pass values,
        // so each quarter is read by row and column parity. Here xEnd = (w + 1) >> 1 counts the
        // even columns; for example, w 5 gives columns 0, 2 and 4.
        int x = 0;
        int y = 0;
        int xEnd = w + 1 >> 1;
        int yEnd = h + 1 >> 1;
        while (true) {
            final int srcY = y << 1;
            do {
                dst[y * dstStride + x] = src[srcY * stride + 2 * x];
            } while (++x < xEnd);
            if (++y >= yEnd) {
                break;
            }
            x = 0;
        }
        // Band code 0 marks even rows and even columns. The quarters below use 2 for odd columns
        // of even rows, 1 for even columns of odd rows, and 3 for odd columns of odd rows.
        lowLow.band = 0;

        //high/low
        final Subband highLow = new Subband();
        // Takes the odd columns of even rows. w >> 1 counts them; for example, w 5 gives columns 1
        // and 3.
        highLow.width = (int) Math.abs(Math.ceil((1.0 * width - half) / scale));
        highLow.height = lowLow.height;
        highLow.samples = new float[highLow.width * highLow.height];
        dst = highLow.samples;
        dstStride = highLow.width;
        x = 0;
        y = 0;
        xEnd = w >> 1;
        yEnd = h + 1 >> 1;
        while (true) {
            final int srcY = y << 1;
            do {
                dst[y * dstStride + x] = src[srcY * stride + 2 * x + 1];
            } while (++x < xEnd);
            if (++y >= yEnd) {
                break;
            }
            x = 0;
        }
        highLow.band = 2;

        //low/high
        final Subband lowHigh = new Subband();
        // Takes the even columns of odd rows. Its row count uses the high formula, and its width
        // matches low/low.
        lowHigh.width = lowLow.width;
        lowHigh.height = (int) Math.abs(Math.ceil((1.0 * height - half) / scale));
        lowHigh.samples = new float[lowHigh.width * lowHigh.height];
        dst = lowHigh.samples;
        dstStride = lowHigh.width;
        x = 0;
        y = 0;
        xEnd = w + 1 >> 1;
        yEnd = h >> 1;
        while (true) {
            final int srcY = y << 1;
            do {
                dst[y * dstStride + x] = src[(srcY + 1) * stride + 2 * x];
            } while (++x < xEnd);
            if (++y >= yEnd) {
                break;
            }
            x = 0;
        }
        lowHigh.band = 1;

        //high/high
        final Subband highHigh = new Subband();
        // Takes the odd columns of odd rows, so both of its sizes use the high formula.
        highHigh.width = highLow.width;
        highHigh.height = lowHigh.height;
        highHigh.samples = new float[highHigh.width * highHigh.height];
        dst = highHigh.samples;
        dstStride = highHigh.width;
        x = 0;
        y = 0;
        xEnd = w >> 1;
        yEnd = h >> 1;
        while (true) {
            final int srcY = y << 1;
            do {
                dst[y * dstStride + x] = src[(srcY + 1) * stride + 2 * x + 1];
            } while (++x < xEnd);
            if (++y >= yEnd) {
                // The band order returned here, low/low then high/low, low/high and high/high, is
                // what decompose relies on when it takes bands[0] and appends indexes 3 down to 1.
                highHigh.band = 3;
                return new Subband[]{lowLow, highLow, lowHigh, highHigh};
            }
            x = 0;
        }
    }

    /**
     * forward transform of one line, using a buffer with 4 mirrored values at each end
     */
    private static void transformLine(final float[] data, final int offset, final int length, final float[] buffer,
                                      final boolean reversible) {
        // Copies the line to buffer index 4 onward, then mirrors 4 samples at each end without
        // repeating the edge sample. For a line a b c d e, the buffer becomes e d c b | a b c d e
        // | d c b a. The index guards only keep reads inside data.
        System.arraycopy(data, offset, buffer, 4, length);
        for (int ptr = 0; ptr < 4; ptr++) {
            final int src = offset + ptr + 1;
            if (src < data.length) {
                buffer[3 - ptr] = data[src];
            }
        }
        for (int ptr = 0; ptr < 4; ptr++) {
            final int src = offset + length - 2 - ptr;
            if (src > 0) {
                buffer[length + 4 + ptr] = data[src];
            }
        }
        // end marks the index just past the line. The lifting passes also run into the margins, so
        // edge samples see mirrored neighbours.
        final int end = length + 4;
        if (reversible) {
            forward53(end, buffer);
        } else {
            forward97(end, buffer);
        }
        System.arraycopy(buffer, 4, data, offset, length);
    }

    /**
     * reversible 5/3 lifting
     */
    private static void forward53(final int end, final float[] buffer) {
        // The first pass turns each odd position into a high-pass value: it subtracts the
        // truncated mean of its even neighbours. For example, 10, 20, 14 gives 20 − 12 = 8. The
        // pass starts at index 3 in the margin, so index 4 has both neighbours ready for the
        // second pass, which adds (left + right + 2) / 4 to even positions. The (int) cast
        // truncates toward zero.
        final int limit = end + 1;
        for (int ptr = 2; ptr + 1 < limit; ptr += 2) {
            buffer[ptr + 1] -= (float) (int) ((buffer[ptr] + buffer[ptr + 2]) / 2.0F);
        }
        for (int ptr = 4; ptr < end; ptr += 2) {
            buffer[ptr] += (float) (int) ((buffer[ptr - 1] + buffer[ptr + 1] + 2.0F) / 4.0F);
        }
    }

    /**
     * irreversible 9/7 lifting
     */
    private static void forward97(final int end, final float[] buffer) {
        // Four lifting passes alternate between odd and even positions. Each pass starts one index
        // later and ends one earlier than the one before, so every value it reads in the margins
        // was already updated by the previous pass. The last two passes also scale: even positions
        // by 0.8128931 and odd positions by 1.2301741, two factors whose product is about 1.
        final int limit1 = end + 3;
        for (int ptr = 0; ptr + 1 < limit1; ptr += 2) {
            buffer[ptr + 1] += -1.5861343F * (buffer[ptr] + buffer[ptr + 2]);
        }
        final int limit2 = end + 2;
        for (int ptr = 2; ptr < limit2; ptr += 2) {
            buffer[ptr] += -0.052980117F * (buffer[ptr - 1] + buffer[ptr + 1]);
        }
        final int limit3 = end + 1;
        for (int ptr = 3; ptr < limit3; ptr += 2) {
            buffer[ptr] += 0.8829111F * (buffer[ptr - 1] + buffer[ptr + 1]);
        }
        for (int ptr = 4; ptr < end; ptr += 2) {
            buffer[ptr] = (buffer[ptr] + 0.44350687F * (buffer[ptr - 1] + buffer[ptr + 1])) * 0.8128931F;
        }
        for (int ptr = 3; ptr < end; ptr += 2) {
            buffer[ptr] *= 1.2301741F;
        }
    }

    /**
     * rebuild image samples from the low band and each further level in turn
     */
    public static Subband reconstruct(final List levels, final int originX, final int originY, final boolean reversible) {
        // Starts from entry 0. For each later entry, it puts the current samples on that entry's
        // even rows and columns, lifts across rows and then down columns, and wraps the result in
        // a new b of the entry's size. That b is the next input. The positions not written here
        // are used as they are, and each later entry's e_3 array is changed in place.
        Subband current = (Subband) levels.get(0);
        for (int level = 1; level < levels.size(); level++) {
            final Subband next = (Subband) levels.get(level);
            final int lowW = current.width;
            final int lowH = current.height;
            final int w = next.width;
            final int h = next.height;

            //place low band on even rows and columns
            final int rowStep = w << 1;
            int srcPtr = 0;
            for (int y = 0; y < lowH; y++) {
                int dstPtr = y * rowStep;
                for (int x = 0; x < lowW; x++) {
                    next.samples[dstPtr] = current.samples[srcPtr++];
                    dstPtr += 2;
                }
            }

            //horizontal pass
            final float[] line = new float[w + 8];
            // A single column needs no horizontal lifting. It is only halved when originX is odd,
            // and here sample y is row y.
            if (w == 1) {
                if ((originX & 1) != 0) {
                    for (int y = 0; y < h; y++) {
                        next.samples[y] *= 0.5F;
                    }
                }
            } else {
                int rowStart = 0;
                for (int y = 0; y < h; y++) {
                    // Copies one row to line index 4 and mirrors four values at each end. Head and
                    // tail copies alternate, so for short rows a later head copy reads a tail slot
                    // written just before it. For example, with w 4, line[0] takes line[8], which
                    // already holds the third sample.
                    System.arraycopy(next.samples, rowStart, line, 4, w);

                    //mirror the ends
                    int tailSrc = w + 4 - 2;
                    int tailDst = w + 4;
                    line[3] = line[5];
                    line[tailDst++] = line[tailSrc--];
                    line[2] = line[6];
                    line[tailDst++] = line[tailSrc--];
                    line[1] = line[7];
                    line[tailDst++] = line[tailSrc--];
                    line[0] = line[8];
                    line[tailDst] = line[tailSrc];

                    final int half = w >> 1;
                    // Undoes the 9/7 steps in reverse order. Each neighbour product is computed
                    // once and used for the positions on both sides of it. count drops twice per
                    // loop pass, so the even step from index 2 updates half + 3 positions, and
                    // each later step starts one index on and updates one position fewer.
                    if (!reversible) {
                        int pos = 1;
                        for (int count = half + 4; count > 0; count--) {
                            // Odd positions are multiplied by 0.8128931, which undoes the forward
                            // factor 1.2301741 on high-pass values, margins included.
                            line[pos] *= 0.8128931F;
                            pos += 2;
                        }

                        pos = 2;
                        float term1 = 0.44350687F * line[1];
                        for (int count = half + 2; count >= 0; count--) {
                            final float term2 = 0.44350687F * line[pos + 1];
                            // Even positions are scaled by 1.2301741, and the neighbour terms of
                            // the last forward even step are subtracted.
                            line[pos] = 1.2301741F * line[pos] - term1 - term2;
                            if (--count < 0) {
                                break;
                            }
                            pos += 2;
                            term1 = 0.44350687F * line[pos + 1];
                            line[pos] = 1.2301741F * line[pos] - term1 - term2;
                            pos += 2;
                        }

                        pos = 3;
                        term1 = 0.8829111F * line[2];
                        for (int count = half + 1; count >= 0; count--) {
                            final float term2 = 0.8829111F * line[pos + 1];
                            line[pos] -= term1 + term2;
                            if (--count < 0) {
                                break;
                            }
                            pos += 2;
                            term1 = 0.8829111F * line[pos + 1];
                            line[pos] -= term1 + term2;
                            pos += 2;
                        }

                        pos = 4;
                        term1 = -0.052980117F * line[3];
                        for (int count = half; count >= 0; count--) {
                            final float term2 = -0.052980117F * line[pos + 1];
                            line[pos] -= term1 + term2;
                            if (--count < 0) {
                                break;
                            }
                            pos += 2;
                            term1 = -0.052980117F * line[pos + 1];
                            line[pos] -= term1 + term2;
                            pos += 2;
                        }

                        if (half != 0) {
                            pos = 5;
                            term1 = -1.5861343F * line[4];
                            for (int count = half - 1; count >= 0; count--) {
                                final float term2 = -1.5861343F * line[pos + 1];
                                line[pos] -= term1 + term2;
                                if (--count < 0) {
                                    break;
                                }
                                pos += 2;
                                term1 = -1.5861343F * line[pos + 1];
                                line[pos] -= term1 + term2;
                                pos += 2;
                            }
                        }
                    } else {
                        // Undoes the 5/3 steps in reverse. Even positions from index 4 subtract
                        // (left + right + 2) >> 2, then odd positions from index 5 add (left +
                        // right) >> 1. For example, neighbours 10 and 14 give 26 >> 2 = 6. The
                        // shift rounds a negative sum down.
                        int pos = 4;
                        for (int count = half; count >= 0; count--) {
                            line[pos] -= (float) ((int) (line[pos - 1] + line[pos + 1] + 2.0F) >> 2);
                            pos += 2;
                        }
                        pos = 5;
                        for (int count = half - 1; count >= 0; count--) {
                            line[pos] += (float) ((int) (line[pos - 1] + line[pos + 1]) >> 1);
                            pos += 2;
                        }
                    }
                    // Only the w samples from index 4 go back; the margin values are dropped.
                    System.arraycopy(line, 4, next.samples, rowStart, w);
                    rowStart += w;
                }
            }

            //vertical pass
            if (h == 1) {
                if ((originY & 1) != 0) {
                    for (int x = 0; x < w; x++) {
                        final float[] samples = next.samples;
                        samples[x] = (float) (samples[x] * 0.5);
                    }
                }
            } else {
                final float[] samples = next.samples;
                // Holds h + 8 full rows, so each vertical step works across a whole row at once.
                // Four mirrored rows go above and below, in the same alternating order as the row
                // mirror, so short heights read rows that were already copied.
                final float[] buffer = new float[(h + 8) * w];
                System.arraycopy(samples, 0, buffer, 4 * w, h * w);

                //mirror the top and bottom rows
                int headDst = 3;
                int headSrc = 5;
                int tailSrc = h + 4 - 2;
                int tailDst = h + 4;
                for (int count = 0; count < 4; count++) {
                    System.arraycopy(buffer, headSrc++ * w, buffer, headDst-- * w, w);
                    System.arraycopy(buffer, tailSrc-- * w, buffer, tailDst++ * w, w);
                }

                final int half = h >> 1;
                // The same two 5/3 steps as the row pass, applied to whole rows.
                if (reversible) {
                    int row = 4;
                    for (int count = half; count >= 0; count--) {
                        final int cur = row * w;
                        final int above = cur - w;
                        final int below = cur + w;
                        for (int x = 0; x < w; x++) {
                            buffer[cur + x] -= (float) ((int) (buffer[above + x] + buffer[below + x] + 2.0F) >> 2);
                        }
                        row += 2;
                    }
                    row = 5;
                    for (int count = half - 1; count >= 0; count--) {
                        final int cur = row * w;
                        final int above = cur - w;
                        final int below = cur + w;
                        for (int x = 0; x < w; x++) {
                            buffer[cur + x] += (float) ((int) (buffer[above + x] + buffer[below + x]) >> 1);
                        }
                        row += 2;
                    }
                } else {
                    // Scales half + 4 odd rows from row 1, margin rows included.
                    int row = 1;
                    for (int count = half + 4; count > 0; count--) {
                        final int cur = row * w;
                        for (int x = 0; x < w; x++) {
                            buffer[cur + x] *= 0.8128931F;
                        }
                        row += 2;
                    }

                    // Same even step as in the row pass. aboveFirst alternates which neighbour
                    // term is subtracted first, matching the order the row pass uses, so float
                    // rounding follows the same pattern in both directions.
                    row = 2;
                    boolean aboveFirst = true;
                    for (int count = half + 2; count >= 0; count--) {
                        final int cur = row * w;
                        final int above = cur - w;
                        final int below = cur + w;
                        if (aboveFirst) {
                            for (int x = 0; x < w; x++) {
                                buffer[cur + x] = 1.2301741F * buffer[cur + x] - 0.44350687F * buffer[above + x]
                                        - 0.44350687F * buffer[below + x];
                            }
                        } else {
                            for (int x = 0; x < w; x++) {
                                buffer[cur + x] = 1.2301741F * buffer[cur + x] - 0.44350687F * buffer[below + x]
                                        - 0.44350687F * buffer[above + x];
                            }
                        }
                        row += 2;
                        aboveFirst = !aboveFirst;
                    }
                    // The remaining steps each start one row later and cover one row fewer, as in
                    // the row pass. The first step is skipped when half is 0.
                    liftColumns(buffer, w, 3, half + 1, 0.8829111F);
                    liftColumns(buffer, w, 4, half, -0.052980117F);
                    if (half != 0) {
                        liftColumns(buffer, w, 5, half - 1, -1.5861343F);
                    }
                }
                // Only the h real rows go back; the mirrored rows are dropped.
                System.arraycopy(buffer, 4 * w, samples, 0, h * w);
            }

            // The new b takes the entry's size and shares its sample array. It becomes the low
            // input for the next entry, and the last one is returned.
            final Subband merged = new Subband();
            merged.width = w;
            merged.height = h;
            merged.samples = next.samples;
            current = merged;
        }
        return current;
    }

    /**
     * subtract weighted neighbouring rows from every second row
     */
    private static void liftColumns(final float[] buffer, final int width, int row, final int count,
                                    final float weight) {
        // Updates count + 1 rows, starting at row and stepping by 2. Each row subtracts weight
        // times the row above plus weight times the row below, across every column. For example,
        // row 3 with count 1 updates rows 3 and 5.
        for (int remaining = count; remaining >= 0; remaining--) {
            final int cur = row * width;
            final int above = cur - width;
            final int below = cur + width;
            for (int x = 0; x < width; x++) {
                buffer[cur + x] -= weight * buffer[above + x] + weight * buffer[below + x];
            }
            row += 2;
        }
    }

    /**
     * convert to standard RGB image and force all pixels to be packed.
     * (We need to pack pixels so we can handle multiple scalings easily later
     */
    public static BufferedImage toRgbImage(final BufferedImage imgA) {

        //sample model differs from image size if pixels are not packed
        final boolean sampleModelDiffers = imgA.getSampleModel().getWidth() != imgA.getWidth() ||
                    imgA.getSampleModel().getHeight() != imgA.getHeight();

        // Only images whose sample model size differs from the image size are copied, such as
        // those from getSubimage. Any other image is returned as it is, whatever its type.
        if (sampleModelDiffers) {
            final BufferedImage newImage;
            final int w = imgA.getWidth(), h = imgA.getHeight();

            //using getRGB minimises arithmetic we need to do as we get RGB back automatically

            if (imgA.getType() == BufferedImage.TYPE_BYTE_GRAY) {
                // The grey copy stores the lowest byte of each getRGB result as the grey sample.
                newImage = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
                final byte[] dataBuffer = ((DataBufferByte) newImage.getRaster().getDataBuffer()).getData();

                int ii = 0;
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        dataBuffer[ii++] = (byte) imgA.getRGB(x, y);
                    }
                }
            } else {
                // Alpha in the colour model picks ARGB; without alpha the top byte of each getRGB
                // value is ignored by TYPE_INT_RGB.
                if (imgA.getColorModel().hasAlpha()) {
                    newImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
                } else {
                    newImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
                }
                final int[] dataBuffer = ((DataBufferInt) newImage.getRaster().getDataBuffer()).getData();
                int ii = 0;

                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        dataBuffer[ii++] = imgA.getRGB(x, y);
                    }
                }
            }
            return newImage;
        }
        return imgA;
    }

    /**
     * return the correct pixel access for the stored image data type
     */
    public static PixelAccess forImageType(final BufferedImage image) {

        // Each listed BufferedImage type gets its own accessor. TYPE_CUSTOM and any other type
        // fall through to GenericPixelAccess.
        switch (image.getType()) {

            case BufferedImage.TYPE_INT_RGB:
                return new IntRgbPixelAccess(image);

            case BufferedImage.TYPE_INT_ARGB:
                return new IntArgbPixelAccess(image);

            case BufferedImage.TYPE_INT_ARGB_PRE:
                return new IntArgbPrePixelAccess(image);

            case BufferedImage.TYPE_INT_BGR:
                return new IntBgrPixelAccess(image);

            case BufferedImage.TYPE_3BYTE_BGR:
                return new ThreeByteBgrPixelAccess(image);

            case BufferedImage.TYPE_4BYTE_ABGR:
                return new FourByteAbgrPixelAccess(image);

            case BufferedImage.TYPE_4BYTE_ABGR_PRE:
                return new FourByteAbgrPrePixelAccess(image);

            case BufferedImage.TYPE_USHORT_565_RGB:
                return new Ushort565PixelAccess(image);

            case BufferedImage.TYPE_USHORT_555_RGB:
                return new Ushort555PixelAccess(image);

            case BufferedImage.TYPE_BYTE_GRAY:
                return new ByteGrayPixelAccess(image);

            case BufferedImage.TYPE_USHORT_GRAY:
                return new UshortGrayPixelAccess(image);

            case BufferedImage.TYPE_BYTE_BINARY:
                return new ByteBinaryPixelAccess(image);

            case BufferedImage.TYPE_BYTE_INDEXED:
                return new ByteIndexedPixelAccess(image);

            default:
                return new GenericPixelAccess(image);
        }

    }

    /**
     * Reads every entry of the function dictionary obj, builds the sub-functions of a stitching
     * function, and then picks the result class by FunctionType.
     */
    public static PdfFunction createFunction(final ag obj, final org.jpedal.k.p cache) {

        final byte[] stream = obj.J();

        final float[] domain = obj.l(1026641277);
        final float[] range = obj.l(826160983);
        final int functionType = obj.g(2127019430);
        final int bitsPerSample = obj.g(-1413045608);
        final float[] decode = obj.l(859785322);

        final float[] c0 = obj.l(4864);
        final float[] c1 = obj.l(4865);

        final int[] size = obj.h(590957109);

        final float[] encode = obj.l(859785587);
        final float[] bounds = obj.l(1161709186);

        // The exponent stays 0 when obj.m(30) returns −1; any other value is used directly.
        float exponent = 0;
        final float exponentValue = obj.m(30);
        if (exponentValue != -1) {
            exponent = exponentValue;
        }

        //allow for sub-functions
        final ad functionArray = obj.c(2122150301);

        int functionCount = 0;
        if (functionArray != null) {
            // functionArray.i() gives how many sub-functions to read. Each one comes from
            // functionArray.d(true) through a static lookup in the cache and is converted by a
            // recursive createFunction call.
            functionCount = functionArray.i();
        }

        PdfFunction[] functions = null;

        if (functionArray != null) {
            final ag[] functionObjects = new ag[functionCount];
            for (int ii = 0; ii < functionCount; ii++) {
                functionObjects[ii] = org.jpedal.a.e.a(cache, functionArray.d(true));
            }

            functions = new PdfFunction[functionObjects.length];

            for (int ii = 0, len = functionObjects.length; ii < len; ii++) {
                functions[ii] = createFunction(functionObjects[ii], cache);
            }
        }

        // FunctionType values 0, 2, 3 and 4 each build a different class, and any other value
        // returns null, so callers must handle null. Only case 3 uses the sub-functions built above.
        return switch (functionType) {
            case 0 -> new org.jpedal.g.SampledFunction(stream, bitsPerSample, domain, range, encode, decode, size);
            case 2 -> new org.jpedal.g.ExponentialFunction(exponent, c0, c1, domain, range);
            case 3 -> new StitchingFunction(functions, encode, bounds, domain, range);
            case 4 -> new org.jpedal.g.PostScriptFunction(stream, domain, range);
            default -> null;
        };
    }

    /**
     * To parse metadata object
     */
    public static ag parseStream(final ag obj, final org.jpedal.reader.PdfResolver dictionary_Parser, final byte[] objData, final int root) {

        // obj is filled from objData at root first. Then a reader built from dictionary_Parser reads
        // into the same obj, which is returned.
        obj.a(objData, root);

        final ObjectReader work = new ObjectReader(dictionary_Parser);

        //get details
        work.readObject(obj);

        return obj;
    }

    /**
     * undo the predictor on a stream of rows and write them out
     */
    public static void unfilterPngStream(final int predictor, final InputStream in, final OutputStream out,
                                         final int components, final int bitDepth, final int width)
            throws Exception {
        // Both sizes round up to whole bytes. For example, width 10, 1 component at 1 bit gives a
        // row of (10 + 7) >> 3 = 2 bytes and a bytesPerPixel of 1, while 3 components at 8 bits
        // give 3 bytes per pixel.
        final int bytesPerPixel = (components * bitDepth + 7) >> 3;
        final int rowLength = (width * components * bitDepth + 7) >> 3;
        final byte[] scanLine = new byte[rowLength];

        // Stays null until the first row is done. Up, Average and Paeth read a missing row as
        // zeros.
        byte[] previousRow = null;

        int filterType;
        // Stops when nothing is available, the filter byte is missing, or the stream ends before a
        // full row. Single-component data goes on after that short last row, with scanLine only
        // partly refilled.
        while (in.available() > 0 && (filterType = readPngFilterByte(in, predictor)) != -1
                && (readExactly(in, rowLength, scanLine) != -1 || components <= 1)) {

            // Case 2 is the TIFF predictor. Cases 11 to 14 are PNG filter types 1 to 4 (Sub, Up,
            // Average, Paeth) raised by 10. A raised 0, the None filter, and any other value leave
            // the row as it was read.
            switch (filterType) {
                case 2:
                    undoTiffPredictor(bitDepth, components, bytesPerPixel, scanLine);
                    break;
                case 11:
                    unfilterSub(bytesPerPixel, scanLine);
                    break;
                case 12:
                    unfilterUp(scanLine, previousRow);
                    break;
                case 13:
                    unfilterAverage(bytesPerPixel, scanLine, previousRow);
                    break;
                case 14:
                    unfilterPaeth(bytesPerPixel, scanLine, previousRow);
                    break;
                default:
                    break;
            }

            // The whole row is written, even after a short single-component read.
            out.write(scanLine, 0, rowLength);

            // Allocated once and then overwritten, so scanLine can be reused for the next read
            // while the restored row stays available.
            if (previousRow == null) {
                previousRow = new byte[rowLength];
            }
            System.arraycopy(scanLine, 0, previousRow, 0, rowLength);
        }
    }

    /**
     * undo the predictor on a stream of rows and write them into the raster
     */
    public static void unfilterPngToRaster(final int predictor, final InputStream in, final org.jpedal.r.c out,
                                           final int components, final int bitDepth, final int width,
                                           final byte[] previousRow)
            throws Exception {
        // Same row loop as unfilterPngStream, but previousRow comes from the caller. It must hold
        // rowLength bytes and must not be null, because every row is copied into it. Its contents
        // after the call can be passed into the next call.
        final int bytesPerPixel = (components * bitDepth + 7) >> 3;
        final int rowLength = (width * components * bitDepth + 7) >> 3;
        final byte[] scanLine = new byte[rowLength];

        int filterType;
        while (in.available() > 0 && (filterType = readPngFilterByte(in, predictor)) != -1
                && (readExactly(in, rowLength, scanLine) != -1 || components <= 1)) {

            switch (filterType) {
                case 2:
                    undoTiffPredictor(bitDepth, components, bytesPerPixel, scanLine);
                    break;
                case 11:
                    unfilterSub(bytesPerPixel, scanLine);
                    break;
                case 12:
                    unfilterUp(scanLine, previousRow);
                    break;
                case 13:
                    unfilterAverage(bytesPerPixel, scanLine, previousRow);
                    break;
                case 14:
                    unfilterPaeth(bytesPerPixel, scanLine, previousRow);
                    break;
                default:
                    break;
            }

            // Each restored row goes to out.a with offset 0 and the full row length.
            out.a(scanLine, 0, rowLength);

            System.arraycopy(scanLine, 0, previousRow, 0, rowLength);
        }
    }

    /**
     * predictors below 10 apply to every row, otherwise each row starts with its PNG filter byte
     */
    private static int readPngFilterByte(final InputStream in, final int predictor) throws IOException {
        // Below 10, every row uses the same predictor and has no filter byte. Otherwise the byte
        // read is raised by 10, so PNG types 0 to 4 become 10 to 14; end of stream stays −1.
        if (predictor < 10) {
            return predictor;
        }
        int filterType;
        if ((filterType = in.read()) != -1) {
            filterType += 10;
        }
        return filterType;
    }

    /**
     * Reads until len bytes are in or the stream ends. A short result reports −1, even though the
     * bytes that were read are already in scanLine.
     */
    private static int readExactly(final InputStream in, final int len, final byte[] scanLine) throws IOException {
        int result = 0;
        int count;
        while (result < len && (count = in.read(scanLine, result, len - result)) > 0) {
            result += count;
        }
        if (result < len) {
            return -1;
        }
        return result;
    }

    /**
     * TIFF predictor, with 1 bit grey data carried across the row as running xor
     */
    private static void undoTiffPredictor(final int bitDepth, final int components, final int bytesPerPixel,
                                          final byte[] scanLine) {

        // For 1-bit grey data, each bit is the XOR of itself with the bits to its left. The three
        // shift-XOR steps build that within a byte, and carry moves the last bit into the top of
        // the next byte. For example, byte 0x80 with carry 0 gives 0xFF and carry 0x80. carry
        // starts at 0 for every row.
        if (bitDepth == 1 && components == 1) {
            int carry = 0;
            int v, ii, jj, kk;

            for (int jjj = 0; jjj < scanLine.length; jjj++) {
                ii = scanLine[jjj] & 255 ^ carry;
                jj = ii ^ (ii >> 1);
                kk = jj ^ (jj >> 2);
                v = kk ^ (kk >> 4);
                carry = (v & 1) << 7;
                scanLine[jjj] = (byte) v;
            }
            return;
        }

        // All other depths reuse the byte-wise Sub routine, with bytesPerPixel as the distance.
        unfilterSub(bytesPerPixel, scanLine);
    }

    private static void unfilterSub(final int bytesPerPixel, final byte[] scanLine) {
        // Runs left to right in place, so each byte adds the already restored byte bytesPerPixel
        // earlier; the first bytesPerPixel bytes add 0. The byte cast wraps modulo 256, so 200 +
        // 100 stores 44.
        for (int i = 0; i < scanLine.length; i++) {
            scanLine[i] = (byte) ((scanLine[i] & 255) + (i < bytesPerPixel ? 0 : scanLine[i - bytesPerPixel] & 255));
        }
    }

    private static void unfilterUp(final byte[] scanLine, final byte[] previousRow) {
        // Adds the byte above. With no previous row, the row is left unchanged.
        for (int i = 0; i < scanLine.length; i++) {
            final int gg = (previousRow == null) ? 0 : previousRow[i] & 255;
            scanLine[i] = (byte) ((scanLine[i] & 255) + gg);
        }
    }

    private static void unfilterAverage(final int bytesPerPixel, final byte[] scanLine, final byte[] previousRow) {
        // Adds floor((left + above) / 2) using unsigned values, with a missing left or above read
        // as 0. For example, left 9 and above 4 add 6.
        int in;
        for (int i = 0; i < scanLine.length; i++) {
            in = (i < bytesPerPixel) ? 0 : scanLine[i - bytesPerPixel]
                    & 255;
            in += (previousRow == null ? 0 : previousRow[i] & 255);

            scanLine[i] = (byte) ((scanLine[i] & 255) + (in >> 1));
        }
    }

    private static int paethPredictor(final int a, final int b, final int c) {
        // Estimates p = a + b − c and returns whichever of a, b or c is nearest to p; ties go to
        // a, then b. For example, a 10, b 20, c 15 gives p 15 with distances 5, 5 and 0, so c is
        // returned.
        final int p = a + b - c, pa = Math.abs(p - a), pb = Math.abs(p - b), pc = Math.abs(p
                - c);
        return pa <= pb && pa <= pc ? a : pb <= pc ? b : c;
    }

    private static void unfilterPaeth(final int bytesPerPixel, final byte[] scanLine, final byte[] previousRow) {
        final int len = scanLine.length;
        for (int i = 0; i < len; i++) {
            // Left and upper-left are 0 in the first bytesPerPixel bytes, and above and upper-left
            // are 0 without a previous row. So on the first row the predictor returns the left
            // byte, just as Sub uses.
            scanLine[i] = (byte) ((scanLine[i] & 255) + (paethPredictor((i < bytesPerPixel) ? 0
                            : scanLine[i - bytesPerPixel] & 255,
                    (previousRow == null) ? 0 : previousRow[i] & 255,
                    (i >= bytesPerPixel && previousRow != null) ? previousRow[i - bytesPerPixel] & 255 : 0)));
        }
    }

    /**
     * called for particular sub-stream values
     */
    public static int parseStreamValue(final ag obj, final int root, final byte[] objData,
                                       final int pdfStreamDecoder_streamType, final org.jpedal.reader.PdfResolver objectDecoderObject) {

        final int returnValue;

        // The stream type picks one of several parser classes. Each is built from
        // objectDecoderObject, root and objData (one also takes 18) and then called with obj and
        // the type; unknown types use the default parser.
        switch (pdfStreamDecoder_streamType) {

            case 19:
            case 6419: {
                final k parser = new k(objectDecoderObject, root, objData);
                returnValue = parser.a(obj, pdfStreamDecoder_streamType);
                break;
            }

            case 20:
            case 27:
            case 2627089:
            case 2037870513: {
                final org.jpedal.k.d.a_2 parser = new org.jpedal.k.d.a_2(objectDecoderObject, root, 18, objData);
                returnValue = parser.a(obj, pdfStreamDecoder_streamType);
                break;
            }

            case 9250:
            case 2368002:
            case 521344835: {
                final org.jpedal.k.d.p parser = new org.jpedal.k.d.p(objectDecoderObject, root, objData);
                returnValue = parser.a(obj, pdfStreamDecoder_streamType);
                break;
            }

            case 489767739: {
                final org.jpedal.k.d.o parser = new org.jpedal.k.d.o(objectDecoderObject, root, objData);
                returnValue = parser.a(obj, pdfStreamDecoder_streamType);
                break;
            }

            case 1888135062: {
                final org.jpedal.k.d.s parser = new org.jpedal.k.d.s(objectDecoderObject, root, objData);
                returnValue = parser.a(obj, pdfStreamDecoder_streamType);
                break;
            }

            default: {
                final org.jpedal.k.d.x parser = new org.jpedal.k.d.x(objectDecoderObject, root, objData);
                returnValue = parser.a(obj, pdfStreamDecoder_streamType);
                break;
            }
        }
        return returnValue;
    }

    /**
     * read float array which must be correct format (n n n ]
     */
    public static float[] parseFloatArray(final String number) {

        // Starts just past the first '[', or at index 0 when there is none. It reads tokens
        // separated by single-space bytes until ']' or an empty token. For example, "[1 2.5 3]"
        // gives {1, 2.5, 3}. Tabs and newlines are not separators.
        final byte[] pdfInstruction = number.getBytes(StandardCharsets.UTF_8);

        int charCount = 0;
        final int charLen = pdfInstruction.length;

        // No input can hold more tokens than bytes, so a byte-length array is enough. It is
        // trimmed to arrayCount at the end.
        final float[] valuesInPlay = new float[charLen];

        while ((charCount < charLen) && (pdfInstruction[charCount] != '[')) {
            charCount++;
        }
        if (charCount == pdfInstruction.length) {
            charCount = 0;
        } else {
            charCount++;
        }

        int arrayCount = 0;

        while (charCount < charLen) {

            //roll over any white space
            while ((charCount < charLen) && (pdfInstruction[charCount] == ' ')) {
                charCount++;
            }

            final int startChar = charCount;
            while ((charCount < charLen) && (pdfInstruction[charCount] != ' ') &&
                    (pdfInstruction[charCount] != ']')) {
                charCount++;
            }

            final int len = charCount - startChar;
            if (len <= 0) {
                break;
            }

            // Each token's byte range is passed to i.c, and the result is stored in order.
            valuesInPlay[arrayCount] = StreamUtils.parseFloat(startChar, charCount, pdfInstruction);
            arrayCount++;
        }

        final float[] newValues = new float[arrayCount];
        System.arraycopy(valuesInPlay, 0, newValues, 0, arrayCount);

        return newValues;
    }

    /**
     * read 4 bytes from array as 32bit int
     */
    public static int readUInt32(final short[] bytes) {
        // Entries are expected to be 0 to 255, since a larger or negative short would spill into
        // the neighbouring bytes. For example, {0, 1, 2, 3} gives 66051, and a first entry of 128
        // or more makes the int negative.
        int result = bytes[0] << 24;
        result |= (bytes[1] << 16);
        result |= (bytes[2] << 8);
        result |= bytes[3];
        return result;
    }

    /**
     * read next 2 bytes from array as 16bit int
     */
    public static int readUInt16(final short[] bytes) {
        // For example, {1, 2} gives 258.
        int result = bytes[0] << 8;
        result |= bytes[1];
        return result;
    }

    /**
     * format float array into string of numbers for console messages
     */
    public static String formatFloatArray(final float[] value) {
        // For example, {1.0f, 2.5f} gives "1.0, 2.5". An empty array gives an empty string, and
        // null gives null.
        if (value != null) {
            final StringBuilder buf = new StringBuilder();
            for (int ii = 0; ii < value.length; ii++) {
                if (ii > 0) buf.append(", ");
                buf.append(value[ii]);
            }
            return buf.toString();
        } else {
            return null;
        }
    }

    public static boolean isSimpleDecode(final org.jpedal.n.d.k current) {

        final boolean isSimple;

        // When x() returns −1, the answer comes from comparing b(5668) with a fixed value.
        // Otherwise only 7, 8 and 9 count as simple.
        final int cs = current.x();
        if (cs == -1) {
            isSimple = current.b(5668) == 1197118;
        } else {
            isSimple = cs == 8 || cs == 9 || cs == 7;
        }
        return isSimple;
    }

    /**
     * get the appropriate object type for the requested key
     */
    public static ag createPageInfo(final int subtype, final String root, final int key,
                                    final int keyValue) {

        // Maps subtype to the class built from root. A few subtypes also test key or keyValue, and
        // an unmatched subtype falls back on key, with ag as the final default.
        return switch (subtype) {
            case -2139781200, -1531867442, -1363350326, 877363583, 1010783618, 1110531444 ->
                    new org.jpedal.n.d.b(root);
            case -2089186617, -1567847737, 7955, 521344835, 641283399, 708788029, 826881374, 1127298906 ->
                    new org.jpedal.n.d.x(root);
            case -2006286978, 826094945, 893600855, 962689925, 1195921064 -> new org.jpedal.n.d.u(root);
            case -2000237823, 913275002, 1448698499 -> new org.jpedal.n.d.q(root);
            case -1938465939 -> new g(root);
            case -1547306032, -1044665361, 373243460, 746093177, 946823533, 1145650264, 1232564598, 1919185554,
                    1972801240, 2021292334, 2021292335, 2054190454 -> new org.jpedal.n.d.j(root);
            case -1432117598, -1263082253, 5398, 5667, 1127568774 -> new h(root);
            case -272760568 -> new al(root);
            // Subtype 17 is decided by key alone, defaulting to y.
            case 17 -> switch (key) {
                case 373244477 -> new org.jpedal.n.d.k(root);
                case 487790868 -> new org.jpedal.n.d.q(root);
                default -> new org.jpedal.n.d.y(root);
            };
            case 19, 21, 25, 31, 37, 38, 40, 4369, 4384, 4633, 4643, 4668, 5139, 5152, 5155, 5695, 6422, 8211, 8217,
                    8223, 8230, 10003, 10016, 10019, 1647140, 661816444, 1044266837, 2037870513 ->
                    new org.jpedal.n.d.k(root);
            // Subtypes 20, 22, 27, 6691 and 506808388 test key against one value before their own
            // fallback class.
            case 20 -> {
                if (key == 373244477) {
                    yield new org.jpedal.n.d.k(root, keyValue);
                }
                yield new org.jpedal.n.d.x(root);
            }
            case 22 -> {
                if (key == 1485011327) {
                    yield new org.jpedal.n.d.y(root);
                }
                yield new org.jpedal.n.d.k(root);
            }
            case 23, 2039833, 944061782, 979194486 -> new am(root);
            case 27 -> {
                if (key == 487790868) {
                    yield new org.jpedal.n.d.q(root);
                }
                yield new org.jpedal.n.d.k(root);
            }
            // Only these two subtypes, and 20 with the matching key, pass keyValue to the k
            // constructor.
            case 30, 34 -> new org.jpedal.n.d.k(root, keyValue);
            case 36, 472990532, 960643930, 1485011327 -> new org.jpedal.n.d.y(root);
            case 4886 -> new org.jpedal.n.d.f(root);
            case 5154 -> new ah(root);
            case 6691 -> {
                if (key == 373244477) {
                    yield new org.jpedal.n.d.k(root);
                }
                yield new org.jpedal.n.d.u(root);
            }
            case 7451 -> new org.jpedal.n.d.r(root);
            case 8247 -> new aa(root);
            case 9250, 2368002, 489767739, 489767774 -> new org.jpedal.n.d.s(root);
            case 2570558 -> new org.jpedal.n.d.i(root);
            case 423507519 -> new org.jpedal.n.d.o(root);
            case 506808388 -> {
                if (key == 373244477) {
                    yield new org.jpedal.n.d.k(root);
                }
                yield new org.jpedal.n.d.y(root);
            }
            case 574570308 -> new org.jpedal.n.d.a_2(root);
            case 591348292 -> {
                // keyValue is tested before key, so a match on both still gives b.
                if (keyValue == -2139781200) {
                    yield new org.jpedal.n.d.b(root);
                }
                if (key == 373244477) {
                    yield new org.jpedal.n.d.k(root);
                }
                yield new ag(root);
            }
            case 825701731 -> new ab(root);
            case 878474856 -> new ai(root);
            case 894663815 -> new org.jpedal.n.d.d(root);
            case 1061176672 -> {
                // The k object gets a(524301630, false) before it is returned.
                final org.jpedal.n.d.k currentDict = new org.jpedal.n.d.k(root);
                currentDict.a(524301630, false);
                yield currentDict;
            }
            case 1061502534 -> new aj(root);
            case 1111442775 -> new org.jpedal.n.d.n(root);
            case 1146450818 -> new ac(root);
            case 1314558361, 1888135062 -> new org.jpedal.n.d.e(root);
            case 1365674082 -> new org.jpedal.n.d.t(root);
            case 1383295380 -> new ag(root);
            case 1518239089 -> new org.jpedal.n.d.m(root);
            case 1653242007 -> new org.jpedal.n.d.v(root);
            case 1719112618 -> new org.jpedal.n.d.w(root);
            case 2004251818 -> {
                if (keyValue == 1653242007) {
                    yield new org.jpedal.n.d.u(root);
                }
                yield new ah(root);
            }
            case 2087749783 -> new org.jpedal.n.d.c(root);
            default -> switch (key) {
                case 373244477 -> new org.jpedal.n.d.k(root);
                case 1518239089 -> new org.jpedal.n.d.m(root);
                default -> new ag(root);
            };
        };
    }

    /**
     * get the appropriate object type for the requested key
     */
    public static ag createPageInfo(final int subtype, final int root, final int key,
                                    final int keyValue) {

        // Every constructor here also receives key, and the conditional cases test keyValue where
        // the String overload tests key. Subtypes 22, 30 and 34 always give k, subtypes 36,
        // 661816444 and 1383295380 fall to the default, and the default never looks at key.
        return switch (subtype) {
            case -2139781200, -1531867442, -1363350326, 877363583, 1010783618, 1110531444 ->
                    new org.jpedal.n.d.b(root, key);
            case -2089186617, -1567847737, 7955, 521344835, 641283399, 708788029, 826881374, 1127298906 ->
                    new org.jpedal.n.d.x(root, key);
            case -2006286978, 826094945, 893600855, 962689925, 1195921064 -> new org.jpedal.n.d.u(root, key);
            case -2000237823, 913275002, 1448698499 -> new org.jpedal.n.d.q(root, key);
            case -1938465939 -> new g(root, key);
            case -1547306032, -1044665361, 373243460, 746093177, 946823533, 1145650264, 1232564598, 1919185554,
                    1972801240, 2021292334, 2021292335, 2054190454 -> new org.jpedal.n.d.j(root, key);
            case -1432117598, -1263082253, 5398, 5667, 1127568774 -> new h(root, key);
            case -272760568 -> new al(root, key);
            // Subtype 17 gives q only for one keyValue and k otherwise, unlike the three-way
            // choice on key in the String overload.
            case 17 -> {
                if (keyValue == 487790868) {
                    yield new org.jpedal.n.d.q(root, key);
                }
                yield new org.jpedal.n.d.k(root, key);
            }
            case 19, 21, 22, 25, 30, 31, 34, 37, 38, 40, 4369, 4384, 4633, 4643, 4668, 5139, 5152, 5155, 5695, 6422,
                    8211, 8217, 8223, 8230, 10003, 10016, 10019, 1647140, 1044266837, 2037870513 ->
                    new org.jpedal.n.d.k(root, key);
            case 20 -> {
                if (keyValue == 373244477) {
                    yield new org.jpedal.n.d.k(root, key);
                }
                yield new org.jpedal.n.d.x(root, key);
            }
            case 23, 2039833, 944061782, 979194486 -> new am(root, key);
            case 27 -> {
                if (keyValue == 487790868) {
                    yield new org.jpedal.n.d.q(root, key);
                }
                yield new org.jpedal.n.d.k(root, key);
            }
            case 4886 -> new org.jpedal.n.d.f(root, key);
            case 5154 -> new ah(root, key);
            case 6691 -> {
                if (keyValue == 373244477) {
                    yield new org.jpedal.n.d.k(root, key);
                }
                yield new org.jpedal.n.d.u(root, key);
            }
            case 7451 -> new org.jpedal.n.d.r(root, key);
            case 8247 -> new aa(root, key);
            case 9250, 2368002, 489767739, 489767774 -> new org.jpedal.n.d.s(root, key);
            case 2570558 -> new org.jpedal.n.d.i(root, key);
            case 423507519 -> new org.jpedal.n.d.o(root, key);
            case 472990532, 960643930, 1485011327 -> new org.jpedal.n.d.y(root, key);
            case 506808388 -> {
                if (keyValue == 373244477) {
                    yield new org.jpedal.n.d.k(root, key);
                }
                yield new org.jpedal.n.d.y(root, key);
            }
            case 574570308 -> new org.jpedal.n.d.a_2(root, key);
            case 591348292 -> {
                if (keyValue == -2139781200) {
                    yield new org.jpedal.n.d.b(root, key);
                }
                // Unlike the String overload, there is no separate k result for this subtype.
                yield new ag(root, key);
            }
            case 825701731 -> new ab(root, key);
            case 878474856 -> new ai(root, key);
            case 894663815 -> new org.jpedal.n.d.d(root, key);
            case 1061176672 -> {
                final org.jpedal.n.d.k currentDict = new org.jpedal.n.d.k(root, key);
                currentDict.a(524301630, false);
                yield currentDict;
            }
            case 1061502534 -> new aj(root, key);
            case 1111442775 -> new org.jpedal.n.d.n(root, key);
            case 1146450818 -> new ac(root, key);
            case 1314558361, 1888135062 -> new org.jpedal.n.d.e(root, key);
            case 1365674082 -> new org.jpedal.n.d.t(root, key);
            case 1518239089 -> new org.jpedal.n.d.m(root, key);
            case 1653242007 -> new org.jpedal.n.d.v(root, key);
            case 1719112618 -> new org.jpedal.n.d.w(root, key);
            case 2004251818 -> {
                if (keyValue == 1653242007) {
                    yield new org.jpedal.n.d.u(root, key);
                }
                yield new ah(root, key);
            }
            case 2087749783 -> new org.jpedal.n.d.c(root, key);
            default -> new ag(root, key);
        };
    }

    /**
     * apply graphics values from graphics array
     */
    public static void applyGraphicsFlag(final boolean isFill, final org.jpedal.n.a_2 Current,
                                         final org.jpedal.o.b_2 gs, final org.jpedal.o.o currentPdfFile) {

        // isFill false works on Current.strokeColorSpace and true on Current.fillColorSpace. Either
        // way, the colour space is replaced unless it is already DeviceGray; then it takes the line
        // colour and its id is passed to currentPdfFile.a.
        final boolean isStroke = !isFill;

        final float[] lineColor = gs.b();
        if (isStroke) {
            if (Current.strokeColorSpace.getColorSpaceId() != 1568372915) //protect against multiple use
            {
                Current.strokeColorSpace = new org.jpedal.a.Gray();
            }
            Current.strokeColorSpace.setColor(lineColor);
            currentPdfFile.a(1, Current.strokeColorSpace.getColorSpaceId(), "x");
            return;
        }

        if (Current.fillColorSpace.getColorSpaceId() != 1568372915) //protect against multiple use
        {
            Current.fillColorSpace = new org.jpedal.a.Gray();
        }
        Current.fillColorSpace.setColor(lineColor);
        currentPdfFile.a(1, Current.fillColorSpace.getColorSpaceId(), "x");
    }

    /**
     * apply graphics values from graphics array
     */
    public static void applyGraphicsArray(final boolean isFill, final org.jpedal.n.a_2 Current,
                                          final float[] data, final org.jpedal.o.o currentPdfFile) {

        //values are stored in reverse order
        final int len = data.length;
        // For example, {1, 2, 3} becomes {3, 2, 1} before it is stored in the new fill.
        final float[] rg = new float[len];
        for (int ii = 0; ii < len; ii++) {
            rg[len - ii - 1] = data[ii];
        }

        final org.jpedal.a.Rgb fill = new org.jpedal.a.Rgb();
        fill.a(rg);
        // The fixed value 1785221209 is passed to currentPdfFile.a before isFill decides which
        // of Current's fields gets the fill.
        currentPdfFile.a(1, 1785221209, "x");
        if (!isFill) {
            Current.strokeColorSpace = fill;
        } else {
            Current.fillColorSpace = fill;
        }
    }

    /**
     * set affine matrix
     */
    public static void setMatrix(final org.jpedal.n.a_2 Current, final org.jpedal.o.b_2 gs) {
        // Fills the matrix from gs.a(5) down to gs.a(0), two values per row, with a third column
        // of 0, 0, 1. It is then combined with Current.h by a static call, and the result replaces
        // h.
        final float[][] matrix = new float[3][3];
        matrix[0][0] = gs.a(5);
        matrix[0][1] = gs.a(4);
        matrix[0][2] = 0;
        matrix[1][0] = gs.a(3);
        matrix[1][1] = gs.a(2);
        matrix[1][2] = 0;
        matrix[2][0] = gs.a(1);
        matrix[2][1] = gs.a(0);
        matrix[2][2] = 1;

        for (int ii = 0; ii < 3; ii++) {
            System.arraycopy(Current.CTM, 0, Current.lastCTM, 0, 3);
        }
        Current.CTM = org.jpedal.bytes.GroupData.multiply(matrix, Current.CTM);

        //remove tiny skew
        if (Current.CTM[0][0] > 0 && Current.CTM[1][1] > 0 && (double) Math.abs(Current.CTM[0][1]) < 0.001 && Current.CTM[1][0] == 0) {
            Current.CTM[0][1] = 0;
        }

        // needed where tiny values
        if (Current.CTM[1][0] > 100 && Current.CTM[0][1] > 100 && Current.CTM[0][0] < 0.001 && (double) Math.abs(Current.CTM[1][1]) < 0.001) {
            Current.CTM[0][0] = 0;
            Current.CTM[1][1] = 0;
        }
    }

    /**
     * set internal graphics state stack
     */
    public static org.jpedal.n.a_2 selectGraphicsState(org.jpedal.n.a_2 Current, final boolean isSave,
                                                       final org.jpedal.o.b.a_2 gs,
                                                       final org.jpedal.p.f currentGraphicsState) {

        // With isSave, gs.a saves a copy of the given Current and that same reference is returned.
        // Otherwise the object returned by gs.a replaces it.
        if (isSave) {
            gs.a(Current, currentGraphicsState);
        } else {
            Current = gs.a(currentGraphicsState);
        }
        return Current;
    }

    /**
     * apply to bufferedImage
     */
    public static BufferedImage createGrayImage(final int width, final int height, final byte[] corrected) throws RuntimeException {

        org.jpedal.bytes.LogWriter.logMessage("comp=1 ");

        // corrected is wrapped, not copied, and needs at least width × height bytes, one per
        // pixel, with a row stride equal to width. setData then copies those samples into the new
        // image's own raster.
        final DataBufferByte dataBuffer = new DataBufferByte(corrected, corrected.length);

        // Used as the band offset list, so the single grey band starts at byte 0 of each pixel.
        final int[] bandOffsets = {0};
        final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_GRAY);
        image.setData(Raster.createInterleavedRaster(dataBuffer, width, height, width, 1, bandOffsets, null));

        return image;
    }

    /**
     * combine image and mask into RGBA data
     */
    public static byte[] composeImage(final org.jpedal.image2.ImageData img, final org.jpedal.image2.ImageData img2, final byte[] maskData,
                                      final ag pageObj, final ag maskObj,
                                      final org.jpedal.a.k cs, final int subsample,
                                      final int[] activeRawWidthAndHeightAndDepth) {

        // Turns the image into unpacked colour samples and the mask into 8-bit alpha. Then it
        // either scales the image up to a larger mask, averaging blocks when subsample allows, or
        // resizes the smaller of the two by nearest neighbour. The final size goes to pageObj,
        // except in the averaged path, which reports through activeRawWidthAndHeightAndDepth.
        final byte[] src = img.getData2();
        int image_w = img.getWidth();
        int image_h = img.getHeight();
        final int image_depth = img.getBitsPerComponent();

        //matte colour (0..1) on the 0..255 scale of the samples, same value used for each channel
        float[] matte = maskObj.l(826557522);
        if (matte != null) {
            matte = new float[]{matte[0] * 255, matte[0] * 255, matte[0] * 255};
        }

        final int mask_w = img2.getWidth();
        final int mask_h = img2.getHeight();
        final int mask_depth = img2.getBitsPerComponent();

        byte[] rgb;
        final byte[] lookup = cs.d();
        // With a lookup table, samples are expanded through the converted table. Otherwise they
        // are first unpacked to 8 bits and then converted to RGB by cs.
        if (lookup != null) {
            rgb = org.jpedal.resources.ImageConverter.expandIndexed(cs.convertMap(lookup), image_w, image_h, image_depth, src, false, false);
        } else {
            rgb = cs.convertToRGB(org.jpedal.resources.ImageConverter.to8Bit(cs.getComponentCount(), image_depth, image_w, image_h, src), image_w, image_h, img.getDecodeArray());
        }

        byte[] mask = org.jpedal.resources.ImageConverter.to8Bit(1, mask_depth, mask_w, mask_h, maskData);

        final float[] decodeArray = maskObj.l(859785322);

        // An inverted decode range flips the mask first, and then every value is multiplied by the
        // range. For example, decode {1, 0} turns 200 into 55, and decode {0, 0.5} turns 200 into
        // 100.
        if (decodeArray != null) {
            final float range = Math.abs(decodeArray[1] - decodeArray[0]);

            if (decodeArray[0] > decodeArray[1]) { // invert values
                for (int ii = 0; ii < mask.length; ii++) {
                    mask[ii] = (byte) (255 - (mask[ii] & 255));
                }
            }

            if (range != 1) {
                for (int ii = 0; ii < mask.length; ii++) {
                    mask[ii] = (byte) (int) ((mask[ii] & 255) * range);
                }
            }
        }

        int imgSize = image_w * image_h;
        final int maskSize = mask_w * mask_h;
        // compCount is 0 when rgb has one byte per pixel. Otherwise it is the number of whole
        // triples, capped at the pixel count. For example, a 4×4 image with 48 bytes gives 16, and
        // with 3 bytes gives 1, meaning one colour for every pixel.
        final int compCount = rgb.length == image_w * image_h ? 0 : Math.min(image_w * image_h, rgb.length / 3);

        final byte[] output;

        // Scaling up is used only for a mask with more pixels than the image, no matte, and colour
        // data that is either a single colour or covers at least one full row. Grey data, where
        // compCount is 0, goes to the resize path.
        if (maskSize > imgSize && matte == null && (compCount == 1 || compCount > 1 && (image_h > 1 || compCount >= image_w))) {
            if (subsample > 1 && mask_w >= subsample && mask_h >= subsample) {

                //average blocks of subsample x subsample pixels at mask size
                final float xScale = (float) image_w / mask_w;
                // Maps each mask column to an image column once. For example, image width 2 and
                // mask width 8 give scale 0.25 and columns 0, 0, 0, 0, 1, 1, 1, 1.
                final int[] xLookup = new int[mask_w];
                for (int x = 0; x < mask_w; x++) {
                    xLookup[x] = (int) (x * xScale);
                }
                final float yScale = (float) image_h / mask_h;
                final int maskLimit = Math.min(mask.length, mask_w * mask_h);
                // The output is the mask size divided by subsample, with any partial block at the
                // edge dropped.
                final int outW = mask_w / subsample;
                final int outH = mask_h / subsample;
                final byte[] rgba = new byte[outW * outH << 2];
                final int[] sums = new int[outW << 2];
                boolean isBinary = true;

                for (int row = 0; row < outH; row++) {
                    final int rowsInBlock = Math.min(subsample, mask_h - row);
                    Arrays.fill(sums, 0);
                    for (int yy = 0; yy < rowsInBlock; yy++) {
                        final int maskY = row * subsample + yy;
                        final int srcRow = (int) (maskY * yScale) * image_w;
                        final int maskRow = maskY * mask_w;
                        for (int col = 0; col < outW; col++) {
                            final int colsInBlock = Math.min(subsample, mask_w - col);
                            int red = 0;
                            int green = 0;
                            int blue = 0;
                            int alpha = 0;
                            for (int xx = 0; xx < colsInBlock; xx++) {
                                final int maskX = col * subsample + xx;
                                final int maskPtr = maskRow + maskX;
                                // Mask positions past the data are skipped. Colour is added only
                                // when the mapped pixel is below compCount, so missing colour
                                // counts as 0 in the average.
                                if (maskPtr < maskLimit) {
                                    final int pixel = compCount == 1 ? 0 : xLookup[maskX] + srcRow;
                                    if (pixel < compCount) {
                                        final int ptr = pixel * 3;
                                        final int rv = rgb[ptr] & 0xff;
                                        final int gv = rgb[ptr + 1] & 0xff;
                                        final int bv = rgb[ptr + 2] & 0xff;
                                        red += rv;
                                        green += gv;
                                        blue += bv;
                                        // Stays true only while every colour and alpha value read
                                        // is exactly 0 or 255. It is reported in slot 2 as 1 or 0.
                                        isBinary = isBinary && isZeroOrFull(rv) && isZeroOrFull(gv) && isZeroOrFull(bv);
                                    }
                                    final int av = mask[maskPtr] & 0xff;
                                    alpha += av;
                                    isBinary = isBinary && isZeroOrFull(av);
                                }
                            }
                            final int sumPtr = col << 2;
                            sums[sumPtr] += red;
                            sums[sumPtr + 1] += green;
                            sums[sumPtr + 2] += blue;
                            sums[sumPtr + 3] += alpha;
                        }
                    }
                    // Each channel sum is divided by its count with integer division. For example,
                    // alphas 255, 255, 0 and 0 give 127.
                    final int outRow = outW * row << 2;
                    for (int col = 0; col < outW; col++) {
                        final int count = Math.min(subsample, mask_w - col) * rowsInBlock;
                        if (count > 0) {
                            final int sumPtr = col << 2;
                            for (int comp = 0; comp < 4; comp++) {
                                rgba[outRow + sumPtr + comp] = (byte) (sums[sumPtr + comp] / count);
                            }
                        }
                    }
                }
                // This path returns before pageObj is updated, so the caller must read the size
                // and the binary flag from the array.
                activeRawWidthAndHeightAndDepth[0] = outW;
                activeRawWidthAndHeightAndDepth[1] = outH;
                activeRawWidthAndHeightAndDepth[2] = isBinary ? 1 : 0;
                return rgba;
            }

            //scale image up to mask size
            final float xScale = (float) image_w / mask_w;
            final int[] xLookup = new int[mask_w];
            for (int x = 0; x < mask_w; x++) {
                xLookup[x] = (int) (x * xScale);
            }
            final float yScale = (float) image_h / mask_h;
            // Sized for the larger of the mask grid and the mask data. Only min(mask length, grid)
            // pixels are written, and pixels with no colour keep colour 0 but still get their
            // alpha.
            final byte[] rgba = new byte[Math.max(mask_w * mask_h << 2, mask.length << 2)];
            final int limit = Math.min(mask.length, mask_w * mask_h);
            int maskPtr = 0;
            int rgbaPtr = 0;
            for (int y = 0; y < mask_h && maskPtr < limit; y++) {
                // The image row is chosen per mask row by truncation. For example, yScale 0.5 maps
                // mask rows 0 and 1 to image row 0.
                final int srcRow = (int) (y * yScale) * image_w;
                for (int x = 0; x < mask_w && maskPtr < limit; x++) {
                    final int pixel = compCount == 1 ? 0 : xLookup[x] + srcRow;
                    if (pixel < compCount) {
                        final int ptr = pixel * 3;
                        rgba[rgbaPtr] = rgb[ptr];
                        rgba[rgbaPtr + 1] = rgb[ptr + 1];
                        rgba[rgbaPtr + 2] = rgb[ptr + 2];
                    }
                    rgba[rgbaPtr + 3] = mask[maskPtr++];
                    rgbaPtr += 4;
                }
            }
            output = rgba;
            image_w = mask_w;
            image_h = mask_h;
        } else {
            // The smaller of mask and image is resized by nearest neighbour to the other's size.
            // When their pixel counts are equal, neither is resized.
            if (imgSize > maskSize) {
                mask = resizeRaster(mask, mask_w, mask_h, image_w, image_h);
            } else if (maskSize > imgSize) {
                rgb = resizeRaster(rgb, image_w, image_h, mask_w, mask_h);
                imgSize = maskSize;
                image_w = mask_w;
                image_h = mask_h;
            }

            // One byte per pixel is treated as grey, and each value is repeated into the three
            // colour bytes.
            if (imgSize == rgb.length) {
                //grey image
                output = new byte[image_w * image_h << 2];
                int rgbaPtr = 0;
                for (int ii = 0; ii < imgSize; ii++) {
                    final byte grey = rgb[ii];
                    output[rgbaPtr++] = grey;
                    output[rgbaPtr++] = grey;
                    output[rgbaPtr++] = grey;
                    output[rgbaPtr++] = mask[ii];
                }
            } else {
                output = new byte[Math.max(image_w * image_h << 2, mask.length << 2)];

                int rgbaPtr = 0;
                int rgbPtr = 0;
                if (matte != null) {
                    //remove matte colour premultiplied into the image
                    for (int ii = 0; ii < mask.length && rgbPtr + 2 < rgb.length; ii++) {
                        final byte alpha = mask[ii];
                        final int m = alpha & 0xff;
                        int red = rgb[rgbPtr++] & 0xff;
                        int green = rgb[rgbPtr++] & 0xff;
                        int blue = rgb[rgbPtr++] & 0xff;

                        if (m != 0) {//catch divide by zero
                            final double mm = 255.0 / m;
                            final int rr = (int) ((red - matte[0]) * mm + matte[0]);
                            final int gg = (int) ((green - matte[1]) * mm + matte[1]);
                            final int bb = (int) ((blue - matte[2]) * mm + matte[2]);
                            red = rr < 0 ? 0 : Math.min(rr, 255);
                            green = gg < 0 ? 0 : Math.min(gg, 255);
                            blue = bb < 0 ? 0 : Math.min(bb, 255);
                        }

                        output[rgbaPtr++] = (byte) red;
                        output[rgbaPtr++] = (byte) green;
                        output[rgbaPtr++] = (byte) blue;
                        output[rgbaPtr++] = alpha;
                    }
                } else {
                    //pad short RGB data
                    final int needed = imgSize * 3;
                    // Padding to three bytes per pixel makes missing pixels black. The copy then
                    // stops at the smaller of the mask length and the pixel count.
                    if (rgb.length < needed) {
                        final byte[] padded = new byte[needed];
                        System.arraycopy(rgb, 0, padded, 0, rgb.length);
                        rgb = padded;
                    }
                    final int limit = Math.min(mask.length, image_w * image_h);
                    for (int ii = 0; ii < limit && rgbPtr + 2 < rgb.length; ii++) {
                        output[rgbaPtr++] = rgb[rgbPtr++];
                        output[rgbaPtr++] = rgb[rgbPtr++];
                        output[rgbaPtr++] = rgb[rgbPtr++];
                        output[rgbaPtr++] = mask[ii];
                    }
                }
            }
        }

        // Writes the final width, height and a depth of 8. After scaling up, these are the mask's
        // sizes.
        pageObj.a(959726687, image_w);
        pageObj.a(959926393, image_h);
        pageObj.a(-1344207655, 8);

        return output;
    }

    private static boolean isZeroOrFull(final int value) {
        return value == 0 || value == 255;
    }

    /**
     * resize data by finding nearest integer position
     */
    private static byte[] resizeRaster(final byte[] data, final int oldW, final int oldH, final int newW, final int newH) {

        // Data with one byte per pixel is resized as a single channel. Anything else is split into
        // three planes of at most data.length / 3 pixels, each plane resized, and the result
        // interleaved again as newW × newH × 3 bytes.
        if (data.length == oldW * oldH) {
            return resizeChannel(data, oldW, oldH, newW, newH);
        } else { //treat as RGB

            int len = oldW * oldH;
            if (len > data.length / 3) {
                len = data.length / 3;
            }

            final byte[] r = new byte[len];
            final byte[] g = new byte[len];
            final byte[] b = new byte[len];

            int ptr = 0;
            for (int i = 0; i < len && ptr + 2 < data.length; i++) {
                r[i] = data[ptr++];
                g[i] = data[ptr++];
                b[i] = data[ptr++];
            }

            final byte[] rA = resizeChannel(r, oldW, oldH, newW, newH);
            final byte[] gA = resizeChannel(g, oldW, oldH, newW, newH);
            final byte[] bA = resizeChannel(b, oldW, oldH, newW, newH);

            ptr = 0;
            final int len2 = newW * newH;
            final byte[] newData = new byte[len2 * 3];

            for (int i = 0; i < len2 && ptr + 2 < newData.length; i++) {
                newData[ptr++] = rA[i];
                newData[ptr++] = gA[i];
                newData[ptr++] = bA[i];
            }

            return newData;
        }
    }

    /**
     * resize data by finding nearest integer position
     */
    private static byte[] resizeChannel(final byte[] oldD, final int oldW, final int oldH, final int newW, final int newH) {

        byte[] oldData = oldD;
        final int oldHeight;
        // A single byte fills the whole new grid, whatever oldW and oldH say.
        if (oldD.length == 1) {
            final byte[] newData = new byte[newW * newH];

            final byte fill = oldData[0];
            Arrays.fill(newData, fill);

            return newData;
        } else if (oldH == 1) {
            oldHeight = 2;
            final byte[] newdata = new byte[oldW * oldHeight];

            System.arraycopy(oldData, 0, newdata, 0, oldW);
            System.arraycopy(oldData, 0, newdata, oldW, oldW);

            oldData = newdata;
        } else {
            oldHeight = oldH;
        }

        // Each target pixel takes the source at the truncated j × oldW / newW and i × oldHeight /
        // newH. For example, width 2 to width 4 maps columns 0, 0, 1, 1. Offsets past the data
        // leave 0.
        final float xScale = (float) oldW / newW;
        final float yScale = (float) oldHeight / newH;

        final byte[] newData = new byte[newW * newH];

        int off;
        int ptr = 0;
        final int len = oldData.length;
        for (int i = 0; i < newH; i++) {
            for (int j = 0; j < newW; j++) {
                off = (int) (j * xScale) + (int) (i * yScale) * oldW;
                if (off < len) {
                    newData[ptr] = oldData[off];
                }

                ptr++;
            }
        }

        return newData;
    }

    /**
     * draw the clear bits of a single row mask as filled rectangles
     */
    public static void drawBitMask(final byte[] data, final int start, final org.jpedal.n.a_2 current,
                                   final org.jpedal.p.f renderer, final org.jpedal.o.l decoderState) {
        // The origin comes from the translation row of current.h and the size from its diagonal. A
        // matrix with a zero diagonal and a positive h[0][1] swaps width and height.
        final float x = current.CTM[2][0];
        final float y = current.CTM[2][1];
        float height = current.CTM[1][1];
        float width = current.CTM[0][0];

        //allow for rotated matrix
        if (current.CTM[0][0] == 0 && current.CTM[0][1] > 0 && current.CTM[1][0] != 0 && current.CTM[1][1] == 0) {
            final float swap = height;
            height = width;
            width = swap;
        }

        // Each byte of the row covers width / length. For example, width 64 with 4 bytes gives
        // 16 units per byte and 2 per bit.
        final double byteWidth = width / data.length;
        final double bitWidth = byteWidth / 8.0;

        for (int ptr = 0; ptr < data.length; ptr++) {
            // Clear mask bits become set bits. Bits are then read from the lowest upward while bit
            // counts down from 8, so the low bit maps to the rightmost slot in the byte.
            int bits = ~(data[ptr] & 0xff) & 0xff;
            int bit = 8;
            double runStart = 0;
            boolean inRun = false;
            // The loop continues while a run is open, even after the remaining bits are zero. A
            // run that reaches the byte's left edge therefore closes at that edge, and runs never
            // span bytes.
            for (; bits != 0 || inRun; bits >>>= 1) {
                bit--;
                final double pos = (bit + 1) * bitWidth + ptr * byteWidth;
                if ((bits & 1) == 1) {
                    if (!inRun) {
                        runStart = pos;
                        inRun = true;
                    }
                } else if (inRun) {
                    inRun = false;
                    // The rectangle goes from the right edge of the run's first slot to the left
                    // edge of its last (the right edge of the clear slot that ends it), over the
                    // full height.
                    final GeneralPath path = new GeneralPath(GeneralPath.WIND_NON_ZERO);
                    path.moveTo((float) (x + pos), y);
                    path.lineTo((float) (x + pos), y + height);
                    path.lineTo((float) (x + runStart), y + height);
                    path.lineTo((float) (x + runStart), y);
                    path.closePath();
                    if (decoderState.c()) {
                        current.e(2);
                        renderer.drawPath(new org.jpedal.objects.PathObject(path), current, 70);
                    }
                }
            }
        }
    }

    /**
     * draw the area covered by the current matrix as a filled rectangle
     */
    public static void drawImageRectangle(final org.jpedal.n.a_2 current, final org.jpedal.p.f renderer,
                                          final org.jpedal.o.l decoderState) {
        float x = current.CTM[2][0];
        float y = current.CTM[2][1];

        float height = current.CTM[1][1];
        // A zero scale falls back to the skew entry, and a negative size moves the origin so the
        // size becomes positive. For example, height −20 at y 100 becomes y 80 with height 20.
        if (height == 0) {
            height = current.CTM[1][0];
        }
        if (height < 0) {
            y += height;
            height = -height;
        }

        float width = current.CTM[0][0];
        if (width == 0) {
            width = current.CTM[0][1];
        }
        if (width < 0) {
            x += width;
            width = -width;
        }

        //allow for rotated matrix
        if (current.CTM[0][0] == 0 && current.CTM[0][1] > 0 && current.CTM[1][0] != 0 && current.CTM[1][1] == 0) {
            final float swap = height;
            height = width;
            width = swap;
        }

        if (width < 1) {
            width = 1;
        }
        if (height < 1) {
            height = 1;
        }

        //draw thin rectangles as a line of that thickness
        int lineWidth = -1;
        // Height is tested first, so a shape that is both thin and short is drawn as a line from
        // its height. For example, 2.7 gives line width 2 and height 1.
        if (height < 3) {
            lineWidth = (int) height;
            height = 1;
        } else if (width < 3) {
            lineWidth = (int) width;
            width = 1;
        }

        final GeneralPath path = new GeneralPath(GeneralPath.WIND_NON_ZERO);
        path.moveTo(x, y);
        path.lineTo(x, y + height);
        path.lineTo(x + width, y + height);
        path.lineTo(x + width, y);
        path.closePath();

        if (decoderState.c()) {
            // The old line width is saved and put back around the draw, so the thin-shape width
            // does not carry over to later drawing.
            final float oldLineWidth = current.d();
            if (lineWidth > 0) {
                current.b((float) lineWidth);
            }
            current.e(2);
            renderer.drawPath(new org.jpedal.objects.PathObject(path), current, 70);
            if (lineWidth > 0) {
                current.b(oldLineWidth);
            }
        }
    }

    /**
     * Does its work only when decoderState.s() is true. It applies the winding rule and close to
     * currentPath, builds the shape from current.h and current.d(), and may render it.
     * currentPath.a(false) and d() always run at the end, and the shape or null is returned.
     */
    public static Shape fillPath(final boolean isEvenOdd, final boolean isClosed, final org.jpedal.n.a_2 current,
                                 final int segmentCount, final org.jpedal.n.i currentPath,
                                 final org.jpedal.p.f renderer, final org.jpedal.o.l decoderState) {
        final boolean isRendered = decoderState.c();
        Shape shape = null;
        if (decoderState.s()) {
            if (isEvenOdd) {
                currentPath.a();
            } else {
                currentPath.b();
            }
            if (isClosed) {
                currentPath.c();
            }

            final boolean hasShape = (shape = currentPath.a(current.CTM, current.d(), 66)) != null;

            if (isRendered && hasShape) {
                // A stroke paint mode a(1) of 0 fills (e(2)); any other mode also strokes (e(3)).
                if (current.a(1) == 0) {
                    current.e(2);
                } else {
                    current.e(3);
                }
                renderer.a(currentPath, current, 66);
            }
        }
        currentPath.a(false);
        currentPath.d();
        return shape;
    }

    /**
     * Only modes 1 and 2 pass through, and any other mode becomes 0. isFill sends the value to
     * g(), otherwise it goes to f().
     */
    public static void setPaintMode(final boolean isFill, final int mode, final org.jpedal.n.a_2 current) {
        int value = 0;
        if (isFill) {
            if (mode == 1) {
                value = 1;
            }
            if (mode == 2) {
                value = 2;
            }
            current.g(value);
            return;
        }
        if (mode == 1) {
            value = 1;
        }
        if (mode == 2) {
            value = 2;
        }
        current.f(value);
    }

    /**
     * Mirrors fillPath: the shape is built with code 83, a path with an empty clip is dropped, and
     * currentPath is reset before the shape is returned.
     */
    public static Shape strokePath(final boolean isClosed, final org.jpedal.n.a_2 current,
                                   final org.jpedal.n.i currentPath, final org.jpedal.p.f renderer,
                                   final org.jpedal.o.l decoderState) {
        final boolean isRendered = decoderState.c();
        Shape shape = null;
        if (decoderState.s()) {
            if (isClosed) {
                currentPath.c();
            }

            boolean hasShape;
            final Area clip;
            //ignore if the clip is empty
            if ((hasShape = (shape = currentPath.a(current.CTM, current.d(), 83)) != null) && (clip = current.f()) != null
                    && (clip.getBounds().getWidth() == 0 || clip.getBounds().getHeight() == 0)) {
                shape = null;
                hasShape = false;
                currentPath.a(null);
            }

            if (hasShape) {
                // Shapes under 1 unit wide and at most 1 high are replaced by their bounding
                // rectangle, which is stored back in currentPath.
                if (shape.getBounds().getWidth() < 1 && shape.getBounds().getHeight() <= 1) {
                    shape = shape.getBounds2D();
                    currentPath.a(shape);
                }
                if (isRendered) {
                    current.strokeColorSpace.getColor().applyHints(current);
                    current.e(1);
                    renderer.a(currentPath, current, 83);
                }
            }

            // When currentPath.e() is true, the stroked shape also becomes current's area, or null
            // is passed when no shape remains.
            if (currentPath.e()) {
                if (shape == null) {
                    current.a((Area) null);
                } else {
                    current.a(new Area(shape));
                }
            }
        }
        currentPath.a(false);
        currentPath.d();
        return shape;
    }

    /**
     * read the properties of a marked content section and register its optional content name
     */
    public static ag readMarkedContent(int start, final int end, final byte[] stream, final String ref,
                                       final org.jpedal.k.p objectReader, final org.jpedal.o.l decoderState,
                                       final org.jpedal.o.o currentPdfFile) {
        // The result is always a new q built from ref and marked with A(1184787), whether or not a
        // dictionary is found.
        final ag properties = new org.jpedal.n.d.q(ref);
        properties.A(1184787);

        final int sectionStart = start;
        // start is raised to 1 so that stream[start − 1] can be read.
        if (start <= 0) {
            start = 1;
        }

        //look for inline dictionary before the BDC operator
        boolean hasDictionary = true;
        // Scans forward until '<' is at start or the byte before it. Reaching BDC first means
        // there is no inline dictionary, and the name is then read from an /OC reference instead.
        while (start < stream.length && stream[start] != '<' && stream[start - 1] != '<') {
            start++;
            if (stream[start] == 'B' && stream[start + 1] == 'D' && stream[start + 2] == 'C') {
                hasDictionary = false;
                break;
            }
        }

        if (hasDictionary) {
            final ObjectReader reader = new ObjectReader(objectReader.getResolver());
            reader.setEndPoint(end);
            reader.readDictionary(properties, start + 1, stream);
        }

        // Raises the counter from u() by one on every call, with or without a dictionary.
        decoderState.c(decoderState.u() + 1);

        if (decoderState.optionalContent != null && decoderState.s()) {
            String name;
            // The name comes from properties.e(7955), or, when that is null, from d(960773209) on
            // the nested object returned by a(826881374).
            if (hasDictionary) {
                final ag ocg;
                if ((name = properties.e(7955)) == null && (ocg = properties.a(826881374)) != null) {
                    name = ocg.d(960773209);
                }
            } else {
                //read name after /OC
                String found = "";
                // Each /OC found overwrites found, so the last one in the range wins. The name
                // runs from the byte after the next '/' up to, but not including, CR, LF, space or
                // '/'. For example, "/OC /oc1 BDC" gives "oc1".
                for (int ptr = sectionStart; ptr < end; ptr++) {
                    if (stream[ptr] == '/' && stream[ptr + 1] == 'O' && stream[ptr + 2] == 'C') {
                        ptr += 2;
                        for (; stream[ptr] != '/'; ptr++) {}
                        ptr++;
                        final int nameStart = ptr;
                        int nameLength = 0;
                        while (ptr < end) {
                            ptr++;
                            nameLength++;
                            if (stream[ptr] == 13 || stream[ptr] == 10 || stream[ptr] == 32 || stream[ptr] == 47) {
                                break;
                            }
                        }
                        found = new String(stream, nameStart, nameLength);
                    }
                }
                name = found;
            }

            // For a non-empty name, any data currentPdfFile.b returns is first added to
            // decoderState.b. Then decoderState.c is set from b.a(name, true).
            if (name != null && !name.isEmpty()) {
                final byte[] data;
                if ((data = currentPdfFile.b(name)) != null) {
                    decoderState.optionalContent.addProperties(data, name);
                }
                decoderState.setContentVisible(decoderState.optionalContent.isVisible(name, true));
            }

            // u() is recorded in v() only if s() is still true after that update.
            if (decoderState.s()) {
                decoderState.v().add(decoderState.u());
            }
        }
        return properties;
    }

    /**
     * read hex digits as a number, skipping any non hex characters
     */
    public static int parseHex(final int offset, final int length, final byte[] data) {
        // Each byte takes its place by position, 4 bits per place. Non-hex bytes add nothing but
        // still use their place, so "1G" gives 16 while "1F" gives 31.
        int value = 0;
        for (int ptr = 0; ptr < length; ptr++) {
            final byte ch = data[offset + ptr];
            final int digit = 65 <= ch && ch <= 70 ? ch - 55
                    : 97 <= ch && ch <= 102 ? ch - 87 : 48 <= ch && ch <= 57 ? ch - 48 : -1;
            if (digit != -1) {
                value += digit << (length - ptr - 1 << 2);
            }
        }
        return value;
    }

    public static int countHexBytes(final int offset, final byte[] data, final int end) {
        int count = 0;
        int digits = 0;
        while (digits < 2 && offset + count < data.length) {
            count++;
            final byte ch = data[offset + count - 1];
            if (ch >= 48 && ch <= 57 || ch >= 65 && ch <= 70 || ch >= 97 && ch <= 102) {
                digits++;
            }
        }
        return count;
    }

    /**
     * grow area by 1 unit on each side
     */
    public static Area expandArea(final Area area) {
        // Works on a clone, so the argument is unchanged. Scaling about the top-left corner by (w
        // + 2) / w and (h + 2) / h, then shifting back 1 unit, grows the bounds by 1 on each side.
        // For example, width 10 at x 5 becomes width 12 at x 4.
        if (area != null) {

            final double w = (area.getBounds2D().getWidth() + 2) / area.getBounds2D().getWidth();
            final double h = (area.getBounds2D().getHeight() + 2) / area.getBounds2D().getHeight();
            final double oldX = area.getBounds2D().getX();
            final double oldY = area.getBounds2D().getY();

            final Area r = (Area) area.clone();
            r.transform(AffineTransform.getTranslateInstance(-oldX, -oldY));
            r.transform(AffineTransform.getScaleInstance(w, h));
            r.transform(AffineTransform.getTranslateInstance(oldX - 1, oldY - 1));

            return r;
        } else {
            return null;
        }
    }

    /**
     * True for a widget of a button field (FT Btn, on the widget or its parent field): its value
     * names a state, so no text is laid out for it.
     */
    public static boolean isInlineAnnotation(final org.jpedal.graphics.objects.AnnotationDict annotation) {
        int fieldType = annotation.getInt(5668); // FT
        if (fieldType == -1 && annotation.getParent() != null) {
            fieldType = ((org.jpedal.graphics.objects.AnnotationDict) annotation.getParent()).getInt(5668);
        }
        return fieldType == 1197118; // Btn
    }

    /**
     * true if shape has under 6 segments and no curves
     */
    public static boolean awtIsSimpleShape(final Shape currentShape) {

        final PathIterator segment = currentShape.getPathIterator(null);
        final float[] coords = new float[6];
        int segType;
        int count = 0;

        // Counts segments up to 6, and a curve sets the count to 6 at once. Move and close
        // segments count as well, so moveTo, three lineTo and a close make 5, which is simple.
        while (!segment.isDone() && count < 6) {
            segType = segment.currentSegment(coords);
            segment.next();

            count++;
            if (segType == PathIterator.SEG_CUBICTO || segType == PathIterator.SEG_QUADTO) {
                count = 6;
            }
        }

        return count < 6;
    }

    /**
     * calculate page translation and rotation
     */
    public static AffineTransform pageTransform(final Rectangle pageSize, int pageRotation, final PageFormat page,
                                                final boolean rotateOnAnnotationsToo, final boolean centerOnPage,
                                                final boolean rotateMediaBoxToo, final int scalingMode) {
        // swapRotation is true when orientation of the imageable area and the rotated content
        // disagree, and it then adds 90 instead of 180. Sums of 360 or more lose 360; for example,
        // 90 becomes 270, 180 becomes 0 and 270 becomes 90.
        boolean swapRotation = false;

        final AffineTransform pageTransform = new AffineTransform();
        double scale = 1;

        // force rotation if portrait/landscape disagree
        if (rotateOnAnnotationsToo || rotateMediaBoxToo) {
            // For rotations of 90 and 270, the content's width and height trade places before the
            // comparison.
            final boolean pageIsLandscape = page.getImageableWidth() > page.getImageableHeight();
            boolean sizeIsLandscape = pageSize.width > pageSize.height;
            if (pageRotation == 90 || pageRotation == 270) {
                sizeIsLandscape = pageSize.width < pageSize.height;
            }
            swapRotation = pageIsLandscape != sizeIsLandscape;
        }

        if (!swapRotation) {
            pageRotation += 180;
        } else {
            pageRotation += 90;
        }

        if (pageRotation >= 360) {
            pageRotation -= 360;
        }
        final double imgW = (pageRotation % 180 == 0) ? (double) pageSize.width : pageSize.height;
        final double imgH = (pageRotation % 180 == 0) ? (double) pageSize.height : pageSize.width;
        // Fits the rotated content into the imageable area minus 1 unit. Mode 1 always uses this
        // scale, and mode 2 uses it only to shrink. For example, 600 wide content in a 300 wide
        // area gives 0.498.
        final double scaleX = (page.getImageableWidth() - 1) / imgW;
        final double scaleY = (page.getImageableHeight() - 1) / imgH;
        if ((scaleX < 1 || scaleY < 1) && scalingMode == 2 || scalingMode == 1) {
            scale = Math.min(scaleX, scaleY);
        }

        // Rotates by whole quarter turns, then translates by the scaled page size so the rotated
        // page lands back in positive space.
        if (pageRotation != 0 || swapRotation) {
            final int quarterTurns = pageRotation / 90;
            pageTransform.rotate(quarterTurns * Math.PI / 2);
            switch (quarterTurns) {
                case 1:
                    pageTransform.translate(0, -(pageSize.height * scale));
                    break;
                case 2:
                    pageTransform.translate(-(pageSize.width * scale), -(pageSize.height * scale));
                    break;
                case 3:
                    pageTransform.translate(-(pageSize.width * scale), 0);
                    break;
                default:
                    break;
            }
        }

        // A page with a non-zero origin is shifted by its scaled offset for the four right-angle
        // rotations.
        if (pageSize.x != 0 || pageSize.y != 0) {
            switch (pageRotation) {
                case 0:
                case 90:
                case 180:
                case 270:
                    pageTransform.translate(pageSize.x * scale, -pageSize.y * scale);
                    break;
                default:
                    break;
            }
        }

        // The imageable origin is added with signs that depend on the rotation, so it stays on the
        // same side after the rotation.
        switch (pageRotation) {
            case 0:
                pageTransform.translate(page.getImageableX(), page.getImageableY());
                break;
            case 90:
                pageTransform.translate(page.getImageableX(), -page.getImageableY());
                break;
            case 180:
                pageTransform.translate(-page.getImageableX(), -page.getImageableY());
                break;
            case 270:
                pageTransform.translate(-page.getImageableX(), page.getImageableY());
                break;
            default:
                break;
        }

        // Centering splits the leftover space in half, with axes and signs matched to the
        // rotation. For example, rotation 0 with imageable width 500 and content 400 at scale 1
        // gives g1 50.
        if (centerOnPage) {
            double g1 = 0, g2 = 0;
            switch (pageRotation) {
                case 0:
                    g1 = (page.getImageableWidth() - pageSize.width * scale) / 2;
                    g2 = (page.getImageableHeight() - pageSize.height * scale) / 2;
                    break;
                case 90:
                    g1 = (page.getImageableHeight() - pageSize.width * scale) / 2;
                    g2 = -((page.getImageableWidth() - pageSize.height * scale) / 2);
                    break;
                case 180:
                    g1 = -(page.getImageableWidth() - pageSize.width * scale) / 2;
                    g2 = -(page.getImageableHeight() - pageSize.height * scale) / 2;
                    break;
                case 270:
                    g1 = -(page.getImageableHeight() - pageSize.width * scale) / 2;
                    g2 = (page.getImageableWidth() - pageSize.height * scale) / 2;
                    break;
                default:
                    break;
            }
            pageTransform.translate(g1, g2);
        }

        // The scale comes after all the translations, so those stay in unscaled units. Mode 0
        // leaves the transform unscaled.
        if (scalingMode != 0) {
            pageTransform.scale(scale, scale);
        }

        //Flip onto correct axis
        pageTransform.scale(-1, 1);
        // The flip and shift by page width are the final steps of the transform.
        pageTransform.translate(-pageSize.width, 0);

        return pageTransform;
    }

    public static double[] glyphTransform(final int pageNumber, final int rotation, final float scaling,
                                          final org.jpedal.n.g glyphSizeFactors) {
        // Seven page factors are read by page number and multiplied by scaling; width and height
        // are then derived from them as ints.
        final double xstart = glyphSizeFactors.d(pageNumber) * scaling;
        final double xend = glyphSizeFactors.c(pageNumber) * scaling;
        final double ystart = glyphSizeFactors.b(pageNumber) * scaling;
        final double yend = glyphSizeFactors.k(pageNumber) * scaling;
        final double minx = glyphSizeFactors.n(pageNumber) * scaling;
        final double maxy = glyphSizeFactors.j(pageNumber) * scaling;
        final double miny = glyphSizeFactors.m(pageNumber) * scaling;

        final AffineTransform transform = new AffineTransform();
        final double[] affineValues = new double[6];

        final int width = (int) (yend + (maxy - xstart));
        final int height = (int) (minx + (miny - xend));

        //Rotate context
        switch (rotation) {
            case 90:
                transform.rotate(Math.PI / 2);
                if (glyphSizeFactors.f() == org.jpedal.n.d_2.BOTTOM_LEFT) {
                    transform.translate(0, miny + xend - (ystart - minx - (miny - xend)));
                    transform.scale(1, -1);
                }
                break;
            case 180:
                // width / 2 and height / 2 are int divisions, so odd sizes round down; for
                // example, 5 gives 2.
                transform.rotate(Math.PI, width / 2, height / 2);
                if (glyphSizeFactors.f() == org.jpedal.n.d_2.BOTTOM_LEFT) {
                    transform.translate(-(maxy + xstart), height + (miny + xend) - (ystart - minx - (miny - xend)));
                    transform.scale(1, -1);
                }
                break;
            case 270:
                transform.rotate(-Math.PI / 2, width / 2, height / 2);
                if (glyphSizeFactors.f() == org.jpedal.n.d_2.BOTTOM_LEFT) {
                    final double x = transform.getTranslateX();
                    transform.translate(height - transform.getTranslateY(), -x);
                    transform.translate(0, height);
                    transform.scale(1, -1);
                    transform.translate(-(maxy + xstart), -(ystart - minx - (miny - xend)));
                }
                break;
            default:
                if (glyphSizeFactors.f() == org.jpedal.n.d_2.BOTTOM_LEFT) {
                    transform.translate(0, height);
                    transform.scale(1, -1);
                    transform.translate(0, -(ystart - minx - (miny - xend)));
                }
                break;
        }

        // scaling is applied after the rotation and flips. getMatrix then fills m00, m10, m01,
        // m11, m02 and m12.
        transform.scale(scaling, scaling);

        transform.getMatrix(affineValues);

        return affineValues;
    }

    /**
     * Max-heap sift that moves values along with keys. end is the last valid index, inclusive, and
     * child < end makes sure child + 1 exists before the pair is compared. The larger child moves
     * up while it exceeds the sifted key.
     */
    private static void siftDown(final long[] keys, final int[] values, final int start, final int end) {
        int parent = start;
        final long key = keys[parent];
        final int value = values[parent];
        int child;
        if ((child = 2 * start + 1) < end && keys[child] < keys[child + 1]) {
            child++;
        }
        while (child <= end && key < keys[child]) {
            keys[parent] = keys[child];
            values[parent] = values[child];
            parent = child;
            if ((child = 2 * child + 1) < end && keys[child] < keys[child + 1]) {
                child++;
            }
        }
        keys[parent] = key;
        values[parent] = value;
    }

    /**
     * sort values into the order of their keys, leaving the keys unchanged
     */
    public static void heapSort(final long[] keys, final int[] values) {
        // Sorts a copy of keys, so the caller's keys stay unchanged while values ends up in
        // ascending key order. For example, keys {30, 10, 20} with values {0, 1, 2} leave values
        // {1, 2, 0}. values needs at least keys.length entries, and equal keys may come out in any
        // order.
        final int length = keys.length;
        final long[] sorted = new long[length];
        System.arraycopy(keys, 0, sorted, 0, length);
        int start = sorted.length / 2;
        int end = sorted.length - 1;
        while (start > 0) {
            start--;
            siftDown(sorted, values, start, end);
        }
        // Once the heap is built, start is 0, so each sift after a swap begins at the root and
        // only covers indexes up to end.
        while (end > 0) {
            final long key = sorted[0];
            final int value = values[0];
            sorted[0] = sorted[end];
            values[0] = values[end];
            sorted[end] = key;
            values[end] = value;
            end--;
            siftDown(sorted, values, start, end);
        }
    }
}
