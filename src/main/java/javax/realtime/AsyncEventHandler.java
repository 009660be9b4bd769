/*
 * Holds the scheduling, release, memory and processing-group parameters of a handler whose logic
 * runs once for each accepted fire, and counts pending fires under lock. run() has two paths: on
 * its associated server thread it loops while fires remain and unbinds itself from that thread
 * when the count reaches zero; with no server thread it calls the logic directly on the caller.
 * Every parameter setter forwards the new value to the server's thread while one is associated.
 * Finalization can hand the handler back to its scheduler so that run() exits the memory area, and
 * it blocks on lock until run() clears decIMACount.
 */
package javax.realtime;

import java.lang.ref.WeakReference;

public class AsyncEventHandler implements Schedulable {
	/**
	 * Set to null by isReleasePending once no fires remain. While it is non-null, each setter
	 * forwards its value to this server's thread under lock.
	 */
	J9ServerThread associatedServerThread; 
  /**
   * Monitor that guards fireCount, the server-thread association and the decIMACount handshake
   * between finalize and run.
   */
  Object lock;
	/**
	 * Number of pending releases. It grows only when the release parameters accept an arrival and
	 * shrinks by one per handled release.
	 */
	int fireCount;
	private Scheduler scheduler;
	private MemoryParameters memoryParms;
	/**
	 * Totals swapped into the running thread around each handler call in run.
	 */
	private MemoryTotals mt = new MemoryTotals();
	private SchedulingParameters schedulingParms;
	private ReleaseParameters releaseParms;
	private ProcessingGroupParameters procGroupParms;
	private MemoryArea memoryArea;
	/**
	 * Memory area current when the handler was created. If it is scoped, the handler is registered
	 * with it for finalization.
	 */
	MemoryArea from = RealtimeThread.getCurrentMemoryArea();
	ScopeStack scopeStack;
	private Runnable logic;
	
	/**
	 * Compared against the clock on the first loop iteration of run to measure dispatch overrun.
	 */
	long dispatchStart;
	/**
	 * If nonzero and still in the future, the first loop iteration sleeps until this time before
	 * calling the logic.
	 */
	long releaseTime;
	
	/**
	 * When true, checkNoHeapReference rejects heap references. Otherwise those checks return at
	 * once.
	 */
	final boolean nonHeapHandler;

	private boolean isDaemonHandler;
	boolean hasBeenAttached; 
	boolean isInFeasibilitySet;
	boolean calledByServerThread;
	
	/**
	 * Set by finalize so that the next run prepares and completes an exit of the memory area
	 * instead of calling the logic. run clears it and notifies lock.
	 */
	private boolean decIMACount;
  J9ServerThreadAllocator allocator = new J9ServerThreadAllocator(this);
  WeakReference weakRef;
  private HandlerReference selfReference;
  AsyncEventQueue eventQueue;
  
