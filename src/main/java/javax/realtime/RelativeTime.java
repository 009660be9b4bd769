/*
 * Holds a relative time span as milliseconds plus nanoseconds, tied to an optional Clock, and
 * builds new times from it. Arithmetic loads this time into the scratch fields tempMillis and
 * tempNanos, then calls _J9_safeAdd or _J9_safeSubtract, and then reads the result back from those
 * same fields. That load, combine and read order is required. Each operation can write into a
 * caller-supplied dest or allocate a fresh object. Conversion to an absolute time adds the clock's
 * current reading.
 */
package javax.realtime;

public class RelativeTime extends HighResolutionTime {
  
public RelativeTime()
{
	this(0,0,null);
}

public RelativeTime(Clock clock)
{
	this(0,0,clock);
}

public RelativeTime(long millis, int nanos)
{
	this(millis, nanos, null);
}

public RelativeTime(long millis, int nanos, Clock clock)
{
	_J9_set(millis, nanos, clock);
}

public RelativeTime(RelativeTime time)
{
	if (time==null)
		throw new IllegalArgumentException("time is null");
	
	// The clock is copied as is, so a null clock on the source stays null, unlike the two-argument
	// copy constructor.
	this.clock = time.getClock();

	this.curMilliTime = time.getMilliseconds();
	this.curNanosTime = time.getNanoseconds();
}

public RelativeTime(RelativeTime time, Clock clock) 
{
	if (time == null)
		throw new IllegalArgumentException("Null time");

	// A null clock falls back to the realtime clock.
	if (clock == null)
		clock = Clock.getRealtimeClock();

	this.clock = clock;
	this.curMilliTime = time.getMilliseconds();
	this.curNanosTime = time.getNanoseconds();
} 

public AbsoluteTime absolute(Clock clock)
{
	return absolute(clock, null);
}

public AbsoluteTime absolute(Clock clock, AbsoluteTime dest)
{
	if (clock == null)
		clock = Clock.getRealtimeClock();

	tempMillis = getMilliseconds();
	tempNanos = getNanoseconds();

	long clockMillis;
	int clockNanos;
	
	// For the realtime clock, the native nanosecond counter is read directly instead of through
	// getTime().
	if (clock == Clock.getRealtimeClock()) {
		long time = J9RealtimeClock.getCurrentTimeNanos();
		// The nanosecond count is split into whole milliseconds and leftover nanoseconds. For
		// example, 2500000 ns gives 2 ms and 500000 ns.
		clockNanos = (int) (time % 1000000);
		clockMillis = time / 1000000;
	} else {
		AbsoluteTime clockTime = clock.getTime();
		clockMillis = clockTime.getMilliseconds();
		clockNanos = clockTime.getNanoseconds();
	}

	// The clock's current time is added to this span already held in tempMillis and tempNanos, so
	// the result is a point that lies this span in the future.
	_J9_safeAdd(clockMillis, clockNanos); // Add the clock's current time

	if (dest == null)
		dest = new AbsoluteTime(tempMillis, tempNanos, clock);
	else
		dest._J9_set(tempMillis, tempNanos, clock);
	
	return dest;
}

public RelativeTime relative(Clock clock)
{
	return relative(clock, null);
}

public RelativeTime relative(Clock clock, RelativeTime dest)
{
	if ( dest == null )
		dest = new RelativeTime(this, clock);
	else
		dest._J9_set( getMilliseconds(), getNanoseconds(), clock );
		
	return dest;
}

public RelativeTime add(long millis, int nanos)
{
	return add(millis, nanos, null);
}

public RelativeTime add(long millis, int nanos, RelativeTime dest)
{
	tempMillis = getMilliseconds();
	tempNanos = getNanoseconds();
	_J9_safeAdd(millis, nanos);

	if ( dest == null )
		dest = new RelativeTime( tempMillis, tempNanos, getClock() );
	else
		dest._J9_set(tempMillis, tempNanos, getClock());
	
	return dest;
}

public RelativeTime add(RelativeTime time)
{
	return add(time, null);
}

public RelativeTime add(RelativeTime time, RelativeTime dest)
{
	if (time == null)
		throw new IllegalArgumentException();

	// Both times must share the same Clock object; it is compared by reference.
	if (time.getClock() != getClock())
		throw new IllegalArgumentException();

	return add(time.getMilliseconds(), time.getNanoseconds(), dest);
}

public RelativeTime subtract(RelativeTime time)
{
	return subtract(time, null );
}

public RelativeTime subtract(RelativeTime time, RelativeTime dest)
{
	if (time == null)
		throw new IllegalArgumentException();

	if (time.getClock() != getClock())
		throw new IllegalArgumentException();
		
	// The fields are read directly here, where add reads them through the getters.
	tempMillis = curMilliTime;
	tempNanos = curNanosTime;
	_J9_safeSubtract(time.getMilliseconds(), time.getNanoseconds());

	if ( dest == null )
			dest = new RelativeTime( tempMillis, tempNanos, getClock() );
	else
		dest._J9_set(tempMillis, tempNanos, getClock());

	return dest;
}

public String toString() 
{
	StringBuffer sb = new StringBuffer("(");
	sb.append(curMilliTime);
	sb.append(" ms, ");
	sb.append(curNanosTime);
	sb.append(" ns)");
	return sb.toString();
}

public void addInterarrivalTo(AbsoluteTime time)
{
	if (time == null)
		throw new IllegalArgumentException("Argument value is null");

	// The argument is also the destination, so the AbsoluteTime passed in is moved forward in
	// place.
	time.add(getMilliseconds(), getNanoseconds(), time);
}

public RelativeTime getInterarrivalTime()
{
	return relative(getClock());
}

public RelativeTime getInterarrivalTime(RelativeTime dest)
{
	return relative(getClock(), dest);
}

static RelativeTime allocate(Object scope)
{
	try {
		// The instance is created in the memory area that holds scope. The checked reflection
		// failures are rethrown unchecked, with the original exception as the cause.
		return (RelativeTime) MemoryArea
			.getMemoryArea(scope).newInstance(RelativeTime.class);
	} 
	catch ( InstantiationException e ) {
		throw (RuntimeException)
			(new RuntimeException()).initCause(e);
	}	
	catch ( IllegalAccessException e ) {
		throw (RuntimeException)
			(new RuntimeException()).initCause(e);
	}
}

/**
 * A millisecond value of Long.MAX_VALUE marks the largest possible span.
 */
boolean _J9_isMax()
{
	return (curMilliTime == Long.MAX_VALUE);
}

long _J9_nanosToWait()
{
	return _J9_convertToNanos();
}

}
