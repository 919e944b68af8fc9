/*
 * Holds two unrelated parts. The static parseValue reads a PDF string value for keyID starting at
 * valueStart, either written in place as (...) or <...> or reached through an object reference
 * read by objectReader, turns hex or literal text into bytes, decrypts them when the object and
 * key call for it, and stores them with curCmd.setStringValue; findClosingDelimiter supplies the
 * end of the value. The instance part is a BlockSource whose nextGroup walks a page's tiles,
 * columns, rows and segments in nested order, keeping its four cursors between calls so each call
 * resumes where the last stopped and returns null once all are visited.
 */
package org.jpedal.pdf.parser;

import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.List;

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
 * Iterates over the code blocks of a page.
 */
public class PageTileIterator implements BlockSource{
    /**
     * Loop bounds fixed at construction: tiles from the page info, rows from the codestream
     * layout, columns from the page info.
     */
    private final int pageCount;
    private final int rowCount;
    private final int columnCount;
    private final org.jpedal.r.Tile pageData;

    /**
     * Iteration cursors, innermost segmentIndex, then rowIndex, columnIndex and tileIndex; all
     * start at 0.
     */
    private int rowIndex;
    private int columnIndex;
    private int tileIndex;
    private int segmentIndex;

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
     * Takes the page at pageIndex from source.pages, which must be a PageData.
     */
    public PageTileIterator(final org.jpedal.k.d.DecoderContext source, final int pageIndex) {
        final ImageAndTileSize codestream = source.siz;
        this.pageData = (org.jpedal.r.Tile) source.tiles.get(pageIndex);
        this.pageCount = pageData.codingStyle.layers;
        this.rowCount = codestream.componentCount;
        this.columnCount = pageData.codingStyle.levels;
    }

    /**
     * Each call builds one TileGroup for the cell at rowIndex in pageData.groups and columnIndex
     * in its cells, holding every CodeBlock from the cell's packets whose segmentIndex equals the
     * current segment. A cell whose segmentInfo.count is 2 yields two groups, for segments 0 and
     * 1, before the row advances; finished rows advance the column, finished columns advance the
     * tile.
     */
    @Override
    public org.jpedal.o.Packet next() {
        while (tileIndex < pageCount) {
            while (columnIndex <= columnCount) {
                while (rowIndex < rowCount) {
                    final org.jpedal.r.TileComponent cell = (org.jpedal.r.TileComponent) pageData.components.get(rowIndex);
                    final org.jpedal.r.ResolutionLevel code = (org.jpedal.r.ResolutionLevel) cell.resolutions.get(columnIndex);
                    final int numSegments = code.precincts.count;
                    if (segmentIndex < numSegments) {
                        final org.jpedal.o.Packet block = new org.jpedal.o.Packet();
                        block.layer = tileIndex;
                        final List<?> packets = code.subbands;
                        Iterator<?> it1 = packets.iterator();
                        while (it1.hasNext()) {
                            final SubbandBlocks packet = (SubbandBlocks) it1.next();
                            for (final CodeBlock b : (List<CodeBlock>) packet.codeBlocks) {
                                if (b.precinctIndex == segmentIndex) {
                                    block.codeBlocks.add(b);
                                }
                            }
                        }
                        // Advanced before returning, so the next call resumes in the same cell at
                        // the following segment.
                        segmentIndex++;
                        return block;
                    }
                    rowIndex++;
                    // Reset so the next cell starts at its first segment.
                    segmentIndex = 0;
                }
                rowIndex = 0;
                columnIndex++;
            }
            columnIndex = 0;
            tileIndex++;
        }
        return null;
    }
}
