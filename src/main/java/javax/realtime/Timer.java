package javax.realtime;

/**
 * A timer object is an {@link AsyncEvent} that fires at a given time.
 */
public abstract class Timer extends AsyncEvent {
	/** {@inheritDoc} */
	public void start() {
		// Starts enabled.
		start(false);
	}

	/**
	 * Start this timer instance only if it is not already active. The timer
	 * fires at the its start time computed relative to the time when this
	 * method is called. If the <code>startDisabled</code> parameter is set,
	 * the timer will be started in a disabled state.
	 * @param startDisabled When <code>true</code>, this indicates that the
	 *                      timer will be started in a disabled state.
	 *                      Otherwise the timer will be started enabled
	 * @throws IllegalStateException If called when the timer is already
	 *                               active or this timer has been destroyed
	 */
	public void start(boolean startDisabled) {
		synchronized (lock) {
			checkDestroyed();
			if (active) {
				throw new IllegalStateException("Timer is already active");
			}

			active = true;
			enabled = !startDisabled;
			hasBeenFired = false;
			// The fire time must be computed before queueing, because the queue orders timers by
			// it.
			computeFireTime();
			_J9_addToQueue();

			// A scoped creating area is entered once per timer lifetime, not once per start.
			// Destroy exits it again.
			if (!hasEnteredMemoryAreas) {
				MemoryArea m = from;
				if (m instanceof ScopedMemory) {
					((ScopedMemory)m).enterAllAreas();
				}
				hasEnteredMemoryAreas = true;
			}
		}
	}

	/** {@inheritDoc} */
	public boolean stop() {
		synchronized (lock) {
			checkDestroyed();
			// Stop disables even an inactive timer, which then returns false.
			enabled = false;
			if (!active) {
				return false;
			}

			_J9_removeFromQueue();
			active = false;
			return true;
		}
	}

	/** {@inheritDoc} */
	public void fire()
	{
		// Timers fire only from the timer thread through _J9_fireTimer.
		throw new UnsupportedOperationException();
	}

	/** {@inheritDoc} */
	public void bindTo(String happeningName) {
		throw new UnsupportedOperationException(
				"cannot call bindTo on a Timer object");
	}

	/** {@inheritDoc} */
	public void addHandler(AsyncEventHandler handler) {
		checkDestroyed();
		if (handler != null) {
			// This is recorded even when the list already holds the handler; the counters below
			// change only on a real addition.
			thisHandler = handler;
			if (handlerList.addHandler(handler)) {
				if (!handler.isDaemon()) {
					_J9_nonDaemonHandlerAdded();
				}
				if (handler.nonHeapHandler) {
					numNonHeapHandlers++;
				}
				// The handler counts have just changed, so the timer may belong on the other timer
				// queue.
				checkTimerQueue();
			}
		}
	}

	/** {@inheritDoc} */
	public void removeHandler(AsyncEventHandler handler) {
		checkDestroyed();
		if (handler != null) {
			if (handlerList.removeHandler(handler)) {
				if (!handler.isDaemon()) {
					_J9_nonDaemonHandlerRemoved();
				}
				if (handler.nonHeapHandler) {
					numNonHeapHandlers--;
				}
				checkTimerQueue();
			}
		}
	}

	/** {@inheritDoc} */
	public void setHandler(AsyncEventHandler handler) {
		checkDestroyed();
		// Both counters are reset only when the list actually held handlers.
		if (handlerList.removeAllHandlers()) {
			_J9_allNonDaemonHandlersRemoved();
			numNonHeapHandlers = 0;
		}
		if (handler != null) {
			addHandler(handler);
		}
	}

	/** {@inheritDoc} */
	public boolean handledBy(AsyncEventHandler h) {
		checkDestroyed();
		return super.handledBy(h);
	}

	/**
	 * Create a {@link ReleaseParameters} object that is appropriate for the
	 * implementation of this event fired by this timer. This method returns
	 * an {@link AperiodicParameters}.
	 * 
	 * @return A new {@link ReleaseParameters} object
	 * 
	 * @throws IllegalStateException
	 *             If this timer has been destroyed
	 */
	public ReleaseParameters createReleaseParameters() {
		checkDestroyed();
		return new AperiodicParameters();
	}

	/**
	 * Disable this timer.
	 * 
	 * @throws IllegalStateException
	 *             If this timer has been destroyed
	 */
	public void disable() {
		synchronized (lock) {
			checkDestroyed();
			enabled = false;
		}
	}

