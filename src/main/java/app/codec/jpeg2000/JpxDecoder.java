/*
 * JPEG 2000 decoder (JPXDecode): reads JP2 boxes or a bare codestream, its main and tile-part
 * headers, decodes each tile's packets and code blocks, dequantises, runs the inverse wavelet
 * transform and the inverse component transform, and returns 8-bit samples.
 */
package app.codec.jpeg2000;

import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import app.codec.jpeg2000.core.ArithmeticDecoder;
import app.codec.jpeg2000.core.BlockSource;
import app.codec.jpeg2000.core.CodeBlock;
import app.codec.jpeg2000.core.ComponentPositionIterator;
import app.codec.jpeg2000.core.PacketDecoder;
import app.codec.jpeg2000.core.PositionComponentIterator;
import app.codec.jpeg2000.core.ResolutionLayerIterator;
import app.codec.jpeg2000.core.ResolutionPositionIterator;
import app.codec.jpeg2000.core.SignificanceDecoder;
import app.codec.jpeg2000.core.SubbandBlocks;
import app.codec.jpeg2000.core.TileBuilder;
import app.image.ImageUtils;
import app.image.codec.wavelet.Subband;
import org.jpedal.bytes.LogWriter;
import org.jpedal.image.codestream.header.ImageAndTileSize;
import org.jpedal.image2.SubbandInfo;
import org.jpedal.pdf.parser.PageTileIterator;
import org.jpedal.r.Tile.CodingStyle;

/**
 * Decodes JPEG 2000 data. Not supported: the BYPASS, TERMALL and VCAUSAL code-block
 * styles, ROI shifts, POC and packed packet headers (PPM, PPT), palettes of more than 256 entries,
 * and tile or image origins that are odd at some resolution level.
 */
public final class JpxDecoder {

    /** log2 of the subband gain, by band type (LL, LH, HL, HH). */
    private static final int[] GAIN = {0, 1, 1, 2};

    /**
     * Shared with the packet iterators and SignificanceDecoder. It holds the SIZ data set by
     * readSiz and the tiles that decodeTiles builds, which the iterators look up by tile index.
     */
    private final org.jpedal.k.d.DecoderContext context = new org.jpedal.k.d.DecoderContext();

    /**
     * Main-header coding styles and quantisation. readCodestream writes here until the first SOT,
     * and a tile's own values override these per component in decodeTiles.
     */
    private final Header main = new Header();

    /**
     * One entry per tile, created by the tile's first SOT. An entry stays null for a tile with no
     * SOT, and that tile then takes everything from main.
     */
    private Header[] tileHeaders;

    /**
     * Packet bytes per tile, with the tile's tile-parts appended in stream order. readSiz sizes
     * this array and fills it with empty streams, so SIZ must precede the first SOD.
     */
    private ByteArrayOutputStream[] tileData;

    /** Set once an odd resolution origin has been reported. */
    private boolean oddOrigin;

    /** JP2 colr enumerated colour space (12 CMYK, 16 sRGB, 17 grey, 18 sYCC), 0 if none. */
    private int colourSpace;

    /** JP2 pclr palette as 8-bit values, [column][entry]; null if none. */
    private byte[][] palette;

    /** JP2 cmap: per channel, its component and palette column (-1 for the component itself); null if none. */
    private int[][] channels;

    /** JP2 cdef: {channel, type (0 colour, 1 opacity, 2 premultiplied opacity), association}; null if none. */
    private int[][] definitions;

    /** Set when the last band of the result is an opacity channel. */
    private boolean opacity;

    /** Coding styles and quantisation read from the main header or one tile's headers. */
    private static final class Header {
        /**
         * Null when the header has no COD.
         */
        CodingStyle cod;
        /**
         * Indexed by component. An entry stays null unless a COC names that component; qcc works
         * the same way with QCC.
         */
        CodingStyle[] coc;
        SubbandInfo qcd;
        SubbandInfo[] qcc;
    }

    /**
     * Instances are made only inside decodeRaster, one per call, because the fields hold the state
     * of a single stream.
     */
    private JpxDecoder() {
    }

    /**
     * Decodes JP2 or codestream data to 8-bit samples, interleaved: the colour channels (1 grey,
     * 3 RGB, 4 CMYK; palette indices mapped through the palette), as the JP2 colr, cmap and cdef
     * boxes give them or else one per component, then the opacity channel when cdef names one.
     */
    public static WritableRaster decodeRaster(final byte[] data) {
        // The one-element array only receives the opacity flag, which this overload discards.
        return decodeRaster(data, new boolean[1]);
    }

