/*
 * The adaptive states of an MQ decoder, one per context label: each entry holds the Qe table
 * index in bits 1 to 8 and the more probable symbol in bit 0, all 0 when fresh.
 */
package org.jpedal.jbig2.mq;

import java.util.Arrays;

public final class ContextStore {

    private final byte[] states;

    public ContextStore(final int entries) {
        states = new byte[entries];
    }

    public int get(final int label) {
        return states[label] & 0xff;
    }

    public void set(final int label, final int state) {
        states[label] = (byte) state;
    }

    public void reset() {
        Arrays.fill(states, (byte) 0);
    }

    /** The number of entries. */
    public int getSize() {
        return states.length;
    }

    public void copyFrom(final ContextStore other) {
        System.arraycopy(other.states, 0, states, 0, states.length);
    }

    public ContextStore copy() {
        final ContextStore c = new ContextStore(states.length);
        c.copyFrom(this);
        return c;
    }
}
