package javax.realtime;

/***
 * For one-shot activity
 */
public class AperiodicParameters extends ReleaseParameters {

	/***
	 * The constant identifying the queue overflow behavior where the new arrival is still released.
	 */
	public static final String arrivalTimeQueueOverflowSave = "SAVE";
	
	/***
	 * The constant identifying the queue overflow behavior where the new arrival is ignored.
	 */
	public static final String arrivalTimeQueueOverflowIgnore = "IGNORE";
	
	/***
	 * The constant identifying the queue overflow behavior where the new arrival replaces the
	 * pending one.
	 */
	public static final String arrivalTimeQueueOverflowReplace = "REPLACE";
	
	/***
	 * The constant identifying the queue overflow behavior where the queue overflow is reported
	 * as an ArrivalTimeQueueOverflowException.
	 */
	public static final String arrivalTimeQueueOverflowExcept = "EXCEPT";
	
	
	/** 
	 * The behavior that is followed if the arrival time queue overflows.
	 */
	private String arrivalTimeQueueOverflowBehavior;
	
	/***
	 * The initial length of the arrival time queue.
	 */
	private int initialQueueLength;
	
	/**
	 * With 0, the fireCount check in _J9_processArrival treats every arrival as overflow once
	 * fireCount is at least 0.
	 */
	private static final int DEFAULT_INITIAL_QUEUE_LENGTH = 0;
	
	
	
	/**
	 * Creates an AperiodicParameters object with null cost, deadline and handlers.
	 */
	public AperiodicParameters() {
		this(null, null, null, null);
	}
	
	public AperiodicParameters(RelativeTime cost, RelativeTime deadline, AsyncEventHandler overrunHandler, AsyncEventHandler missHandler) {
		this(cost, deadline, overrunHandler, missHandler, false);
	}

	// When skipSetDeadline is true, the deadline is not set here
	AperiodicParameters(RelativeTime cost, RelativeTime deadline, AsyncEventHandler overrunHandler, AsyncEventHandler missHandler, boolean skipSetDeadline) {
		super(cost, deadline, overrunHandler, missHandler);
		// With skipSetDeadline set, the deadline is only passed to the superclass constructor and
		// setDeadline is skipped.
		if(!skipSetDeadline)
			setDeadline(deadline);
		
		// New instances release arrivals even past the queue length until another behavior is
		// chosen.
		arrivalTimeQueueOverflowBehavior = arrivalTimeQueueOverflowSave;
		initialQueueLength = DEFAULT_INITIAL_QUEUE_LENGTH;
		
	}
	
	/**
	 * Aperiodic release never counts as feasible.
	 */
	boolean isFeasibleReleaseParameters() {
		return false;
	}
	
	/***
	 * The queue overflow behavior specifies the application behavior when the event occurs after the
	 * initial queue length is reached.
	 * @return returns this behavior
	 */
	public String getArrivalTimeQueueOverflowBehavior() {
		return arrivalTimeQueueOverflowBehavior;
	}
	
	/***
	 * @return returns the initial length of the queue.
	 */
	public int getInitialArrivalTimeQueueLength() {
		return initialQueueLength;
	}
	
	public void setArrivalTimeQueueOverflowBehavior(String behavior) {
		
		// Strings are compared by reference, so only the public constants pass; an equal but
		// distinct String instance is rejected.
		if(behavior == arrivalTimeQueueOverflowSave ||
				behavior == arrivalTimeQueueOverflowIgnore ||
				behavior == arrivalTimeQueueOverflowReplace ||
				behavior == arrivalTimeQueueOverflowExcept) {
			arrivalTimeQueueOverflowBehavior = behavior;
		} else
			throw new IllegalArgumentException("Unsupported behavior");
	}
	
	public void setInitialArrivalTimeQueueLength(int elements) {
		// Zero is accepted; only negative lengths are refused.
		if(elements < 0)
			throw new IllegalArgumentException("Initial number of elements is negative");
		initialQueueLength = elements;
	}
	
	static AperiodicParameters allocate(Object context) {
		try {
			return (AperiodicParameters) MemoryArea.getMemoryArea(context).newInstance(AperiodicParameters.class);
		} catch (InstantiationException e) {
			throw (RuntimeException) new RuntimeException().initCause(e);
		} catch (IllegalAccessException e) {
			throw (RuntimeException) new RuntimeException().initCause(e);
		}
	}
	
	/**
	 * Returns the default deadline for aperiodic release, Long.MAX_VALUE milliseconds,
	 * and marks the effective deadline as unset.
	 * @return the default deadline
	 */
	RelativeTime _J9_getDefaultDeadline() {
		// -1 marks the effective deadline as not yet set.
		this.effectiveDeadline = -1;
		RelativeTime relTime = RelativeTime.allocate(this);
		// The largest millisecond value with a full 999999 nanoseconds, so the default deadline is
		// never reached in practice.
		relTime.set(Long.MAX_VALUE, 999999);
		return relTime;
	}
	
	/**
	 * Returns true when the arrival is within initialQueueLength or the behavior is SAVE, and
	 * false for IGNORE and REPLACE; EXCEPT throws.
	 */
	boolean _J9_processArrival(AsyncEventHandler handler) {
		
		J9ServerThread associatedServerThread;
		
		if(handler.fireCount >= initialQueueLength) {
			if(arrivalTimeQueueOverflowBehavior == arrivalTimeQueueOverflowExcept) {
				throw new ArrivalTimeQueueOverflowException();
			} else if (arrivalTimeQueueOverflowBehavior == arrivalTimeQueueOverflowSave) {
				return true;
			} else if (arrivalTimeQueueOverflowBehavior == arrivalTimeQueueOverflowReplace) {
				associatedServerThread = handler.associatedServerThread;
				// REPLACE only acts when a fire is still pending and a server thread is attached.
				if(handler.getPendingFireCount() > 0 && associatedServerThread != null) {
					if(associatedServerThread.thread.timer != null) {
						//If the timer was still queued, reset the aperiodic thread's deadline
						if(associatedServerThread.thread.timer._J9_removeFromQueue()) {
							// The aperiodic thread's deadline is reset only when the timer was
							// actually taken off the queue.
							associatedServerThread.thread._J9_setAperiodicThreadDeadline();
						}
					}
					//If the timer has already been removed from the queue, then don't change the relative deadline
				}
			}
			return false;
		}
		
		return true;
	}

}