    /** As decodeRaster(data), setting opacity[0] when the last band is an opacity channel. */
    public static WritableRaster decodeRaster(final byte[] data, final boolean[] opacity) {
        final JpxDecoder decoder = new JpxDecoder();
        final WritableRaster raster = decoder.read(data);
        // bands sets opacity inside read, so the flag is valid only after read returns.
        opacity[0] = decoder.opacity;
        return raster;
    }

    private WritableRaster read(final byte[] data) {
        // The boxes must be scanned first. findCodestream sets colourSpace, palette, channels and
        // definitions, and decodeTiles uses them once every tile is decoded.
        readCodestream(data, findCodestream(data));
        return decodeTiles();
    }

    /** Start of the codestream: 0, or the contents of the JP2 jp2c box (colr, pclr, cmap and cdef are read on the way). */
    private int findCodestream(final byte[] data) {
        // A bare codestream starts with SOC at byte 0. Anything else is read as a sequence of JP2
        // boxes, each giving length, type and contents.
        if (u16(data, 0) == 0xFF4F) {
            return 0;
        }
        int pos = 0;
        while (pos + 8 <= data.length) {
            long length = u32(data, pos);
            final int type = (int) u32(data, pos + 4);
            int header = 8;
            // Length 1 means a 64-bit XLBox follows the type, so the header grows to 16 bytes. For
            // example, an XLBox of 0x1234 gives length 4660.
            if (length == 1) {
                length = u32(data, pos + 8) << 32 | u32(data, pos + 12);
                header = 16;
            } else if (length == 0) {
                length = data.length - pos;
            }
            if (type == 0x6A703263) { // jp2c
                // This is the first byte after the box header, where readCodestream expects SOC.
                return pos + header;
            }
            if (type == 0x6A703268) { // jp2h: a box of boxes
                // Steps into jp2h's contents instead of over them, so the same loop visits its
                // child boxes.
                pos += header;
                continue;
            }
            // Only the enumerated method carries a colour space number. It follows the METH, PREC
            // and APPROX bytes, hence header + 3.
            if (type == 0x636F6C72 && data[pos + header] == 1) { // colr, enumerated
                colourSpace = (int) u32(data, pos + header + 3);
            } else if (type == 0x70636C72) { // pclr
                readPalette(data, pos + header);
            } else if (type == 0x636D6170) { // cmap
                // Each cmap entry is 4 bytes: a 16-bit component, then MTYP and PCOL. MTYP 1 maps
                // the component through palette column PCOL; any other value gives -1. For
                // example, a box of length 20 holds 3 channels.
                channels = new int[(int) (length - header) / 4][];
                for (int c = 0, p = pos + header; c < channels.length; c++, p += 4) {
                    channels[c] = new int[] {u16(data, p), data[p + 2] == 1 ? data[p + 3] & 0xFF : -1};
                }
            } else if (type == 0x63646566) { // cdef
                // cdef starts with a 16-bit entry count, then 6 bytes per entry: channel, type and
                // association, each 16 bits.
                definitions = new int[u16(data, pos + header)][];
                for (int i = 0, p = pos + header + 2; i < definitions.length; i++, p += 6) {
                    definitions[i] = new int[] {u16(data, p), u16(data, p + 2), u16(data, p + 4)};
                }
            }
            // Boxes of length 0 move pos to data.length, which ends the loop.
            pos += (int) length;
        }
        // Reached when the data runs out before any jp2c box.
        throw new IllegalArgumentException("No JPEG 2000 codestream");
    }

    /** The pclr box at pos: its entries, column by column, scaled to 8 bits. */
    private void readPalette(final byte[] data, int pos) {
        final int entries = u16(data, pos);
        final int columns = data[pos + 2] & 0xFF;
        final int[] bits = new int[columns];
        for (int i = 0; i < columns; i++) {
            // The low 7 bits of each column's depth byte are the depth minus 1, so 0x07 gives 8
            // bits; bit 7 is dropped.
            bits[i] = (data[pos + 3 + i] & 0x7F) + 1;
        }
        palette = new byte[columns][entries];
        pos += 3 + columns;
        for (int e = 0; e < entries; e++) {
            for (int i = 0; i < columns; i++) {
                long value = 0;
                // Each entry value takes ceil(bits / 8) big-endian bytes, so a 10-bit column reads
                // 2 bytes per entry.
                for (int b = 0; b < bits[i]; b += 8) {
                    value = value << 8 | data[pos++] & 0xFF;
                }
                // Deeper values keep their top 8 bits, so 10-bit 1023 >> 2 gives 255. Shallower
                // values are stretched to 0..255, so 4-bit 15 gives 255 and 4-bit 8 gives 8 * 255
                // / 15 = 136.
                palette[i][e] = (byte) (bits[i] > 8 ? value >> (bits[i] - 8) : value * 255 / ((1 << bits[i]) - 1));
            }
        }
    }

