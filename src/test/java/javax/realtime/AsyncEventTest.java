/*
 * Tests how async events reach their handlers and how one-shot and periodic timers release theirs.
 * Each Counter handler counts its runs and opens a latch after the expected number. The tests wait
 * on these latches with a timeout rather than sleeping. Checks of the form "nothing ran after
 * stop" give a later one-shot timer time to expose any extra runs. They also allow one release
 * that was already in flight when stop or disable was called.
 */
package javax.realtime;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;

class AsyncEventTest {
	static final long WAIT = 20;  // seconds

	/** A handler that counts its runs and opens a latch at the count it waits for. */
	static class Counter extends AsyncEventHandler {
		/**
		 * An atomic counter, because it is incremented on handler threads and read on the test
		 * thread.
		 */
		final AtomicInteger runs = new AtomicInteger();
		final CountDownLatch done;

		Counter(int expected) {
			done = new CountDownLatch(expected);
		}

		public void handleAsyncEvent() {
			runs.incrementAndGet();
			done.countDown();
		}

		/**
		 * Returns false if the expected count is not reached within WAIT seconds.
		 */
		boolean await() throws InterruptedException {
			return done.await(WAIT, TimeUnit.SECONDS);
		}
	}

	@Test
	void firingAnEventReleasesEachOfItsHandlers() throws Exception {
		AsyncEvent event = new AsyncEvent();
		// Each counter expects three runs, one for each of the three fires below.
		Counter first = new Counter(3), second = new Counter(3);
		event.addHandler(first);
		event.addHandler(second);
		assertTrue(event.handledBy(first) && event.handledBy(second));
		event.fire();
		event.fire();
		event.fire();
		assertTrue(first.await() && second.await());
		// Exactly three, so the latch did not hide extra runs on first.
		assertEquals(3, first.runs.get());

		event.removeHandler(first);
		assertFalse(event.handledBy(first));
		assertTrue(event.handledBy(second));
		// Passing null leaves the event with no handler at all, so second is dropped too.
		event.setHandler(null);
		assertFalse(event.handledBy(second));
		event.setHandler(first);
		assertTrue(event.handledBy(first));
	}

	@Test
	void aBoundHandlerRunsOnItsOwnThread() throws Exception {
		Set<Thread> threads = Collections.synchronizedSet(new HashSet<>());
		CountDownLatch done = new CountDownLatch(3);
		BoundAsyncEventHandler bound = new BoundAsyncEventHandler(null, null, null, null, null, false, () -> {
			threads.add(Thread.currentThread());
			done.countDown();
		});
		AsyncEvent event = new AsyncEvent();
		event.addHandler(bound);
		for (int i = 0; i < 3; i++)
			event.fire();
		assertTrue(done.await(WAIT, TimeUnit.SECONDS));
		// All three runs happen on one thread, the thread bound to this handler.
		assertEquals(1, threads.size());
		Thread thread = threads.iterator().next();
		assertTrue(thread instanceof RealtimeThread);
		// It must also be a thread other than the test thread.
		assertNotSame(Thread.currentThread(), thread);
	}

	@Test
	void aOneShotTimerFiresOnceUnlessStopped() throws Exception {
		Counter fired = new Counter(1), stopped = new Counter(1), later = new Counter(1);
		OneShotTimer timer = new OneShotTimer(new RelativeTime(50, 0), fired);
		OneShotTimer stoppedTimer = new OneShotTimer(new RelativeTime(50, 0), stopped);
		timer.start();
		stoppedTimer.start();
		// stop returns true here because the 50 ms timer has not fired yet.
		assertTrue(stoppedTimer.stop());
		assertTrue(fired.await());
		// At 150 ms this fires well after the 50 ms timers would have, so the run counts checked
		// below are settled.
		new OneShotTimer(new RelativeTime(150, 0), later).start();
		assertTrue(later.await());
		assertEquals(1, fired.runs.get());
		assertEquals(0, stopped.runs.get());
	}

	@Test
	void aPeriodicTimerFiresEachPeriodUntilStopped() throws Exception {
		Counter ticks = new Counter(4), later = new Counter(1);
		// The timer fires every 20 ms; ticks opens after four runs.
		PeriodicTimer timer = new PeriodicTimer(null, new RelativeTime(20, 0), ticks);
		timer.start();
		assertTrue(ticks.await());
		timer.stop();
		int atStop = ticks.runs.get();
		new OneShotTimer(new RelativeTime(100, 0), later).start();
		assertTrue(later.await());
		// The test allows one run that was already under way at stop, hence atStop + 1.
		assertTrue(ticks.runs.get() <= atStop + 1, "ran on after stop");
	}

	@Test
	void aDisabledPeriodicTimerStaysDisabledUntilEnabled() throws Exception {
		Counter ticks = new Counter(1), later = new Counter(1);
		PeriodicTimer timer = new PeriodicTimer(null, new RelativeTime(20, 0), ticks);
		timer.start();
		assertTrue(ticks.await());
		timer.disable();
		int atDisable = ticks.runs.get();
		new OneShotTimer(new RelativeTime(150, 0), later).start();
		assertTrue(later.await());
		// As with stop, a single release already in flight at disable is tolerated.
		assertTrue(ticks.runs.get() <= atDisable + 1, "ran while disabled");
		Counter again = new Counter(2);
		// Added while the timer is disabled, this handler sees runs only after enable, and needs
		// two of them to open its latch.
		timer.addHandler(again);
		timer.enable();
		assertTrue(again.await());
		timer.stop();
	}
}
