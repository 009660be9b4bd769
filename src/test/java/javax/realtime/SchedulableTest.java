/*
 * Tests how schedulables join the scheduler's feasibility set, how a periodic thread stops and
 * resumes releases, and how memory parameters limit what a thread allocates in immortal memory. In
 * the memory test, latches make the main thread set the limit only after the worker has started
 * and before it allocates, and then check the limit against what the worker kept. Feasibility
 * memberships are removed at the end of each test, because the set belongs to the shared
 * PriorityScheduler instance and would otherwise carry over into other tests.
 */
package javax.realtime;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.jupiter.api.Test;

class SchedulableTest {
	static final long WAIT = 20;  // seconds

	static PeriodicParameters periodic() {
		// A 10 ms period; each call makes new parameters, so no two threads share them.
		return new PeriodicParameters(new RelativeTime(10, 0));
	}

	@Test
	void onlyPeriodicMembersKeepTheFeasibilitySetFeasible() {
		PriorityScheduler scheduler = PriorityScheduler.instance();
		RealtimeThread first = new RealtimeThread(null, periodic()), second = new RealtimeThread(null, periodic());
		RealtimeThread aperiodic = new RealtimeThread(null, new AperiodicParameters());
		try {
			assertTrue(first.addToFeasibility());
			assertTrue(second.addToFeasibility());
			assertTrue(scheduler.isFeasible());
			// Adding an aperiodic member makes the set infeasible, as isFeasible shows; removing
			// it restores feasibility.
			assertFalse(aperiodic.addToFeasibility());
			assertFalse(scheduler.isFeasible());
			assertTrue(aperiodic.removeFromFeasibility());
			assertTrue(scheduler.isFeasible());

			ReleaseParameters before = first.getReleaseParameters();
			// Refused, so the thread keeps its old parameters and the set stays feasible.
			assertFalse(first.setIfFeasible(new AperiodicParameters(), (MemoryParameters) null));
			assertSame(before, first.getReleaseParameters());
			assertTrue(scheduler.isFeasible());
		} finally {
			first.removeFromFeasibility();
			second.removeFromFeasibility();
			aperiodic.removeFromFeasibility();
		}
	}

	@Test
	void aDescheduledPeriodicThreadGetsNoReleasesUntilScheduledAgain() throws Exception {
		Semaphore releases = new Semaphore(0);
		AtomicBoolean stop = new AtomicBoolean();
		RealtimeThread thread = new RealtimeThread(null, periodic()) {
			public void run() {
				while (!stop.get() && waitForNextPeriod())
					releases.release();
			}
		};
		// Daemon, so a thread left waiting for a period cannot keep the JVM running.
		thread.setDaemon(true);
		thread.start();
		assertTrue(releases.tryAcquire(3, WAIT, TimeUnit.SECONDS));
		thread.deschedulePeriodic();
		// A release already under way when descheduling happens may still post, so the permits are
		// drained and at most one more is allowed.
		releases.drainPermits();
		Thread.sleep(200);
		assertTrue(releases.availablePermits() <= 1, "released while descheduled");
		thread.schedulePeriodic();
		assertTrue(releases.tryAcquire(3, WAIT, TimeUnit.SECONDS));
		stop.set(true);
		thread.join(WAIT * 1000);
		assertFalse(thread.isAlive());
	}

	/**
	 * Each allocation is assigned to this static field, so it stays reachable after executeInArea
	 * returns.
	 */
	static Object kept;

	@Test
	void memoryLimitsAreCheckedAgainstWhatIsAllocated() throws Exception {
		long noMax = MemoryParameters.NO_MAX;
		assertEquals(noMax, new MemoryParameters(noMax, noMax).getMaxImmortal());
		assertThrows(IllegalArgumentException.class, () -> new MemoryParameters(-2, noMax));
		assertThrows(IllegalArgumentException.class, () -> new MemoryParameters(noMax, -2));

		MemoryParameters limits = new MemoryParameters(noMax, 1 << 20);
		CountDownLatch started = new CountDownLatch(1), go = new CountDownLatch(1);
		CountDownLatch allocated = new CountDownLatch(1), done = new CountDownLatch(1);
		boolean[] refused = new boolean[1];
		RealtimeThread thread = new RealtimeThread(null, null, limits, null, null, () -> {
			started.countDown();
			assertDoesNotThrow(() -> go.await(WAIT, TimeUnit.SECONDS));
			try {
				ImmortalMemory.instance().executeInArea(() -> kept = new byte[16 * 1024]);
			} catch (OutOfMemoryError e) {
				refused[0] = true;
			}
			ImmortalMemory.instance().executeInArea(() -> kept = new byte[1024]);
			allocated.countDown();
			assertDoesNotThrow(() -> done.await(WAIT, TimeUnit.SECONDS));
		});
		thread.start();
		try {
			assertTrue(started.await(WAIT, TimeUnit.SECONDS));
			// Nothing is allocated yet, so even a zero limit is feasible; the limit is then raised
			// to 4096 before the worker allocates.
			assertTrue(limits.setMaxImmortalIfFeasible(0), "refused before anything was allocated");
			assertTrue(limits.setMaxImmortalIfFeasible(4096));
			go.countDown();
			assertTrue(allocated.await(WAIT, TimeUnit.SECONDS));
			assertTrue(refused[0], "16 KB allocated past a 4096-byte limit");
			// The worker now holds a 1024-byte array, so lowering the limit to 512 is refused and
			// the limit stays at 4096.
			assertFalse(limits.setMaxImmortalIfFeasible(512));
			assertEquals(4096, limits.getMaxImmortal());
		} finally {
			// Releases the worker if an assertion failed before go or done was counted down, so
			// the join does not wait the full time.
			go.countDown();
			done.countDown();
			thread.join(WAIT * 1000);
		}
		RealtimeThread periodic = new RealtimeThread(null, periodic());
		// removeFromFeasibility afterwards leaves the shared set as it was.
		assertTrue(periodic.setMemoryParametersIfFeasible(new MemoryParameters(noMax, 1 << 20)));
		periodic.removeFromFeasibility();
	}
}