    /**
     * Walks the markers after SOC. Main-header segments go into main and tile-part header segments
     * into that tile's Header. Each SOD copies the tile-part's packet bytes into tileData and
     * jumps to the tile-part end, so the next marker read is the next SOT or EOC.
     */
    private void readCodestream(final byte[] data, int pos) {
        if (u16(data, pos) != 0xFF4F) {
            throw new IllegalArgumentException("No SOC marker");
        }
        pos += 2;
        Header header = main;
        int tile = 0;
        // tileEnd starts at data.length, so the bytes after an SOD that has no earlier SOT run to
        // the end of the data.
        int tileEnd = data.length;
        while (pos + 2 <= data.length) {
            final int marker = u16(data, pos);
            if (marker == 0xFFD9) { // EOC
                break;
            }
            if (marker == 0xFF93) { // SOD: the tile-part's packets run to its end
                // Copies the bytes from just after SOD up to tileEnd, clipped to the data. A count
                // that works out negative becomes 0.
                tileData[tile].write(data, pos + 2, Math.max(0, Math.min(tileEnd, data.length) - pos - 2));
                pos = tileEnd;
                header = main;
                continue;
            }
            // Every other marker carries a 16-bit length that includes its own two bytes, so end
            // points just past the segment. For example, length 10 at pos gives end = pos + 12.
            final int length = u16(data, pos + 2);
            final int seg = pos + 4;
            final int end = pos + 2 + length;
            final int components = context.siz == null ? 0 : context.siz.componentCount;
            // COC and QCC component indices are one byte when there are fewer than 257 components
            // and two bytes otherwise. Before SIZ the count is 0, which selects the one-byte form.
            final int index = components < 257 ? data[seg] & 0xFF : u16(data, seg);
            final int skip = components < 257 ? 1 : 2;
            switch (marker) {
                case 0xFF51 -> readSiz(data, seg);
                case 0xFF52 -> header.cod = readCod(data, seg);
                // After the component index comes Scoc, whose bit 0 says precinct sizes are
                // signalled. The SPcoc fields follow it.
                case 0xFF53 -> header.coc[index] = readSpcod(new CodingStyle(), data, seg + skip + 1,
                        (data[seg + skip] & 1) != 0);
                case 0xFF5C -> header.qcd = readQcd(data, seg, end);
                // QCC's Sqcc byte follows the component index, and its values run to the segment
                // end as QCD's do.
                case 0xFF5D -> header.qcc[index] = readQcd(data, seg + skip, end);
                case 0xFF90 -> { // SOT
                    tile = u16(data, seg);
                    final long partLength = u32(data, seg + 2);
                    // Psot 0 makes the tile-part run to the end of the data, stopping before a
                    // trailing EOC. Otherwise Psot counts from the first byte of the SOT marker,
                    // so tileEnd = pos + Psot.
                    tileEnd = partLength == 0 ? (u16(data, data.length - 2) == 0xFFD9 ? data.length - 2 : data.length)
                            : pos + (int) partLength;
                    // Later tile-parts of the same tile reuse the Header made by its first SOT, so
                    // their markers add to it.
                    if (tileHeaders[tile] == null) {
                        tileHeaders[tile] = newHeader(components);
                    }
                    header = tileHeaders[tile];
                }
                default -> {
                    // These markers are logged and then skipped like any other unhandled marker.
                    if (marker == 0xFF5E || marker == 0xFF5F || marker == 0xFF60 || marker == 0xFF61) {
                        LogWriter.logMessage("JPEG 2000 marker " + Integer.toHexString(marker) + " is not supported");
                    }
                }
            }
            // Advancing by the declared length also steps over every marker the switch ignores.
            pos = end;
        }
    }

    private void readSiz(final byte[] data, int pos) {
        final ImageAndTileSize siz = new ImageAndTileSize();
        // pos is the Rsiz field, so the 32-bit fields start at pos + 2. They are the grid extent,
        // image origin, tile size and tile origin, and Csiz sits at pos + 34. decodeTiles uses
        // width and height as the right and bottom edges, measured from x0 and y0.
        siz.width = (int) u32(data, pos + 2);
        siz.height = (int) u32(data, pos + 6);
        siz.x0 = (int) u32(data, pos + 10);
        siz.y0 = (int) u32(data, pos + 14);
        siz.tileWidth = (int) u32(data, pos + 18);
        siz.tileHeight = (int) u32(data, pos + 22);
        siz.tileX0 = (int) u32(data, pos + 26);
        siz.tileY0 = (int) u32(data, pos + 30);
        final int n = u16(data, pos + 34);
        siz.componentCount = n;
        siz.precision = new int[n];
        siz.dx = new int[n];
        siz.dy = new int[n];
        pos += 36;
        for (int c = 0; c < n; c++, pos += 3) {
            // Each component takes 3 bytes: Ssiz, whose low 7 bits are the depth minus 1 (0x07 is
            // 8 bits), then the horizontal and vertical subsampling factors.
            siz.precision[c] = (data[pos] & 0x7F) + 1;
            siz.dx[c] = data[pos + 1] & 0xFF;
            siz.dy[c] = data[pos + 2] & 0xFF;
        }
        context.siz = siz;
        // Every per-tile array is sized here from the tile grid, so SIZ must come before any SOT
        // or SOD.
        final int tiles = siz.tilesAcross() * siz.tilesDown();
        tileHeaders = new Header[tiles];
        tileData = new ByteArrayOutputStream[tiles];
        for (int t = 0; t < tiles; t++) {
            tileData[t] = new ByteArrayOutputStream();
        }
        // Main-header component overrides start empty; readCodestream fills them from COC and QCC.
        main.coc = new CodingStyle[n];
        main.qcc = new SubbandInfo[n];
    }

