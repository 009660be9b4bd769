/*
 * Checks the three wait-free queues with realtime writer threads. A WaitFreeWriteQueue refuses a
 * write when full instead of blocking, and two writers at once never lose an element. A
 * WaitFreeReadQueue blocks its writer until the reader takes data, and a WaitFreeDequeue offers a
 * blocking and a non-blocking end for each side.
 */
package javax.realtime;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class WaitFreeQueueTest {
	static final long WAIT = 20;  // seconds

	/** Starts a realtime thread that runs logic, rethrowing nothing: failures show in the reader. */
	static RealtimeThread writer(Runnable logic) {
		// The null arguments leave scheduling, release, memory, area and group to the
		// constructor's defaults, and logic is run as the thread's body.
		RealtimeThread thread = new RealtimeThread(null, null, null, null, null, logic);
		thread.setDaemon(true);
		thread.start();
		return thread;
	}

	@Test
	void aWriteQueueNeverBlocksItsWriter() throws Exception {
		WaitFreeWriteQueue queue = new WaitFreeWriteQueue(2);
		// With room for two, the third write fails until the reader takes an element, so the
		// writer yields and retries.
		writer(() -> {
			for (int i = 1; i <= 3; i++)
				while (!queue.write(i))
					Thread.yield();
		});
		assertEquals(1, queue.read());
		assertEquals(2, queue.read());
		assertEquals(3, queue.read());
		assertTrue(queue.write("a") && queue.write("b"));
		assertFalse(queue.write("c"), "a full queue takes no more");

		int writes = 500000;
		// There is room for every write, so a size short of 2 × 500000 can only come from two
		// writes landing in one slot.
		WaitFreeWriteQueue shared = new WaitFreeWriteQueue(2 * writes);
		// Both writers wait on one latch, so they start together and their writes overlap as much
		// as possible.
		CountDownLatch go = new CountDownLatch(1);
		RealtimeThread[] writers = new RealtimeThread[2];
		for (int w = 0; w < writers.length; w++)
			writers[w] = writer(() -> {
				assertDoesNotThrow(() -> go.await(WAIT, TimeUnit.SECONDS));
				for (int i = 0; i < writes; i++)
					shared.write("w");
			});
		go.countDown();
		for (RealtimeThread thread : writers)
			thread.join(WAIT * 1000);
		assertEquals(2 * writes, shared.size(), "two writers at once filled the same slot");
	}

	@Test
	void aQueueBetweenTwoHandlersOfOneScopeIsMadeInThatScope() throws Throwable {
		VTMemory scope = new VTMemory(64 * 1024);
		ScopedMemoryTest.inRealtimeThread(() -> scope.enter(() -> {
			AsyncEventHandler writer = new AsyncEventHandler(), reader = new AsyncEventHandler();
			assertTrue(new WaitFreeWriteQueue(writer, reader, 2, null).write(new Object()));
		}));
	}

	@Test
	void aReadQueueBlocksItsWriterWhenFull() throws Exception {
		// With room for one element, the writer blocks on its second write until the reader takes
		// the first.
		WaitFreeReadQueue queue = new WaitFreeReadQueue(1, true);
		RealtimeThread thread = writer(() -> {
			try {
				for (int i = 1; i <= 3; i++)
					queue.write(i);
			} catch (InterruptedException e) {
			}
		});
		for (int i = 1; i <= 3; i++) {
			queue.waitForData();
			assertEquals(i, queue.read());
		}
		thread.join(WAIT * 1000);
		// The writer has finished and every element has been read, so a read of the empty queue
		// gives null.
		assertNull(queue.read());
	}

	@Test
	void aDequeHasBlockingAndNonBlockingEnds() throws Exception {
		WaitFreeDequeue deque = new WaitFreeDequeue(null, null, 1, ImmortalMemory.instance());
		writer(() -> {
			try {
				deque.blockingWrite("first");
				deque.blockingWrite("second");  // waits until first is read
			} catch (InterruptedException e) {
			}
			deque.nonBlockingWrite("third");
		});
		assertEquals("first", nextOf(deque));
		assertEquals("second", nextOf(deque));
		assertEquals("third", deque.blockingRead());
		assertNull(deque.nonBlockingRead());
		assertTrue(deque.nonBlockingWrite("x"));
		// With room for one element, the slot already holds x, so y is refused.
		assertFalse(deque.nonBlockingWrite("y"));
		assertEquals("x", deque.blockingRead());
	}

	/**
	 * Spins with yields until the other thread has put something into the deque.
	 */
	private static Object nextOf(WaitFreeDequeue deque) {
		Object next;
		while ((next = deque.nonBlockingRead()) == null)
			Thread.yield();
		return next;
	}
}
