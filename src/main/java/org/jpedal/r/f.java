/*
 * Short name for LogWriter.logMessage.
 */
package org.jpedal.r;

import org.jpedal.bytes.LogWriter;

public class f extends LogWriter {

    public static void a(final String message) {
        logMessage(message);
    }
}