    private static Header newHeader(final int components) {
        final Header header = new Header();
        header.coc = new CodingStyle[components];
        header.qcc = new SubbandInfo[components];
        return header;
    }

    private static CodingStyle readCod(final byte[] data, final int pos) {
        final CodingStyle style = new CodingStyle();
        // Scod flags: bit 0 means precinct sizes are signalled, bit 1 means SOP markers and bit 2
        // means EPH markers. Progression order, the 16-bit layer count and the component-transform
        // byte follow, then SPcod at pos + 5.
        final int flags = data[pos];
        style.sopMarkers = (flags & 2) != 0;
        style.ephMarkers = (flags & 4) != 0;
        style.progression = data[pos + 1];
        style.layers = u16(data, pos + 2);
        style.mct = data[pos + 4] != 0;
        return readSpcod(style, data, pos + 5, (flags & 1) != 0);
    }

    /** The component part of COD or COC (levels, code blocks, transform, precincts). */
    private static CodingStyle readSpcod(final CodingStyle style, final byte[] data, final int pos,
                                         final boolean precincts) {
        style.levels = data[pos] & 0xFF;
        // Code-block size exponents are stored minus 2, so a byte of 4 gives xcb 6, a block 64
        // wide.
        style.xcb = (data[pos + 1] & 0xFF) + 2;
        style.ycb = (data[pos + 2] & 0xFF) + 2;
        style.blockStyle = data[pos + 3] & 0xFF;
        // Transform byte 1 selects the reversible filter; any other value is treated as
        // irreversible.
        style.reversible = data[pos + 4] == 1;
        if (precincts) {
            // One precinct-size byte per resolution level, from 0 to levels. When none are
            // signalled, precincts stays null.
            style.precincts = new int[style.levels + 1];
            for (int r = 0; r <= style.levels; r++) {
                style.precincts[r] = data[pos + 5 + r] & 0xFF;
            }
        }
        // Mask 0x0D covers bits 0, 2 and 3, the BYPASS, TERMALL and VCAUSAL styles listed in the
        // class comment. Decoding continues after the message.
        if ((style.blockStyle & 0x0D) != 0) {
            LogWriter.logMessage("JPEG 2000 code-block style " + style.blockStyle + " is not supported");
        }
        return style;
    }

    /**
     * QCD or QCC from the Sqcd byte at pos: guard bits, and per signalled subband the exponent and
     * mantissa (one pair only for scalar derived quantisation).
     */
    private static SubbandInfo readQcd(final byte[] data, final int pos, final int end) {
        final SubbandInfo quant = new SubbandInfo();
        // The low 5 bits are the style: 0 means no quantisation with one byte per band, 1 means
        // scalar derived with a single 16-bit value, and 2 means scalar expounded with one 16-bit
        // value per band. The top 3 bits are the guard bits.
        final int style = data[pos] & 0x1F;
        quant.guardBits = (data[pos] & 0xFF) >> 5;
        final int size = style == 0 ? 1 : 2;
        // For styles 0 and 2, the byte count after Sqcd sets the band count. For example, 38 bytes
        // in style 2 give 19 bands.
        final int count = style == 1 ? 1 : (end - pos - 1) / size;
        quant.exponentValues = new int[count];
        quant.mantissaValues = new int[count];
        for (int b = 0; b < count; b++) {
            if (style == 0) {
                // In style 0 the exponent is in the top 5 bits of the byte, and the mantissa stays
                // 0.
                quant.exponentValues[b] = (data[pos + 1 + b] & 0xFF) >> 3;
            } else {
                final int value = u16(data, pos + 1 + 2 * b);
                // Each 16-bit value holds a 5-bit exponent over an 11-bit mantissa. For example,
                // 0x4800 gives exponent 9 and mantissa 0.
                quant.exponentValues[b] = value >> 11;
                quant.mantissaValues[b] = value & 0x7FF;
            }
        }
        return quant;
    }

