/*
 * A dictionary read by reference together with its stream: the public field stream holds the
 * raw (undecoded) stream bytes after reading, or null when the object has no stream.
 */
package org.jpedal.objects.dictionary;

public class StreamPageInfo extends PageInfo {

    public byte[] stream;

    public StreamPageInfo(final String ref) {
        super(ref);
    }

    @Override
    public void setRawStream(final byte[] rawStream) {
        super.setRawStream(rawStream);
        stream = rawStream;
    }
}
