/*
 * Runs two realtime timer threads, one ordinary and one no-heap, each owning a TimerThreadStatus
 * that holds a doubly linked queue of timers sorted by fire time. addTimer picks a queue, unlinks
 * the timer from any queue it is already on, inserts it in order and wakes the thread when it
 * becomes the head; removeTimer unlinks it. Each thread loop, chosen by runTimerThread, sleeps
 * until the head timer is due, marks it firing, then under the timer's lock removes and fires it.
 * Every queue change happens under the status monitor, which the timer threads also wait on.
 */
package javax.realtime;

final class J9TimerThread {
	/**
	 * Release parameters shared by both timer threads' constructors.
	 */
	static AperiodicParameters rel = new AperiodicParameters();
	
	private HeapTimerThread heapTimerThread;
	
	private NoHeapTimerThread noHeapTimerThread;

	/**
	 * Created at class initialization; the constructor starts both threads, so loading this class
	 * starts timer dispatch.
	 */
	static J9TimerThread instance = new J9TimerThread();
	
	private J9TimerThread(){
		// The native call yields a priority per thread kind: false for the heap thread, true for
		// the no-heap thread.
		int priority = getTimerThreadPriority(false);
		heapTimerThread = new HeapTimerThread(new PriorityParameters(priority, true));
		priority = getTimerThreadPriority(true);
		noHeapTimerThread = new NoHeapTimerThread(new PriorityParameters(priority, true));
		
		heapTimerThread.start();
		noHeapTimerThread.start();
	}
	
	/**
	 * Queues the timer by its fire time on one of the two threads, replacing any earlier queue
	 * entry it had.
	 */
	void addTimer(Timer timer){
		TimerThreadStatus tThreadStatus;
		
		// The no-heap queue is used only when the timer allows it and every one of its handlers is
		// a non-heap handler; otherwise the heap queue is used.
		if (timer._J9_canUseNoHeapTimerQueue() && timer.getNumberOfHandlers() == timer.numNonHeapHandlers) {
			tThreadStatus = noHeapTimerThread.status;
		} else {
			tThreadStatus = heapTimerThread.status;
		}
		synchronized(tThreadStatus){
			// A timer already queued, possibly on the other thread's queue, is unlinked first;
			// this loops until removeTimer has cleared timerThreadStatus.
			while (timer.timerThreadStatus != null) {
				removeTimer(timer);
			}
			// Counted per queued timer so the thread's daemon flag can follow the queue;
			// removeTimer undoes the count.
			if(timer.numNonDaemonHandlers > 0 ){
				tThreadStatus.incNumNonDaemonEntries();
			}

			/* the code below inserts 'timer' into the queue ordered by fire time, starting the search at the last inserted timer */
			boolean scanForward = true;
			Timer.TimerReference insertBeforeThis, insertAfterThis, lastInsertedTimer;
			// The scan starts at the last inserted entry. E.g. queue 10, 20, 30 with last insert
			// 20: a new 25 is >= 20, so scanning forward stops before 30; a new 5 is < 20, so
			// scanning backward passes 10 and reaches null, making it the new head.
			lastInsertedTimer = tThreadStatus.lastInsertedTimer;
			if (lastInsertedTimer == null){
				insertAfterThis = null;
				insertBeforeThis = tThreadStatus.firstTimer;
			} else {
				Timer referentTimer = lastInsertedTimer.getTimer();
				// Using >= places a timer after others with the same fire time, so equal times
				// keep their insertion order.
				if(timer.fireTime >= referentTimer.fireTime) {
					insertBeforeThis = referentTimer.nextInTimerQueue;
					insertAfterThis = lastInsertedTimer;
				} else {
					insertBeforeThis = lastInsertedTimer;
					insertAfterThis = referentTimer.prevInTimerQueue;
					scanForward = false;
				}
			} 
			if (scanForward) {
				/* Look forward to determine where the new timer will be inserted */
				while (insertBeforeThis != null){
					Timer referentTimer = insertBeforeThis.getTimer();
					if(timer.fireTime < referentTimer.fireTime) {
						break;
					}
					insertAfterThis = insertBeforeThis;
					insertBeforeThis = referentTimer.nextInTimerQueue;
				}
	    	} else {
	    		/* Look backward to determine where the new timer will be inserted */
	    		while (insertAfterThis != null){
	    			Timer referentTimer = insertAfterThis.getTimer();
	    			if(timer.fireTime >= referentTimer.fireTime){
	    				break;
	    			}
	    			insertBeforeThis = insertAfterThis;
	    			insertAfterThis = referentTimer.prevInTimerQueue;
	    		}
	    	}
			// The link reference is obtained for the memory area that holds the status object,
			// which owns the queue.
			MemoryArea creationMemory = MemoryArea.getMemoryArea(tThreadStatus);
			Timer.TimerReference tref = timer.getTimerReference(creationMemory);
		    
			timer.prevInTimerQueue = insertAfterThis;
			timer.nextInTimerQueue = insertBeforeThis;
			if(insertBeforeThis != null){
				insertBeforeThis.getTimer().prevInTimerQueue = tref;
			}
			// A new head changes the earliest fire time, so a waiting thread is notified to
			// recompute its delay; the caller already holds the status monitor, as notifyAll
			// requires.
			if(insertAfterThis == null){
				tThreadStatus.firstTimer = tref;
				tThreadStatus.wakeupTimerThread();
			} else {
				insertAfterThis.getTimer().nextInTimerQueue = tref;
			}
			// Remembering the insertion point lets the next insert with a nearby fire time start
			// scanning close to its slot.
			tThreadStatus.lastInsertedTimer = tref;
			timer.timerThreadStatus = tThreadStatus;
		}
	}
	
