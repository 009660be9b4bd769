package javax.realtime;

import com.ibm.jvm.InterruptibleIOContext;
import com.ibm.oti.util.Msg;
import java.lang.management.ManagementFactory;

/**
 * The RealtimeThread class instances model schedulable threads. 
 * RealtimeThread has new functionality that was not in java.lang.Thread, but it does not have all the methods of java.lang.Thread .
 */
public class RealtimeThread extends Thread implements Schedulable {

    private MemoryTotals mt = new MemoryTotals();
    private MemoryArea memoryArea;              // Initial memory area of the thread
    private MemoryParameters memoryParms;       // Memory parameters for the thread
    private SchedulingParameters schedulingParms; // Scheduling parameters for the thread
    private ReleaseParameters releaseParms;     // Release parameters for the thread
    private ProcessingGroupParameters procGroupParms; // Processing Group parameters for the thread
    private Scheduler scheduler;                // Scheduler for this thread

    private static InterruptibleIOContext dummyIOC;
    InterruptibleIOContext IOC;
    AsynchronouslyInterruptedException pendingAIE;
    int pendingAIENesting;
    boolean pendingAIEDisabled;
    AsynchronouslyInterruptedException fireRelatedAIE;
    int doInterruptibleNesting;

    Object threadLock;
    boolean isAsyncEventHandlerThread;
    Timer timer;
    int pendingReleases;
    int missCount;
    boolean descheduled;
    boolean lastReturn = true;
    boolean blockedForReleaseEvent;
    boolean uninterruptible;
    boolean isInFeasibilitySet;

    static Object generalLock = new Object();

    private static int rtCount;
    private static final Object countLock = new Object();
    private boolean protectedChain;

    private ScopeStack scopeStack;
    private ScopeStack originalScopeStack;

    /**
     * Field initializers run after super() returns and before the constructor body. This therefore
     * records the creator's current area, not anything this constructor sets later.
     */
    MemoryArea from = getCurrentMemoryArea();          // Memory area current when this thread was created
    private int indexIMA;
    private int belowIMAexecCount;
    private boolean started;

    AsyncEventHandler handler;

    static final boolean useSuspendResume = true;

    native void setDaemonRealtime(boolean isDaemon);
    static native void clearVMThreadInfo();
    static native void _J9_suspend();
    static native boolean _J9_resume(Thread thread);
    private native void updateThreadPriority(Object schedulingParms, int priority);
    private native Object getThreadLock();

    static native long uniqueValueForRunningThread(RealtimeThread realtimeThread);
    static native RealtimeThread runningThreadForUniqueValue(long uniqueValue);

    private static native void putAsyncHandlerClassToThread(Class handlerClass);

    // number of real-time threads currently running
    static int activeThreadCount;
    private static int latency = Integer.MAX_VALUE;
    private static boolean enableLatency = true;

    //// Static initializers

    static {
        putAsyncHandlerClassToThread(J9ServerThread.class);
    }

    ///// Constructors
    
    /**
     * Constructor, default parameters, current memory area.
     */
    public RealtimeThread() {
        this(null, null, null, null, null, null);
    }
    
    /**
     * Constructor, given scheduling parameters, default release, memory, area, processing group, and no schedulable object.
     * @param scheduling parameters for this real-time thread.
     */
    public RealtimeThread(SchedulingParameters scheduling) {
        this(scheduling, null, null, null, null, null);
    }

    /**
     * Constructor, scheduling, release, and no schedulable object, default memory area and processing group.
     * @param scheduling parameters for this real-time thread.
     * @param release parameters for this real-time thread.
     */
    public RealtimeThread(SchedulingParameters scheduling, ReleaseParameters release) {
        this(scheduling, release, null, null, null, null);
    }
    
    /**
     * This is the base constructor for real-time threads. 
     * @param scheduling parameters for this real-time thread.
     * @param release parameters for this real-time thread.
     * @param memory parameters for this realt-time thread. null if default behavior.
     * @param area initial memory allocation area for this realt-time thread. null if current memory area.
     * @param group processing group parameters for this realt-time thread. null if default.
     * @param logic the Runnable whose run method is called on start, or null.
     */
    public RealtimeThread(SchedulingParameters scheduling,
            ReleaseParameters release,
            MemoryParameters memory,
            MemoryArea area,
            ProcessingGroupParameters group,
            Runnable logic) {
        // Arguments are evaluated before the superclass constructor runs, so the assignment check
        // on logic happens before any Thread state exists. Names come out as "RealtimeThread-0",
        // "RealtimeThread-1", and so on.
        super(checkLogic(logic), newName());   

        this.threadLock = getThreadLock();

        Thread t = Thread.currentThread();

        if (t instanceof RealtimeThread) {
            RealtimeThread creator = (RealtimeThread)t;
            // The scheduler must be assigned before any of the setters below run, because each of
            // them checks compatibility against it.
            scheduler = creator.getScheduler();
                        
            // Only a realtime creator supplies inherited scheduling parameters. For a plain Java
            // creator, null reaches setSchedulingParameters, which substitutes the scheduler
            // default.
            if(scheduling == null){
                scheduling = (SchedulingParameters) creator.getSchedulingParameters().clone();
            }

        } else {
            // If we're a normal java thread, then we should be default scheduled and a normal thread.
            scheduler = Scheduler.getDefaultScheduler();
        }

        checkNHRTHeapReference(scheduler, "Scheduler");
        setSchedulingParameters(scheduling);

        setReleaseParameters(release);

        setMemoryParameters(memory);

        setProcessingGroupParameters(group);

        if (area == null) {
            memoryArea = getCurrentMemoryArea();
        } else {
            // Make sure we can allocate the object of this MemoryArea
            MemoryArea.assignmentCheck(area, this);
            memoryArea = area;
        }

        checkNHRTHeapReference(this, "this allocation");
        checkNHRTHeapReference(from, "this with current memory area");

        scopeStack = inheritScopeStack(memoryArea);

        if (from instanceof ScopedMemory) {
            ((ScopedMemory)from).addToFinalize(this);
        }

        // The initial memory area is the top of the inherited stack, and indexIMA is the stack
        // depth. A heap area plus one scoped area gives depth 2, so indexIMA is 2 and
        // getInitialMemoryAreaIndex returns 1.
        setCurrentArea(scopeStack.top());
        indexIMA = scopeStack.getDepth();
        lastReturn = true;
    }

