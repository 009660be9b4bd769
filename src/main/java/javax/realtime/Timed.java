package javax.realtime;

/**
 * A class for handling a timed interval for an
 * {@link AsynchronouslyInterruptedException} (AIE). This class allows the user,
 * after having created a <code>Timed</code> object with a timeout time,
 * passing an {@link Interruptible} object to the <code>doInterruptible</code>
 * method. The run method of the approved <code>Interruptible</code> will be run
 * and, if a timeout occurs, the <code>interrupt</code> method of the
 * <code>Interruptible</code> object will be run.
 */
public class Timed extends AsynchronouslyInterruptedException {
	/**
	 * Created once in the constructor and reused by every doInterruptible call; only the fire time
	 * changes between calls.
	 */
	private J9TimedAieHandler timerAEH;
	private OneShotTimer timer;
	private HighResolutionTime time;

	/**
	 * Create a new instance with the specified timeout time. If the thread
	 * creating this object is a <code>RealtimeThread</code>, the internal
	 * handler uses that thread's scheduler; with a
	 * <code>PriorityScheduler</code> its priority is one higher than the
	 * priority of the creating thread. Otherwise the handler uses the default
	 * scheduler.
	 * 
	 * @param time
	 *            The time for the timeout
	 * @throws IllegalArgumentException
	 *             If <code>time</code> is <code>null</code>.
	 */
	public Timed(HighResolutionTime time) {
		if (time == null) {
			throw new IllegalArgumentException("time is null");
		}
		this.time = time;
		// The timer and handler are built here, so the handler takes the scheduling of the thread
		// that constructs this object, not of the thread that later calls doInterruptible.
		createTimer();
	}

	/**
	 * Reset the time for the timeout. If the time is set to
	 * <code>null</code> the time is not updated. The new time will take affect
	 * the next time <code>doInterruptible</code> is called.
	 * 
	 * @param time
	 *            The new time for the next timeout
	 */
	public void resetTime(HighResolutionTime time) {
		if (time != null) {
			this.time = time;
		}
	}

	/**
	 * Run the <code>run</code> method of <code>logic</code> under timed
	 * control. The interval timeout is specified when this object is created
	 * and set by the last call of <code>resetTime</code>. See the
	 * specification for <code>AsynchronouslyInterruptedException</code> for
	 * more details.
	 * 
	 * @param logic
	 *            The timed run method
	 * @return True if the <code>run</code> method of <code>logic</code> was
	 *         called.
	 * 
	 * @see Interruptible
	 */
	public boolean doInterruptible(Interruptible logic) {
		Thread current = Thread.currentThread();
		// When initialization refuses, the timer is never started and run is not called.
		if (!doInterruptibleInitialization(this, logic, current)) {
			return false;
		}
		Throwable term = null;
		try {
			// Reschedule comes before start so a time set by resetTime is used. On an inactive
			// timer it only stores the time, and start then measures a relative time from now.
			timer.reschedule(time);
			timer.start();
			term = doInterruptibleRunLogic(this, logic);
			timer.stop();
		} catch (Throwable e) {
			// Any throwable from scheduling, running or stopping goes to termination instead of
			// leaving this method.
			term = e;
		}
		doInterruptibleTermination(this, current, term);
		return true;
	}

	/**
	 * Create the internal one shot timer and its handler, using the
	 * scheduling of the current thread.
	 */
	private void createTimer() {
		boolean isNoHeap = false;
		Scheduler firingScheduler = null;
		SchedulingParameters firingParameters = null;
		Thread current = Thread.currentThread();
		if (current instanceof NoHeapRealtimeThread) {
			isNoHeap = true;
		}
		if (current instanceof RealtimeThread) {
			RealtimeThread currentT = (RealtimeThread) current;
			firingScheduler = currentT.getScheduler();
			firingParameters = currentT.getSchedulingParameters();
			if (firingScheduler instanceof PriorityScheduler) {
				// Increment the priority by 1.
				int priority = ((PriorityParameters) firingParameters)
						.getPriority();
				// One above the creating thread, so under the priority scheduler the timeout
				// handler outranks the logic it interrupts. The cast assumes a PriorityScheduler
				// always carries PriorityParameters.
				firingParameters = new PriorityParameters(priority + 1, true);
			}
		} else {
			firingScheduler = Scheduler.getDefaultScheduler();
		}

		// For a thread that is not realtime, the parameters stay null and only the scheduler is
		// set.
		timerAEH = new J9TimedAieHandler(this, firingParameters, isNoHeap);
		timerAEH.setScheduler(firingScheduler);
		timer = new OneShotTimer(time, timerAEH);
	}
}