	public AsyncEventHandler() {
		this(null, null, null, null, null, false, null);
	}	
	public AsyncEventHandler(boolean isNonHeapHandler) {
		this(null, null, null, null, null, isNonHeapHandler, null);
	}
	public AsyncEventHandler(boolean isNonHeapHandler, Runnable logic) {
		this(null, null, null, null, null, isNonHeapHandler, logic);
	}
	public AsyncEventHandler(Runnable logic) {
		this(null, null, null, null, null, false, logic);
	}	
	public AsyncEventHandler(SchedulingParameters scheduling,
	       ReleaseParameters release,
         MemoryParameters memory,
         MemoryArea area,
         ProcessingGroupParameters group,
         boolean nonHeapHandler) {
		this(scheduling,
		       release,
		       memory,
		       area,
		       group,
		       nonHeapHandler,
		       null
		);
	}
	public AsyncEventHandler(SchedulingParameters scheduling,
	    ReleaseParameters release,
			MemoryParameters memory,
			MemoryArea area,
			ProcessingGroupParameters group,
			Runnable logic) {
		this(scheduling,
			   release,
				 memory,
				 area,
				 group,
				 false,
				 logic
				 );
	}
	/**
	 * Every other constructor delegates here. Null arguments are replaced with defaults, either
	 * from the setters or from the current thread and memory area.
	 */
	public AsyncEventHandler(SchedulingParameters scheduling,
        ReleaseParameters release,
        MemoryParameters memory,
        MemoryArea memArea,
        ProcessingGroupParameters group,
				 boolean nonHeapHandler, 
				 Runnable logic) {
		super();
		lock = new Object();
		this.nonHeapHandler = nonHeapHandler;
    weakRef = new WeakReference(this);
    eventQueue = new AsyncEventQueue(this);
		// A realtime creator passes on its scheduler and a clone of its scheduling parameters. Any
		// other thread gets the default scheduler and default scheduling parameters.
		Thread currentThread = Thread.currentThread();
		if (currentThread instanceof RealtimeThread) {
			RealtimeThread rt = (RealtimeThread)currentThread;
			scheduler = rt.getScheduler();
			if (scheduling == null)
				scheduling = (SchedulingParameters)rt.getSchedulingParameters().clone();
		} else {
			scheduler = Scheduler.getDefaultScheduler();
			if (scheduling == null)
				scheduling = Scheduler.getDefaultSchedulingParameters(this);
		}
		// scheduler must already be assigned here, because each setter calls
		// scheduler._J9_compatibilityCheck on the value it is given.
		setSchedulingParameters(scheduling);
		setReleaseParameters(release);
		setMemoryParameters(memory);
		setProcessingGroupParameters(group);
		if (memArea == null) {
			memoryArea = RealtimeThread.getCurrentMemoryArea();
		} else {
			memoryArea = memArea;
		}
		this.logic = logic;
		// Each object the handler will reach is checked. Any heap reference makes the constructor
		// throw IllegalArgumentException.
		if (nonHeapHandler) {
			checkNoHeapReference(this, "this allocation");
			checkNoHeapReference(RealtimeThread.getCurrentMemoryArea(), "this with current memory area");
			checkNoHeapReference(scheduler, "Scheduler");
			checkNoHeapReference(memoryArea, "MemoryArea");
			checkNoHeapReference(logic,"Runnable");
		}
		scopeStack = RealtimeThread.inheritScopeStack(memoryArea);
		if (from instanceof ScopedMemory) {
			((ScopedMemory)from).addToFinalize(this);
		}
		// Every new handler starts as a daemon. setDaemon can change this only before the handler
		// is attached.
		this.isDaemonHandler = true;

    J9Utils.initializeClasses();
		
	}

	/**
	 * Runs logic if one was given, so a handler built without logic does nothing on release unless
	 * a subclass overrides this.
	 */
	public void handleAsyncEvent() {
		if (logic != null)
			logic.run();
	}