	/**
	 * Enable this timer.
	 * 
	 * @throws IllegalStateException
	 *             If this timer has been destroyed
	 */
	public void enable() {
		synchronized (lock) {
			checkDestroyed();
			// Enable is ignored on an inactive timer; start sets enabled itself.
			if (active) {
				enabled = true;
			}
		}
	}

	/**
	 * Terminate the timer and mark it as unusable. This removes all handlers
	 * and can only be called once.
	 */
	public void destroy() {
		synchronized (lock) {
			checkDestroyed();
			if (active) {
				active = false;
				_J9_removeFromQueue();
			}
			// This must run before destroyed is set, because setHandler calls checkDestroyed.
			setHandler(null);
			destroyed = true;
			// Blocks until no firing is in progress. An interrupt does not end the wait.
			while (firing > 0) {
				try {
					lock.wait();
				} catch (InterruptedException ie) {
					/* Keep waiting until no firing is in progress */
				}
			}
		}
		
		// The memory areas are exited outside the lock, after any firing has finished.
		if (hasEnteredMemoryAreas) {
			if (isFromScope) {
				((ScopedMemory)from).exitAllAreas();
			}

			hasEnteredMemoryAreas = false;
		}
	}

	/**
	 * Retrieve the {@link Clock} object used when creating this timer.
	 * 
	 * @return The Clock object used in the constructor.
	 * @throws IllegalStateException
	 *             If this timer has been destroyed
	 */
	public Clock getClock() {
		checkDestroyed();
		return clock;
	}

	/**
	 * Get the expected time when this timer will fire.
	 * @return An {@link AbsoluteTime} representing when this timer will fire
	 * 
	 * @throws IllegalStateException If this timer has been destroyed or is not active.
	 */
	public AbsoluteTime getFireTime() {
		checkDestroyed();
		if (!active) {
			throw new IllegalStateException("Timer is not active");
		}
		
		AbsoluteTime at = new AbsoluteTime();
		at._J9_set(fireTime, clock);
		return at;
	}

	/**
	 * Set an {@link AbsoluteTime} object to the computed fire time for this
	 * timer object (see {@link #start} and {@link #reschedule}).
	 * @param time An {@link AbsoluteTime} object to be set to the computed time.
	 * @return The parameter <code>time</code>
	 * 
	 * @throws IllegalStateException If this timer has been destroyed or is not active.
	 */
	public AbsoluteTime getFireTime(AbsoluteTime time) {
		checkDestroyed();
		if (!active) {
			throw new IllegalStateException("Timer has been destroyed or is not active");				
		}
		
		// A null argument is returned as null without error.
		if (time != null) {
			time._J9_set(fireTime, clock);
		}
		return time;
	}

	/**
	 * Determine if this timer is active and enabled.
	 * 
	 * @return <code>true</code> if and only if this timer is neither
	 *         destroyed, disabled, nor inactive
	 * @throws IllegalStateException
	 *             If this timer has been destroyed.
	 */
	public boolean isRunning() {
		checkDestroyed();
		return active && enabled;
	}

	/**
	 * Set the time when this timer is to fire. If the timer is active and
	 * has not fired yet, it is queued again with the new fire time. A
	 * <code>null</code> time is ignored.
	 * <p>
	 * The rules for the parameter are the same as for the constructors.
	 * @param start The new time when this timer is to fire
	 * @throws IllegalStateException
	 *             If this timer has been destroyed
	 */
	public void reschedule(HighResolutionTime start) {
		synchronized (lock) {
			checkDestroyed();
			// A null start is ignored here, while the constructor treats null as a relative zero.
			if (start == null) {
				return;
			}
			setStartTime(start);
			// Once the timer has fired, only the stored time changes; it is used by the next
			// start.
			if (active && !hasBeenFired) {
				_J9_removeFromQueue();
				computeFireTime();
				_J9_addToQueue();
			}
		}
	}
	
	boolean _J9_useDispatchLatency() {
	    return true;
	}
	
	/**
	 * Queue this timer in the internal timer queue of the timer thread.
	 */
	void _J9_addToQueue() {
		J9TimerThread.instance.addTimer(this);
	}

