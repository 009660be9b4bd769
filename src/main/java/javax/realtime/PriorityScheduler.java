/*
 * Fixed-priority scheduler with realtime priorities 11 to 38, normal 20, and server threads
 * starting at 39. The static priority queries answer from the thread's own PriorityScheduler for
 * realtime threads and from the Java thread model for plain threads. Feasibility is tracked only
 * as a counter of member schedulables that fail isFeasibleObject; addToFeasibility and
 * removeFromFeasibility change it only when membership actually changes. schedule hands a fired
 * handler to a server thread, and the _J9_ checks validate parameters given to this scheduler.
 */
package javax.realtime;

public class PriorityScheduler extends Scheduler {

    /**
     * Shared instance returned by instance() and used as the fallback in
     * getDefaultPriorityScheduler.
     */
    private static PriorityScheduler baseScheduler = new PriorityScheduler();

    public final static int MIN_PRIORITY = 11;

    public final static int MAX_PRIORITY = 38;
    
    static final int NORM_PRIORITY = 20;

	/**
	 * One above MAX_PRIORITY, so 39.
	 */
	static final int SERVER_BASE_PRIORITY = MAX_PRIORITY + 1;
	
    protected PriorityScheduler() {

    }

    public static PriorityScheduler instance() {
        return baseScheduler;
    }

    public int getMaxPriority() {
        return MAX_PRIORITY;
    }

    public static int getMaxPriority(Thread thread) {
        // A null thread gets this scheduler's own maximum, 38.
        if(thread == null) return MAX_PRIORITY;
        
        if(thread instanceof RealtimeThread) {
            RealtimeThread realtimeThread = (RealtimeThread)thread;
            Scheduler sp = realtimeThread.getScheduler();
            if(sp instanceof PriorityScheduler) 
                return ((PriorityScheduler)sp).getMaxPriority();
            
            // A realtime thread under any other scheduler is rejected rather than answered with a
            // Java priority.
            throw new IllegalArgumentException("Scheduler is not a PriorityScheduler");
        }
        
        // A plain thread is capped by its thread group's maximum when getThreadGroup returns a
        // group, and by Thread.MAX_PRIORITY otherwise.
        ThreadGroup threadGroup = thread.getThreadGroup();
        if(threadGroup != null) {
            return threadGroup.getMaxPriority();
        }
        
        return Thread.MAX_PRIORITY;
    }

    public int getMinPriority() {
        return MIN_PRIORITY;
    }

    public static int getMinPriority(Thread thread) {
        if(thread == null) return MIN_PRIORITY;
        
        if(thread instanceof RealtimeThread) {
            RealtimeThread realtimeThread = (RealtimeThread)thread;
            Scheduler sp = realtimeThread.getScheduler();
            if(sp instanceof PriorityScheduler)
                return ((PriorityScheduler)sp).getMinPriority();
            
            throw new IllegalArgumentException("Scheduler is not a PriorityScheduler");
        }
        
        // A plain thread reports Java's minimum, not MIN_PRIORITY.
        return Thread.MIN_PRIORITY;
    }

    public int getNormPriority() {
        return NORM_PRIORITY;
    }

    public static int getNormPriority(Thread thread) {
        if(thread == null) return NORM_PRIORITY;
        
        if(thread instanceof RealtimeThread) {
            RealtimeThread realtimeThread = (RealtimeThread)thread;
            Scheduler sp = realtimeThread.getScheduler();
            if(sp instanceof PriorityScheduler)
                return ((PriorityScheduler)sp).getNormPriority();
            
            throw new IllegalArgumentException("Scheduler is not a PriorityScheduler");
        }
        
        return Thread.NORM_PRIORITY;
    }

    public boolean isFeasible() {
        // The scheduler counts as feasible exactly when no member of the feasibility set fails
        // isFeasibleObject.
        return numNonFeasibleSchedulableObjects == 0;
    }