    /**
     * First resolves every tile's coding styles and quantisation and builds the tiles. It then
     * decodes, transforms and stores each tile into per-component 8-bit planes, and finally
     * interleaves the planes into the bands chosen by bands.
     */
    private WritableRaster decodeTiles() {
        final ImageAndTileSize siz = context.siz;
        final int n = siz.componentCount;
        final int tiles = tileHeaders.length;
        // Used for tiles without a Header of their own, so every lookup below falls through to
        // main.
        final Header empty = newHeader(n);
        final SubbandInfo[][] quants = new SubbandInfo[tiles][n];
        for (int t = 0; t < tiles; t++) {
            final Header tile = tileHeaders[t] == null ? empty : tileHeaders[t];
            final CodingStyle cod = tile.cod != null ? tile.cod : main.cod;
            final CodingStyle[] styles = new CodingStyle[n];
            for (int c = 0; c < n; c++) {
                // Precedence per component runs tile COC, tile COD, main COC, main COD, and
                // quantisation follows the same order with QCC and QCD. So a tile COD overrides a
                // main COC for that component.
                styles[c] = first(tile.coc[c], tile.cod, main.coc[c], main.cod);
                quants[t][c] = first(tile.qcc[c], tile.qcd, main.qcc[c], main.qcd);
            }
            // Tiles are added in index order, so context.tiles.get(t), here and in the iterators,
            // finds tile t.
            context.tiles.add(TileBuilder.build(siz, t, cod, styles));
        }

        // component planes on each component's own grid
        final int[] widths = new int[n];
        final int[] heights = new int[n];
        final byte[][] planes = new byte[n][];
        for (int c = 0; c < n; c++) {
            // A component's column count is ceil(x1 / dx) - ceil(x0 / dx). For example, width 101,
            // x0 0 and dx 2 give 51 columns.
            widths[c] = TileBuilder.ceilDiv(siz.width, siz.dx[c]) - TileBuilder.ceilDiv(siz.x0, siz.dx[c]);
            heights[c] = TileBuilder.ceilDiv(siz.height, siz.dy[c]) - TileBuilder.ceilDiv(siz.y0, siz.dy[c]);
            planes[c] = new byte[widths[c] * heights[c]];
        }

        for (int t = 0; t < tiles; t++) {
            final org.jpedal.r.Tile tile = context.tiles.get(t);
            // The iterator is set on the tile before the PacketDecoder is built from that tile.
            tile.packets = iterator(t, tile.codingStyle.progression);
            final byte[] data = tileData[t].toByteArray();
            try {
                new PacketDecoder(data, 0, data.length, tile).decodePackets();
            } catch (RuntimeException e) {
                LogWriter.logMessage("JPEG 2000 tile " + t + " is damaged: " + e);
            }
            final float[][] samples = new float[n][];
            for (int c = 0; c < n; c++) {
                samples[c] = component(tile.components.get(c), quants[t][c], siz.precision[c]).samples;
            }
            // The component transform needs at least three components and takes its reversible
            // choice from component 0's style for all three.
            if (tile.codingStyle.mct && n >= 3) {
                inverseComponentTransform(samples, tile.components.get(0).style.reversible);
            }
            for (int c = 0; c < n; c++) {
                final org.jpedal.r.TileComponent component = tile.components.get(c);
                // The offsets place the tile-component in the plane relative to the component's
                // image origin, ceil(x0 / dx).
                store(samples[c], component, siz.precision[c], planes[c], widths[c],
                        component.x0 - TileBuilder.ceilDiv(siz.x0, siz.dx[c]), component.y0 - TileBuilder.ceilDiv(siz.y0, siz.dy[c]));
            }
            // Dropping the decoded tile lets its buffers be reclaimed before the next tile is
            // decoded.
            context.tiles.set(t, null);
        }

        // interleave at the finest component sampling, repeating samples of coarser components
        int mdx = Integer.MAX_VALUE;
        int mdy = Integer.MAX_VALUE;
        for (int c = 0; c < n; c++) {
            mdx = Math.min(mdx, siz.dx[c]);
            mdy = Math.min(mdy, siz.dy[c]);
        }
        final int left = TileBuilder.ceilDiv(siz.x0, mdx);
        final int top = TileBuilder.ceilDiv(siz.y0, mdy);
        // Output width is ceil(x1 / mdx) - ceil(x0 / mdx). For example, width 101, x0 1 and mdx 1
        // give 100 columns.
        final int w = TileBuilder.ceilDiv(siz.width, mdx) - left;
        final int h = TileBuilder.ceilDiv(siz.height, mdy) - top;
        final int[][] bands = bands(n);
        final int nb = bands.length;
        final byte[] out = new byte[w * h * nb];
        final int[] offsets = new int[nb];
        for (int b = 0; b < nb; b++) {
            offsets[b] = b;
            final int c = bands[b][0];
            // This band's palette column, or null when the component's samples are used directly.
            final byte[] colours = bands[b][1] < 0 ? null : palette[bands[b][1]];
            final float max = (1 << siz.precision[c]) - 1;
            final int dx = siz.dx[c];
            final int dy = siz.dy[c];
            final int cx0 = TileBuilder.ceilDiv(siz.x0, dx);
            final int cy0 = TileBuilder.ceilDiv(siz.y0, dy);
            for (int y = 0, i = b; y < h; y++) {
                // y + top is a row on the finest grid. Multiplying by mdy and dividing by dy gives
                // the component row, clamped to its last row. For example, with mdy 1, dy 2 and
                // top 0, output rows 0 and 1 both read component row 0.
                final int row = Math.min((y + top) * mdy / dy - cy0, heights[c] - 1) * widths[c];
                for (int x = 0; x < w; x++, i += nb) {
                    final byte value = planes[c][row + Math.min((x + left) * mdx / dx - cx0, widths[c] - 1)];
                    // a palette index, scaled to 8 bits by store, is scaled back
                    out[i] = colours == null ? value
                            : colours[Math.min(Math.round((value & 0xFF) * max / 255), colours.length - 1)];
                }
            }
        }
        // sYCC conversion runs after interleaving, on the first three bands of each pixel.
        if (colourSpace == 18 && nb >= 3) {
            yccToRgb(out, nb);
        }
        // Pixel stride nb with band offsets 0..nb-1 and a scanline stride of w * nb describe the
        // interleaved out array.
        return Raster.createInterleavedRaster(new DataBufferByte(out, out.length), w, h, w * nb, nb, offsets, null);
    }

