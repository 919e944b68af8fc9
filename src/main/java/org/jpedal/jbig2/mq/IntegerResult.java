/*
 * One value of the arithmetic integer decoding procedure (T.88 A.2); valid is false for OOB.
 */
package org.jpedal.jbig2.mq;

public final class IntegerResult {

    public final int value;
    public final boolean valid;

    public IntegerResult(final int value, final boolean valid) {
        this.value = value;
        this.valid = valid;
    }
}
