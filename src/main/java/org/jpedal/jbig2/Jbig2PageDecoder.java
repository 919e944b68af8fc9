/*
 * Wraps one JbigStreamDecoder: setData supplies the JBIG2 bytes, decodeStream runs decoding with
 * the given input, and getPageImage returns the bitmap of decoded page 1.
 */
package org.jpedal.jbig2;

import java.io.IOException;

import org.jpedal.jbig2.image.Bitmap;
import org.jpedal.jbig2.mq.JbigStreamDecoder;

public final class Jbig2PageDecoder {

    private final JbigStreamDecoder decoder = new JbigStreamDecoder();

    public final void setData(final byte[] streamBytes){
        decoder.setData(streamBytes);
    }

    public final void decodeStream(final Jbig2Input input) throws Jbig2Exception, IOException {
        this.decoder.decode(input);
    }

    public final Bitmap getPageImage(final int pageIndex) {
        return decoder.getPage(1).getBitmap();
    }
}