	/**
	 * Chooses between the server-thread path and the direct path shown below.
	 */
	public final void run() {
		if (J9Debug.traceDispatchTimes)
		  J9Debug.checkpoint("run handler");
		// The server path is taken only when the flag is set and the caller is the server's own
		// thread. The flag is cleared so that a later call not announced by the server uses the
		// other branch.
		if (calledByServerThread && associatedServerThread != null &&
	      associatedServerThread.thread == Thread.currentThread()) {
			calledByServerThread = false;
			associatedServerThread.handler = this;
      boolean firstLoop = true;
			// isReleasePending unbinds the server thread when the count is zero, so
			// associatedServerThread is null after this loop.
			while(isReleasePending()) {
			    if (associatedServerThread.thread.timer != null)
			        associatedServerThread.thread.timer._J9_removeFromQueue();
			    associatedServerThread.thread._J9_setAperiodicThreadDeadline();
		    	releaseParms.handlePreRelease();

          if (firstLoop) {
		    	  firstLoop = false;
		    	  // A negative difference is clamped to zero. For example, dispatchStart 1,000,000
		    	  // ns and a clock of 1,250,000 ns give an overrun of 250,000 ns. The int cast
		    	  // assumes the gap fits in 32 bits.
		    	  int overrun = (int) (J9RealtimeClock.getCurrentTimeNanos() - dispatchStart);
		    	  if (overrun < 0) overrun = 0;
				if (J9Debug.traceDispatchOverruns && overrun > J9Debug.handlerDispatchThreshold) {
				  J9Debug.checkpoint("dispatch overrun", overrun);
				    J9Debug.reportCheckpoints(J9Debug.CHECKPOINTS_VALUE);				
				}
					// With nanosleep, dispatchLatency is a running mean over overruns below 10 ms:
					// latency 200, 3 dispatches and overrun 600 give (200*3+600)/4 = 300, and the
					// count becomes 4. Without nanosleep it keeps the smallest overrun seen.
					if (HighResolutionTime.nanoSleepSupported) {
						if (overrun < 10000000) {
						long temp = J9TimerThread.dispatchLatency;
						temp = (temp * J9TimerThread.numHandlerDispatches + overrun) /
									  ++J9TimerThread.numHandlerDispatches;
						J9TimerThread.dispatchLatency = (int)temp;
						}
					} else {
		    	  if (overrun < J9TimerThread.dispatchLatency)
		    		  J9TimerThread.dispatchLatency = overrun;
					}
					if (releaseTime != 0L &&
				      releaseTime > J9RealtimeClock.getCurrentTimeNanos()) {
						  HighResolutionTime.sleepOrWaitUntil(releaseTime,false,associatedServerThread);						
					}
    		}

			if (J9Debug.traceDispatchTimes) {
			    J9Debug.checkpoint("call handleAsyncEvent");
			    J9Debug.reportCheckpoints(J9Debug.CHECKPOINTS_RELATIVE);
			}
			
    		// The handler's memory parameters and totals apply only while its logic runs. The
    		// previous totals are put back after the try block.
    		MemoryTotals oldMT = RealtimeThread.setMemoryTotals(getMemoryParameters(), getMemoryTotals());
			try {
			    // A finalizing handler only prepares to leave its memory area. The exit is
			    // completed after the loop.
			    if (decIMACount) {
			        getMemoryArea().prepareToExit();
			    } else {
			        handleAsyncEvent();
                    // In sporadic save mode each handled release also releases one queued event
                    // arrival.
                    if (eventQueue != null && releaseParms.isSporadicParametersSaveMode()) {
                        eventQueue.releaseEvent();                     
                    }
			    }			
    		    if (associatedServerThread.thread.timer != null)
                    associatedServerThread.thread.timer._J9_removeFromQueue();
			} catch (Throwable e){
				e.printStackTrace();
			}
    		RealtimeThread.setMemoryTotals(null, oldMT);
			
			// One pending fire is consumed per iteration, whether the logic ran or the area exit
			// was prepared.
			getAndDecrementPendingFireCount();
		} // while ReleasePending
	    RealtimeThread.costMonitoringReset(this);
	        
		// Completes the exit started in the loop: pop the area, reactivate the now-current one,
		// then clear the flag and wake finalize, which is waiting on lock.
		synchronized (lock) {
		    if (decIMACount) {
		        RealtimeThread.currentRealtimeThread().popArea(getMemoryArea());
		        RealtimeThread.getCurrentMemoryArea().activateImpl();
		        getMemoryArea().completeExit();
		        decIMACount = false;
		        lock.notify();
		    }
	        }
			
		} else {	
			// Without a server thread the caller runs each pending fire itself. The decrement
			// returns the old value, so a count of 2 yields 2, then 1, then 0: two calls. If a
			// server exists but this is not its thread, nothing runs.
			if (associatedServerThread == null) {		
				while (getAndDecrementPendingFireCount() > 0) {
					try {
						handleAsyncEvent();
					} catch (Throwable e){
						e.printStackTrace();
					}
				}
			}
		}
	    return;
	}

