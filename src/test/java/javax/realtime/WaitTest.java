/*
 * Checks that HighResolutionTime.waitForObject waits its full relative time and returns at once
 * for an absolute time already past. It also checks that a notify ends a long wait early, and that
 * RealtimeThread.sleep waits its time and refuses a negative one.
 */
package javax.realtime;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class WaitTest {
	static final long WAIT = 20;  // seconds

	@Test
	void timedWaitsLastTheirTimeUnlessNotifiedAndSleepsRefuseNegativeTimes() throws Throwable {
		Object lock = new Object();
		long start = System.nanoTime();
		synchronized (lock) {
			HighResolutionTime.waitForObject(lock, new RelativeTime(30, 0));
			assertTrue(System.nanoTime() - start >= 30000000L, "returned before its time");
			// The absolute time lies 1000 ms in the past, so this wait returns at once.
			HighResolutionTime.waitForObject(lock, Clock.getRealtimeClock().getTime().subtract(new RelativeTime(1000, 0)));
		}

		// The waiter counts down while it holds the lock, so the main thread can only take the
		// lock and notify once the waiter is waiting; otherwise the notify could be lost.
		CountDownLatch waiting = new CountDownLatch(1), notified = new CountDownLatch(1);
		Thread waiter = new Thread(() -> {
			synchronized (lock) {
				waiting.countDown();
				assertDoesNotThrow(() -> HighResolutionTime.waitForObject(lock, new RelativeTime(60000, 0)));
			}
			notified.countDown();
		});
		waiter.setDaemon(true);
		waiter.start();
		assertTrue(waiting.await(WAIT, TimeUnit.SECONDS));
		synchronized (lock) {
			lock.notify();
		}
		assertTrue(notified.await(WAIT, TimeUnit.SECONDS));

		// The sleep checks run inside a realtime thread.
		ScopedMemoryTest.inRealtimeThread(() -> {
			long before = System.nanoTime();
			assertDoesNotThrow(() -> RealtimeThread.sleep(new RelativeTime(20, 0)));
			assertTrue(System.nanoTime() - before >= 20000000L, "woke before its time");
			assertThrows(IllegalArgumentException.class, () -> RealtimeThread.sleep(new RelativeTime(-1, 0)));
		});
	}
}
