package javax.realtime;

/*
 * J9 Specific Class
 */
/**
 * A timer that fires events to control the release of the bound
 * Thread and possibly manage a deadline miss.
*/
final class J9PeriodicThreadTimer extends Timer {
	private RealtimeThread thread;
	/**
	 * Absolute times in nanoseconds. nextDeadline is -1 when the release parameters give no usable
	 * deadline.
	 */
	long nextRelease;          // in nanoseconds
	long nextDeadline;
	private AsyncEventHandler missHandler;
	private boolean missHandlerCompatibleWithNoHeapTimerQueue;
	/**
	 * Both flags are true when release and deadline coincide. Both are false for the immediate
	 * wake-up queued by updateTimesAtRelease.
	 */
	private boolean nextFireIsRelease;
	private boolean nextFireIsDeadline;

	/**
	 * Constructor.
	 */
	public J9PeriodicThreadTimer() {
	}

	/**
	 * Initialize the timer with an associated thread.
	 */
	void initialize(RealtimeThread thread) {
		this.thread = thread;
	}

	/**
	 * Is this a periodic thread timer
	 */
	boolean isPeriodicThreadTimer()
	{
		return true;
	}

	/**
	 * Allocate an instance.
	 * 
	 * @param thread
	 *           The associated thread.
	 */
	static J9PeriodicThreadTimer allocate( RealtimeThread thread )
	{
		try {
				J9PeriodicThreadTimer r = (J9PeriodicThreadTimer) MemoryArea.getMemoryArea(thread).newInstance(J9PeriodicThreadTimer.class);
				r.initialize(thread);
				return r;
		} catch (InstantiationException e) {
				throw ((RuntimeException) new RuntimeException().initCause(e));
		} catch (IllegalAccessException e) {
				throw ((RuntimeException) new RuntimeException().initCause(e));
		}
	}

	/**
	 * Passing queue as true leaves the timer disabled. A positive effectiveStart delays the first
	 * release: an absolute start is used as is, a relative one is added to now, and an absolute
	 * start already past releases at once.
	 */
	public void start(boolean queue) {
		active = true;
		enabled = !queue;
		PeriodicParameters release = (PeriodicParameters) thread.getReleaseParameters();
		long startTime; // in nanoseconds
		long effectiveStart = release.effectiveStart;
		boolean delayedStart = effectiveStart > 0;
		if (delayedStart) {
			if (release.start instanceof AbsoluteTime) {
				startTime = J9RealtimeClock.getCurrentTimeNanos();
				delayedStart = effectiveStart > startTime; // still delayed after capturing time ?
				if (delayedStart) {
					startTime = effectiveStart;
				}
			} else {
				startTime = J9RealtimeClock.getFutureTimeNanos(effectiveStart);
			}
		} else {
			startTime = J9RealtimeClock.getCurrentTimeNanos();
		}
		nextRelease = startTime;
		// Returns false when updateTimesAtRelease has already queued a wake-up itself.
		if (updateTimesAtRelease(release)) {
			// enqueue the event
			setNextEvent();
		}
		// Blocks the caller until the first release time.
		if (delayedStart) {
			// wait until the start time
			HighResolutionTime.sleepOrWaitUntil(startTime, false, this);
		}
	}

	/*
	 * An event is to be delivered to the given thread.
	 * If the thread is not descheduled as a result of a deadline miss and is
	 * blocked waiting for a release event, release the thread.
	 * If the thread may miss its deadline and there is a handler, fire it.
	 */
	void _J9_fireTimerInternal() {
		// Ignores firings for a dead thread or for a thread that has moved to another timer.
		if (!thread.isAlive() || thread.timer != this) {
			return;
		}

		ReleaseParameters rp = thread.getReleaseParameters();
		// The parameters are no longer periodic, so the timer is detached and nothing is requeued.
		if (rp == null || !rp.isPeriodicParameters()) {
			// cancel the timer
			thread.timer = null;
			return;
		}

		PeriodicParameters release = (PeriodicParameters) rp;

		// Neither flag is set only for the immediate wake-up. The miss handler is cached here and
		// the real event is queued, unless the thread is descheduled.
		if (!(nextFireIsDeadline || nextFireIsRelease))
		{
			cacheMissHandler(release);
			if (thread.descheduled == false) {
				setNextEvent();
			}

			return;
		}

		// No further event is queued while the thread waits for its release.
		if ( thread.blockedForReleaseEvent ) {
			return;
		}

		if (nextFireIsDeadline) {
			if (missHandler != null) {
				// Adds the missCount earlier misses to the handler's pending fire count before
				// scheduling it, then resets the count. Without a handler, misses only accumulate.
				thread.descheduled = true;
				for(int i=0; i<thread.missCount; i++)	// add missCount to pendingFireCount of the handler
					missHandler.getAndIncrementPendingFireCount();
				Scheduler scheduler = missHandler.getScheduler();
				if (scheduler instanceof PriorityScheduler) {
					PriorityScheduler.schedule(missHandler);
				} else {
					scheduler.fireSchedulable(missHandler);
				}
				thread.missCount = 0;
			} else {
				thread.missCount++;
			}
		}

		if (nextFireIsRelease) {
			releaseThread();
		} else {
			// The deadline fired before the release, so the release comes next.
			nextFireIsRelease = true;
			nextFireIsDeadline = false;
			setNextEvent();
		}
	}