    /**
     * Create a new ScopeStack, which goes from the CMA of the parent to 
     * the desired MemoryArea.
     * 
     * This ScopeStack will be what has to be entered before starting
     * this thread.
     */
    static ScopeStack inheritScopeStack(MemoryArea area)
    {
        ScopeStack scope;
        MemoryArea currentMA = getCurrentMemoryArea();

        // A depth of PRIMORDIAL_DEPTH means the current area was never placed on a scope stack, so
        // the stack starts from that area alone.
        if (currentMA.depth==MemoryArea.PRIMORDIAL_DEPTH) {
            // Current area not set up, so the parent must be an illegal scope
            scope = new ScopeStack(currentMA);
        } else {
            Thread current = Thread.currentThread();
            if (current instanceof RealtimeThread) {
                RealtimeThread rtthread = (RealtimeThread)current;
                scope = rtthread.scopeStack.inherit();
            } else {
                // Heap is always the very top scope if the current thread does not have one
                scope = new ScopeStack(HeapMemory.instance());
            }
        }

        // If the area is already on top it is not pushed a second time. A scoped area pushed here
        // is flagged so that start() does not enter it, and runImpl enters it on the new thread
        // instead.
        if (scope.top() != area) {      // We might be transforming the top scope, so don't add it twice.
            if (area instanceof ScopedMemory) {
                setParent((ScopedMemory)area, scope);
                // The thread itself enters this scope when it runs,
                // so the scope must not be entered again here.
                scope.skipEnterTopScope = true;
            }
            scope.pushArea(area);
        }

        return scope;
    }

    /**
     * Return the current RealtimeThread object.
     * 
     * @return the current real-time thread object, or null if it is no longer alive and was created in a scoped memory.
     */
    public static RealtimeThread currentRealtimeThread() {

        // The cast throws ClassCastException when called from a thread that is not a
        // RealtimeThread.
        RealtimeThread rt = (RealtimeThread)Thread.currentThread();

        // A dead thread created in scoped memory yields null, and its kept scope chain is finished
        // here.
        if (!rt.isAlive() && rt.from instanceof ScopedMemory) {

            // Thread is dead, clean up the scope chain that was
            // kept for it.
            rt = null;
            ScopedMemory.finishScopedChain();
        }

        return rt;
    }

    /** 
     * Return the current memory area of the current thread.
     */
    public static MemoryArea getCurrentMemoryArea() {
        Thread t = Thread.currentThread();
        if (t instanceof RealtimeThread) {
            return ((RealtimeThread)t).getCurrentArea();
        } else {
            return MemoryArea.getCurrentMemoryArea();
        }
    }

    public static int getInitialMemoryAreaIndex() {
        RealtimeThread rt = currentRealtimeThread();

        // The index is unavailable while the thread executes below its initial area; forkStack
        // counts that state.
        if (rt.belowIMAexecCount > 0) {
            throw new IllegalStateException();
        }

        return rt.indexIMA-1;
    }

    /**
     * Return the depth of the memory stack.
     */
    public static int getMemoryAreaStackDepth() {
        RealtimeThread rt = currentRealtimeThread();
        return rt.scopeStack.getDepth();
    }

    /**
     * Get the MemoryArea at depth index in the scope stack, 0 based.
     *
     * @param index the index of the desired MemoryArea object.
     * @return the desired MemoryArea object.
     */
    public static MemoryArea getOuterMemoryArea(int index)
    {
        RealtimeThread rt = currentRealtimeThread();
        return rt.scopeStack.getAreaAtIndex(index);
    }

    /**
     * The clock-relative form.
     *
     * @param clock A non-null reference to a clock relative to which time would be interpreted.
     * @param time A non-null reference to the time to wait for.
     */
    static public void sleep(Clock clock, HighResolutionTime time)
        throws InterruptedException
    {
        // Clock cannot be null!

        long startTime = J9RealtimeClock.getCurrentTimeNanos();

        // The result is discarded. The call is made so that a null clock throws
        // NullPointerException before any waiting.
        clock.getEpochOffset();

        if (time == null) throw new IllegalArgumentException("time is null");

        // Make sure the thread is real time
        RealtimeThread.currentRealtimeThread();

        // Get initial time
        long sleepTimeLeft = time._J9_nanosToWait();

        // Zero or a negative absolute time returns at once. Only a negative RelativeTime is
        // rejected.
        if (sleepTimeLeft > 0) {
            long sleepTime = sleepTimeLeft;

            // Keep sleeping until we sleep the proper amount of time if we
            // get awakened early (must meet sleepTimeLeft <=0).
            do {
                // The nanosecond count is split for Thread.sleep: 2,500,000 ns becomes 2 ms plus
                // 500,000 ns. The remainder stays within 0..999,999 because sleepTimeLeft is
                // positive here.
                Thread.sleep(sleepTimeLeft/1000000, 
                             (int)(sleepTimeLeft%1000000));
                // Remaining time is the requested time less the time elapsed since the start
                sleepTimeLeft = sleepTime - (J9RealtimeClock.getCurrentTimeNanos() - startTime);
                // We may be negative
            } while (sleepTimeLeft > 0);

        } else if (sleepTimeLeft<0 && time instanceof RelativeTime) {
            // A negative relative time is not allowed.
            throw new IllegalArgumentException("time is a negative RelativeTime");
        }
    }


    /**
     * Blocks the current thread until the time specified is reached.
     * The time can be either an absolute or relative time, interpreted
     * relative to the clock of the given time.
     *
     * @param time A non-null reference to the time to wait for.
     */
    static public void sleep(HighResolutionTime time) 
        throws InterruptedException
    {
        if (time == null) throw new IllegalArgumentException("time is null");
        sleep(time.getClock(), time);
    }


    /**
     * To be called by the current realtime thread to block until the next
     * release for this execution of the thread is to occur.
     */
    static public boolean waitForNextPeriod() {
        try {
            // Passing false makes the wait uninterruptible, so the InterruptedException branch is
            // not expected to run.
            return RealtimeThread.currentRealtimeThread().waitForNextPeriod(false);
        }
        catch (InterruptedException ie) {
            // Should never get here as the wait is not interruptible.
            return true;
        }
    }

    /**
     * To be called by the current realtime thread to block until the next
     * release for this execution of the thread is to occur.
     *
     * Throws the pending AIE immediately if there is an enabled AIE pending
     * on this thread.
     */
    static public boolean waitForNextPeriodInterruptible()
        throws InterruptedException
    {
        RealtimeThread rt = RealtimeThread.currentRealtimeThread();

        // If there is an AIE pending, throw it now.  Otherwise it
        // may become blocked.
        if (AsynchronouslyInterruptedException.haveEnabledAiePendingOnThread(rt)) {
            AsynchronouslyInterruptedException aie = rt.pendingAIE;

            // If a generic AIE is pending, clear the interrupted flag
            if (AsynchronouslyInterruptedException.isGenericAiePendingOnThread(rt)) {
                // Clearing the interrupt status here keeps the generic AIE from surfacing a second
                // time as a Java interrupt.
                Thread.interrupted();
            }

            throw aie;
        }

        return rt.waitForNextPeriod(true);
    }


