/*
 * Holds two unrelated parts. The static parseValue reads a PDF string value for keyID starting at
 * valueStart, either written in place as (...) or <...> or reached through an object reference
 * read by objectReader, turns hex or literal text into bytes, decrypts them when the object and
 * key call for it, and stores them with curCmd.setStringValue; findClosingDelimiter supplies the
 * end of the value. The instance part is the JPEG 2000 packet iterator for the LRCP progression
 * order: next walks one tile's layers, resolution levels, components and precincts in nested
 * order, keeping its four cursors between calls so each call resumes where the last stopped and
 * returns null once all are visited.
 */
package org.jpedal.pdf.parser;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;

import app.codec.jpeg2000.core.BlockSource;
import app.codec.jpeg2000.core.CodeBlock;
import app.codec.jpeg2000.core.SubbandBlocks;
import org.jpedal.bytes.LogWriter;
import org.jpedal.image.codestream.header.ImageAndTileSize;
import org.jpedal.objects.dictionary.PageInfo;
import org.jpedal.pdf.LiteralStrings;
import org.jpedal.reader.PdfResolver;
import org.jpedal.pdf.crypto.Decryption;

/**
 * Iterates over the packets of a JPEG 2000 tile in LRCP order.
 */
public class PageTileIterator implements BlockSource{
    /**
     * Loop bounds fixed at construction: layers and levels from the tile's coding style,
     * components from the image header (SIZ).
     */
    private final int layers;
    private final int componentCount;
    private final int levels;
    private final org.jpedal.r.Tile tile;

    /**
     * Iteration cursors, innermost precinct, then component, resolution and layer; all start
     * at 0.
     */
    private int component;
    private int resolution;
    private int layer;
    private int precinct;

    /**
     * Returns the closing delimiter's index for a value written in place, the index of the 'R' for
     * a reference, and stream.length when a reference lacks its 'R' or its object cannot be read
     * yet. Any exception is logged and the position reached so far is returned.
     */
    public static int parseValue(final PageInfo curCmd, int valueStart, final byte[] stream, final int keyID, final PdfResolver objectReader) {

        // 40 is the byte value of '('.
        int OPEN_PAREN =40;

        try {

            // Steps over one byte, such as the end of the key, unless the value already begins
            // here.
            if (stream[valueStart] != '<' && stream[valueStart] != OPEN_PAREN)
                valueStart++;
            
            valueStart = ByteScanner.skipSpaces(stream, valueStart);

            final boolean isDirect = stream[valueStart] == '<' || stream[valueStart] == OPEN_PAREN;

            byte[] streamData = stream;
            int startPos = valueStart;

            if (!isDirect) {
                //get object ref
                int nextChar;
                int pageRef;
                int objectGen;

                // The three ints are used as object number, generation and the position just after
                // them.
                int[] keyValues = ByteScanner.readObjectRef(stream, valueStart);

                pageRef = keyValues[0];
                objectGen = keyValues[1];
                nextChar = keyValues[2];

                valueStart = ByteScanner.skipSpaces(stream, nextChar);

                if (stream[valueStart] != 'R')
                    return stream.length;

                streamData = objectReader.readObjectData(curCmd, objectReader.getOffset(pageRef), pageRef, objectGen);

                // Unavailable data marks curCmd as not fully resolved and returns stream.length so
                // the caller stops.
                if (streamData == null) {
                    curCmd.setFullyResolved(false);

                    LogWriter.logMessage("[Linearized] " + curCmd.getObjectRef() + " not yet available (7)");

                    return stream.length;
                }

                // Fetched bytes that begin with '(' are the value itself; otherwise the object
                // header is skipped first before looking for a delimiter.
                if (streamData[0] == OPEN_PAREN) {
                    startPos = 0;
                } else {

                    //move to end of keyword
                    int keyPos = 3;
                    while (keyPos < streamData.length &&
                            streamData[keyPos - 1] != 'j' &&
                            streamData[keyPos - 2] != 'b' &&
                            streamData[keyPos - 3] != 'o')
                        keyPos++;

                    startPos = ByteScanner.skipSpaces(streamData, keyPos);
                }
            }

            //move to start
            while (streamData[startPos] != OPEN_PAREN && streamData[startPos] != '<')
                startPos++;

            //get end
            final int valueEnd = findClosingDelimiter(streamData, startPos);

            byte[] data;

            if (streamData[startPos] == '<') {//hex string
                startPos++;

                startPos = ByteScanner.skipSpaces(streamData, startPos);
                final int end = valueEnd;

                int count = 0;
                // Two hex digits make one byte, so the span is halved rounding up: startPos 5 and
                // end 10 allow 3 bytes. Whitespace between digits is skipped, and the loop stops
                // at end or when data is full.
                data = new byte[(end - startPos + 1) >> 1];
                while (true) {

                    if (startPos >= end || count >= data.length)
                        break;

                    // Bytes outside 0-9, A-F and a-f are used as they are.
                    int digit1 = streamData[startPos];
                    if (digit1 >= 65 && digit1 <= 70)//A-F
                        digit1 = digit1 - 55;
                    else if (digit1 >= 97 && digit1 <= 102)//a-f
                        digit1 = digit1 - 87;
                    else if (digit1 >= 48 && digit1 <= 57)//0-9
                        digit1 -= 48;

                    //next
                    startPos = ByteScanner.skipSpaces(streamData, startPos + 1);

                    int digit2 = 0;
                    // An odd digit count leaves the last digit's partner as 0, so <ABC> yields
                    // 0xAB, 0xC0.
                    if (startPos < end) {
                        digit2 = streamData[startPos];
                        if (digit2 >= 65 && digit2 <= 70)//A-F
                            digit2 = digit2 - 55;
                        else if (digit2 >= 97 && digit2 <= 102)//a-f
                            digit2 = digit2 - 87;
                        else if (digit2 >= 48 && digit2 <= 57)//0-9
                            digit2 -= 48;
                    }

                    // High nibble first: '4' then '1' gives 0x41.
                    digit1 = (digit1 << 4) + digit2;

                    //copy data
                    data[count] = (byte) digit1;
                    count++;

                    //next
                    startPos=ByteScanner.skipSpaces(streamData, startPos + 1);
                }
            } else {
                if (streamData[startPos] == OPEN_PAREN)
                    startPos++;

                /*
                 * read text, with the flag set by key
                 */
                switch (keyID) {
                    case 6420:
                        data= LiteralStrings.readText(valueEnd, streamData, startPos, true);
                        break;

                    case 31:
                    case 37:
                        data= LiteralStrings.readText( valueEnd, streamData, startPos, curCmd.getObjectType()==1113489015);
                        break;

                    case 1216184967:
                        data= LiteralStrings.readText(valueEnd, streamData, startPos,  (curCmd.getConstant(1147962727))==980909433);
                        break;

                    default:
                        data= LiteralStrings.readText(valueEnd, streamData, startPos, false);
                }
            }

            /*
             * handle encryption
             */
            if (curCmd.getObjectType()!=1113489015 && (!curCmd.isCompressedStream() ||
                    ((curCmd.getConstant(5668) == 2308407 ||
                    curCmd.getConstant(608780341) == 2308407) &&
                    (keyID == 506543413 ||
                    keyID == 826499443 ||
                    keyID == 1618506351 ||
                    keyID == 29))) &&
                    (curCmd.getObjectType()!=487790868 ||
                            ByteScanner.isRef(curCmd.getObjectRef().getBytes(StandardCharsets.UTF_8),0))) {

                final Decryption objectDecryption= objectReader.getDecryption();

                if(objectDecryption!=null) //allow for encryption
                    data=objectDecryption.decrypt(data, curCmd.getObjectRef());
            }

            curCmd.setStringValue(keyID, data);

            //update stream position
            if(isDirect)
                valueStart = valueEnd;

        } catch (Exception ee) {
            LogWriter.logMessage("Exception: " + ee.getMessage());
        }

        return valueStart;
    }

