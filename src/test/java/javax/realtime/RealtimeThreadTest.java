/*
 * Exercises realtime threads. A thread with an initial scoped area runs its logic once inside it.
 * Only exceptions thrown from run reach the uncaught handler. A no-heap thread starts when built
 * in immortal memory, and periodic threads are released no faster than their period. Deadline-miss
 * and cost-overrun handlers are driven by busy-waiting past the deadline or cost inside a release
 * before calling waitForNextPeriod. Each thread is joined for at most WAIT seconds, so a hung
 * release fails the test instead of blocking it.
 */
package javax.realtime;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;

class RealtimeThreadTest {
	static final long WAIT = 20;  // seconds, for latches and joins

	@Test
	void aRealtimeThreadRunsItsLogicOnceInItsInitialArea() throws Exception {
		AtomicInteger runs = new AtomicInteger();
		Object[] seen = new Object[3];
		VTMemory scope = new VTMemory(16 * 1024);
		RealtimeThread[] self = new RealtimeThread[1];
		self[0] = new RealtimeThread(new PriorityParameters(20), null, null, scope, null, () -> {
			runs.incrementAndGet();
			seen[0] = RealtimeThread.currentRealtimeThread();
			seen[1] = RealtimeThread.getCurrentMemoryArea();
		});
		self[0].start();
		self[0].join(WAIT * 1000);
		assertEquals(1, runs.get());
		assertSame(self[0], seen[0]);
		assertSame(scope, seen[1]);
		// A thread that has already run cannot be started again.
		assertThrows(IllegalThreadStateException.class, () -> self[0].start());
	}

	@Test
	void onlyAnExceptionFromRunReachesTheUncaughtExceptionHandler() throws Exception {
		List<Throwable> seen = Collections.synchronizedList(new ArrayList<>());
		// ends has neither logic nor an overridden run, so it returns normally and must add
		// nothing to seen.
		RealtimeThread ends = new RealtimeThread(), fails = new RealtimeThread() {
			public void run() {
				throw new IllegalStateException();
			}
		};
		for (RealtimeThread thread : new RealtimeThread[] { ends, fails }) {
			thread.setUncaughtExceptionHandler((t, e) -> seen.add(e));
			thread.start();
			thread.join(WAIT * 1000);
		}
		assertEquals(1, seen.size());
		assertInstanceOf(IllegalStateException.class, seen.get(0));
	}

	@Test
	void aNoHeapThreadTakesOnlyParametersOutsideTheHeap() throws Exception {
		CountDown.latch = new CountDownLatch(1);
		ImmortalMemory immortal = ImmortalMemory.instance();
		// Built and started inside immortal memory, so the thread and its parameters lie outside
		// the heap.
		immortal.executeInArea(() -> new NoHeapRealtimeThread(new PriorityParameters(20), null, null,
				immortal, null, new CountDown()).start());
		assertTrue(CountDown.latch.await(WAIT, TimeUnit.SECONDS));
		// Built on the heap, these priority parameters lie inside it, so the no-heap constructor
		// refuses them.
		assertThrows(IllegalArgumentException.class,
				() -> new NoHeapRealtimeThread(new PriorityParameters(20), immortal));
	}

	/**
	 * The logic reaches the latch through a static field instead of capturing it, so the runnable
	 * object has no fields.
	 */
	public static class CountDown implements Runnable {
		static CountDownLatch latch;
		public void run() { latch.countDown(); }
	}

	@Test
	void aPeriodicThreadIsReleasedOncePerPeriod() throws Exception {
		// 20 ms in nanoseconds, matching the 20 ms period.
		long period = 20000000L;
		long[] returned = new long[5];
		long start = System.nanoTime();
		RealtimeThread periodic = new RealtimeThread(new PriorityParameters(20),
				new PeriodicParameters(new RelativeTime(20, 0))) {
			public void run() {
				// calls caps the loop at 100, so the thread still ends if waitForNextPeriod keeps
				// returning false; only true returns count as releases.
				for (int n = 0, calls = 0; n < returned.length && calls < 100; calls++)
					if (waitForNextPeriod())
						returned[n++] = System.nanoTime();
			}
		};
		periodic.start();
		periodic.join(WAIT * 1000);
		// Release n + 1 must come at least (n + 1) periods after start, so the fifth release comes
		// no sooner than 100 ms.
		for (int n = 0; n < returned.length; n++)
			assertTrue(returned[n] - start >= (n + 1) * period, "release " + (n + 1) + " came early");
	}

	@Test
	void anUnstartedPeriodicThreadTakesAperiodicParameters() {
		RealtimeThread thread = new RealtimeThread(null, new PeriodicParameters(new RelativeTime(20, 0)));
		thread.schedulePeriodic();  // nothing to reschedule before it starts
		AperiodicParameters aperiodic = new AperiodicParameters();
		// A periodic thread that has not started accepts aperiodic release parameters.
		thread.setReleaseParameters(aperiodic);
		assertSame(aperiodic, thread.getReleaseParameters());
	}

	@Test
	void aReleaseOverrunningItsDeadlineReleasesTheMissHandler() throws Exception {
		CountDownLatch missed = new CountDownLatch(1);
		RealtimeThread[] late = new RealtimeThread[1];
		AsyncEventHandler missHandler = new AsyncEventHandler(() -> {
			missed.countDown();
			late[0].schedulePeriodic();  // a miss descheduled it
		});
		// A 100 ms period with a 1 ms deadline; the release spins for 20 ms, well past that
		// deadline.
		PeriodicParameters release = new PeriodicParameters(null, new RelativeTime(100, 0), null,
				new RelativeTime(1, 0), null, missHandler);
		late[0] = new RealtimeThread(null, release) {
			public void run() {
				long until = System.nanoTime() + 20000000L;
				while (System.nanoTime() < until) { }
				// By this point the deadline has been missed; the thread then leaves run, and the
				// test checks that it ends.
				waitForNextPeriod();
			}
		};
		late[0].start();
		assertTrue(missed.await(WAIT, TimeUnit.SECONDS));
		late[0].join(WAIT * 1000);
		assertFalse(late[0].isAlive());
	}

	/** Runs a periodic thread whose releases spin for spinMillis; true if its overrun handler ran. */
	static boolean overrunHandlerRan(int costMillis, int spinMillis) throws Exception {
		CountDownLatch overran = new CountDownLatch(1);
		PeriodicParameters release = new PeriodicParameters(null, new RelativeTime(100, 0),
				new RelativeTime(costMillis, 0), null, new AsyncEventHandler(overran::countDown), null);
		RealtimeThread thread = new RealtimeThread(null, release) {
			public void run() {
				for (int i = 0; i < 3 && overran.getCount() > 0; i++) {
					long until = System.nanoTime() + spinMillis * 1000000L;
					while (System.nanoTime() < until) { }
					waitForNextPeriod();
				}
			}
		};
		thread.start();
		thread.join(WAIT * 1000);
		assertFalse(thread.isAlive());
		// A short wait suffices, because the thread has ended and any overrun would already have
		// been signalled.
		return overran.await(1, TimeUnit.SECONDS);
	}

	@Test
	void aReleaseUsingMoreThanItsCostReleasesTheOverrunHandler() throws Exception {
		assertTrue(overrunHandlerRan(1, 20));
		assertFalse(overrunHandlerRan(50, 0));
	}
}