    /**
     * Causes a periodic thread to block until next release;
     * invoking this method for aperiodic threads
     * causes an IllegalThreadStateException.
     */
    private boolean waitForNextPeriod(boolean inter)
        throws InterruptedException
    {
        if(J9Debug.tracePeriodicThread)
            J9Debug.checkpoint("waitForNextPeriod");

        // Quick check before getting into synchronize
        if (isAsyncEventHandlerThread || releaseParms==null
            || !releaseParms.isPeriodicParameters()) {
            throw new IllegalThreadStateException("Thread is not periodic");
        }

        // Without a periodic timer, start one and return immediately.
        if (timer == null || !timer.isPeriodicThreadTimer()) {
            startPeriodicThread();
            lastReturn = true;
            return true;
        }

        // We'll loop here in case we need to wait multiple times.
        boolean scheduledPending = false;
        AsynchronouslyInterruptedException aie = null;

        do {
            synchronized (timer.lock) {
                // Skip if we've missed
                if (missCount > 0) {
                    missCount--;

                    // Can happen if someone calls waitForNextPeriod
                    // twice, even when the LAST release misses.
                    if (!lastReturn) {
                        pendingReleases--;
                        RealtimeThread.costMonitoringCompletion(this);
                    }

                    lastReturn = false;
                    return false;
                }

                // We are at completion
                RealtimeThread.costMonitoringCompletion(this);

                // With no pending release the timer leaves the queue and the thread blocks.
                // Otherwise one queued release is taken and the call returns at once.
                if (pendingReleases == 0) {
                    // Deschedule myself and allow others
                    timer._J9_removeFromQueue();
                    blockedForReleaseEvent = true;
                } else {
                    pendingReleases--;
                    scheduledPending = true;
                }
            }

            if (!scheduledPending) {
                try {
                    waitForNextRelease(inter);
                }
                catch (AsynchronouslyInterruptedException e) {
                    // Assign the next release as if we got one.
                    J9PeriodicThreadTimer ptt = (J9PeriodicThreadTimer)timer;
                    ptt.nextRelease = J9RealtimeClock.getCurrentTimeNanos();
                    ptt.releaseThread();

                    aie = e;
                    // We'll take the exception at the end
                }

                // go around without waiting if any releases are pending,
                // and we didn't get descheduled.

                if (descheduled) {
                    scheduledPending = false;

                } else {
                    synchronized (timer.lock) {
                        if (pendingReleases>0) {
                            pendingReleases--;
                            scheduledPending = true;
                        }
                    }
                }
            } else if (descheduled) {
                // A descheduled thread waits again instead of taking the pending release
                scheduledPending = false;
            }
        } while (!scheduledPending);

        lastReturn = true;

        if (aie!=null) {
            throw aie;
        }

        // lastReturn was just set, so this path always returns true.
        return lastReturn;
    }

    /** 
     * Wait until the next release of the periodic timer.
     */
    private void waitForNextRelease(boolean inter) throws InterruptedException {

        J9PeriodicThreadTimer ptt = (J9PeriodicThreadTimer)timer;
        long scheduledRelease = ptt.nextRelease;
        long current;

        if (J9Debug.tracePeriodicThread)
            J9Debug.checkpoint("wait");

        long wakeAt;
        // latency holds the smallest lateness seen so far across all threads, because it is
        // static. Integer.MAX_VALUE means nothing has been measured yet. With a release at
        // 1,000,000,000 ns and a latency of 50,000 ns, the thread wakes at 999,950,000 ns.
        if (!enableLatency || latency == Integer.MAX_VALUE) {
            wakeAt = scheduledRelease;
        } else {
            wakeAt = scheduledRelease-latency;
        }

        if (inter) {
            // The wait is on this thread object, so its monitor is held. The timeout is relative
            // to now.
            synchronized (this) {
                HighResolutionTime.waitInterruptible(this, wakeAt - J9RealtimeClock.getCurrentTimeNanos());
            }
        } else {
            HighResolutionTime.sleepOrWaitUntil(wakeAt, true, ptt); 
        }

        if (J9Debug.tracePeriodicThread)
            J9Debug.checkpoint("wake");

        ptt.releaseThread();

        // We may not have been up to the start of the release yet, wait if we
        // were awakened early.
        long allowedStart = scheduledRelease;
        current = J9RealtimeClock.getCurrentTimeNanos();
        int late = (int)(current - scheduledRelease);
        // A wake at or after the release updates the minimum lateness. An early wake, caused by
        // the latency offset, sleeps again until the release time.
        if (late>=0) {
            if (enableLatency) {           
                latency = Math.min(latency, late);
            }
        } else {

            HighResolutionTime.sleepOrWaitUntil(allowedStart, false, ptt);
        }

        if (J9Debug.tracePeriodicThread) {
            J9Debug.checkpoint("return");
            J9Debug.checkpoint("expected release", scheduledRelease);
            J9Debug.reportCheckpoints(J9Debug.CHECKPOINTS_ABSOLUTE);  
        }
    }

    /** 
     * Common code for a few places that need to setup the MemoryParameters
     * before we can get to running the user's thread.
     */
    static void setupMemParms(MemoryArea area) {
        Thread t = Thread.currentThread();
        if (t instanceof RealtimeThread) {
            RealtimeThread rtt = (RealtimeThread)t;

            if (rtt.getMemoryParameters() != null) {
                // The second argument is true only when the area being set up is the thread's
                // initial memory area.
                rtt.mt.setupMemParms(rtt.getMemoryParameters(), area == rtt.getMemoryArea());
            }
        }
    }

    /**
     * Whether what this thread has already allocated fits under the given limits.
     */
    boolean areMemoryParametersFeasible(long newImmortal, long newInitial) {
        return mt.isFeasible(newImmortal, newInitial);
    }

    /**
     * Charges the current thread's allocations to totals, limited by mp (null: no limits), until
     * the returned totals are put back the same way.
     */
    static MemoryTotals setMemoryTotals(MemoryParameters mp, MemoryTotals totals) {
        RealtimeThread rtt = currentRealtimeThread();
        MemoryTotals old = rtt.mt;
        old.updateTotals();
        rtt.mt = totals;
        totals.setLimits(mp, rtt.getCurrentArea() == rtt.getMemoryArea());
        return old;
    }

    //////////// These methods are open to the public.

