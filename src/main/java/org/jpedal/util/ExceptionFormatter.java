/*
 * One-line description of an exception and its causes, for log lines such as
 * "Failed to check for updates. java.net.ConnectException: ... (caused by ...)".
 */
package org.jpedal.util;

public final class ExceptionFormatter {

    private ExceptionFormatter() {
    }

    public static String format(final Exception e) {
        final StringBuilder sb = new StringBuilder(e.toString());
        Throwable cause = e.getCause();
        // A cause chain is followed a few levels only, which also stops on a cycle.
        for (int depth = 0; cause != null && depth < 5; depth++, cause = cause.getCause()) {
            sb.append(" (caused by ").append(cause).append(')');
        }
        return sb.toString();
    }
}