	/**
	 * Returns true after unlinking the timer, or false when it is on no queue. The status is read
	 * before locking and checked again inside, because another thread may remove or requeue the
	 * timer between the read and taking the monitor.
	 */
	boolean removeTimer(Timer timer){
		TimerThreadStatus status = timer.timerThreadStatus;
		if(status == null){
			return false;
		}
		synchronized(status){
			if(timer.timerThreadStatus != status) {
				return false;
			}
			Timer.TimerReference prev = timer.prevInTimerQueue;
			Timer.TimerReference next = timer.nextInTimerQueue;
			
			if( next != null ){
				next.getTimer().prevInTimerQueue = prev;
			}
			Timer.TimerReference tref;
			// tref is the reference that pointed to this timer, held by firstTimer or by the
			// predecessor; it is released once the links are cleared.
			if( prev == null ){
				tref = status.firstTimer;
				status.firstTimer = next;
			} else {
				Timer referentTimer = prev.getTimer();
				tref = referentTimer.nextInTimerQueue;
				referentTimer.nextInTimerQueue = next;
			}
			// lastInsertedTimer must not keep pointing at the removed entry, so it moves to a
			// neighbour, or to null when the queue empties.
			if(tref == status.lastInsertedTimer){
				status.lastInsertedTimer = (prev != null) ? prev : next;
			}
			if(timer.numNonDaemonHandlers > 0){
				status.decNumNonDaemonEntries();
			}
			timer.timerThreadStatus = null;
			timer.prevInTimerQueue = null;
			timer.nextInTimerQueue = null;
			if(tref != null){
				tref.removeReference();
			}
			return true;
		}
	}

	/**
	 * Adjusts the non-daemon count when a queued timer gains or loses non-daemon handlers; a timer
	 * on no queue is skipped, since addTimer counts it when it is queued.
	 */
	void setHasNonDaemonHandlers(Timer timer, boolean hasNonDaemons){
		TimerThreadStatus status = timer.timerThreadStatus;
		if(status == null) return;
		synchronized(status){
			if(hasNonDaemons){
				status.incNumNonDaemonEntries();
			} else {
				status.decNumNonDaemonEntries();
			}
		}
	}
	
	/**
	 * Sets each thread's stop flag and interrupts it; the loops check the flag, and an interrupted
	 * wait sets it as well.
	 */
	void stopTimerThread(){
		heapTimerThread.stopTimerThread();
		noHeapTimerThread.stopTimerThread();
	}
	
	/**
	 * Per-thread queue head, insertion hint, non-daemon count and wait state; its monitor guards
	 * the queue and is the one the timer thread waits on.
	 */
	final class TimerThreadStatus {
		private RealtimeThread thread;
		/**
		 * markedAsDaemon mirrors the thread's current daemon flag; daemonStatusIsWrong asks the
		 * timer thread to flip it at its next check.
		 */
		private boolean markedAsDaemon, daemonStatusIsWrong;
		final boolean isNoHeapTimer;
		Timer.TimerReference firstTimer, lastInsertedTimer;
		int numNonDaemonEntries;
		boolean stopThread = false;
		/**
		 * Lets wakeupTimerThread skip notifyAll while the thread is not waiting.
		 */
		private boolean waiting = false; 