	public MemoryArea getMemoryArea() {
		return memoryArea;
	}
	public boolean addToFeasibility() {
		return scheduler.addToFeasibility(this);
	}
	/**
	 * Returns false without testing if the handler is already in the feasibility set.
	 */
	public boolean addIfFeasible() {
	    if (isInFeasibilitySet) return false;
	    
		boolean result = Scheduler.wouldBeFeasible(this);
		if (result) {
			addToFeasibility();
		}
		return result;
	}
	public boolean setIfFeasible(ReleaseParameters release,
			MemoryParameters memory) {
	    return scheduler.setIfFeasible(this, release, memory);		
	}
	public boolean setIfFeasible(ReleaseParameters release,
			MemoryParameters memory, ProcessingGroupParameters group) {
	    return scheduler.setIfFeasible(this, release, memory, group);
	}	
    /**
     * The group is tried only if the release succeeded. A group failure leaves the new release
     * parameters in place.
     */
    public boolean setIfFeasible(ReleaseParameters release,
            ProcessingGroupParameters group) {
        boolean result = setReleaseParametersIfFeasible(release);
        if (result) result = setProcessingGroupParametersIfFeasible(group); 
        return result;
    }
	public boolean setIfFeasible(SchedulingParameters scheduling,
	        ReleaseParameters release,
	        MemoryParameters memory) {
	      // Keeps the current processing group parameters.
	      return scheduler.setIfFeasible(this, scheduling, release, memory, getProcessingGroupParameters());
	}
	public boolean setIfFeasible(SchedulingParameters scheduling,
			ReleaseParameters release,
			MemoryParameters memory,
			ProcessingGroupParameters group) {
	    return scheduler.setIfFeasible(this, scheduling, release, memory, group);
	}
	/**
	 * Feasibility is judged with the candidate release before it is applied, and the handler is
	 * then re-added to the feasibility set.
	 */
	public boolean setReleaseParametersIfFeasible(ReleaseParameters release) {
		boolean result = Scheduler.wouldBeFeasible(this, release);
		if (result) {
			setReleaseParameters(release);
			scheduler.addToFeasibility(this);
		}
		return result;
	}
	public boolean setProcessingGroupParametersIfFeasible(ProcessingGroupParameters group) {
		boolean result = Scheduler.wouldBeFeasible(this);
		if (result) {
			setProcessingGroupParameters(group);
			scheduler.addToFeasibility(this);
		}
		return result;
	}
	public boolean setMemoryParametersIfFeasible(MemoryParameters memory) {
		boolean result = Scheduler.wouldBeFeasible(this);
		if (result) {
			setMemoryParameters(memory);
			scheduler.addToFeasibility(this);
		}
		return result;
	}
	public MemoryParameters getMemoryParameters() {
		return memoryParms;
	}
	public ReleaseParameters getReleaseParameters() {
		return releaseParms;
	}
	public Scheduler getScheduler() {
		return scheduler;
	}
	public SchedulingParameters getSchedulingParameters() {
		return schedulingParms;
	}
	public ProcessingGroupParameters getProcessingGroupParameters() {
		return procGroupParms;
	}
	public boolean removeFromFeasibility() {
		return scheduler.removeFromFeasibility(this);
	}
	/**
	 * Null becomes the scheduler's default. The handler is moved from the old parameter object's
	 * schedulable set to the new one before the field changes.
	 */
	public void setMemoryParameters(MemoryParameters memory) {
		
		if (memory == null) memory = Scheduler.getDefaultMemoryParameters(this);
		if (memory != null) {
			scheduler._J9_compatibilityCheck(memory);
			MemoryArea.compatibilityCheck(this, memory, "memory");
			checkNoHeapReference(memory,"MemoryParameters");
		}
		if (memoryParms != null)
			memoryParms.removeSchedulable(this);
		
		if (memory != null)
			memory.addSchedulable(this);
		memoryParms = memory;
		
		 synchronized(lock) {
	            if (associatedServerThread != null) {
	                associatedServerThread.thread.setMemoryParameters(memory);
	            }
	        }
	}
	/**
	 * The new object's count is raised before the old one's is lowered, so re-setting the same
	 * object never drops its count to zero in between.
	 */
	public void setReleaseParameters(ReleaseParameters release) {
		
		if (release == null) release = Scheduler.getDefaultReleaseParameters(this);
		if (release != null) {
			scheduler._J9_compatibilityCheck(release);
			MemoryArea.compatibilityCheck(this, release, "release");
			checkNoHeapReference(release,"ReleaseParameters");
		}
		
		if (release != null) {
			synchronized (release) {
				scheduler._J9_compatibilityCheck(release);
				release.incrementSOs();
			}
		}
		if (releaseParms != null)
			releaseParms.decrementSOs();

		// Runs while releaseParms still holds the old value, so Scheduler sees both the handler
		// and the replacement.
		if (isInFeasibilitySet)
			Scheduler.changeFeasibility(this, release);

		releaseParms = release;
		
		 synchronized(lock) {
	            if (associatedServerThread != null) {
	                associatedServerThread.thread.setReleaseParameters(release);
	            }
	        }
	}
	/**
	 * The current parameters are checked against the new scheduler before it is installed. A null
	 * scheduler throws.
	 */
	public void setScheduler(Scheduler scheduler) {
		if (scheduler == null) throw new IllegalArgumentException("Scheduler is null");
		scheduler._J9_compatibilityCheck(schedulingParms, releaseParms, memoryParms, procGroupParms);
		checkNoHeapReference(scheduler,"Scheduler");
		this.scheduler = scheduler;				

		 synchronized(lock) {
	            if (associatedServerThread != null) {
	                associatedServerThread.thread.setScheduler(scheduler);
	            }
	        }
	}
	/**
	 * Nulls are resolved to defaults first. The scheduler field is assigned before the setters, so
	 * their compatibility checks use the new scheduler.
	 */
	public void setScheduler(Scheduler scheduler,
			SchedulingParameters scheduling,
			ReleaseParameters release,
			MemoryParameters memory,
			ProcessingGroupParameters group) {
		if (scheduler == null) throw new IllegalArgumentException("Scheduler is null");
		checkNoHeapReference(scheduler,"Scheduler");
		if (scheduling == null) scheduling = Scheduler.getDefaultSchedulingParameters(this);
		if (release == null) release = Scheduler.getDefaultReleaseParameters(this);
		if (memory == null) memory = Scheduler.getDefaultMemoryParameters(this);
		if (group == null) group = Scheduler.getDefaultProcessingGroupParameters(this);

        synchronized(lock) {
            if (associatedServerThread != null) {
                associatedServerThread.thread.setScheduler(scheduler, scheduling, release, memory, group);
            }
        }
        
        this.scheduler = scheduler;        
		setSchedulingParameters(scheduling);
		setReleaseParameters(release);
		setMemoryParameters(memory);
		setProcessingGroupParameters(group);
		
	}
	/**
	 * Increment-before-decrement keeps the reference count of a re-set object above zero.
	 */
	public void setSchedulingParameters(SchedulingParameters scheduling) {
		if (scheduling == null) scheduling = Scheduler.getDefaultSchedulingParameters(this);
		if (scheduling != null) {
			scheduler._J9_compatibilityCheck(scheduling);
			MemoryArea.compatibilityCheck(this, scheduling, "scheduling");
			checkNoHeapReference(scheduling,"SchedulingParameters");
			scheduling._J9_incRefCount();
		}
		
		if (schedulingParms != null)
			schedulingParms._J9_decRefCount();
		
		schedulingParms = scheduling;
        synchronized(lock) {
            if (associatedServerThread != null) {
                associatedServerThread.thread.setSchedulingParameters(scheduling);
            }
        }
		
	}
	public void setProcessingGroupParameters(ProcessingGroupParameters group) {
		if (group == null) group = Scheduler.getDefaultProcessingGroupParameters(this);
		if (group != null) {
			scheduler._J9_compatibilityCheck(group);
			MemoryArea.compatibilityCheck(this, group, "group");
			checkNoHeapReference(group,"ProcessingGroupParameters");
		}
		procGroupParms = group;

		 synchronized(lock) {
	            if (associatedServerThread != null) {
	                associatedServerThread.thread.setProcessingGroupParameters(group);
	            }
	        }
	}
	public boolean setSchedulingParametersIfFeasible(SchedulingParameters param) {
	    boolean result = Scheduler.wouldBeFeasible(this);
	    if (result) {
	        setSchedulingParameters(param);
	        scheduler.addToFeasibility(this);      
	    }
	    return result;
	}	
	
