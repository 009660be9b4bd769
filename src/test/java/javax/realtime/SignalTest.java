package javax.realtime;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class SignalTest {
	static final long WAIT = 20;  // seconds

	/** A handler that releases one permit per run. */
	static class Runs extends AsyncEventHandler {
		final Semaphore runs = new Semaphore(0);

		Runs() {
		}

		Runs(boolean noHeap) {
			super(noHeap);
		}

		public void handleAsyncEvent() {
			runs.release();
		}
	}

	static void sendUsr1() throws Exception {
		Process kill = new ProcessBuilder("kill", "-USR1", Long.toString(ProcessHandle.current().pid())).start();
		assertEquals(0, kill.waitFor());
	}

	/** Sends one SIGUSR1 and waits until handler has run for it; other then has not run. */
	static void sendAndAwait(Runs handler, Runs other) throws Exception {
		sendUsr1();
		assertTrue(handler.runs.tryAcquire(WAIT, TimeUnit.SECONDS));
		assertEquals(0, other.runs.availablePermits());
	}

	@Test
	void handlersRunOncePerSignalUntilRemovedOrReplaced() throws Exception {
		Runs first = new Runs(), second = new Runs(), third = new Runs();
		POSIXSignalHandler.addHandler(POSIXSignalHandler.SIGUSR1, first);
		sendAndAwait(first, third);
		sendAndAwait(first, third);

		POSIXSignalHandler.addHandler(POSIXSignalHandler.SIGUSR1, second);
		sendUsr1();
		assertTrue(first.runs.tryAcquire(WAIT, TimeUnit.SECONDS));
		assertTrue(second.runs.tryAcquire(WAIT, TimeUnit.SECONDS));

		POSIXSignalHandler.removeHandler(POSIXSignalHandler.SIGUSR1, first);
		sendAndAwait(second, first);

		POSIXSignalHandler.setHandler(POSIXSignalHandler.SIGUSR1, third);
		sendAndAwait(third, second);
		assertEquals(0, first.runs.availablePermits());
		// No handler left: the signal is back to the action it had before the first handler, here
		// the default one, so none is sent after this.
		POSIXSignalHandler.setHandler(POSIXSignalHandler.SIGUSR1, null);
	}

	/** A no-heap handler, made in immortal memory. */
	static class NoHeapRuns extends Runs {
		NoHeapRuns() {
			super(true);
		}
	}

	@Test
	void aNoHeapHandlerAndAnOrdinaryOneBothRunForOneSignal() throws Exception {
		Runs[] noHeap = new Runs[1];
		ImmortalMemory.instance().executeInArea(() -> noHeap[0] = new NoHeapRuns());
		Runs ordinary = new Runs();
		POSIXSignalHandler.addHandler(POSIXSignalHandler.SIGUSR1, noHeap[0]);
		POSIXSignalHandler.addHandler(POSIXSignalHandler.SIGUSR1, ordinary);
		sendUsr1();
		assertTrue(noHeap[0].runs.tryAcquire(WAIT, TimeUnit.SECONDS));
		assertTrue(ordinary.runs.tryAcquire(WAIT, TimeUnit.SECONDS));
		POSIXSignalHandler.removeHandler(POSIXSignalHandler.SIGUSR1, noHeap[0]);
		POSIXSignalHandler.removeHandler(POSIXSignalHandler.SIGUSR1, ordinary);

		// Both kinds added and removed at once, from two threads, often enough for their locks to meet.
		CountDownLatch done = new CountDownLatch(2);
		for (Runs handler : new Runs[] { noHeap[0], ordinary }) {
			Thread thread = new Thread(() -> {
				for (int i = 0; i < 20000; i++) {
					POSIXSignalHandler.addHandler(POSIXSignalHandler.SIGUSR1, handler);
					POSIXSignalHandler.removeHandler(POSIXSignalHandler.SIGUSR1, handler);
				}
				done.countDown();
			});
			thread.setDaemon(true);
			thread.start();
		}
		assertTrue(done.await(WAIT, TimeUnit.SECONDS), "adding and removing handlers deadlocked");
	}

	@Test
	void signalsTheLibraryDoesNotDeliverAndUndefinedOnesAreRefused() {
		Runs handler = new Runs();
		assertThrows(UnsupportedOperationException.class,
				() -> POSIXSignalHandler.addHandler(POSIXSignalHandler.SIGSEGV, handler));
		assertThrows(UnsupportedOperationException.class,
				() -> POSIXSignalHandler.addHandler(POSIXSignalHandler.SIGHUP, handler));
		assertThrows(IllegalArgumentException.class, () -> POSIXSignalHandler.addHandler(12345, handler));
	}
}
