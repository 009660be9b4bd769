package javax.realtime;

import java.util.Date;

/**
 * A point in time held as milliseconds plus nanoseconds, optionally tied to a clock; a null clock
 * is allowed by the constructors.
 */
public class AbsoluteTime extends HighResolutionTime {
	/**
	 * Creates an AbsoluteTime of zero milliseconds and zero nanoseconds
	 * with no clock.
	 */
	public AbsoluteTime() {
		this(0, 0, null);
	}
	
	/**
	 * Creates an AbsoluteTime holding the same value as time.
	 * @param time must not be null; the AbsoluteTime instance to copy.
	 * */
	public AbsoluteTime(AbsoluteTime time) {
		if (time == null)
			throw new IllegalArgumentException("time is null");
		_J9_set(time);
	}
	
	/**
	 * Creates an AbsoluteTime holding the milliseconds and nanoseconds of
	 * time, associated with clock.
	 * @param time must not be null; the AbsoluteTime instance to copy.
	 * @param clock identifies the clock for time to be measured with
	 * respect to.
	 * */
	public AbsoluteTime(AbsoluteTime time, Clock clock) {
		if (time == null)
			throw new IllegalArgumentException("time is null");
		_J9_set(time.getMilliseconds(), time.getNanoseconds(), clock);
	}
	
	/**
	 * Creates an AbsoluteTime of zero milliseconds and zero nanoseconds
	 * associated with clock.
	 * @param clock identifies the clock for time to be measured with
	 * respect to.
	 */
	public AbsoluteTime(Clock clock) {
		this(0, 0, clock);
	}
	
	/**
	 * @param date must not be null
	 * @see #AbsoluteTime(Date, Clock)
	 */
	public AbsoluteTime(Date date) {
		this(date, null);
	}
	
	/**
	 * Creates an AbsoluteTime from a date.
	 * @param date must not be null; the value of millis is 
	 * date.getTime(); the value of nanos is 0.
	 * @param clock identifies the clock for time to be measured with
	 * respect to.
	 */
	public AbsoluteTime(Date date, Clock clock) {
		if (date == null)
			throw new IllegalArgumentException("date is null");
		_J9_set(date.getTime(), 0, clock);
	}
	
	/**
	 * Creates an AbsoluteTime with initial values for millis and nanos.
	 * @param millis - the initial millisecond time of this instance.
	 * @param nanos - the initial nanosecond time of this instance.
	 * The value of clock is null in this constructor.
	 */
	public AbsoluteTime(long millis, int nanos) {
		this(millis, nanos, null);
	}
	
	/**
	 * Creates an AbsoluteTime with initial values for millis and nanos,
	 * associated with clock.
	 * @param millis - the initial millisecond time of this instance.
	 * @param nanos - the initial nanosecond time of this instance.
	 * @param clock - identifies the clock for time to be measure with 
	 * respect to.
	 */
	public AbsoluteTime(long millis, int nanos, Clock clock) {
		_J9_set(millis, nanos, clock);
	}
	
	/**
	 * Computes the absolute time with respect to the clock.
	 * @param clock - identifies the clock for time to be measure with 
	 * respect to.
	 * @see #absolute(Clock, AbsoluteTime)
	 */
	public AbsoluteTime absolute(Clock clock) {
		return absolute(clock, null);
	}

	/**
	 * Copies this time, associated with clock, and returns the result.
	 * @param clock identifies the clock for time to be measured with
	 * respect to.
	 * @param dest can be null; the instance into which the result is
	 * returned.
	 * @return If dest is null then a newly allocated AbsoluteTime is returned,
	 * with millis initialized to this.millis and nanos initialized to
	 * this.nanos; otherwise, dest set to the same values.
	 */
	public AbsoluteTime absolute(Clock clock, AbsoluteTime dest) {
		
		if (dest == null) {
			// The new instance copies this time's millis and nanos but takes the given clock, not
			// this instance's clock.
			dest = new AbsoluteTime(this, clock);
			return(dest);
		} else {
			// An existing dest is overwritten in place, so a caller can reuse one object across
			// calls without allocating.
			dest._J9_set(getMilliseconds(), getNanoseconds(), clock);
			return(dest);
		}

	}
	
	/**
	 * Computes the offset of time with respect to clock.
	 * @param clock identifies the clock for time to be measured with
	 * respect to; null means the realtime clock.
	 * @return see @relative(Clock, RelativeTime)
	 */
	public RelativeTime relative(Clock clock) {
		return relative(clock, null);
	}
	
