/*
 * Runnable variant whose run may throw checked exceptions, for SyncRunner.runThrowingLocked.
 */
package org.jpedal.inspector;

interface ThrowingRunnable {
    void run() throws Exception;
}
