/*
 * Runs suppliers and runnables while holding one process-wide reentrant lock, so every task routed
 * through it runs one at a time. The lock is released in finally even when a task throws, and
 * reentrancy lets a locked task call these helpers again.
 */
package org.jpedal.inspector;

import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Supplier;

final class SyncRunner {

	private static final ReentrantLock lock = new ReentrantLock();

	static <T> T supplyLocked(final Supplier<T> supplier) {
		lock.lock();
		try {
			return supplier.get();
		} finally {
			lock.unlock();
		}
	}

	static void runLocked(final Runnable runnable) {
		lock.lock();
		try {
			runnable.run();
		} finally {
			lock.unlock();
		}
	}

	static void runThrowingLocked(final ThrowingRunnable throwingRunnable)
			throws Exception {
		lock.lock();
		try {
			throwingRunnable.run();
		} finally {
			lock.unlock();
		}
	}

}
