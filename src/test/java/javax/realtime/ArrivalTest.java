/*
 * Tests how event handlers react to arrivals they cannot take, and which happenings events can
 * bind to. Each handler blocks on a shared latch, so earlier arrivals stay queued while later ones
 * arrive. The finally block then opens the latch.
 */
package javax.realtime;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class ArrivalTest {
	/**
	 * The timeout, in seconds, for how long a blocked handler waits on the gate.
	 */
	static final long WAIT = 20;  // seconds

	/** An event whose one handler, with release parameters release, waits for gate. */
	static AsyncEvent event(ReleaseParameters release, CountDownLatch gate, AsyncEventHandler[] handler) {
		AsyncEvent event = new AsyncEvent();
		// The handler stalls on gate, so the first fire stays in its queue and the second fire
		// meets a full queue.
		handler[0] = new AsyncEventHandler(null, release, null, null, null,
				() -> assertDoesNotThrow(() -> gate.await(WAIT, TimeUnit.SECONDS)));
		event.addHandler(handler[0]);
		return event;
	}

	static AperiodicParameters queueOfOne(String behaviour) {
		AperiodicParameters release = new AperiodicParameters();
		// A queue of length one makes the second fire the overflowing one.
		release.setInitialArrivalTimeQueueLength(1);
		release.setArrivalTimeQueueOverflowBehavior(behaviour);
		return release;
	}

	@Test
	void handlersApplyTheirArrivalPolicies() {
		CountDownLatch gate = new CountDownLatch(1);
		AsyncEventHandler[] handler = new AsyncEventHandler[1];
		try {
			AsyncEvent except = event(queueOfOne(AperiodicParameters.arrivalTimeQueueOverflowExcept), gate, handler);
			except.fire();
			assertThrows(ArrivalTimeQueueOverflowException.class, except::fire);

			AsyncEvent ignore = event(queueOfOne(AperiodicParameters.arrivalTimeQueueOverflowIgnore), gate, handler);
			ignore.fire();
			ignore.fire();
			// handler[0] now holds the ignore event's handler; the second arrival was dropped,
			// leaving one pending fire.
			assertEquals(1, handler[0].getPendingFireCount());

			// An interarrival time of 60000 ms (60 s) means the immediate second fire breaks it.
			SporadicParameters sporadic = new SporadicParameters(new RelativeTime(60000, 0));
			sporadic.setMitViolationBehavior(SporadicParameters.mitViolationExcept);
			AsyncEvent tooSoon = event(sporadic, gate, handler);
			tooSoon.fire();
			assertThrows(MITViolationException.class, tooSoon::fire);
		} finally {
			// Opening the gate lets every stalled handler finish, even when an assertion failed.
			gate.countDown();
		}
	}

	@Test
	void eventsBindToKnownHappeningsOnly() {
		AsyncEvent event = new AsyncEvent();
		event.bindTo("51");
		event.unbindTo("51");
		assertThrows(UnknownHappeningException.class, () -> event.bindTo("99"));
		// "51" was unbound on the line above, so unbinding it again is refused.
		assertThrows(UnknownHappeningException.class, () -> event.unbindTo("51"));
		assertThrows(IllegalArgumentException.class, () -> event.bindTo(null));
	}
}