    /**
     * Adds this realtime thread to the feasibility set of the scheduler
     * if it is not already there and the resulting set would be feasible.
     */
    public boolean addIfFeasible() {
        // A thread already in the feasibility set returns false, not true.
        if (isInFeasibilitySet) {
            return false;
        }
        boolean result = Scheduler.wouldBeFeasible(this);
        if (result) {
            addToFeasibility();
        }

        return result;
    }

    /**
     * Adds this realtime thread to the feasibility set of the scheduler.
     */
    public boolean addToFeasibility() {
        return scheduler.addToFeasibility(this);
    }

    /**
     * Causes a periodic thread to be descheduled
     * until schedulePeriodic is called;
     * this method has no effect on aperiodic threads or event handler threads.
     */
    public void deschedulePeriodic() {
        // Ignore if thread is Aperiodic or if we are an ASEH
        if (!isAsyncEventHandlerThread && releaseParms!=null 
            && releaseParms.isPeriodicParameters()) {

            // Only a flag is set here; waitForNextPeriod acts on it the next time it loops.
            descheduled = true;
        }
    }

    /**
     * Get the initial MemoryArea object of this realtime thread.
     * @return the memory area of this real-time thread.
     */
    public MemoryArea getMemoryArea() {
        return memoryArea;
    }

    /**
     * Get the MemoryParameters object associated with this real-time thread.
     * @return the memory parameters of this real-time thread.
     */
    public MemoryParameters getMemoryParameters() {
        return memoryParms;
    }

    /**
     * Get the ProcessingGroupParameters object associated with this real-time thread.
     * @return the processing group parameters of this real-time thread.
     */
    public ProcessingGroupParameters getProcessingGroupParameters() {
        return procGroupParms;
    }

    /**
     * Get the ReleaseParameters object associated with this real-time thread.
     * @return the release parameters of this real-time thread.
     */
    public ReleaseParameters getReleaseParameters() {
        return releaseParms;
    }

    /**
     * Get the Scheduler associated with this realtime thread.
     * @return the scheduler of this real-time thread.
     */
    public Scheduler getScheduler() {
        return scheduler;
    }

    /**
     * Get the SchedulingParameters associated with this real-time thread.
     * @return the scheduling parameters of this real-time thread.
     */
    public SchedulingParameters getSchedulingParameters() {
        return schedulingParms;
    }
    
    /** 
     * This overrides the Thread.interrupt() method to interrupt the thread
     * and post an AsynchronouslyInterruptedException on it.
     */ 
    public void interrupt()  {

        int nesting;
        AsynchronouslyInterruptedException aie;
        boolean postInterrupt;

        synchronized (threadLock) {
            // Nothing to do for a thread that is not alive.
            if (!isAlive()) {
                return;
            }

            // Without a fire-related AIE, the generic AIE0 is posted with nesting 0 and the Java
            // interrupt is always delivered. A fire-related AIE carries its own nesting and
            // interrupts the Java thread only while it is waiting.
            if (fireRelatedAIE == null) {
                aie = AsynchronouslyInterruptedException.AIE0;
                nesting = 0;
                postInterrupt = true;
            } else {
                aie = fireRelatedAIE;
                nesting = aie.doInterruptibleNesting;

                // Only interrupt the Java thread if it is waiting
                Thread.State state = getState();
                postInterrupt = state==Thread.State.WAITING || state==Thread.State.TIMED_WAITING;
            }

            pendingAIE = aie;
            pendingAIENesting = nesting;
            pendingAIEDisabled = false;
            AsynchronouslyInterruptedException.postAieOnVmThread(this,aie);

            // Blocked interruptible I/O is released even for an uninterruptible thread.
            if (IOC!=null && IOC.isBlocked()) {
                IOC.unblock();
            }

            // An uninterruptible thread still gets the AIE posted above; only the Java-level
            // interrupt is withheld.
            if (!uninterruptible) {
                if (postInterrupt) {
                    super.interrupt();
                }
            }
        }        
    }

    /**
     * Removes this realtime thread from the feasibility set of the scheduler.
     */
    public boolean removeFromFeasibility() {
        return scheduler.removeFromFeasibility(this);
    }       

    /**
     * Causes a descheduled periodic thread to be
     * scheduled again;
     * this method has no effect on aperiodic threads or event handler threads.
     */
    public void schedulePeriodic() {
        if (!isAsyncEventHandlerThread && releaseParms!=null 
            && releaseParms.isPeriodicParameters()) {

            descheduled = false;
            boolean costReset = false;

            // An unstarted thread has no timer yet and nothing to clear.
            if (timer != null) synchronized (timer.lock) {
                // If waiting we have to clear the release count 
                // Otherwise we know we haven't missed any
                if (blockedForReleaseEvent) {
                    pendingReleases = 0;
                    costReset = true;
                }
            }

            if (costReset)
                RealtimeThread.costMonitoringReset(this);
        }
    }

    /**
     * Set the release and memory parameters if feasible. 
     * @return false if the new set would not be feasible, if so, the set is not changed. True, otherwise.
     */
    public boolean setIfFeasible(ReleaseParameters release,
            MemoryParameters memory) {
        return scheduler.setIfFeasible(this, release, memory);
    }

    /**
     * Set the release, memory and processing group parameters if feasible. 
     * @return false if the new set would not be feasible, if so, the set is not changed. True, otherwise.
     */
    public boolean setIfFeasible(ReleaseParameters release,
            MemoryParameters memory,
            ProcessingGroupParameters cost) {
        return scheduler.setIfFeasible(this, release, memory, cost);
    }

    /**
     * Set the ReleaseParameters and ProcessingGroupParameters, if feasible. 
     * @return true if both were set.
     */
    public boolean setIfFeasible(ReleaseParameters release,
            ProcessingGroupParameters cost) {
        // The two setters short-circuit. If the release is set but the group check then fails, the
        // new release stays in place and false is returned.
        return setReleaseParametersIfFeasible(release) &&
            setProcessingGroupParametersIfFeasible(cost);
    }

    /**
     * Set the scheduling, release and memory parameters if feasible. 
     * @return false if the new set would not be feasible, if so, the set is not changed. True, otherwise.
     */
    public boolean setIfFeasible(SchedulingParameters scheduling,
            ReleaseParameters release,
            MemoryParameters memory) {
        // The current processing group parameters are kept.
        return scheduler.setIfFeasible(this, scheduling, release, memory, getProcessingGroupParameters());
    }

    /**
     * Set the all parameters if feasible. 
     * @return false if the new set would not be feasible, if so, the set is not changed. True, otherwise.
     */
    public boolean setIfFeasible(SchedulingParameters scheduling,
            ReleaseParameters release,
            MemoryParameters memory,
            ProcessingGroupParameters cost) {
        return scheduler.setIfFeasible(this, scheduling, release, memory, cost);
    }