	/**
	 * Computes the difference between this time and the current time of clock.
	 * @param clock identifies the clock for time to be measured with
	 * respect to; null means the realtime clock.
	 * @param dest  - is the instance in parameter to put result's 
	 * relative method.
	 * @return If dest is null then a newly allocated RelativeTime is returned;
	 * otherwise, the millis and nanos fields of dest are set to the difference
	 * that results from subtracting the current time from this.
	 */
	public RelativeTime relative(Clock clock, RelativeTime dest) {
	
		// A null clock is read as the realtime clock, so the identity test below takes the fast
		// path for it.
		if(clock == null) 
			clock = Clock.getRealtimeClock();
		
		// The difference is read back from tempMillis and tempNanos after _J9_safeSubtract, so
		// both must be seeded with this time first.
		tempMillis = curMilliTime;
		tempNanos = curNanosTime;
		
		long nowMillis;
		int nowNanos;
		// The realtime clock is read as one nanosecond count and split up, e.g. 1,234,567,890 ns
		// gives nowMillis 1234 and nowNanos 567890.
		if (clock == Clock.getRealtimeClock()){
			long currentTime = J9RealtimeClock.getCurrentTimeNanos();
			nowMillis = currentTime / 1000000L;
			nowNanos = (int)(currentTime % 1000000L);
		}
		else {
			// Any other clock is asked for its own current time in millis and nanos.
			AbsoluteTime now = clock.getTime();
			nowMillis = now.getMilliseconds();
			nowNanos = now.getNanoseconds();
		}
		// This time minus now: the result is positive while this time still lies ahead of the
		// clock.
		_J9_safeSubtract(nowMillis, nowNanos);
		
		if (dest == null) {
			dest = new RelativeTime(tempMillis, tempNanos, clock);
		} else
			dest._J9_set(tempMillis, tempNanos, clock);
		
		return dest;
	
	}
	
	/**
	 * Sets this time from a date.
	 * @param date must not be null; the value of millis is 
	 * date.getTime(); the value of nanos is 0.
	 * @throws IllegalArgumentException if date is null.
	 */
	public void set(Date date) {
		
		if (date == null)
			throw new IllegalArgumentException("date is null");
		clock.getEpochOffset();
		
		set(date.getTime(), 0);
		
	}
	
	/**
	 * @param millis
	 * @param nanos
	 * @return the sum of this time and the given millis and nanos.
	 * @see #add(long, int, AbsoluteTime)
	 */
	public AbsoluteTime add(long millis, int nanos) {
		return add(millis, nanos, null);
	}
	
	/**add(long millis, int nanos, dest)
	 * @param millis is adder of millisecond part.
	 * @param nanos is adder of nanosecond part.
	 * @param dest is an instance into which this method puts the sum of fields of this instance and the operands; if null, then result is taken to be a newly allocated instance.
	 * @return dest that holds the sum of fields of this instance and the operands.
	 */
	public AbsoluteTime add(long millis, int nanos, AbsoluteTime dest) {
		
		// Seeds the working fields that _J9_safeAdd adds into; the sum is read back from them
		// below.
		tempMillis = curMilliTime;
		tempNanos = curNanosTime;
		
		_J9_safeAdd(millis, nanos);
		
		// The result always carries this instance's clock, whatever clock dest had before.
		if(dest==null)
			dest = new AbsoluteTime(tempMillis, tempNanos, getClock());
		else 
			dest._J9_set(tempMillis, tempNanos, getClock());

		return dest;
	}
	
	/**
	 * Adds time to this instance and return the resulting new AbsoluteTime object.
	 * @param time must not be null; specifies which time values to add.
	 * @return an AbsoluteTime instance that holds the sum of fields of this instance and the operand.
	 * @throws IllegalArgumentException if time is null.
	 */
	public AbsoluteTime add(RelativeTime time) {		
		return add(time, null);
	}
	
	/**
	 * @param time must not be null; specifies which time values to add.
	 * @param dest  into which the result is put; if null, then result is taken to be a newly allocated instance.
	 * @return the instance holds the sum of fields of this instance and time.
	 * @throws IllegalArgumentException if time is null or the clocks of this and time are different
	 */
	public AbsoluteTime add(RelativeTime time, AbsoluteTime dest) {
	
		if (time == null)
			throw new IllegalArgumentException("time is null");
		// Clocks are compared by identity, so two distinct clock objects are rejected even if they
		// measure the same time.
		if (time.getClock() != getClock())
			throw new IllegalArgumentException("Clocks are different");
		
		return add(time.getMilliseconds(), time.getNanoseconds(), dest);
	
	}
	