    /**
     * Requires the security manager's approval, if one is present, and throws once the handler has
     * been attached.
     */
    public final void setDaemon(boolean isDaemon) {
        RealtimeSecurity s = RealtimeSystem.getSecurityManager();
        if (s != null)
            s.checkAEHSetDaemon();
        if (hasBeenAttached)
            throw new IllegalThreadStateException("Handler is already attached to an AsyncEvent");
        this.isDaemonHandler = isDaemon;
    }
    public final boolean isDaemon() {
        return isDaemonHandler;
    }

    /**
     * Overridden to return true by bound handlers.
     */
    boolean isBoundHandler() { return false; }

    /**
     * With no server thread it asks the pool and returns the pool's answer. Otherwise it only
     * records releaseTime and returns false.
     */
    boolean associateServerThread(boolean serverCreated, long releaseTime) {
      if (associatedServerThread == null)
        return J9ServerThreadPool.getServerThread(this, serverCreated, releaseTime);
      this.releaseTime = releaseTime;
      return false;
    }
    
    protected int getPendingFireCount() {
    	return fireCount;
    }
    protected int getAndClearPendingFireCount() {
    	synchronized (lock) {
    		int retVal = fireCount;
    		fireCount = 0;
        return retVal;
    	}
    }
    /**
     * Returns the count before the call and never takes it below zero.
     */
    protected int getAndDecrementPendingFireCount() {
      synchronized (lock) {
        int retVal = fireCount;
        if (retVal > 0) {
          --fireCount;          
        }
        return retVal;
      }
    }
    /**
     * Returns the count before this arrival. In sporadic save mode the arrival is queued with its
     * deadline and miss handler even when _J9_processArrival rejects it.
     */
    protected int getAndIncrementPendingFireCount() {
      synchronized(lock) {
        int retVal = fireCount;
        if (releaseParms.isSporadicParametersSaveMode() && eventQueue != null) {
            eventQueue.addEventArrival(J9RealtimeClock.getFutureTimeNanos(releaseParms.effectiveDeadline), releaseParms.getDeadlineMissHandler());
        }
        // only count the arrival if the release parameters accept it
        if (releaseParms._J9_processArrival(this))
          ++fireCount;
        return retVal;
      }
    }
  
