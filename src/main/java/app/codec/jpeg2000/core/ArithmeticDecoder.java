/*
 * The MQ arithmetic decoder for JPEG 2000 code blocks: an adapter that runs the JBIG2 MQ decoder
 * (the same coder, T.800 Annex C) over a code block's bytes, with the contexts kept in the byte
 * arrays the bit-plane decoder owns.
 */
package app.codec.jpeg2000.core;

import org.jpedal.jbig2.io.ByteSource;
import org.jpedal.jbig2.mq.ContextStore;
import org.jpedal.jbig2.mq.MqDecoder;

/**
 * Decodes the bits of one code block's data. A context byte is (state index << 1) | MPS, the
 * encoding MqDecoder's context stores use.
 */
public final class ArithmeticDecoder {

    private final MqDecoder decoder;

    /** One store entry, loaded from and written back to the caller's context byte per bit. */
    private final ContextStore context = new ContextStore(1);

    /** Decodes data[start..end). */
    public ArithmeticDecoder(final byte[] data, final int start, final int end) {
        decoder = new MqDecoder(new ByteSource(data, start, end));
        decoder.init();
    }

    /** Decodes one bit with the context contexts[label], updating it. */
    public int decodeBit(final byte[] contexts, final int label) {
        context.set(0, contexts[label] & 0xFF);
        final int bit = decoder.decodeBit(0, context);
        contexts[label] = (byte) context.get(0);
        return bit;
    }
}
