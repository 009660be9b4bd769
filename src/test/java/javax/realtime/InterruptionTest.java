/*
 * Tests asynchronous interruption of realtime threads. One group covers firing and disabling an
 * AsynchronouslyInterruptedException. Another covers Timed cutting logic short, and another covers
 * interrupt on threads inside and outside interruptible calls. The last checks that no stray
 * interrupt status is left after a timed cut. Each piece of logic runs on a fresh RealtimeThread.
 * The test thread waits on latches or joins with a WAIT-second timeout, then checks counters that
 * the logic and its interruptAction set.
 */
package javax.realtime;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.jupiter.api.Test;

class InterruptionTest {
	static final long WAIT = 20;  // seconds

	/** Logic that spins until interrupted, or returns at once; counts its interrupt actions. */
	static class Logic implements Interruptible {
		final boolean spin;
		final AtomicInteger actions = new AtomicInteger();
		/**
		 * This latch lets a test fire only after run has started, so the fire finds the logic
		 * inside doInterruptible.
		 */
		final CountDownLatch running = new CountDownLatch(1);

		Logic(boolean spin) {
			this.spin = spin;
		}

		public void run(AsynchronouslyInterruptedException aie) throws AsynchronouslyInterruptedException {
			running.countDown();
			// The empty busy loop has no exit while spin is true; only an asynchronous interrupt
			// ends it.
			while (spin) {
			}
		}

		public void interruptAction(AsynchronouslyInterruptedException aie) {
			actions.incrementAndGet();
		}
	}

	static RealtimeThread start(Runnable logic) {
		// All five parameters are null, so only logic is given; the thread is started before it is
		// returned.
		RealtimeThread thread = new RealtimeThread(null, null, null, null, null, logic);
		thread.start();
		return thread;
	}

	@Test
	void firingInterruptsTheLogicRunningInDoInterruptible() throws Exception {
		AsynchronouslyInterruptedException aie = new AsynchronouslyInterruptedException();
		Logic logic = new Logic(true);
		RealtimeThread thread = start(() -> aie.doInterruptible(logic));
		assertTrue(logic.running.await(WAIT, TimeUnit.SECONDS));
		// fire returns true here because the thread is known to be inside doInterruptible.
		assertTrue(aie.fire());
		thread.join(WAIT * 1000);
		assertFalse(thread.isAlive());
		assertEquals(1, logic.actions.get());
		// The thread has left doInterruptible, so a second fire finds no target and returns false.
		assertFalse(aie.fire(), "no thread runs it now");
	}

	@Test
	void aDisabledExceptionIsHeldBackUntilEnabled() throws Exception {
		AsynchronouslyInterruptedException aie = new AsynchronouslyInterruptedException();
		CountDownLatch disabled = new CountDownLatch(1), fired = new CountDownLatch(1);
		boolean[] heldBack = new boolean[1];
		Logic logic = new Logic(false) {
			public void run(AsynchronouslyInterruptedException e) throws AsynchronouslyInterruptedException {
				aie.disable();
				disabled.countDown();
				try {
					fired.await();
				} catch (InterruptedException ie) {
					return;
				}
				// heldBack is set to true before enable and cleared after it. If the pending
				// exception is thrown at enable, the clearing line never runs and heldBack stays
				// true.
				heldBack[0] = true;
				aie.enable();
				heldBack[0] = false;
			}
		};
		RealtimeThread thread = start(() -> aie.doInterruptible(logic));
		assertTrue(disabled.await(WAIT, TimeUnit.SECONDS));
		// While the exception is disabled, fire returns false, and the interruption is held back.
		assertFalse(aie.fire());
		fired.countDown();
		thread.join(WAIT * 1000);
		assertTrue(heldBack[0]);
		// The held-back interruption still reaches interruptAction, exactly once.
		assertEquals(1, logic.actions.get());
	}

