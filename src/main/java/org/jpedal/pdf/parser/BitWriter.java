/*
 * Combines two independent pieces of code: static helpers that scan PDF object bytes from a
 * position, store a parsed name or value into a PageInfo and return where the caller resumes, and
 * an instance bit packer. For packing, writeBits feeds writeBit most significant bit first,
 * writeBit gathers eight bits in currentByte before appendByte stores them, and flushBits must be
 * called last to emit any partial byte. Only the first byteCount bytes of buffer hold output.
 */
package org.jpedal.pdf.parser;

import org.jpedal.bytes.LogWriter;
import org.jpedal.bytes.StreamUtils;
import org.jpedal.objects.dictionary.PageInfo;
import org.jpedal.reader.PdfResolver;

/**
 * writes bits into a growable byte buffer
 */
public class BitWriter {

    /**
     * Starts at 16 bytes and doubles in appendByte whenever full, so its length is capacity, not
     * output size.
     */
    public byte[] buffer = new byte[16];

    /**
     * Number of bits gathered in currentByte since the last stored byte; always 0 to 7 between
     * calls.
     */
    private int bitCount;
    private int currentByte;
    public int byteCount;

    /**
     * Chooses by the first non-space byte: "<<" goes to ObjectDecoder.findDictionaryEnd, a number
     * followed by R is an indirect reference read through objectReader, and anything else is
     * parsed as a name by skipName. The result is one less than the end position found.
     */
    public static int findObjectEnd(final PageInfo curCmd, int ii, final byte[] stream, int tokenNumber, final PdfResolver objectReader) {

        ii = ByteScanner.skipSpaces(stream, ii);

        // Reads ii+1, so at least two bytes must follow the skipped spaces.
        if(stream[ii]=='<' && stream[ii+1]=='<'){
            final PageInfo dict=new PageInfo(curCmd.getObjectRef());
            ii=ObjectDecoder.findDictionaryEnd(dict, ii, stream, tokenNumber, objectReader);
        }else if(stream[ii]>='0' && stream[ii]<='9'){

            //check it is reference
            //find end
            int j=ByteScanner.skipDelimiters(stream, ByteScanner.findTokenEnd(stream, ii), '/');
            
            final boolean isRef=j<stream.length && stream[j]=='R';

            if(isRef){
                //move to start
                int i=ByteScanner.skipSpaces(stream, ii);

                //move to end of number
                int jj=ByteScanner.findTokenEnd(stream, i);

                //convert to number
                final int keyCount =StreamUtils.parseInt(i, jj, stream);

                //move to R
                while(ByteScanner.isWhitespace(stream[jj]) || stream[jj]=='/' || stream[jj]=='<')
                    jj++;

                //throw exception
                if(stream[jj]!='R')
                    throw new RuntimeException("3. Unexpected value in file - please send to Example Software for analysis");

                final byte[] linearizedData=objectReader.readObjectData(curCmd, objectReader.getOffset(tokenNumber), tokenNumber, keyCount);
                // A null read marks curCmd as not fully resolved and moves ii to the stream
                // length, so the method returns stream.length - 1 and the caller's scan ends.
                if(linearizedData==null){

                    curCmd.setFullyResolved(false);

                    LogWriter.logMessage("[Linearized] " + curCmd.getObjectRef() + " not yet available (8)");

                    ii=stream.length;
                }else{
                    final int[] ref=StreamUtils.parseNumbers(linearizedData);

                    // The first number parsed from the fetched bytes becomes the start position
                    // for skipName in the original stream.
                    ii=skipName(curCmd, ref[0], stream, tokenNumber);

                    ii = ii -1;

                }
            }else{
                ii=skipName(curCmd, ii, stream, tokenNumber);
            }
        }else
            ii=skipName(curCmd, ii, stream, tokenNumber);

        return ii -1;
    }

    /**
     * Returns the index of the byte that ends the name. For "/ " it returns ii + 2 and stores
     * nothing; otherwise it skips leading slashes, scans to whitespace, '/', '<' or '>' and stores
     * that slice with setName. Example: "/Type/Page" at ii 0 gives start 1, stops at the slash at
     * 5, stores 4 bytes and returns 5.
     */
    private static int skipName(final PageInfo curCmd, final int ii, final byte[] stream, final int tokenNumber) {
        //allow for empty name
        int jj;
        if(stream[ii]=='/' && stream[ii+1]==' ')
            jj = ii +2;
        else{
            //allow for names starting ////Test1
            final int start=ByteScanner.skipDelimiters(stream,ii+1,'/');
            jj=start;
            while (!ByteScanner.isWhitespace(stream[jj]) && stream[jj]!='/' && stream[jj]!='<' && stream[jj]!='>')
            jj++;

            curCmd.setName(tokenNumber, start,jj-start,stream);
        }
        return jj;
    }

    //copy value bytes up to the next R
    public static int copyValueBytes(final PageInfo curCmd, int ii, final byte[] stream, final int tokenNumber) {

        boolean isGID=false;

        final int start=ByteScanner.skipDelimiters(stream,ii+1,'/');
        int jj=start;

        //move to end of value
        while(true){

            if (stream[jj] == 'R')
                break;

            //special case where this key stops early and nothing is copied
            if(tokenNumber ==1110793845 && ByteScanner.hasMarkerAt(stream, jj)) {
                isGID = true;
                jj++;
                break;
            }

            jj++;
        }

        if(!isGID) {
            // The copy includes the 'R' itself: start 10 with R at 14 gives 5 bytes.
            final byte[] buf=new byte[jj +1-start];
            System.arraycopy(stream,start,buf,0, buf.length);

            curCmd.setValueBytes(tokenNumber, buf);
        }

        return jj -1;
    }

    /**
     * write a bit as last part of the buffer
     */
    public void writeBit(final int bit) {

        // Earlier bits shift above bit 7 and are dropped by the mask once a byte completes.
        currentByte = (currentByte << 1) | (bit & 1);

        //write byte if complete and check not 255
        if (++bitCount == 8) {

            bitCount = 0;
            currentByte = currentByte & 255;

            appendByte(currentByte);

            // After a 0xFF byte one zero bit is written, so the next stored byte always has a
            // clear top bit; this recursive call counts toward that next byte.
            if (currentByte == 255)
                writeBit(0);
        }
    }

    /**
     * write bits to an array, building up into a byteS
     */
    public void writeBits(final int value, final int numBits) {
        // Sends the low numBits bits of value, highest first; writeBit keeps only bit 0 of each
        // shifted value. Example: value 5 with numBits 3 writes 1, 0, 1.
        for (int i = numBits; i > 0; i--)
            writeBit(value >> (i-1));

    }

    private void appendByte(final int val) {

        if(this.byteCount>=this.buffer.length){
            final byte[] newBuffer = new byte[this.buffer.length << 1];
            System.arraycopy(this.buffer, 0, newBuffer, 0, this.byteCount);
            this.buffer=newBuffer;
        }

        //add as next byte
        this.buffer[this.byteCount++]=(byte) val;
    }

    /** force the last bits to be written*/
    public void flushBits() {
        if (bitCount > 0) {
            // Pads the missing low bits with zeros: three pending bits 101 become 0xA0.
            currentByte = currentByte << (8 - bitCount);
            appendByte(currentByte);
            bitCount = 0;
        }
    }
}