    public boolean setIfFeasible(Schedulable schedulable, ReleaseParameters release, MemoryParameters memory) {
        if (schedulable == null || schedulable.getScheduler() != this) {
            throw new IllegalArgumentException("Schedulable is null or not associated with this scheduler");
        }
        // The test looks only at the schedulable and the new release; memory is not passed to it.
        // On false, nothing is applied and the schedulable keeps its old parameters.
        if (wouldBeFeasible(schedulable, release)) {
            schedulable.setReleaseParameters(release);
            schedulable.setMemoryParameters(memory);
            addToFeasibility(schedulable);
            return true;
        }
        return false;
    }

    public boolean setIfFeasible(Schedulable schedulable,
			ReleaseParameters release, MemoryParameters memory,
			ProcessingGroupParameters group) {
        
        if (schedulable == null || schedulable.getScheduler() != this) {
            throw new IllegalArgumentException("Schedulable is null or not associated with this scheduler");
        }
        if (wouldBeFeasible(schedulable, release)) {
            schedulable.setReleaseParameters(release);
            schedulable.setMemoryParameters(memory);
            schedulable.setProcessingGroupParameters(group);
            addToFeasibility(schedulable);
            return true;
        }
        return false;
    }

    public boolean setIfFeasible(Schedulable schedulable,
			SchedulingParameters scheduling, ReleaseParameters release,
			MemoryParameters memory, ProcessingGroupParameters group) {
        
        if (schedulable == null || schedulable.getScheduler() != this) {
            throw new IllegalArgumentException("Schedulable is null or not associated with this scheduler");
        }
        // All four parameter objects are applied only after the feasibility test passes, and the
        // schedulable is then added to the set; addToFeasibility ignores a schedulable that is
        // already a member.
        if (wouldBeFeasible(schedulable, release)) {
            schedulable.setReleaseParameters(release);
            schedulable.setMemoryParameters(memory);
            schedulable.setProcessingGroupParameters(group);
            schedulable.setSchedulingParameters(scheduling);
            addToFeasibility(schedulable);
            return true;
        }
        return false;
    }

    public void fireSchedulable(Schedulable schedulable) {
        // Schedulables cannot be fired through this scheduler; every call throws.
        throw new UnsupportedOperationException();
    }

    public String getPolicyName() {
        return "Fixed Priority";
    }

    protected boolean addToFeasibility(Schedulable schedulable) {
        if (schedulable == null || schedulable.getScheduler() != this) {
            throw new IllegalArgumentException(
                    "Schedulable is null or not associated with this scheduler");
        }
        // Membership is recorded once, so adding the same schedulable twice leaves the counter
        // unchanged.
        if (!isInFeasibilitySet(schedulable)) {
            setInFeasibilitySet(schedulable, true);
            // Example: adding two schedulables of which one fails isFeasibleObject raises the
            // counter to 1, and isFeasible returns false until that one is removed.
            if (!isFeasibleObject(schedulable)) {
                numNonFeasibleSchedulableObjects++;
            }
        }
        return isFeasible();
    }

    protected boolean removeFromFeasibility(Schedulable schedulable) {
        if (schedulable == null) {
            throw new IllegalArgumentException("Schedulable is null");
        }
        // Removing a non-member returns false and leaves the counter unchanged.
        if (!isInFeasibilitySet(schedulable)) {
            return false;
        }
        setInFeasibilitySet(schedulable, false);
        // The decrement uses the same test as the increment in addToFeasibility, so the counter
        // matches the set only while isFeasibleObject gives the same answer at removal as at
        // insertion.
        if (!isFeasibleObject(schedulable)) {
            numNonFeasibleSchedulableObjects--;
        }
        return true;
    }

    static int getThreadPriority(RealtimeThread thread) {
        SchedulingParameters sp = thread.getSchedulingParameters();
        // Threads without PriorityParameters fall back to the normal priority of their scheduler,
        // and getNormPriority throws if that scheduler is not a PriorityScheduler.
        if (sp != null && sp instanceof PriorityParameters) {
            return ((PriorityParameters) sp).getPriority();
        }
        return getNormPriority(thread);
    }

    static void schedule(AsyncEventHandler handler) {
        // A dispatch with no stated cost is passed on as cost 0.
        schedule(handler, 0);
    }