    /**
     * The result's bands as {component, palette column or -1}, from the channels (cmap's, else one
     * per component): those cdef names colour, by association, then the first it names opacity;
     * without cdef the channels in order. A colr sRGB, grey, sYCC or CMYK space sets the number of
     * colour channels.
     */
    private int[][] bands(final int n) {
        int[][] list = channels;
        if (list == null) {
            list = new int[n][];
            for (int c = 0; c < n; c++) {
                list[c] = new int[] {c, -1};
            }
        }
        // The colr space fixes the colour count: grey 1, sRGB or sYCC 3, CMYK 4. Any other space,
        // or none, uses every channel.
        final int colours = colourSpace == 17 ? 1 : colourSpace == 16 || colourSpace == 18 ? 3
                : colourSpace == 12 ? 4 : list.length;
        // One extra slot after the colours holds opacity. Slots left unused stay null and are
        // filtered out at the end.
        final int[][] bands = new int[colours + 1][];
        if (definitions == null) {
            // Without cdef, the first channels up to the colour count become the bands, and no
            // band is opacity.
            System.arraycopy(list, 0, bands, 0, Math.min(colours, list.length));
        } else {
            for (final int[] definition : definitions) {
                // Entries naming a channel past the end of the list are skipped.
                if (definition[0] >= list.length) {
                    continue;
                }
                // Association n puts the channel in slot n - 1, so association 2 goes to slot 1. A
                // later entry with the same association replaces an earlier one.
                if (definition[1] == 0 && definition[2] >= 1 && definition[2] <= colours) {
                    bands[definition[2] - 1] = list[definition[0]];
                } else if ((definition[1] == 1 || definition[1] == 2) && bands[colours] == null) {
                    bands[colours] = list[definition[0]];
                }
            }
        }
        opacity = bands[colours] != null;
        return Arrays.stream(bands).filter(Objects::nonNull).toArray(int[][]::new);
    }

    /**
     * Progression byte 1 selects RLCP, 2 RPCL, 3 PCRL and 4 CPRL. Any other value, 0 included,
     * uses PageTileIterator.
     */
    private BlockSource iterator(final int tile, final int progression) {
        return switch (progression) {
            case 1 -> new ResolutionLayerIterator(context, tile);
            case 2 -> new ResolutionPositionIterator(context, tile);
            case 3 -> new PositionComponentIterator(context, tile);
            case 4 -> new ComponentPositionIterator(context, tile);
            default -> new PageTileIterator(context, tile);
        };
    }

