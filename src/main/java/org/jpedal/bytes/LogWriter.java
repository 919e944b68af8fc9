/*
 * Logger used across the library: messages and warnings go to standard error, errors with their
 * cause. debugInIDE lets code print extra detail while it is being debugged.
 */
package org.jpedal.bytes;

public class LogWriter {

    /** When true, callers may print extra debugging detail. Off by default. */
    public static boolean debugInIDE;

    public static void logMessage(final String message) {
        System.err.println(message);
    }

    public static void logWarning(final String message) {
        System.err.println("[warning] " + message);
    }

    public static void logErrorWithCause(final Throwable cause, final String message) {
        System.err.println("[error] " + message);
        if (cause != null && debugInIDE) {
            cause.printStackTrace();
        }
    }
}