    static void schedule(AsyncEventHandler handler, long cost) {
    	if (J9Debug.traceDispatchTimes) J9Debug.checkpoint("select handler");
    	
    	// The timestamp is taken before the lock is acquired, so dispatchStart includes any wait
    	// for handler.lock.
    	long now = J9RealtimeClock.getCurrentTimeNanos(); 
    	
    	boolean startServer;
    	J9ServerThread serverThread;
    	
        // Under the handler's lock the pending fire count is raised and a server thread is bound.
        // Only when associateServerThread reports that the thread must be started are the handler
        // and its weak reference handed to it.
        synchronized (handler.lock) {
            handler.getAndIncrementPendingFireCount();
            startServer = handler.associateServerThread(false, cost);
            serverThread = handler.associatedServerThread;
            handler.dispatchStart = now;
            
        	if (J9Debug.traceDispatchTimes) J9Debug.checkpoint("dispatch handler");
            
            if (startServer) {
                serverThread.weakRef = handler.getWeakRef();
                serverThread.handler = handler;
            }
        }
        // wakeUp runs outside the lock, using the serverThread captured while the lock was held.
        if (startServer) {
            serverThread.wakeUp(false);
        }
    }

    static void periodicDeadlineCheck(RelativeTime deadline, PeriodicParameters release) {
        // Only a deadline strictly greater than the period is refused; an equal deadline passes.
        if(deadline._J9_compareToBasic(release.getPeriod()) > 0) {
            throw new IllegalArgumentException("deadline is greater than period");
        }
    }

    static void periodicPeriodCheck(RelativeTime period, PeriodicParameters release) {
        // The same rule as periodicDeadlineCheck, applied when the period is the value being
        // changed: a period equal to the deadline passes.
        if(release.getDeadline()._J9_compareToBasic(period) > 0) {
            throw new IllegalArgumentException("period is less than deadline");
        }
    }

    void _J9_compatibilityCheck(SchedulingParameters sp) {
        if(!(sp instanceof PriorityParameters)) {
            throw new IllegalArgumentException("SchedulingParameters incompatible with PriorityScheduler");
        }
        
        PriorityParameters pp = (PriorityParameters)sp;
        // Parameters flagged allowNonUserPriorities skip the range check, which lets values
        // outside 11 to 38 through.
        if(!pp.allowNonUserPriorities) {
            _J9_priorityCheck(pp.getPriority());
        }
    }

    void _J9_priorityCheck(int priority) {
        // The bounds come from the instance methods, so a subclass that overrides getMinPriority
        // or getMaxPriority changes the accepted range.
        if(priority < getMinPriority() || priority > getMaxPriority()) {
            throw new IllegalArgumentException("Priority value out of range for this scheduler");
        }
    }

    void _J9_compatibilityCheck(ReleaseParameters sp) {
        // Only periodic release parameters are checked; every other release type passes unchanged.
        if(sp instanceof PeriodicParameters) {
            if(((PeriodicParameters)sp).getDeadline().
                    _J9_compareToBasic(((PeriodicParameters)sp).getPeriod()) > 0) {
                throw new IllegalArgumentException("deadline is greater than period");
            }
        }
    }

    /*
     * Returns the default scheduler if it is a PriorityScheduler,
     * otherwise the base PriorityScheduler instance.
     */
    static PriorityScheduler getDefaultPriorityScheduler() {
        Scheduler defaultScheduler = Scheduler.getDefaultScheduler();
        if (defaultScheduler instanceof PriorityScheduler) {
            return (PriorityScheduler) defaultScheduler;
        }
        return instance();
    }

    /*  
     * Lowers the current thread's priority to 39 if it is higher and returns
     * the previous priority, or -1 if nothing was changed.
     */
    static int getRestorePriority() {
        Thread thread = Thread.currentThread();    
        int rp = thread.getPriority();
        // Example: a thread at priority 42 is lowered to 39 and 42 is returned; a thread at 39 or
        // below is left alone and -1 is returned.
        if (rp > SERVER_BASE_PRIORITY) {
            thread.setPriority(SERVER_BASE_PRIORITY);
            return rp;
        }
        return -1;
    }
}