    /**
     * Set the MemoryParameters of this realtime thread; null selects the default. 
     */
    public void setMemoryParameters(MemoryParameters memory) {

        // This will throw an exception if we have a bad memory config
        if (memory == null) {
            // Compatibility is checked before the old parameters are unregistered, so an exception
            // here leaves the thread unchanged.
            memory = Scheduler.getDefaultMemoryParameters(this);
        }

        if(memory != null){
            scheduler._J9_compatibilityCheck(memory);
            MemoryArea.compatibilityCheck(this, memory, "memory");
            checkNHRTHeapReference(memory, "MemoryParameters");
        }

        if (memoryParms!=null) {
            memoryParms.removeSchedulable(this);
        }

        if (memory != null) {
            memory.addSchedulable(this);
        }

        memoryParms = memory;

        // If we are running the current thread reset the allocation
        // data so that errors will show up synchronously.
        if (this == Thread.currentThread()) {
            this.mt.setupMemParms(memory, getCurrentMemoryArea() == this.getMemoryArea());
        }

    }

    /**
     * Set the MemoryParameters if feasible and add this thread to the feasibility set. 
     * @return true if the parameters were set, false otherwise.
     */
    public boolean setMemoryParametersIfFeasible(MemoryParameters memory) {
        if (Scheduler.wouldBeFeasible(this)) {
            setMemoryParameters(memory);
            scheduler.addToFeasibility(this);
            return true;
        }
        return false;
    }

    /**
     * Set the ProcessingGroupParameters of this realtime thread; null selects the default. 
     */
    public void setProcessingGroupParameters(ProcessingGroupParameters cost) {

        // This will throw an exception if we have a bad parameters group.

        if (cost == null) {
            cost = Scheduler.getDefaultProcessingGroupParameters(this);
        }

        if(cost != null){
            scheduler._J9_compatibilityCheck(cost);
            MemoryArea.compatibilityCheck(this, cost, "group");
            checkNHRTHeapReference(cost, "ProcessingGroupParameters");
        }

        procGroupParms = cost;
    }

    /**
     * Set the ProcessingGroupParameters if feasible and add this thread to the feasibility set. 
     * @return true if the parameters were set, false otherwise.
     */
    public boolean setProcessingGroupParametersIfFeasible(ProcessingGroupParameters cost) {
        if (Scheduler.wouldBeFeasible(this)) {
            setProcessingGroupParameters(cost);
            scheduler.addToFeasibility(this);
            return true;
        }
        return false;
    }

    /**
     * Set the ReleaseParameters of this realtime thread; null selects the default. 
     */
    public void setReleaseParameters(ReleaseParameters release) {

        // This will throw an exception if we have a bad release config
        if (release == null) {
            release = Scheduler.getDefaultReleaseParameters(this);
        }

        if(release != null){
            scheduler._J9_compatibilityCheck(release);
            MemoryArea.compatibilityCheck(this, release, "release");
            checkNHRTHeapReference(release, "ReleaseParameters");
        }

        // AsyncEventHandler threads do not count as users of
        // their release parameters.
        if (!isAsyncEventHandlerThread) {

            // The new object is counted before the old one is released. If the same object is
            // passed again, its count never drops in between.
            if (release != null) {
                // The check is repeated under the release object's lock so that validation and the
                // count change happen together.
                synchronized (release) {
                    // validity check
                    scheduler._J9_compatibilityCheck(release);
                    release.incrementSOs();
                }
            }

            if (this.releaseParms!=null) {
                this.releaseParms.decrementSOs();
            }
        }

        // When changing from periodic to aperiodic, replace the periodic
        // timer by an aperiodic one that keeps the pending deadline.
        if(periodicToAperiodicCheck(release) && timer != null)
        {
            synchronized(timer.lock) {
                J9PeriodicThreadTimer ptt = (J9PeriodicThreadTimer)timer;
                timer._J9_removeFromQueue();
                long nextDeadline = ptt.nextDeadline;

                // A nextDeadline of -1 means there is no pending deadline, so no aperiodic timer
                // replaces the periodic one.
                if(nextDeadline != -1) {

                    timer = J9AperiodicThreadTimer.allocate(this);

                    J9AperiodicThreadTimer aper = (J9AperiodicThreadTimer)timer;

                    aper.setDeadline(nextDeadline, release.getDeadlineMissHandler());

                    aper.start();
                }
                else timer = null;
            }
        }
        
        // The scheduler is told before releaseParms changes, so it still sees the old parameters
        // alongside the new ones.
        if (isInFeasibilitySet && !isAsyncEventHandlerThread) {
            Scheduler.changeFeasibility(this, release);
        }
        
        releaseParms = release;
 
    }

    /**
     * Set the ReleaseParameters if feasible and add this thread to the feasibility set. 
     * @return true if the parameters were set, false otherwise.
     */
    public boolean setReleaseParametersIfFeasible(ReleaseParameters release) {
        // Feasibility is evaluated with the candidate release parameters before anything is
        // changed.
        if (Scheduler.wouldBeFeasible(this, release)) {
        	setReleaseParameters(release);
            scheduler.addToFeasibility(this);
            return true;
        }
        return false;
    }

    /**
     * Set the Scheduler if the parameters are compatible with it. 
     * @throws IllegalArgumentException if scheduler is null.
     */
    public void setScheduler(Scheduler s) {
        // This will throw an exception if we have a bad configuration

        if (s == null) {
            throw new IllegalArgumentException("Scheduler is null");
        }

        // The thread's current parameters are checked against the new scheduler first. A failure
        // leaves the old scheduler in place.
        s._J9_compatibilityCheck(schedulingParms, releaseParms, memoryParms, procGroupParms);
        checkNHRTHeapReference(s, "Scheduler");

        scheduler = s;
    }

    /**
     * Set the Scheduler and the parameters. 
     * @throws IllegalArgumentException if scheduler is null.
     */
    public void setScheduler(Scheduler s,
            SchedulingParameters scheduling,
            ReleaseParameters release,
            MemoryParameters memory,
            ProcessingGroupParameters cost) {

        // This will throw an exception if we have a bad configuration
        if (s == null) {
            throw new IllegalArgumentException ("Scheduler is null");
        }

        checkNHRTHeapReference(s, "Scheduler");

        // Set scheduler directly so compatibility check in the
        // the setParameters doesn't fail.
        scheduler = s;

        // These do validation, so we needd to have already set the scheduler
        setSchedulingParameters(scheduling);
        // If a later setter throws, the new scheduler and any parameters already set stay applied.
        setReleaseParameters(release);
        setMemoryParameters(memory);
        setProcessingGroupParameters(cost);
    }