    /** Decodes, dequantises and inverse transforms one tile-component. */
    private Subband component(final org.jpedal.r.TileComponent component, final SubbandInfo quant, final int precision) {
        final CodingStyle style = component.style;
        final List<Subband> levels = new ArrayList<>();
        // b counts subbands across every level in visiting order. It indexes the expounded
        // quantisation values, so those must be listed in the same order as the levels and their
        // subbands.
        int b = 0;
        for (int r = 0; r < component.resolutions.size(); r++) {
            final org.jpedal.r.ResolutionLevel level = component.resolutions.get(r);
            // The warning is given once per decoder, and the level is still decoded.
            if (r > 0 && ((level.x0 | level.y0) & 1) != 0 && !oddOrigin) {
                oddOrigin = true;
                LogWriter.logMessage("JPEG 2000 odd resolution origins are not supported");
            }
            final Subband buffer = new Subband();
            buffer.width = level.x1 - level.x0;
            buffer.height = level.y1 - level.y0;
            buffer.samples = new float[buffer.width * buffer.height];
            for (final SubbandBlocks band : level.subbands) {
                final boolean derived = quant.exponentValues.length == 1;
                // Derived quantisation lowers the single exponent by r - 1 for levels above 1. For
                // example, exponent 10 gives 10 at levels 0 and 1 and 8 at level 3.
                final int exponent = derived ? quant.exponentValues[0] - Math.max(r - 1, 0) : quant.exponentValues[b];
                final int mantissa = quant.mantissaValues[derived ? 0 : b];
                b++;
                final float delta = style.reversible ? 1
                        : (float) (Math.pow(2, precision + GAIN[band.type] - exponent) * (1 + mantissa / 2048.0));
                for (final CodeBlock block : band.codeBlocks) {
                    // magnitudeBits is guard bits + exponent - 1, so 2 guard bits and exponent 9
                    // give 10. Level 0 is not interleaved.
                    decodeBlock(block, band, style, level, buffer, delta, quant.guardBits + exponent - 1, r > 0);
                }
            }
            levels.add(buffer);
        }
        // The levels reach the reconstruction in order from level 0 up, together with the
        // tile-component's origin.
        return ImageUtils.reconstruct(levels, component.x0, component.y0, style.reversible);
    }

    /**
     * Runs the coding passes of one code block and writes its dequantised coefficients into the
     * level buffer: LL as it is, the other bands interleaved (HL on odd columns, LH on odd rows).
     */
    private void decodeBlock(final CodeBlock block, final SubbandBlocks band, final CodingStyle style,
                             final org.jpedal.r.ResolutionLevel level, final Subband buffer, final float delta,
                             final int magnitudeBits, final boolean interleave) {
        final int width = block.x1 - block.x0;
        final int height = block.y1 - block.y0;
        // A block with no segments or empty bounds leaves its coefficients at zero.
        if (block.segments.isEmpty() || width <= 0 || height <= 0) {
            return;
        }
        int length = 0;
        int passes = 0;
        for (final org.jpedal.k.d.CodeBlockSegment segment : block.segments) {
            // The segments are joined in packet order and decoded as one MQ stream, and the pass
            // count is the sum of their passes.
            length += segment.end - segment.start;
            passes += segment.passes;
        }
        final byte[] bytes = new byte[length];
        int pos = 0;
        for (final org.jpedal.k.d.CodeBlockSegment segment : block.segments) {
            System.arraycopy(segment.data, segment.start, bytes, pos, segment.end - segment.start);
            pos += segment.end - segment.start;
        }

        final SignificanceDecoder bits = new SignificanceDecoder(width, height, band, block.zeroBitPlanes, context);
        bits.setDecoder(new ArithmeticDecoder(bytes, 0, length));
        // Passes cycle cleanup, significance, refinement, beginning with cleanup. For example,
        // passes 0 to 4 run cleanup, significance, refinement, cleanup, significance.
        for (int pass = 0, kind = 2; pass < passes; pass++, kind = (kind + 1) % 3) {
            if (kind == 0) {
                bits.decodeSignificance();
            } else if (kind == 1) {
                bits.decodeRefinement();
            } else {
                bits.decodeCleanup();
                // Block style bit 0x20 reads a segmentation symbol after each cleanup pass.
                if ((style.blockStyle & 0x20) != 0) {
                    bits.checkSegmentationSymbol();
                }
            }
            // Block style bit 0x02 calls reset after every pass, whatever its kind.
            if ((style.blockStyle & 2) != 0) {
                bits.reset();
            }
        }

        // Band types follow the GAIN order, 0 LL, 1 LH, 2 HL, 3 HH. HL and HH take odd columns,
        // and LH and HH take odd rows.
        final int xo = band.type == 2 || band.type == 3 ? 1 : 0;
        final int yo = band.type == 1 || band.type == 3 ? 1 : 0;
        for (int y = 0, i = 0; y < height; y++) {
            final int by = block.y0 + y;
            for (int x = 0; x < width; x++, i++) {
                final int magnitude = bits.magnitudes[i];
                // Zero magnitudes are skipped because the buffer already holds 0 there.
                if (magnitude == 0) {
                    continue;
                }
                // midpoint reconstruction, except for fully decoded reversible coefficients
                final int decoded = bits.lastBitPlane[i] & 0xFF;
                // When decoding stopped at plane p below magnitudeBits, the value gets the
                // half-step and is scaled by 2^(magnitudeBits - p). For example, magnitudeBits 10,
                // p 8, magnitude 3 and delta 1 give (3 + 0.5) * 4 = 14.
                float value = (style.reversible && decoded >= magnitudeBits ? magnitude : magnitude + 0.5F) * delta;
                if (decoded < magnitudeBits) {
                    value *= 1 << (magnitudeBits - decoded);
                }
                final int bx = block.x0 + x;
                // Band column bx goes to level column 2 * bx + xo, minus the level origin, so an
                // HL coefficient at bx 5 with level x0 0 lands in column 11. Level 0 indexes from
                // the band's own origin instead.
                final int index = interleave ? (2 * by + yo - level.y0) * buffer.width + 2 * bx + xo - level.x0
                        : (by - band.y0) * buffer.width + bx - band.x0;
                buffer.samples[index] = bits.signs[i] != 0 ? -value : value;
            }
        }
    }

