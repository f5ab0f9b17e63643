package com.ralvavan.dp.reader.layoutelements.draw;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * The drawing element's link to the other elements: the lock they wait on while a drawing is
 * read or written.
 */
public final class LEDraw {

	/**
	 * A lock that the thread holding it does not take again: a second lock or tryLock waits
	 * until someone unlocks it (at most the time given).
	 */
	public static class DrawLock {

		/**
		 * One permit and no owner, so any thread may unlock it.
		 */
		private final Semaphore semaphore;

		/**
		 * @param fair whether the waiting threads take the lock in their order of arrival
		 */
		public DrawLock(boolean fair) {
			semaphore = new Semaphore(1, fair);
		}

		public void lock() {
			semaphore.acquireUninterruptibly();
		}

		/** @return true when the lock was taken within the time */
		public boolean tryLock(long timeout, TimeUnit unit) throws InterruptedException {
			return semaphore.tryAcquire(timeout, unit);
		}

		/** Frees the lock; unlocking a free lock does nothing. */
		public synchronized void unlock() {
			// The check and the release form one step, so two unlocks cannot raise the permits to
			// two.
			if (semaphore.availablePermits() == 0) {
				semaphore.release();
			}
		}
	}

	private LEDraw() {
	}
}
