/*
 * A timer that fires its handlers and then reschedules itself one interval later, or fires once
 * when the interval is zero. Both constructors and setInterval pass the interval through
 * setIntervalWithoutClock, which caches it in nanoseconds as effectiveInterval, with -1 marking
 * the one-shot case. The firing path and createReleaseParameters both branch on the sign of that
 * cached value.
 */
package javax.realtime;

public class PeriodicTimer extends Timer {

	private RelativeTime interval;
	private long effectiveInterval;
	
	public PeriodicTimer(HighResolutionTime start, RelativeTime interval, AsyncEventHandler handler) {
		// The interval's own clock becomes the timer's clock; a null interval passes a null clock.
		this(start, interval, interval == null ? null : interval.getClock(), handler);
	}
	
	public PeriodicTimer(HighResolutionTime start, RelativeTime interval, Clock clock, AsyncEventHandler handler) {
		super(start, clock, handler);
		setIntervalWithoutClock(interval);
	}

	public ReleaseParameters createReleaseParameters() {
		checkDestroyed();
		
		if (effectiveInterval < 0) {
			return super.createReleaseParameters();
		} 
		
		// The nanosecond count is split back into millis and nanos: 2,500,000 ns gives
		// RelativeTime(2, 500000).
		return new PeriodicParameters(_J9_getStartTime(), new RelativeTime(effectiveInterval / 1000000, (int) (effectiveInterval % 1000000))); 
	}
	
	public RelativeTime getInterval() {
		return interval;
	}
	
	public void setInterval(RelativeTime interval) { 
		// Unlike the constructors, this also replaces the timer's clock with the interval's clock.
		this.clock = setIntervalWithoutClock(interval).getClock();
	}

	void _J9_fireTimerInternal() {
		if (enabled) {
			handlerList.fireHandlers(this);
		}
		
		if (effectiveInterval < 0) {
			active = false;
			enabled = false;
		} else {
			active = true;
			// reschedule the next firing one interval later
			fireTime = HighResolutionTime.addNanoTime(fireTime, effectiveInterval);
			_J9_addToQueue();
		}
	}
	
	private RelativeTime setIntervalWithoutClock(RelativeTime interval) {
		checkDestroyed();
		
		if (interval == null) {
			interval = RelativeTime.allocate(this);
		} 
		
		this.interval = interval;
		
		int signum = this.interval._J9_compareToZero();
		if (signum < 0) {
			throw new IllegalArgumentException("interval is negative");
		} else if (signum == 0) {
			// a zero interval makes the timer fire only once
			effectiveInterval = -1;
		} else {
			effectiveInterval = interval._J9_convertToNanos();
		}
		
		return interval;
	}
}
