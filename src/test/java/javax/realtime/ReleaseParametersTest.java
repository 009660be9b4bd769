/*
 * Checks how release parameters validate and copy their times. Periodic parameters default their
 * deadline to the period, reject a negative cost, and refuse a deadline longer than the period
 * once a thread holds them. Processing group parameters reject a negative start, cost or deadline
 * and a default-constructed period. Clones must own their time objects, which assertOwnTimes shows
 * by changing every copied time and finding the originals unchanged. Aperiodic and sporadic
 * parameters accept their four named behaviours and reject any other string.
 */
package javax.realtime;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ReleaseParametersTest {
	static RelativeTime ms(long millis) {
		return new RelativeTime(millis, 0);
	}

	/** Sets each of times to 50 ms, then checks that each of originals is still 10 ms. */
	static void assertOwnTimes(RelativeTime[] times, RelativeTime... originals) {
		// Mutates the clone's times in place; if the clone shared them with the original, the
		// original would read 50 ms and the later check would fail.
		for (RelativeTime time : times)
			time.set(50, 0);
		for (RelativeTime original : originals)
			assertEquals(ms(10), original);
	}

	@Test
	void periodicParametersKeepTheirDeadlineWithinThePeriodAndCloneTheirTimes() {
		// With a null deadline, the deadline takes the 10 ms period.
		PeriodicParameters periodic = new PeriodicParameters(null, ms(10), ms(10), null, null, null);
		assertEquals(ms(10), periodic.getDeadline());
		assertThrows(IllegalArgumentException.class, () -> new PeriodicParameters(null, ms(10), ms(-1), null, null, null));
		// The 20 ms deadline exceeds the 10 ms period; the constructor accepts it, but a thread
		// refuses it.
		PeriodicParameters late = new PeriodicParameters(null, ms(10), null, ms(20), null, null);
		assertThrows(IllegalArgumentException.class, () -> new RealtimeThread(null, late));
		// Once periodic is bound to a thread, raising its deadline past the period is refused as
		// well.
		new RealtimeThread(null, periodic);
		assertThrows(IllegalArgumentException.class, () -> periodic.setDeadline(ms(20)));

		PeriodicParameters copy = (PeriodicParameters) periodic.clone();
		assertOwnTimes(new RelativeTime[] { copy.getPeriod(), copy.getCost(), copy.getDeadline() },
				periodic.getPeriod(), periodic.getCost(), periodic.getDeadline());
	}

	@Test
	void aperiodicAndSporadicParametersTakeOnlyTheirBehaviours() {
		AperiodicParameters aperiodic = new AperiodicParameters();
		for (String behaviour : new String[] { AperiodicParameters.arrivalTimeQueueOverflowExcept,
				AperiodicParameters.arrivalTimeQueueOverflowIgnore, AperiodicParameters.arrivalTimeQueueOverflowReplace,
				AperiodicParameters.arrivalTimeQueueOverflowSave }) {
			aperiodic.setArrivalTimeQueueOverflowBehavior(behaviour);
			assertEquals(behaviour, aperiodic.getArrivalTimeQueueOverflowBehavior());
		}
		assertThrows(IllegalArgumentException.class, () -> aperiodic.setArrivalTimeQueueOverflowBehavior("DROP"));

		// The single time given also becomes the deadline.
		SporadicParameters sporadic = new SporadicParameters(ms(10));
		assertEquals(ms(10), sporadic.getDeadline());
		for (String behaviour : new String[] { SporadicParameters.mitViolationExcept, SporadicParameters.mitViolationIgnore,
				SporadicParameters.mitViolationReplace, SporadicParameters.mitViolationSave }) {
			sporadic.setMitViolationBehavior(behaviour);
			assertEquals(behaviour, sporadic.getMitViolationBehavior());
		}
		assertThrows(IllegalArgumentException.class, () -> sporadic.setMitViolationBehavior("DROP"));
	}

	@Test
	void processingGroupParametersCheckTheirTimesAndCloneThem() {
		ProcessingGroupParameters group = new ProcessingGroupParameters(null, ms(10), ms(10), null, null, null);
		assertEquals(ms(10), group.getDeadline());
		assertThrows(IllegalArgumentException.class, () -> new ProcessingGroupParameters(ms(-1), ms(10), ms(10), null, null, null));
		// A default-constructed period is refused, just like the negative times around it.
		assertThrows(IllegalArgumentException.class, () -> new ProcessingGroupParameters(null, new RelativeTime(), ms(10), null, null, null));
		assertThrows(IllegalArgumentException.class, () -> new ProcessingGroupParameters(null, ms(10), ms(-1), null, null, null));
		assertThrows(IllegalArgumentException.class, () -> group.setDeadline(ms(-1)));

		ProcessingGroupParameters copy = (ProcessingGroupParameters) group.clone();
		assertOwnTimes(new RelativeTime[] { copy.getPeriod(), copy.getCost(), copy.getDeadline() },
				group.getPeriod(), group.getCost(), group.getDeadline());
	}
}
