/*
 * Checks joining a scoped area while another thread occupies it, and that size estimates add up
 * and size a scope large enough for what they reserve. The occupant thread enters the scope and
 * waits on a latch. A join with a timeout returns only after that time, joinAndEnter with a past
 * deadline runs its logic while the occupant is still inside, and untimed joiners wake only after
 * the occupant leaves.
 */
package javax.realtime;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class ScopeJoinTest {
	static final long WAIT = 20;  // seconds

	@Test
	void joinersWaitUntilTheScopeIsFree() throws Throwable {
		VTMemory scope = new VTMemory(16 * 1024);
		CountDownLatch inside = new CountDownLatch(1), leave = new CountDownLatch(1);
		boolean[] left = new boolean[1], seen = new boolean[3];
		RealtimeThread occupant = new RealtimeThread(null, null, null, null, null, () -> scope.enter(() -> {
			inside.countDown();
			assertDoesNotThrow(() -> leave.await(WAIT, TimeUnit.SECONDS));
			left[0] = true;
		}));
		occupant.start();
		try {
			assertTrue(inside.await(WAIT, TimeUnit.SECONDS));
			ScopedMemoryTest.inRealtimeThread(() -> {
				long start = System.nanoTime();
				// The occupant stays inside, so join waits the whole 30 ms before returning.
				assertDoesNotThrow(() -> scope.join(new RelativeTime(30, 0)));
				assertTrue(System.nanoTime() - start >= 30000000L, "returned before its time");
			});
			boolean[] beforeLeaving = new boolean[1];
			ScopedMemoryTest.inRealtimeThread(() -> assertDoesNotThrow(
					() -> scope.joinAndEnter(() -> beforeLeaving[0] = !left[0], new AbsoluteTime(0, 0))));
			assertTrue(beforeLeaving[0], "a deadline long past did not let it in");

			RealtimeThread joiner = new RealtimeThread(null, null, null, null, null, () -> {
				assertDoesNotThrow(() -> scope.join());
				seen[0] = left[0];
			});
			RealtimeThread enterer = new RealtimeThread(null, null, null, null, null,
					() -> assertDoesNotThrow(() -> scope.joinAndEnter(() -> {
						seen[1] = left[0];
						seen[2] = RealtimeThread.getCurrentMemoryArea() == scope;
					})));
			for (RealtimeThread thread : new RealtimeThread[] { joiner, enterer }) {
				thread.start();
				// Waits until each thread is blocked, so both are joining before the occupant is
				// released; isAlive ends the loop if a thread finishes early.
				while (thread.isAlive() && thread.getState() != Thread.State.WAITING)
					Thread.sleep(1);
			}
			leave.countDown();
			joiner.join(WAIT * 1000);
			enterer.join(WAIT * 1000);
			// All three are true only if both threads saw the occupant leave first and the enterer
			// ran inside the scope.
			assertArrayEquals(new boolean[] { true, true, true }, seen);
		} finally {
			// Runs even when an assertion failed, so the occupant can leave and be joined.
			leave.countDown();
			occupant.join(WAIT * 1000);
		}
	}

	static class Pair {
		long first;
		Object second;
	}

	@Test
	void estimatesGrowWithWhatIsReserved() {
		SizeEstimator one = new SizeEstimator(), two = new SizeEstimator();
		one.reserve(Pair.class, 1);
		two.reserve(Pair.class, 2);
		assertTrue(two.getEstimate() > one.getEstimate());

		SizeEstimator shortRefs = new SizeEstimator(), longRefs = new SizeEstimator();
		SizeEstimator shortLongs = new SizeEstimator(), longLongs = new SizeEstimator();
		shortRefs.reserveArray(10);
		longRefs.reserveArray(20);
		shortLongs.reserveArray(10, long.class);
		longLongs.reserveArray(20, long.class);
		assertTrue(longRefs.getEstimate() > shortRefs.getEstimate());
		assertTrue(longLongs.getEstimate() > shortLongs.getEstimate());

		SizeEstimator total = new SizeEstimator();
		// Combining estimates adds them exactly, as the equality check shows.
		total.reserve(two);
		total.reserve(longLongs);
		assertEquals(two.getEstimate() + longLongs.getEstimate(), total.getEstimate());
		assertTrue(new VTMemory(total).size() >= total.getEstimate());
		boolean[] ended = new boolean[1];
		RealtimeThread fromHeap = new RealtimeThread(null, null, null, HeapMemory.instance(), null, () -> {
			// Allocates exactly what total reserved: two Pairs and an array of 20 longs.
			new VTMemory(total).enter(() -> {
				Pair first = new Pair(), second = new Pair();
				long[] longs = new long[20];
			});
			ended[0] = true;
		});
		fromHeap.start();
		assertDoesNotThrow(() -> fromHeap.join(WAIT * 1000));
		assertTrue(ended[0], "the scope's enter threw on its way back to the heap");
	}
}