	/**
	 * Remove this timer from the internal timer queue of the timer thread.
	 * @return true if this timer was successfully deleted from the timer queue.
	 */
	boolean _J9_removeFromQueue() {
		return J9TimerThread.instance.removeTimer(this);
	}

	/**
	 * Stop the internal timer thread.
	 */
	static void stopTimerThread() {
		J9TimerThread.instance.stopTimerThread();
	}

	/**
	 * Fire the handlers if this timer is enabled, then mark this timer
	 * as inactive.
	 */
	void _J9_fireTimerInternal() {
		// A timer fires its handlers at most once per start. It becomes inactive even when
		// disabled, so a disabled timer passes its fire time silently.
		if (enabled) {
			handlerList.fireHandlers(this);
			enabled = false;
		}
		active = false;
	}

	/**
	 * Fire this timer if it is active and remember that it has been fired.
	 */
	void _J9_fireTimer() {
		synchronized (lock) {
			if (active) {
				// The handlers are fired while the lock is held.
				_J9_fireTimerInternal();
				hasBeenFired = true;
			}
		}
	}
	
	
    /**
     * Create a timer with the given start time, clock and handler. A
     * <code>null</code> clock means the realtime clock.
     */
	protected Timer(HighResolutionTime start, Clock clock,
			AsyncEventHandler handler) {
		if (clock == null) {
			this.clock = Clock.getRealtimeClock();
		} else {
			this.clock = clock;
		}
		lock = new Object();
		if (handler != null) {
			setHandler(handler);
		}
		setStartTime(start);
	}

	// The minimal timer, which locks on itself
	Timer() {
		clock = Clock.getRealtimeClock();
		// The minimal timer uses itself as the lock. Its start time is a relative zero, so it
		// fires as soon as it is started.
		lock = this;
		startTime = 0;
		relativeStartTime = true;
	}

	interface TimerReference {
		Timer getTimer();

		void removeReference();
	}

	/**
	 * A reference to a timer, allocated in a given memory area.
	 */
	static class Reference implements TimerReference {
		Timer timer;
		
		public Timer getTimer()
		{
			return timer;
		}
		
		public void removeReference() {}
	}

	// Package-private state
	final Object lock; 
	Clock clock;
	boolean active, enabled, destroyed, hasBeenFired;
	boolean hasEnteredMemoryAreas;
	private long startTime;
	long fireTime;
	boolean relativeStartTime;
	int firing;
	// How many non-daemon handlers are associated with this timer.
	int numNonDaemonHandlers;
	// How many non-heap handlers are associated with this timer.
	int numNonHeapHandlers;

	// The timer list node reference
	TimerReference prevInTimerQueue;
	TimerReference nextInTimerQueue;
	// The timer thread status
	J9TimerThread.TimerThreadStatus timerThreadStatus;

	/* ------------------------------------------------------------------- *
	 *  J9 SPECIFIC PRIVATE METHODS AND FIELDS
	 * ------------------------------------------------------------------- */
	
	boolean isFromImmortal = from == ImmortalMemory.instance();
	boolean isFromHeap = from == HeapMemory.instance();
	boolean isFromScope = from instanceof ScopedMemory;

	private void setHasNonDaemonHandlers(boolean hasNonDaemonHandlers) {
		J9TimerThread.instance.
			setHasNonDaemonHandlers(this, hasNonDaemonHandlers);
	}

	private void _J9_nonDaemonHandlerAdded() {
		synchronized (lock) {
			numNonDaemonHandlers++;
			// The timer thread is told only on the 0 to 1 and 1 to 0 transitions.
			if (numNonDaemonHandlers == 1) {
				setHasNonDaemonHandlers(true);
			}
		}
	}

	private void _J9_nonDaemonHandlerRemoved() {
		synchronized (lock) {
			numNonDaemonHandlers--;
			if (numNonDaemonHandlers == 0) {
				setHasNonDaemonHandlers(false);
			}
		}
	}

	private void _J9_allNonDaemonHandlersRemoved() {
		synchronized (lock) {
			numNonDaemonHandlers = 0;
			setHasNonDaemonHandlers(false);
		}
	}

	HighResolutionTime _J9_getStartTime() {
		HighResolutionTime time;
		long totalNanos;
		// An active timer reports its absolute fire time. An inactive one reports the stored start
		// time in its original relative or absolute form.
		if (active) {
			totalNanos = fireTime;
			time = new AbsoluteTime();
		} else {
			totalNanos = startTime;
			if (relativeStartTime) {
				time = new RelativeTime();
			} else {
				time = new AbsoluteTime();
			}
		}
		time._J9_set(totalNanos, clock);
		return time;
	}