    /**
     * Set the SchedulingParameters of this realtime thread; null selects the default. 
     */
    public void setSchedulingParameters(SchedulingParameters scheduling) {

        // This will throw an exception if we have a bad scheduling config
        if (scheduling == null) {
            scheduling = Scheduler.getDefaultSchedulingParameters(this);
        }

        // Passing the current object returns early, so its reference count is not decremented and
        // then re-incremented.
        if (scheduling == schedulingParms) {
            return;
        }

        if(scheduling != null){
            scheduler._J9_compatibilityCheck(scheduling);
            MemoryArea.compatibilityCheck(this, scheduling, "scheduling");
            checkNHRTHeapReference(scheduling, "SchedulingParameters");
        }

        if (scheduling!=null) {
            // The new object is referenced before the old one is released.
            scheduling._J9_incRefCount();
        }

        if (schedulingParms!=null) {
            schedulingParms._J9_decRefCount();
        }

        schedulingParms = scheduling;

        // Update the priority of a running thread after the parameters are set.
        if (scheduling instanceof PriorityParameters && isAlive()) {
            PriorityParameters pp = (PriorityParameters) scheduling;
            int priority = pp.getPriority();

            if (isAlive()) {
                // The native priority is updated only for a live thread; before start, only the
                // field changes.
                updateThreadPriority(scheduling, priority);
            }
        }
    }

    /**
     * Set the SchedulingParameters if feasible and add this thread to the feasibility set. 
     * @return true if the parameters were set, false otherwise.
     */
    public boolean setSchedulingParametersIfFeasible(SchedulingParameters scheduling) {
        if (Scheduler.wouldBeFeasible(this)) {
            setSchedulingParameters(scheduling);
            scheduler.addToFeasibility(this);
            return true;
        }
        return false;
    }

    /**
     * Start this realtime thread. 
     * Throws an IllegalThreadStateException if the thread was already started.
     */
    public void start() {
        synchronized (this) {
            // The flag is tested and set under this object's lock, so a second or concurrent start
            // throws.
            if (started) {
                throw new IllegalThreadStateException(Msg.getString("K0341")); //$NON-NLS-1$
            }
            started = true;
        }

        // Inherited scopes are entered before the new thread exists, so they stay open when it
        // begins running.
        boolean activeScopes = enterAllAreas();

        try {
            super.start();

        } catch(RuntimeException e) {
            // If the thread fails to start, the entries made above are undone. start declares no
            // checked exceptions, so these two catches cover every failure.
            if (activeScopes) { exitAllAreas(); }
            throw e;

        } catch(Error e) {
            if (activeScopes) { exitAllAreas(); }
            throw e;
        }
    }

    // Set the parent of the given scope from this thread's scope stack.
    void setParent(ScopedMemory child) {
        setParent(child, scopeStack);
    }

    static private void setParent(ScopedMemory child, ScopeStack scopeStack) {
        int depth = scopeStack.getScopedDepth();
        MemoryArea parent;

        // With no enclosing scoped area, immortal memory becomes the parent, at depth 0.
        if (depth>0) {

            parent = scopeStack.getOuterScope();

            if (parent == null) {
                throw new RuntimeException ("Null parent at depth " + depth);
            }

        } else {
            // No enclosing scope: the parent is immortal memory.
            parent = ImmortalMemory.instance();
        }

        child.setParent(parent, depth);
    }

    //// These methods are package.

    /** 
     * Push a memory area on the scoped memory stack of this thread
     * and make it the current area.
     */
    void pushArea (MemoryArea area) {
        scopeStack.pushArea(area);
        setCurrentArea(area);
    }

    /** 
     * Pop a memory area from the scoped memory stack of this thread.
     *
     * Also checks that the popped area is the given one.
     */
    void popArea (MemoryArea area) {
        MemoryArea old = scopeStack.popArea();
        // A mismatch means pushes and pops were not properly nested.
        if (old!=area) {
            throw new Error("Internal pop error, given " + area + " popped " + old);
        }
        setCurrentArea(scopeStack.top());
    }

    /**
     * Fork the scope stack to execute in the given area; undone by
     * restoreStack.
     *
     * This can throw when the area is not accessible.
     */

    ScopedMemory forkStack(MemoryArea targetArea) throws InaccessibleAreaException {

        ScopedMemory badArea = scopeStack.forkStack(targetArea);       

        // The count goes up once execution is already below the initial area, when the stack is
        // shallower than indexIMA, or when it is at that depth in a different area.
        if (belowIMAexecCount>0 || 
            (scopeStack.getDepth() <  indexIMA) ||
            (scopeStack.getDepth() == indexIMA && targetArea != memoryArea)) {

            belowIMAexecCount++;
        }

        setCurrentArea(targetArea);
        return badArea;
    }

    /**
     * This is called when we want to return to the previously
     * accessible scope stack.
     */
    void restoreStack(ScopedMemory badScope) {
        scopeStack.restoreStack(badScope);

        // The count never goes below zero.
        if(belowIMAexecCount > 0) belowIMAexecCount--;
        setCurrentArea(scopeStack.top());
    }

    /**
     * Checks whether the current thread is entering its initial memory area.
     */
    static boolean enteringIMA(MemoryArea area) {
        Thread current = Thread.currentThread();

        if (!(current instanceof RealtimeThread)) {
            // We must be a java.lang.Thread
            return false;
        }

        RealtimeThread rt = currentRealtimeThread();
        return rt.enteringIMA0(area);
    }

    private boolean enteringIMA0(MemoryArea area) {
        // This is true only when the initial area has been popped, leaving the stack one below
        // indexIMA, and is about to be entered by the thread itself.
        return 
            belowIMAexecCount == 0      && 
            area == getMemoryArea()     &&
            scopeStack.skipEnterTopScope &&
            scopeStack.getDepth() == (indexIMA-1);
    }

    static void checkAreaInScope(MemoryArea mem) 
        throws InaccessibleAreaException {
        RealtimeThread rt = currentRealtimeThread();
        rt.scopeStack.checkAreaInScope(mem);
    }

    static boolean isAreaInScope(MemoryArea mem) {
        RealtimeThread rt = currentRealtimeThread();
        return rt.scopeStack.isAreaInScope(mem);
    }

    /**
     * The search order is the scope stack, then the initial area, then the creation area and its
     * parents, then extraMA and its parents. It returns null if nothing matches.
     */
    static MemoryArea findMemoryAreaFromRef(long ref) {
        RealtimeThread rt = currentRealtimeThread();
        MemoryArea area = rt.scopeStack.findMemoryAreaFromRef(ref);
        if (area!=null) {
            return area;
        }
        MemoryArea ma = rt.memoryArea;
        if (ma.memorySpaceRef == ref) {
            return ma;
        }
        
        ma = rt.from;
        while (ma!=null) {
            if (ma.memorySpaceRef == ref) {
                return ma;
            }
            ma = ma.getParent();
        }

        ma = rt.extraMA;
        while (ma!=null) {
            if (ma.memorySpaceRef == ref) {
                return ma;
            }
            ma = ma.getParent();
        }

        return null;
    }