	/**
	 * When the scope stack skipped entering its top scope and the area's count cannot be lowered
	 * without finalizing it, the handler schedules itself to exit the area. It then waits until
	 * run clears decIMACount.
	 */
	protected void finalize() throws java.lang.Throwable {
        if (scopeStack != null && 
			scopeStack.skipEnterTopScope &&
			!getMemoryArea().decReferenceCountUnlessWouldFinalize()) {
			// need to use exit main area
		    decIMACount = true;
		    Scheduler s = getScheduler();
		    // A fresh weak reference is made, since weak references to an object are cleared
		    // before its finalizer runs.
		    weakRef = new WeakReference(this);
		    if (s instanceof PriorityScheduler) {		        
		        PriorityScheduler.schedule(this);
		    } else {
		        s.fireSchedulable(this);
		    }

		    synchronized(lock) {
		        while (decIMACount) 
		            lock.wait();
		    }
		}
		if (releaseParms != null) {
        	releaseParms.decrementSOs();
   		}
		super.finalize();
	}
	  
	  /**
	   * No check is made unless this is a non-heap handler.
	   */
	  private void checkNoHeapReference(Object o, String prefix) {
	      if (!nonHeapHandler) return;
          
	      //check if o is unsafe for nhrt reference
	      if (MemoryArea.isUnsafeNHRTReference(o)) {
	          throw new IllegalArgumentException("Non-heap AsyncEventHandler "+prefix+" references heap memory");	          
	      }
	      
	      //check if ScopedMemory is backed by Java heap, which is not allowed for NHRT
	      if ( (o instanceof ScopedMemory) && (!NoHeapRealtimeThread.disableNHRT) && (ScopedMemory.useHeap) ) {
	    	  throw new IllegalArgumentException("" + o + " is backed by the heap and is not safe for a No-Heap AsyncEventHandler");
	      }
	    }