		{
			this.markedAsDaemon = true;
		}
		
		TimerThreadStatus(RealtimeThread tThread, boolean isNoHeapTimer){
			this.isNoHeapTimer = isNoHeapTimer;
			thread = tThread;
		}
		
		void incNumNonDaemonEntries(){
			numNonDaemonEntries++;
			// While the thread is marked daemon, a queued non-daemon timer means it must become
			// non-daemon; e.g. a count going from 0 to 1 while daemon sets the flag.
			daemonStatusIsWrong = markedAsDaemon; 
		}

		void decNumNonDaemonEntries(){
			// Only when the count falls to zero or below must the thread be daemon again. A drop
			// to zero before checkDaemonStatus ran also clears a flip that incNumNonDaemonEntries
			// requested.
			if(--numNonDaemonEntries <= 0){
				daemonStatusIsWrong = !markedAsDaemon;
			}
		}
		
		/**
		 * Waits on this monitor until notified; the caller must hold it. An interrupt is taken as
		 * a stop request, and the return value tells the loop whether to stop.
		 */
		boolean waitForever(){
			waiting = true;
			try {
				HighResolutionTime.waitForever(this);
			} catch (InterruptedException iex){
				stopThread = true;
			}
			waiting = false;
			return stopThread;
		}
		
		/**
		 * Same as waitForever, but with a timeout of nanos nanoseconds.
		 */
		boolean waitInterruptable(long nanos){
			waiting = true;
			try {
				HighResolutionTime.waitInterruptible(this, nanos);
			} catch (InterruptedException iex){
				stopThread = true;
			}
			waiting = false;
			return stopThread;
		}
		
		void wakeupTimerThread(){
			if (waiting) {
				notifyAll();
			}
		}
		
		/**
		 * Called by the timer thread under the status monitor; flips the thread's daemon flag once
		 * for each pending request.
		 */
		void checkDaemonStatus(RealtimeThread thread){
			if(daemonStatusIsWrong){
				markedAsDaemon = !markedAsDaemon;
				thread.setDaemonRealtime(markedAsDaemon);
				daemonStatusIsWrong = false;
			}
		}
	}
	
	/**
	 * Serves the heap queue; it starts as a daemon until a non-daemon timer is queued.
	 */
	private final class HeapTimerThread extends RealtimeThread {
		TimerThreadStatus status;
		
		HeapTimerThread(SchedulingParameters schedParams){
			super(schedParams, rel);
			setDaemon(true);
			status = new TimerThreadStatus(this, false);
			setName("Realtime Heap Timer");
		}	
		public void run(){
			runTimerThread(this, status);
		}
		void stopTimerThread(){
			status.stopThread = true;
			interrupt();
		}
	}
	
	/**
	 * Serves the no-heap queue as a NoHeapRealtimeThread in immortal memory, otherwise like the
	 * heap thread.
	 */
	private final class NoHeapTimerThread extends NoHeapRealtimeThread {
		TimerThreadStatus status;
		
		NoHeapTimerThread(SchedulingParameters schedParams){
			super(schedParams, rel, ImmortalMemory.instance());
			setDaemon(true);
			status = new TimerThreadStatus(this, true);
			setName("Realtime Non-heap Timer");
		}
		public void run(){
			runTimerThread(this, status);
		}
		void stopTimerThread(){
			status.stopThread = true;
			interrupt();
		}
	}
	
	/**
	 * Latency subtracted from timer delays; while it holds Integer.MAX_VALUE, its initial value,
	 * nothing is subtracted.
	 */
	static int dispatchLatency = Integer.MAX_VALUE;
	static int numHandlerDispatches;

	// Enables subtracting the dispatch latency from the timer delay
	final static boolean enableLatency = true;
		