	@Test
	void timedEndsLogicThatRunsPastItsTime() throws Exception {
		// A timeout of 1000000 ms (1000 s) is far longer than quick needs, so quick finishes
		// untouched.
		Timed timed = new Timed(new RelativeTime(1000000, 0));
		Logic spinning = new Logic(true), quick = new Logic(false);
		RealtimeThread thread = start(() -> {
			timed.doInterruptible(quick);
			// The same Timed is reset to 50 ms before it is reused on logic that never ends by
			// itself.
			timed.resetTime(new RelativeTime(50, 0));
			timed.doInterruptible(spinning);
		});
		thread.join(WAIT * 1000);
		assertFalse(thread.isAlive());
		assertEquals(0, quick.actions.get());
		assertEquals(1, spinning.actions.get());
	}

	@Test
	void interruptThrowsTheGenericExceptionOnlyWhereInterruptible() throws Exception {
		CountDownLatch waiting = new CountDownLatch(1);
		boolean[] gotGeneric = new boolean[1];
		// The period of 1000000 ms means the wait would last about 1000 s unless interrupt ends
		// it.
		RealtimeThread periodic = new RealtimeThread(null, new PeriodicParameters(new RelativeTime(1000000, 0))) {
			public void run() {
				waiting.countDown();
				try {
					waitForNextPeriodInterruptible();
				} catch (InterruptedException e) {
					// The thread records whether the exception thrown was the shared generic
					// instance rather than some other InterruptedException.
					gotGeneric[0] = e == AsynchronouslyInterruptedException.getGeneric();
				}
			}
		};
		periodic.start();
		assertTrue(waiting.await(WAIT, TimeUnit.SECONDS));
		periodic.interrupt();
		periodic.join(WAIT * 1000);
		assertTrue(gotGeneric[0]);

		CountDownLatch spinning = new CountDownLatch(1), survived = new CountDownLatch(1);
		// This thread is in no interruptible call, so interrupt only sets its flag, and the loop
		// sees the flag and exits.
		RealtimeThread plain = start(() -> {
			spinning.countDown();
			while (!Thread.currentThread().isInterrupted()) {
			}
			survived.countDown();
		});
		assertTrue(spinning.await(WAIT, TimeUnit.SECONDS));
		plain.interrupt();
		assertTrue(survived.await(WAIT, TimeUnit.SECONDS));
	}

	@Test
	void timedLeavesNoInterruptBehindWhenItCutsASleepOrWaitShort() throws Exception {
		int rounds = 20;
		AtomicInteger cut = new AtomicInteger(), interrupted = new AtomicInteger();
		Object lock = new Object();
		RealtimeThread thread = start(() -> {
			for (int i = 0; i < rounds; i++) {
				// Even rounds sleep and odd rounds wait, so both blocking paths are cut by a 5 ms
				// Timed.
				boolean sleep = i % 2 == 0;
				new Timed(new RelativeTime(5, 0)).doInterruptible(new Interruptible() {
					public void run(AsynchronouslyInterruptedException aie) throws AsynchronouslyInterruptedException {
						try {
							if (sleep) {
								RealtimeThread.sleep(new RelativeTime(WAIT * 1000, 0));
							} else synchronized (lock) {
								HighResolutionTime.waitForObject(lock, new RelativeTime(WAIT * 1000, 0));
							}
						} catch (AsynchronouslyInterruptedException e) {
							// The exception is rethrown so that Timed sees its own interruption
							// and calls interruptAction; a plain InterruptedException is
							// swallowed.
							throw e;
						} catch (InterruptedException e) {
						}
					}

					public void interruptAction(AsynchronouslyInterruptedException aie) {
						cut.incrementAndGet();
					}
				});
				// Thread.interrupted both reads and clears the status, so each round starts from a
				// clear flag.
				if (Thread.interrupted())
					interrupted.incrementAndGet();
			}
		});
		thread.join(WAIT * 1000);
		// All 20 rounds must be cut short, and no round may leave the interrupt status set.
		assertEquals(rounds, cut.get());
		assertEquals(0, interrupted.get());
	}

	@Test
	void happenedWithNothingPendingReturnsFalse() throws Exception {
		Boolean[] happened = new Boolean[1];
		// happened(true) is called with nothing pending, so it must return false.
		RealtimeThread thread = start(() -> happened[0] = new AsynchronouslyInterruptedException().happened(true));
		thread.join(WAIT * 1000);
		assertEquals(Boolean.FALSE, happened[0]);
	}
}