    /**
     * An extra memory area whose parent chain is also searched by
     * findMemoryAreaFromRef.
     */
    private MemoryArea extraMA;
    /**
     * The name and descriptor must match the extraMA declaration exactly. The offset is resolved
     * once, at class initialization, and rememberMA writes through it.
     */
    private static final int extraMAFieldOffset = J9Utils.getFieldOffset(RealtimeThread.class,
                                                                         "extraMA",
                                                                         "Ljavax/realtime/MemoryArea;");

    /**
     * The previous value is returned so that the caller can restore it.
     */
    MemoryArea rememberMA(MemoryArea extra) {
        MemoryArea oldMA = extraMA;
        if (extra == null) {
            extraMA = extra;
        } else {
            J9Utils.setReferenceField(this, extraMAFieldOffset, extra);
        }
        return oldMA;
    }

    void _J9_setAperiodicThreadDeadline() {
        // A negative effectiveDeadline means no deadline is set. In sporadic save mode with a
        // queued handler, no deadline timer is armed.
        if (releaseParms == null || releaseParms.effectiveDeadline < 0) {
            // Nothing to do
        } else if(releaseParms.isSporadicParametersSaveMode() && 
                  handler != null && 
                  handler.getQueue() != null) {
            // No deadline timer in save mode with a queued handler
        } else {
            if (timer == null) {
                timer = J9AperiodicThreadTimer.allocate(this);
            }

            J9AperiodicThreadTimer aptt = (J9AperiodicThreadTimer)timer;

            // The relative deadline is converted to an absolute time from now.
            long dl = J9RealtimeClock.getFutureTimeNanos(releaseParms.effectiveDeadline);
            aptt.setDeadline(dl, releaseParms.getDeadlineMissHandler());

            aptt.start();
        }
    }

    void _J9_initializeScopeStack() {
        // This restores the thread's own stack saved by _J9_prepareScopeStack.
        if(originalScopeStack != null) {
            scopeStack = originalScopeStack;
            originalScopeStack = null;
        }

        indexIMA = scopeStack.getDepth();
        setCurrentArea(scopeStack.top());
        memoryArea = getCurrentArea();

        getCurrentMemoryArea().activateImpl();
    }

    void _J9_initializeState(SchedulingParameters scheduling) {
        if (handler!=null) {
            handler.reset();
        }
        handler = null;

        _J9_initializeScopeStack();

        setSchedulingParameters(scheduling);
        releaseParms = null;
        procGroupParms = null;
        if (timer!=null) {
            timer._J9_removeFromQueue();
            timer = null;
        }
        pendingReleases = 0;
        missCount = 0;
        if (pendingAIE!=null) {
            pendingAIE.clear();
        }
    }

    void _J9_prepareScopeStack(AsyncEventHandler ase) {
        // The thread's own stack is saved only the first time, so repeated handler runs do not
        // overwrite it with a handler's stack.
        if(originalScopeStack == null) {
            originalScopeStack = scopeStack;
            scopeStack = null;
        }

        scopeStack = ase.scopeStack;
        indexIMA = scopeStack.getDepth();
        setCurrentArea(scopeStack.top());
        memoryArea = getCurrentArea();

        getCurrentMemoryArea().activateImpl();
    }

    void _J9_prepareToRunHandler(AsyncEventHandler ase) {
        // Release and group parameters are assigned directly, without compatibility checks or
        // usage counts. Scheduling goes through its setter, so reference counts and priority are
        // updated.
        releaseParms = ase.getReleaseParameters();
        procGroupParms = ase.getProcessingGroupParameters();
        handler = ase;
        setSchedulingParameters(ase.getSchedulingParameters());
    }

    ////// These methods are private.

    // Processor time the thread had used at its last release; -1 when none is noted.
    private long releaseCpuTime = -1;

    static void costMonitoringReset(Schedulable schedulable) {
        if (schedulable instanceof RealtimeThread) {
            ((RealtimeThread)schedulable).releaseCpuTime = -1;
        }
    }
    /**
     * A release that used more processor time than its cost releases the cost overrun handler.
     * A zero cost is not monitored.
     */
    static void costMonitoringCompletion(Schedulable schedulable) {
        if (!(schedulable instanceof RealtimeThread)) {
            return;
        }
        RealtimeThread rtt = (RealtimeThread)schedulable;
        ReleaseParameters rp = rtt.getReleaseParameters();
        AsyncEventHandler overrunHandler = rp == null ? null : rp.getCostOverrunHandler();
        if (rtt.releaseCpuTime >= 0 && overrunHandler != null && rp.getCost()._J9_compareToZero() > 0
            && cpuTime(rtt) - rtt.releaseCpuTime > rp.getCost()._J9_convertToNanos()) {
            Scheduler scheduler = overrunHandler.getScheduler();
            if (scheduler instanceof PriorityScheduler) {
                PriorityScheduler.schedule(overrunHandler);
            } else {
                scheduler.fireSchedulable(overrunHandler);
            }
        }
        rtt.releaseCpuTime = -1;
    }
    static void costMonitoringRelease(Schedulable schedulable) {
        if (schedulable instanceof RealtimeThread) {
            ((RealtimeThread)schedulable).releaseCpuTime = cpuTime((RealtimeThread)schedulable);
        }
    }
    // -1 where the JVM measures no processor time of threads
    private static long cpuTime(RealtimeThread thread) {
        return ManagementFactory.getThreadMXBean().getThreadCpuTime(thread.getId());
    }

    private void allocateIOContext() {

        // The first context is allocated in immortal memory, later ones
        // in the memory area of the current thread.
        MemoryArea ma;
        // The first context ever allocated goes into immortal memory and is kept in the static
        // dummyIOC. Later ones go into the memory area of the current thread.
        if (dummyIOC == null) {
            ma = ImmortalMemory.instance();
        } else {
            ma = MemoryArea.getMemoryArea(Thread.currentThread());
        }
        
        // On failure IOC stays null; interrupt checks for null before using it.
        try {
            if(getCurrentArea() == ma) {
                IOC = new InterruptibleIOContext();
            } else {
                IOC = (InterruptibleIOContext)ma.newInstance(InterruptibleIOContext.class);
            }
        } catch(Exception e) {
            // Allocation failed.  Nothing we can do about it.
        }

        if (dummyIOC == null) {
            dummyIOC = IOC;
        }
    }

