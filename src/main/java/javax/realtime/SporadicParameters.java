package javax.realtime;

public class SporadicParameters extends AperiodicParameters
{
	public final static String mitViolationExcept = "EXCEPT";
	public final static String mitViolationIgnore = "IGNORE";
	public final static String mitViolationReplace = "REPLACE";
	public final static String mitViolationSave = "SAVE";

	private RelativeTime minInterarrival;

	private long effectiveMinInterarrival;
	private String mitViolationBehavior;

	private long nextExpectedArrivalTime;
	private long nextAllowedExecutionTime;
	private Object lock = new Object() ;

public SporadicParameters(RelativeTime minInterarrival)
{
	this(minInterarrival, null, null, null, null);
}

public SporadicParameters(
		RelativeTime minInterarrival,
		RelativeTime cost,
		RelativeTime deadline,
		AsyncEventHandler coh,
		AsyncEventHandler dmh)
{
	super(cost, deadline, coh, dmh, true);
	setMinimumInterarrival(minInterarrival);
	// The default behavior is SAVE.
	mitViolationBehavior = mitViolationSave; // Default
	// Must come after setMinimumInterarrival, because a null deadline falls back to a copy of the
	// minimum interarrival time.
	setDeadline(deadline);
}

boolean isFeasibleReleaseParameters()
{
	return true;
}

void cloneTimeValues() {
	super.cloneTimeValues();
	
	if (this.minInterarrival != null) {
		this.minInterarrival = (RelativeTime)this.minInterarrival.clone();
	}
}


/**
 * This will cause java.lang.IllegalArgumentException to be thrown if mitViolationBehavior
 * argument is not one of: mitViolationExcept, mitViolationIgnore, mitViolationSave, 
 * or mitViolationReplace.
 * 
 * mitViolationSave is the default.
 * 
 * @throws java.lang.IllegalArgumentException. (see above)
 */
public void setMitViolationBehavior(String behavior)
{
	// Compared by reference, so only these constant instances, or equal string literals, are
	// accepted. An equal string built at run time is rejected.
	if (behavior == mitViolationExcept
			|| behavior == mitViolationIgnore
			|| behavior == mitViolationReplace
			|| behavior == mitViolationSave)
		mitViolationBehavior = behavior;
	else
		throw new IllegalArgumentException("Unsupported MIT violation behavior");
}
/*
 * Return the [state] of MIT Violation Behavior
 * @see javax.realtime.SporadicParameters#setMitViolationBehavior(java.lang.String)
 */
public String getMitViolationBehavior()
{
	return mitViolationBehavior;	 
}
/**
 * Sets the minimum interarrival time, cost and deadline if the default
 * scheduler reports the system as feasible.
 * Returns true if the values were set, and false otherwise.
 */
public boolean setIfFeasible(RelativeTime interArrival, RelativeTime cost,
		RelativeTime deadline)
{
	boolean isFeasible =
		Scheduler.getDefaultScheduler().isFeasible();
	if (isFeasible) {
		// The interarrival time is set first, so a null deadline defaults to the new value rather
		// than the old one.
		setMinimumInterarrival(interArrival);
		setCost(cost);
		setDeadline(deadline);
	} 
	return isFeasible;
}
public RelativeTime getMinimumInterarrival()
{
	return minInterarrival;
}
/**
 * @throws IllegalArgumentException if minimum is null or not greater than zero
 */
public void setMinimumInterarrival(RelativeTime interArrival)
{
	// Zero and negative intervals are rejected, as well as null.
	if (interArrival == null || interArrival._J9_compareToZero() <= 0)
		throw new IllegalArgumentException("minimum is null or not greater than zero");
	else {
		minInterarrival = interArrival;
		// Cached in nanoseconds for the arrival and release time checks below.
		effectiveMinInterarrival = interArrival._J9_convertToNanos();
	}
}

RelativeTime _J9_getDefaultDeadline()
{
	// default deadline == "minInterarrival",
	// thus we return a copy of minInterarrival and set effectiveDeadline appropriately
	effectiveDeadline = effectiveMinInterarrival;
	// Returns a separate object, so the deadline and minInterarrival never share one instance. For
	// example, a 10 ms interarrival gives a 10 ms deadline and effectiveDeadline 10000000.
	RelativeTime temp = RelativeTime.allocate(this);
	temp._J9_set(minInterarrival);
	return temp;
}

boolean isSporadicParametersSaveMode()
{
	if (mitViolationSave.equals(mitViolationBehavior))
		return true;
	else
		return false;
}
void handlePreRelease() 
{
	// In SAVE mode an early arrival is not rejected. Its release is delayed instead, until one
	// interarrival time has passed since the previous release.
	if (mitViolationBehavior == mitViolationSave) {
		AbsoluteTime now = Clock.getRealtimeClock().getTime();
		
		// Releases are serialized on this lock. A second release waits here while the first one
		// sleeps.
		synchronized ( lock)
		{
			if (nextAllowedExecutionTime > now._J9_convertToNanos())
				HighResolutionTime.sleepOrWaitUntil
					(nextAllowedExecutionTime, false, this);
			// Measured from when the release actually goes ahead, after any wait.
			nextAllowedExecutionTime =
				J9RealtimeClock.getFutureTimeNanos(effectiveMinInterarrival);
		}
	}
}

boolean _J9_processArrival(AsyncEventHandler server)
{
	// Only one exception reaches the application: an ArrivalTimeQueueOverflowException
	// from the superclass is held back so the MIT handling below still runs, and a
	// MITViolationException takes precedence over it.
	ArrivalTimeQueueOverflowException aqove = null;

	try
	{
		if (!super._J9_processArrival(server))
			return false;
	}
	catch(ArrivalTimeQueueOverflowException e)
	{
		aqove = e;
	}

	// else process it
	AbsoluteTime now = Clock.getRealtimeClock().getTime();
	// Outside SAVE mode, an arrival sooner than one interarrival time after the last accepted
	// arrival counts as a violation.
	if (mitViolationBehavior != mitViolationSave && nextExpectedArrivalTime > now._J9_convertToNanos()) {
		// EXCEPT throws even when a queue overflow is pending, so this exception takes precedence.
		if (mitViolationBehavior == mitViolationExcept)
			throw new MITViolationException();
		if (null != aqove) {
			throw aqove;
		}
		
		// REPLACE drops a timer still pending in the server's queue, so this arrival takes its
		// place.
		if (mitViolationBehavior == mitViolationReplace) {
			// remove the pending (if found) already queued timer from the queue
			// and make this arrival a new event for the implicit releaser
			J9ServerThread serverThread = server.associatedServerThread;
			if (server.getPendingFireCount() > 0 && serverThread != null &&
				serverThread.thread.timer != null && serverThread.thread.timer._J9_removeFromQueue())
				serverThread.thread._J9_setAperiodicThreadDeadline();
		}
				
		// The violating arrival is not accepted, and nextExpectedArrivalTime is left unchanged.
		return false;
	}

	if (null != aqove) {
		throw aqove;
	}

	// Only accepted arrivals move the window, to now plus the minimum interarrival time.
	nextExpectedArrivalTime =
		J9RealtimeClock.getFutureTimeNanos(effectiveMinInterarrival);
	return true;
}
}