	void setMemoryTotals(MemoryTotals mt) {
	    this.mt = mt;        
	}
	
    MemoryTotals getMemoryTotals() {
        return mt;        
    } 

	/**
	 * Requires an associated server thread. When no fire remains, it purges the timer and unbinds
	 * the server in the same locked step that reads the count, so a concurrent increment cannot
	 * slip between them.
	 */
	private boolean isReleasePending() {
	    boolean result;
	    synchronized(lock) {
			result = getPendingFireCount() > 0;
			if (!result) {
				// unbind from the server thread and purge timer if any
				if (associatedServerThread.thread.timer != null)
					associatedServerThread.thread.timer._J9_removeFromQueue();
				associatedServerThread.thread.timer = null;
				associatedServerThread = null;
			}
	    }
		return result;
	}

    
    /**
     * Indirection through which other memory areas reach this handler.
     */
    static interface HandlerReference {
      
        public void removeReference();
        public AsyncEventHandler getHandler();
        
    }
    
    /**
     * Plain holder allocated in the referring area. Its removeReference does nothing.
     */
    static class Reference implements HandlerReference {
        AsyncEventHandler handler;
        
        public AsyncEventHandler getHandler() {  return handler; }        
        public void removeReference() { }
        
    }
    
    
    /**
     * Reuses selfReference when it lives in refArea. Otherwise it uses a wrapped reference or
     * allocates a Reference inside refArea.
     */
    HandlerReference getHandlerReference(MemoryArea refArea) {
        if (selfReference != null) {
            if (refArea == MemoryArea.getMemoryArea(selfReference)) return selfReference;
        }
        MemoryArea thisArea = MemoryArea.getMemoryArea(this);
        J9WrappedReference r = J9WrappedReference.getWrappedReference(refArea, this, thisArea);
        HandlerReference result;
        if (r == null) {
            try {
                // Reflective allocation failures are rethrown as RuntimeException with the
                // original as cause.
                Reference dref = (Reference)refArea.newInstance(Reference.class);
                dref.handler = this;
                result = dref;
            } catch (InstantiationException ex) {
              throw (RuntimeException) new RuntimeException().initCause(ex);
            } catch (IllegalAccessException ex) {
              throw (RuntimeException) new RuntimeException().initCause(ex);
            }
        } else {
            // A cached wrapped reference is returned without replacing selfReference.
            if (r.isCached()) return r;
            
            result = r;
        }
        
        //the new reference should only be saved as the selfReference if it can really live for the entirety 
        //of the handler's lifetime.
        if (J9WrappedReference.canReference(thisArea, refArea)) {
            selfReference = result;
        }
        return result;

    }

    WeakReference getWeakRef() { return weakRef; }
    /**
     * Synchronizes on the handler itself, not on lock.
     */
    synchronized void reset() { if (eventQueue != null) eventQueue.reset(); }
    AsyncEventQueue getQueue() { return eventQueue; }
}