    private void runImpl() {

        synchronized (generalLock) { activeThreadCount++; }

        // Reset the allocation data of the running thread.
        mt.setupMemParms(null, false); 

        if (!isAsyncEventHandlerThread) {
            if (releaseParms.isPeriodicParameters()) {
                startPeriodicThread(); 
            } else {
                startAperiodicThread();
            }
        }


        try {

            // If the initial area was left to be entered by this thread,
            // enter it now and run inside it.
            if (scopeStack.skipEnterTopScope && !isAsyncEventHandlerThread) {
                popArea(getCurrentArea());       
                getCurrentArea().activateImpl();               
                allocateIOContext();                        // do before user code executes
                getMemoryArea().enter(this);
            } else {
                getCurrentArea().activateImpl();               
                getCurrentArea().initializeFastScopeCheck();
                allocateIOContext();                        // do before user code executes
                run();
            }


        } finally {

            if (memoryParms!=null) {
                memoryParms.removeSchedulable(this);
            }

            if (!isAsyncEventHandlerThread) {
                if (timer!=null) { timer.destroy(); timer = null; }              
            }

            if (handler!=null) {
                handler.reset();
            }
            handler = null;

            if (!isAsyncEventHandlerThread && releaseParms!=null) {
                releaseParms.decrementSOs();
            }

            // This will clean out the AEH ScopeStack
            if(originalScopeStack != null) {
                _J9_initializeScopeStack();         
            }

            // The flag is cleared before unwinding, so a later enteringIMA test on this stack is
            // false.
            scopeStack.skipEnterTopScope = false;
            popAllAreas();

            synchronized (generalLock) { activeThreadCount--; }
        }
    }

    /**
     * Enter all areas currently inherited on the scope stack.
     */
    private boolean enterAllAreas()
    {   
        boolean activeScopes = false;

        synchronized (scopeStack) {
            activeScopes = scopeStack.enterAllAreas();
        }

        return activeScopes;
    }

    /** 
     * Pop all areas currenlty on the RTT's stack.  Use this only when
     * the RTT is finishing to make sure we've cleaned up.   
     */  
    void popAllAreas()
    {             
        // The creator's scope chain is protected once, before this thread's areas are exited.
        if (!protectedChain && from instanceof ScopedMemory) {
            ((ScopedMemory)from).protectScopeChain();
            protectedChain = true;
        }

        MemoryArea ma = getCurrentArea();

        // The bottom entry is left in place, and each area is completed only after the next one
        // has been activated.
        while (scopeStack.getDepth()>1) {  // ignore the top scope

            ma.prepareToExit();
            popArea(ma);

            MemoryArea old = ma;
            ma = getCurrentArea();
            // A NoHeapRealtimeThread must not activate heap memory, so immortal memory is
            // activated in its place.
            if ((this instanceof NoHeapRealtimeThread) && ma instanceof HeapMemory) {
                ImmortalMemory.instance().activateImpl();
            } else {
                ma.activateImpl();
            }
                
            old.completeExit();
        }
    }

    private void exitAllAreas() {
        synchronized(scopeStack) {
            scopeStack.exitAllAreas();
        }
    }

    /**
     * Exits the inherited areas of a thread that has no thread lock or is
     * not alive, then finalizes the superclass.
     */
    protected void finalize() throws Throwable {

        // The inherited areas are exited only for a thread that is not alive or has no thread
        // lock.
        if (threadLock == null || !isAlive()) {
            if (scopeStack!=null) {
                exitAllAreas();
            } 
            super.finalize();
        }
    }

    // Periodic semantics.    
    private void startPeriodicThread() {
        timer = J9PeriodicThreadTimer.allocate(this);

        timer.start();

        return;
    }

    // Aperiodic semantics.   
    private void startAperiodicThread() {
        _J9_setAperiodicThreadDeadline();
    }

    private boolean periodicToAperiodicCheck(ReleaseParameters release){
        // Switching a blocked periodic thread to aperiodic is refused. The caller must then
        // replace the periodic timer.
        if(releaseParms != null 
           && releaseParms.isPeriodicParameters() 
           && !release.isPeriodicParameters())
        {
            if (blockedForReleaseEvent) {
                throw new IllegalThreadStateException("Thread is changing to aperiodic but is blocked for release");
            }
            else return true;
        }
        return false;
    }

    /**
     * Checks heap references of arguments.  Does nothing for this
     * RealtimeThread implementation.
     */
    void checkNHRTHeapReference(Object o, String field) {
    }

    /** Make sure we can set this assignment. */
    private static Runnable checkLogic(Runnable o) {
        // The Runnable must be assignable to an object allocated in the current area. This check
        // runs before the superclass constructor.
        MemoryArea.assignmentCheck(o, new Object());
        return o;
    }

    boolean stackDepthIsOne() {
        return scopeStack.isDepthOne();
    }

    boolean canCoerceStackTop() {
        return scopeStack.canCoerceTop();
    }

    void coerceStackTopToImmortal() {
        scopeStack.coerceTopToImmortal();
        setCurrentArea(ImmortalMemory.instance());
    }

    void coerceStackTopToHeap() {
        scopeStack.coerceTopToHeap();
        setCurrentArea(HeapMemory.instance());
    }

    /** the current memory area active for this RealtimeThread */
    private MemoryArea currentArea;
    /**
     * The field name and type descriptor strings must match the declaration of currentArea
     * exactly. The offset is resolved once, when the class initializes, so renaming or retyping
     * that field breaks every non-null setCurrentArea call.
     */
    private static final int currentAreaFieldOffset = J9Utils.getFieldOffset(RealtimeThread.class,
                                                                             "currentArea",
                                                                             "Ljavax/realtime/MemoryArea;");

    /**
     * Java picks among the three setCurrentArea overloads by the argument's static type. Callers
     * holding an ImmortalMemory or HeapMemory reference take the plain assignments below, and all
     * other non-null areas go through the field offset.
     */
    private void setCurrentArea(MemoryArea area) {
        if (area == null) {
            this.currentArea = area;
        } else {
            J9Utils.setReferenceField(this, currentAreaFieldOffset, area);
        }
    }
    private void setCurrentArea(ImmortalMemory area) {
        this.currentArea = area;
    }
    private void setCurrentArea(HeapMemory area) {
        this.currentArea = area;
    }

    MemoryArea getCurrentArea() {
        return currentArea;
    }

    private static String newName() {
        StringBuffer name;
        synchronized (countLock) {
            name = new StringBuffer("RealtimeThread-");
            // The counter is shared by all instances and guarded by countLock. After
            // Integer.MAX_VALUE names it wraps to negative numbers.
            name.append(rtCount++);
        }
        return name.toString();
    }
}