	/* Timer will be fired in _J9_fireTimerInternal. */
	boolean _J9_useDispatchLatency() {
		return false;
	}

	/**
	 * A heap-allocated miss handler forces use of a heap timer queue.
	 */
	boolean _J9_canUseNoHeapTimerQueue() {
		return super._J9_canUseNoHeapTimerQueue() && missHandlerCompatibleWithNoHeapTimerQueue;
	}

	/*
	 * Update the next release and deadline time to the following.
	 * Returns whether setNextEvent still needs to be called.
	 */
	private boolean updateTimesAtRelease(PeriodicParameters param) {
		// Advances from the current release. For example, release 1,000, period 500 and deadline
		// 300 give a next release of 1,500 and a deadline of 1,300.
		boolean delayed = true;
		long time = nextRelease;
		nextRelease = HighResolutionTime.addNanoTime(nextRelease, param.effectivePeriod);
		// A negative deadline, or a sum below the release time, means there is no deadline, and
		// only release events are queued.
		if (param.effectiveDeadline < 0 || (nextDeadline = HighResolutionTime.addNanoTime(time, param.effectiveDeadline)) < time) {
			nextDeadline = -1;
			missHandler = null;
			missHandlerCompatibleWithNoHeapTimerQueue = true;
			nextFireIsRelease = true;
			nextFireIsDeadline = false;
		} else {
			if(param.missHandlerAllocatedInHeap && Thread.currentThread() instanceof NoHeapRealtimeThread) {
				// no-heap timer queues cannot handle a miss
				// handler allocated in heap memory so use a
				// heap timer queue
				fireTime = J9RealtimeClock.getCurrentTimeNanos(); // wake up immediately
				missHandlerCompatibleWithNoHeapTimerQueue = false;
				nextFireIsRelease = false;
				nextFireIsDeadline = false;
				// Queued with no event flags set, so the caller must not queue again.
				_J9_addToQueue();
				delayed = false; 
			} else {
				cacheMissHandler(param);
			}
		}
		
		return delayed;
	}
	
		/* Set the next event. */
	private void setNextEvent() {
		fireTime = nextFireIsRelease ? nextRelease : nextDeadline;
		_J9_addToQueue();
	}

	/*
	 * Set up the next event to either release or deadline.
	 * All times are in nanoseconds.
	 */
	private void cacheMissHandler(PeriodicParameters param) {
		missHandler = param.getDeadlineMissHandler();
		if (missHandler == null) {
			missHandlerCompatibleWithNoHeapTimerQueue = true;
		} else {
			missHandlerCompatibleWithNoHeapTimerQueue = missHandler.nonHeapHandler;
		}
		// Equal times set both flags, so one firing handles both the deadline and the release.
		nextFireIsRelease = nextRelease <= nextDeadline;
		nextFireIsDeadline = nextRelease >= nextDeadline;
	}

	/*
	 * An event is to be delivered to the given thread.
	 * If the thread is not descheduled as a result of a deadline miss and is
	 * blocked waiting for a release event, release the thread.
	 */
	public void releaseThread() {
		// A descheduled thread gets no release, but its times still advance by one period.
		PeriodicParameters pparam = (PeriodicParameters) thread.getReleaseParameters();

		if (thread.descheduled == false) {
			synchronized (thread.timer.lock) {
				thread.blockedForReleaseEvent = false;
				thread.pendingReleases++; // counted even if the thread is not blocked
			}
			RealtimeThread.costMonitoringRelease(thread);
			// schedule for next iteration.
			if (updateTimesAtRelease(pparam)) {
				setNextEvent();
			}
		} else {
			updateTimesAtRelease(pparam);
		}
	}

	/**
	 * You cannot add a handler to a periodic timer.
	 * @throws IllegalAssignmentError
	 * Always.
	 */
	public void addHandler(AsyncEventHandler handler) {
		throw new IllegalAssignmentError();
	}

	/**
	 * A periodic thread timer cannot be bound to a happening.
	 */
	public void bindTo(String happening) {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * You cannot set a handler on a periodic timer.
	 * @param handler Must be null to avoid exception.
	 * @throws IllegalAssignmentError
	 * If the handler is not null.
	 * 
	 */
	public void setHandler(AsyncEventHandler handler) {
		// should only let you set it to null
		if (handler != null) {
			throw new IllegalAssignmentError();
		}
	}

}