	/**
	 * If this timer is allowed to be processed on an internal non heap
	 * timer thread
	 * 
	 * @return True is this timer can use a non-heap timer queue.
	 */
	boolean _J9_canUseNoHeapTimerQueue() {
		return !isFromHeap &&
			MemoryArea.getMemoryArea(from) !=
			HeapMemory.instance();
	}

	/**
	 * Compute the fire time using the current system time.
	 */
	private void computeFireTime() {
		// For example, with now = 1_000_000_000 ns and a relative start of 5_000_000, fireTime =
		// 1_005_000_000. A relative zero or an absolute time in the past fires at now.
		fireTime = J9RealtimeClock.getCurrentTimeNanos();
		// Compute when the timer starts
		if (relativeStartTime) {
			if (startTime > 0) {
				fireTime = HighResolutionTime.addNanoTime(fireTime, startTime);
			}
		} else if (startTime > fireTime) {
			fireTime = startTime;
		}
	}

	boolean isPeriodicThreadTimer() {
		return false;
	}

	void setStartTime(HighResolutionTime start) {
		if (start == null) {
			startTime = 0;
			relativeStartTime = true;
		} else {
			// A RelativeTime must be non-negative. An absolute time may lie in the past, because
			// computeFireTime clamps it to now.
			startTime = start._J9_convertToNanos();
			if (start instanceof RelativeTime) {
				relativeStartTime = true;
				if (startTime < 0) {
					throw new IllegalArgumentException(
							"time is a negative RelativeTime");
				}
			} else {
				relativeStartTime = false;
			}
		}
	}

	private void checkTimerQueue() {
		// Check if the timer still needs to be on the right timer thread
		boolean onWrongTimerThread = false;
		// This only applies while the timer is queued (status non-null).
		if (timerThreadStatus != null && _J9_canUseNoHeapTimerQueue()) {
			// When every handler is non-heap, the timer belongs on the no-heap timer thread;
			// otherwise it belongs on the heap thread.
			if (getNumberOfHandlers() == numNonHeapHandlers) {
				onWrongTimerThread = !timerThreadStatus.isNoHeapTimer;
			} else {
				onWrongTimerThread = timerThreadStatus.isNoHeapTimer;
			}
			if (onWrongTimerThread) {
				J9TimerThread.instance.removeTimer(this);
				// The timer is moved by removing it and adding it again, so addTimer picks the
				// queue from the current handlers.
				J9TimerThread.instance.addTimer(this);
			}
		}
	}
	
	void checkDestroyed() {
		if (destroyed) {
			throw new IllegalStateException("Timer has been destroyed");
		}
	}

	private TimerReference selfReference;

	TimerReference getTimerReference(MemoryArea ma) {
		// Check the most likely first
		if (selfReference != null) {
			// The cached reference is reused only when it lives in the requested area.
			if (ma == MemoryArea.getMemoryArea(selfReference)) {
				return selfReference;
			}
		}
		MemoryArea outer = MemoryArea.getMemoryArea(this);
		J9WrappedReference wrapped =
			J9WrappedReference.getWrappedReference(ma,this,outer);
		TimerReference ref;
		if (wrapped == null) {
			try {
				int priority = -1;
				if (ma == HeapMemory.instance()) {
					// When allocating in heap memory, the restore priority is read before
					// newInstance and applied to the current thread afterwards.
					priority = PriorityScheduler.getRestorePriority();
				}
				Reference newRef =
						(Reference) ma
								.newInstance(Reference.class);
				if (priority > 0) {
					Thread.currentThread().setPriority(priority);
				}
				newRef.timer = this;
				ref = newRef;
			} catch (InstantiationException ie) {
				throw (RuntimeException) new RuntimeException().initCause(ie);
			} catch (IllegalAccessException ie) {
				throw (RuntimeException) new RuntimeException().initCause(ie);
			}
		} else {
			if (wrapped.isCached()) {
				return wrapped;
			}
			ref = wrapped;
		}
		// The reference is cached only when this timer's own area may hold a reference into ma.
		if (J9WrappedReference.canReference(outer, ma)) {
			selfReference = ref;
		}
		return ref;
	}

}
