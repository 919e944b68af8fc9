/*
 * Thrown when JBIG2 data is malformed or uses a feature the decoder does not support.
 */
package org.jpedal.jbig2;

public class Jbig2Exception extends Exception {

    public Jbig2Exception(final String message) {
        super(message);
    }
}