    /** Inverse RCT (reversible) or ICT on components 0 to 2. */
    private static void inverseComponentTransform(final float[][] samples, final boolean reversible) {
        final float[] y0 = samples[0];
        final float[] y1 = samples[1];
        final float[] y2 = samples[2];
        for (int i = 0; i < y0.length; i++) {
            if (reversible) {
                // RCT computes G = Y0 - floor((Y1 + Y2) / 4), R = Y2 + G and B = Y1 + G. For
                // example, Y0 100, Y1 -8 and Y2 4 give G 101, R 105 and B 93. y1 is written last
                // because B still reads it.
                final float g = y0[i] - (float) Math.floor((y1[i] + y2[i]) / 4);
                y0[i] = y2[i] + g;
                y2[i] = y1[i] + g;
                y1[i] = g;
            } else {
                // y is kept because y0 is overwritten first, and G is computed before y2 takes B.
                final float y = y0[i];
                y0[i] = y + 1.402F * y2[i];
                final float g = y - 0.34413F * y1[i] - 0.71414F * y2[i];
                y2[i] = y + 1.772F * y1[i];
                y1[i] = g;
            }
        }
    }

    /** Level-shifts, clamps and scales a tile-component to 8 bits into its place in plane. */
    private void store(final float[] samples, final org.jpedal.r.TileComponent component, final int precision,
                       final byte[] plane, final int planeWidth, final int left, final int top) {
        final int w = component.x1 - component.x0;
        final int h = component.y1 - component.y0;
        final int max = (1 << precision) - 1;
        // The level shift adds 2^(precision - 1), so for 8 bits a value of -128 becomes 0.
        final float shift = 1 << (precision - 1);
        for (int y = 0, i = 0; y < h; y++) {
            final int row = (top + y) * planeWidth + left;
            for (int x = 0; x < w; x++, i++) {
                int value = Math.round(samples[i] + shift);
                value = value < 0 ? 0 : Math.min(value, max);
                // Deeper samples keep their top 8 bits. Shallower ones are stretched to 0..255, so
                // a 1-bit 1 becomes 255.
                if (precision > 8) {
                    value >>= precision - 8;
                } else if (precision < 8) {
                    value = value * 255 / max;
                }
                plane[row + x] = (byte) value;
            }
        }
    }

    /** sYCC (JP2 colour space 18) to RGB on the first three bands. */
    private static void yccToRgb(final byte[] out, final int n) {
        for (int i = 0; i < out.length; i += n) {
            final float y = out[i] & 0xFF;
            // Cb and Cr are centred on 128. clamp rounds each result and limits it to 0..255.
            final float cb = (out[i + 1] & 0xFF) - 128;
            final float cr = (out[i + 2] & 0xFF) - 128;
            out[i] = clamp(y + 1.402F * cr);
            out[i + 1] = clamp(y - 0.34413F * cb - 0.71414F * cr);
            out[i + 2] = clamp(y + 1.772F * cb);
        }
    }

    private static byte clamp(final float value) {
        return (byte) Math.max(0, Math.min(255, Math.round(value)));
    }

    @SafeVarargs
    private static <T> T first(final T... values) {
        for (final T value : values) {
            if (value != null) {
                return value;
            }
        }
        return null;
    }

    /**
     * Reads a big-endian value from two bytes, each taken as unsigned.
     */
    private static int u16(final byte[] data, final int pos) {
        return (data[pos] & 0xFF) << 8 | data[pos + 1] & 0xFF;
    }

    private static long u32(final byte[] data, final int pos) {
        // The result is a long, so values at or above 2^31 stay positive.
        return (long) u16(data, pos) << 16 | u16(data, pos + 2);
    }
}
