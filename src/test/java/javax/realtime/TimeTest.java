/*
 * Checks the arithmetic of AbsoluteTime, RelativeTime and RationalTime: results in new objects or
 * in given destinations, normal form of the millisecond and nanosecond fields, saturation at the
 * long limits, comparison and equality across clocks, and what a null clock reads back as. It also
 * checks the realtime clock, and uses a second, fixed clock to tell clocks apart.
 */
package javax.realtime;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class TimeTest {
	private static void assertTime(long millis, int nanos, HighResolutionTime time) {
		assertEquals(millis, time.getMilliseconds(), "millis of " + time);
		assertEquals(nanos, time.getNanoseconds(), "nanos of " + time);
	}

	@Test
	void addAndSubtractIntoNewObjectsAndDestinations() {
		AbsoluteTime start = new AbsoluteTime(1000, 900000);
		RelativeTime step = new RelativeTime(2, 200000);

		AbsoluteTime later = start.add(step);
		// 1000 ms 900000 ns plus 2 ms 200000 ns gives 1002 ms 1100000 ns, and the extra million
		// nanoseconds carry into 1003 ms 100000 ns; start itself is left unchanged.
		assertTime(1003, 100000, later);
		assertTime(1000, 900000, start);
		assertTime(2, 200000, later.subtract(start));

		AbsoluteTime dest = new AbsoluteTime();
		assertSame(dest, later.subtract(step, dest));
		assertTime(1000, 900000, dest);
		RelativeTime rdest = new RelativeTime();
		assertSame(rdest, step.add(step, rdest));
		assertTime(4, 400000, rdest);

		// addInterarrivalTo adds step to dest in place, so dest goes from 1000 ms 900000 ns back
		// to 1003 ms 100000 ns.
		step.addInterarrivalTo(dest);
		assertTime(1003, 100000, dest);
		// Times on different clocks cannot be added.
		assertThrows(IllegalArgumentException.class,
				() -> start.add(new RelativeTime(1, 0, new OtherClock())));
	}

	@Test
	void compareToAndEquals() {
		RelativeTime a = new RelativeTime(5, 10);
		assertEquals(0, a.compareTo(new RelativeTime(5, 10)));
		assertTrue(a.compareTo(new RelativeTime(5, 11)) < 0);
		assertTrue(a.compareTo(new RelativeTime(4, 999999)) > 0);
		assertEquals(a, new RelativeTime(5, 10));
		assertEquals(a.hashCode(), new RelativeTime(5, 10).hashCode());
		assertNotEquals(a, new AbsoluteTime(5, 10));
		assertNotEquals(a, new RelativeTime(5, 10, new OtherClock()));
		assertThrows(ClassCastException.class, () -> a.compareTo(new AbsoluteTime(5, 10)));
		assertThrows(IllegalArgumentException.class,
				() -> a.compareTo(new RelativeTime(5, 10, new OtherClock())));
	}

	@Test
	void valuesAreKeptInNormalForm() {
		// Both fields end up with one sign: 1 ms minus 1 ns becomes 0 ms 999999 ns, and -1 ms plus
		// 1 ns becomes 0 ms -999999 ns.
		assertTime(0, 999999, new RelativeTime(1, -1));
		assertTime(0, -999999, new AbsoluteTime(-1, 1));
		assertTime(2, 500000, new RelativeTime(0, 2500000));
		RelativeTime t = new RelativeTime();
		t.set(-3, -1500000);
		// -3 ms and -1500000 ns move a whole millisecond over, giving -4 ms -500000 ns.
		assertTime(-4, -500000, t);
		assertTime(0, 999999, new RelativeTime(0, 999999).subtract(new RelativeTime(0, 0)));
		// 1 - 2 gives -1 ms and 0 - 1 gives -1 ns; the signs already agree, so no borrow takes
		// place.
		assertTime(-1, -1, new RelativeTime(1, 0).subtract(new RelativeTime(2, 1)));
	}

	@Test
	void arithmeticSaturatesAtTheLongLimits() {
		RelativeTime max = new RelativeTime(Long.MAX_VALUE, 999999);
		// Going past Long.MAX_VALUE ms pins the result at the largest value instead of wrapping
		// round to negative.
		assertTime(Long.MAX_VALUE, 999999, max.add(1, 0));
		assertTime(Long.MAX_VALUE, 999999, max.add(0, 1));
		assertTime(Long.MIN_VALUE, -999999, new RelativeTime(Long.MIN_VALUE, 0).subtract(new RelativeTime(1, 0)));
		assertTime(Long.MAX_VALUE, 999999, new RelativeTime(1, 0).subtract(new RelativeTime(Long.MIN_VALUE, 0)));
		assertTime(Long.MIN_VALUE, -999999, new RelativeTime(Long.MIN_VALUE, 0).add(0, -1000000));
	}

	@Test
	void nullClockReadsBackAsTheRealtimeClock() {
		Clock rtc = Clock.getRealtimeClock();
		assertSame(rtc, new AbsoluteTime(1, 0, null).getClock());
		assertSame(rtc, new RelativeTime(1, 0, null).getClock());
		// A copy made with a null clock also reads back as the realtime clock, even when its
		// source was on OtherClock.
		assertSame(rtc, new RelativeTime(new RelativeTime(1, 0, new OtherClock()), null).getClock());
		AbsoluteTime t = new AbsoluteTime(new OtherClock());
		t.absolute(null, t);
		assertSame(rtc, t.getClock());
	}

	@Test
	void rationalTimeSplitsItsIntervalByFrequency() {
		RationalTime r = new RationalTime(3, 1000, 0);
		// 1000 ms split over a frequency of 3 is 333 ms 333333 ns per interarrival.
		assertTime(333, 333333, r.getInterarrivalTime());
		AbsoluteTime t = new AbsoluteTime(0, 0);
		r.addInterarrivalTo(t);
		r.addInterarrivalTo(t);
		// Two interarrival steps from zero add up to 666 ms 666666 ns.
		assertTime(666, 666666, t);
		assertThrows(ClassCastException.class, () -> r.set(new RelativeTime(1, 0)));
		assertThrows(IllegalArgumentException.class, () -> new RationalTime(0));
	}

	@Test
	void realtimeClock() {
		Clock clock = Clock.getRealtimeClock();
		assertTime(0, 1, clock.getResolution());
		AbsoluteTime first = clock.getTime(), second = clock.getTime();
		assertTrue(second.compareTo(first) >= 0);
		// A time 100 ms ahead, turned back into a relative time, lies between 0 and 100 ms, since
		// some time passes between the two readings.
		RelativeTime ahead = clock.getTime().add(100, 0).relative(clock);
		assertTrue(ahead.compareTo(new RelativeTime(0, 0)) >= 0);
		assertTrue(ahead.compareTo(new RelativeTime(100, 0)) <= 0);
		assertThrows(UnsupportedOperationException.class, () -> clock.setResolution(new RelativeTime(1, 0)));
	}

	/** A second clock, to tell clocks apart; its time is fixed. */
	static class OtherClock extends Clock {
		/**
		 * OtherClock always reads 0 ms 0 ns, and its setResolution ignores what it is given.
		 */
		public RelativeTime getResolution() { return new RelativeTime(1, 0, this); }
		public void setResolution(RelativeTime resolution) { }
		public AbsoluteTime getTime() { return getTime(new AbsoluteTime(this)); }
		public AbsoluteTime getTime(AbsoluteTime dest) { dest.set(0, 0); return dest; }
		public RelativeTime getEpochOffset() { return new RelativeTime(0, 0, this); }
	}
}