	/**
	 * Each pass handles at most one timer: it waits while the queue is empty or the head is not
	 * due, and rechecks after every wake. E.g. a head due in 1,000,000 ns with a latency of 50,000
	 * gives a wait of 950,000 ns.
	 */
	void runTimerThreadWithoutNanoSleep(RealtimeThread tThread, TimerThreadStatus status){
		while(!status.stopThread){
			Timer t;
			synchronized(status){
				checkDaemonStatus(tThread, status);
				Timer.TimerReference tref = status.firstTimer;
	
				if(tref == null){
					status.waitForever();
					continue;
				} 
				t = tref.getTimer();
				long fireTime = t.fireTime;
				long delay = fireTime - J9RealtimeClock.getCurrentTimeNanos();
				if (enableLatency) {
					if(t._J9_useDispatchLatency()  &&  dispatchLatency != Integer.MAX_VALUE){
						delay -= dispatchLatency; 
					}
				}
				if(delay <= 0){
					// The timer has elapsed, so make sure that it is not restarted until it has been dispatched
					t.firing++;
				} else {
					status.waitInterruptable(delay);
					continue;
				}
			}
			synchronized(t.lock){
				// removeTimer fails if the timer was removed after the status monitor was
				// released, and then it is not fired here.
				if(removeTimer(t)){
					t._J9_fireTimer();
				}
				t.firing--;
				// Threads waiting on the lock of a destroyed timer are woken once its dispatch
				// ends.
				if(t.destroyed){
					t.lock.notifyAll();
				}
			}
			t = null;
		}
	}
	
	/**
	 * Between passes it waits according to the last computed delay, then fires every due timer in
	 * turn before sleeping again.
	 */
	void runTimerThreadWithNanoSleep(RealtimeThread tThread, TimerThreadStatus status){
		long delay = 0, fireTime = 0;
		while(!status.stopThread){
			// Above 2 ms the thread waits on the monitor and stops 2 ms early, leaving the rest to
			// shorter sleeps. E.g. a delay of 5,000,000 waits 3,000,000, then the head is checked
			// again.
			if(delay > 2000000) {
				synchronized(status){
					status.waitInterruptable(delay - 2000000);
				}
			    if(status.stopThread) return;
			} else if (delay > 0){
				// Between 0.2 ms and 2 ms it sleeps 200,000 ns at a time and rechecks; at 0.2 ms
				// or less it sleeps until fireTime itself, which already has any latency
				// subtracted.
				if (delay > 200000) {
					HighResolutionTime.sleepForWithEarlyReturn(200000);
				} else {
					HighResolutionTime.sleepUntil(fireTime, true);
				}
			}
			// Leaves with delay set for the next head, or with 0 when the queue is empty, so the
			// outer loop checks stopThread before waiting again.
			while(true){
				Timer t = null;
				synchronized(status){
					// The head is read again after this wait, since the wait may end with the
					// queue still empty, e.g. after an interrupt.
					if(status.firstTimer == null){
						status.waitForever();
					}
					checkDaemonStatus(tThread, status);
					Timer.TimerReference tref = status.firstTimer;
					if(tref == null){
						delay = 0;
						break;
					} else {
						t = tref.getTimer();
						fireTime = t.fireTime;
						if (enableLatency) {
							if(t._J9_useDispatchLatency()  &&  dispatchLatency != Integer.MAX_VALUE){
								fireTime -= dispatchLatency; 
							}
						}
						delay = fireTime - J9RealtimeClock.getCurrentTimeNanos();
						if(delay > 0){ // Not ready to fire, so sleep again
							break;
						} else {
							// The timer has elapsed, so make sure that it is not restarted until it has been dispatched
							t.firing++;
						}
					}
				}
				synchronized(t.lock){
					if(removeTimer(t)){
						t._J9_fireTimer();
					}
					t.firing--;
					if(t.destroyed){
						t.lock.notifyAll();
					}
				}
				t = null;
			}
		}
	}
	
	void runTimerThread(RealtimeThread tThread, TimerThreadStatus status){
		if(HighResolutionTime.nanoSleepSupported){
			runTimerThreadWithNanoSleep(tThread, status);
		} else {
			runTimerThreadWithoutNanoSleep(tThread, status);
		}
	}
	
	private native static int getTimerThreadPriority(boolean isNoHeapTimerThread);
	
	private void checkDaemonStatus(RealtimeThread tThread, TimerThreadStatus status){
		status.checkDaemonStatus(tThread);
	}
	
	
}