	/**
	 * Returns this time as a Date.
	 * @return a Date holding the milliseconds of this time.
	 */
	public java.util.Date getDate() {
		
		if (clock != Clock.getRealtimeClock()){
			clock.getEpochOffset();
		}
		return new java.util.Date(getMilliseconds());
	
	}
	
	/**
	 * Computes the difference of millis and nanos  fields of this instance with the ones in time, and returns the result.
	 * @param time must not be null; specifies which time values to subtract.
	 * @return the result of subtraction.
	 */
	public RelativeTime subtract(AbsoluteTime time) {
		return subtract(time, null);
	}
	
	/**
	 * Computes the difference of millis and nanos  fields of this instance with the ones in time.
	 * @param time  must not be null; specifies which time values to subtract.
	 * @param dest the result operand; if null, then result is taken to be a newly allocated instance.
	 * @return dest contains the difference.
	 * */
	public RelativeTime subtract(AbsoluteTime time, RelativeTime dest) {
		
		if (time == null)
			throw new IllegalArgumentException("time is null");
		if (time.getClock() != getClock())
			throw new IllegalArgumentException("Clocks are different");
		
		tempMillis = curMilliTime;
		tempNanos = curNanosTime;
		
		// Same seeding as in add: the difference this minus time is left in tempMillis and
		// tempNanos.
		_J9_safeSubtract(time.getMilliseconds(), time.getNanoseconds());
		
		if(dest==null)
			dest = new RelativeTime(tempMillis, tempNanos, getClock());
		else 
			dest._J9_set(tempMillis, tempNanos, getClock());

		return dest;
	
	}
	
	/**
	 * Subtracts time from this instance and returns the result.
	 * @param time must not be null; specifies which time values to subtract.
	 * @return the result of subtraction.
	 * @see #subtract(RelativeTime, AbsoluteTime)
	 */
	public AbsoluteTime subtract(RelativeTime time) {
		return subtract(time, null);
	}
	
	/**
	 * subtract(time, dest)
	 * Subtracts time from this instance.
	 * @param time must not be null; specifies which time values to subtract.
	 * @param dest is an instance into which this method puts the difference of fields of this instance and the operand; if null, then result is taken to be a newly allocated instance.
	 * @return dest that holds this instance minus time.
	 * @throws IllegalArgumentException if time is null or the clocks of this and time are different
	 */
	public AbsoluteTime subtract(RelativeTime time, AbsoluteTime dest) {
		
		if (time == null)
			throw new IllegalArgumentException("time is null");
		if (time.getClock() != getClock())
			throw new IllegalArgumentException("Clocks are different");
		
		tempMillis = curMilliTime;
		tempNanos = curNanosTime;
		
		_J9_safeSubtract(time.getMilliseconds(), time.getNanoseconds());
		
		// The result is an AbsoluteTime on this instance's clock; an existing dest is reused.
		if(dest==null)
			dest = new AbsoluteTime(tempMillis, tempNanos, getClock());
		else 
			dest._J9_set(tempMillis, tempNanos, getClock());
		
		return dest;
	
	}
	
	/**toString method.
	 * Returns a representation of the object in a string format.
	 * @return a string which represents to this object's value. 
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer("(");
		buffer.append(curMilliTime);
		buffer.append(" ms, ");
		buffer.append(curNanosTime);
		buffer.append(" ns)");
		
		return buffer.toString();
	}
	
	/**
	 * Allocates an AbsoluteTime in the memory area of context.
	 * @param context the object whose memory area is used
	 * @return the new instance
	 */
	static AbsoluteTime allocate(Object context) 
	{
		try {
			// Creates the instance reflectively in the memory area that holds context, so the
			// result lives with the object that asked for it.
			return (AbsoluteTime) MemoryArea.getMemoryArea(context).newInstance(AbsoluteTime.class);
		} catch (InstantiationException e) {
			// The checked reflection failures are rethrown unchecked, keeping the original as the
			// cause.
			throw (RuntimeException) new RuntimeException().initCause(e);
		} catch (IllegalAccessException e) {
			throw (RuntimeException) new RuntimeException().initCause(e);
		}
		
	}
	
	/**
	 * Nanoseconds left until this time is reached, measured on this instance's clock.
	 */
	long _J9_nanosToWait() 
	{
		
		if(clock == Clock.getRealtimeClock()) {
			// The realtime clock computes the remaining time directly from this instance.
			return J9RealtimeClock.getRemainingNanos(this);
		} else {
			// Other clocks turn the gap to their current time into a RelativeTime and let that
			// compute the wait.
			return subtract(clock.getTime())._J9_nanosToWait();
		}
		
	}
	
}