    /**
     * Returns the index of the byte that closes the value starting at valueStart. For '(' it
     * counts nesting and skips parentheses that LiteralStrings.isEscaped reports as escaped:
     * "(a(b)c)" at 0 reaches depth 2 at index 2 and returns 6. For '<' it stops at the first '>'
     * or zero byte. With no closer, or any other start byte, it returns buffer.length - 1.
     */
    static int findClosingDelimiter(final byte[] buffer, int valueStart) {
        int count=1;
        final byte delimiter=buffer[valueStart];

        while(valueStart <buffer.length-1){

            valueStart++;

            if(delimiter=='(' &&  (buffer[valueStart]==')' || buffer[valueStart]=='(')){
                if (!LiteralStrings.isEscaped(buffer, valueStart)) {
                    if (buffer[valueStart] == '(') {
                        count++;
                    } else if (buffer[valueStart] == ')') {
                        count--;
                    }
                    if (count == 0) {
                        break;
                    }
                }
            }

            if(delimiter=='<' && (buffer[valueStart]=='>' || buffer[valueStart]==0))
                break;
        }
        return valueStart;
    }

    /**
     * Takes the tile at tileIndex from context.tiles.
     */
    public PageTileIterator(final org.jpedal.k.d.DecoderContext context, final int tileIndex) {
        final ImageAndTileSize header = context.siz;
        this.tile = context.tiles.get(tileIndex);
        this.layers = tile.codingStyle.layers;
        this.componentCount = header.componentCount;
        this.levels = tile.codingStyle.levels;
    }

    /**
     * Each call builds one Packet of the current layer for resolution level resolution of
     * component component in tile.components, holding every CodeBlock from the level's subbands
     * whose precinctIndex equals the current precinct. A level whose precincts.count is 2 yields
     * two packets, for precincts 0 and 1, before the component advances; finished components
     * advance the resolution, finished resolutions advance the layer.
     */
    @Override
    public org.jpedal.o.Packet next() {
        while (layer < layers) {
            while (resolution <= levels) {
                while (component < componentCount) {
                    final org.jpedal.r.TileComponent tileComponent = tile.components.get(component);
                    final org.jpedal.r.ResolutionLevel level = tileComponent.resolutions.get(resolution);
                    if (precinct < level.precincts.count) {
                        final org.jpedal.o.Packet packet = new org.jpedal.o.Packet();
                        packet.layer = layer;
                        Iterator<SubbandBlocks> subbands = level.subbands.iterator();
                        while (subbands.hasNext()) {
                            final SubbandBlocks subband = subbands.next();
                            for (final CodeBlock block : subband.codeBlocks) {
                                if (block.precinctIndex == precinct) {
                                    packet.codeBlocks.add(block);
                                }
                            }
                        }
                        // Advanced before returning, so the next call resumes in the same level at
                        // the following precinct.
                        precinct++;
                        return packet;
                    }
                    component++;
                    // Reset so the next component starts at its first precinct.
                    precinct = 0;
                }
                component = 0;
                resolution++;
            }
            resolution = 0;
            layer++;
        }
        return null;
    }
}
