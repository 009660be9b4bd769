package javax.realtime;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class SignalTest {
	static final long WAIT = 20;  // seconds

	/** A handler that releases one permit per run. */
	static class Runs extends AsyncEventHandler {
		final Semaphore runs = new Semaphore(0);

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
		// No handler left: the signal is back to its default action, so none is sent after this.
		POSIXSignalHandler.setHandler(POSIXSignalHandler.SIGUSR1, null);
	}

	@Test
	void signalsTheJvmNeedsAndUndefinedOnesAreRefused() {
		Runs handler = new Runs();
		assertThrows(UnsupportedOperationException.class,
				() -> POSIXSignalHandler.addHandler(POSIXSignalHandler.SIGSEGV, handler));
		assertThrows(IllegalArgumentException.class, () -> POSIXSignalHandler.addHandler(12345, handler));
	}
}
