package javax.realtime;

/**
 * Base of all schedulers. Feasibility is tracked by counting schedulables in the feasibility set
 * whose release parameters are not feasible.
 */
public abstract class Scheduler {
	/**
	 * Only the default scheduler's copy is read or changed by the static helpers below, through
	 * changeFeasibility and checkFeasibility.
	 */
	int numNonFeasibleSchedulableObjects;
	
	private static Scheduler defaultScheduler;
    
	
	protected Scheduler() 
	{
	}
	
    /**
     * Get a reference to the default scheduler.
     *
     * @return A reference to the default scheduler.
     */
    public static Scheduler getDefaultScheduler() {
            // The field stays null until a scheduler is set, so each call asks PriorityScheduler
            // for its instance again.
            if (defaultScheduler == null) {
                return PriorityScheduler.instance();
            }else {
                return defaultScheduler;
            }
    }

    public static void setDefaultScheduler (Scheduler scheduler) {        
        // A null argument is ignored and leaves the current default in place.
        if (scheduler != null)  {
            RealtimeSecurity sm = RealtimeSystem.getSecurityManager();
            
            if (sm != null)  
                sm.checkSetScheduler( );
            // This is reached only if the security check did not throw, so a refused caller leaves
            // the default unchanged.
            defaultScheduler = scheduler;
        }
    }
    
    public abstract void fireSchedulable(Schedulable schedulable);
    
    /**
     * Get the name of this scheduling policy.
     *
     * @return The name of the scheduling policy.
     */
    public abstract String getPolicyName();
    
    /**
     * Check the system's feasibility.
     *
     * @return true If the system is feasible, false otherwise.
     */
    public abstract boolean isFeasible();

    /**
     * Set schedulable's parameters if the system is feasible with them.
     *
     * @param schedulable The schedulable to set for.
     * @param release The release parameters to set.
     * @param memory The memory parameters to set.
     * @return true If the parameters were set, false otherwise.
     */
    public abstract boolean setIfFeasible(Schedulable schedulable, ReleaseParameters release, MemoryParameters memory);

    /**
     * Set schedulable's parameters if the system is feasible with them.
     *
     * @param schedulable The schedulable to set for.
     * @param release The release parameters to set.
     * @param memory The memory parameters to set.
     * @param group The processing group parameters to set.
     * @return true If the parameters were set, false otherwise.
     */
    public abstract boolean setIfFeasible(Schedulable schedulable, ReleaseParameters release, MemoryParameters memory, ProcessingGroupParameters group);

    /**
     * Set schedulable's parameters if system is feasible with the changed parameters.
     *
     * @param schedulable The schedulable to set for.
     * @param scheduling The scheduling parameters to set.
     * @param release The release parameters to set.
     * @param memory The memory parameters to set.
     * @param group The processing group parameters to set.
     * @return true If the parameters were set, false otherwise.
     */
    public abstract boolean setIfFeasible(Schedulable schedulable, SchedulingParameters scheduling, ReleaseParameters release, MemoryParameters memory, ProcessingGroupParameters group);

    /**
     * Try to add a new schedulable to set of feasible schedulables.
     *
     * @param schedulable The schedulable to add.
     * @return true If the schedulable was added, false otherwise.
     */
    protected abstract boolean addToFeasibility(Schedulable schedulable);
    
    /**
     * Remove a schedulable from the set of feasible schedulables.
     *
     * @param schedulable The schedulable to remove.
     * @return true If the schedulable was removed, false otherwise.
     */
    protected abstract boolean removeFromFeasibility(Schedulable schedulable);
    
    static SchedulingParameters getDefaultSchedulingParameters(Object conf) {
        return PriorityParameters.allocate(conf, PriorityScheduler.NORM_PRIORITY);
    }

    static ReleaseParameters getDefaultReleaseParameters(Object conf) {
        return AperiodicParameters.allocate(conf);
    }

    static MemoryParameters getDefaultMemoryParameters(Object conf) {
        return null;
    }

    static ProcessingGroupParameters getDefaultProcessingGroupParameters(Object conf) {
        return null;
    }

    // Compatibility checks of parameters; no-ops in this class
    void _J9_compatibilityCheck( SchedulingParameters sp) {}
    void _J9_compatibilityCheck( ReleaseParameters sp) {}
    void _J9_compatibilityCheck( MemoryParameters sp) {}
    void _J9_compatibilityCheck(  ProcessingGroupParameters sp) {}
    /**
     * Null parameters are skipped. Each non-null one goes to its own overload, and these do
     * nothing unless a subclass overrides them.
     */
    void _J9_compatibilityCheck( SchedulingParameters sp,  ReleaseParameters rp, MemoryParameters mp, ProcessingGroupParameters gp) {
        if (sp != null)
            _J9_compatibilityCheck( sp);
        if (rp != null)
            _J9_compatibilityCheck( rp);
        if (mp != null)
            _J9_compatibilityCheck( mp);
        if (gp != null)
            _J9_compatibilityCheck( gp);
    }

    /**
     * Predicts system feasibility if s gets next. If s turns from non-feasible to feasible, the
     * system is feasible only if s was the single non-feasible member (count 1). If s turns
     * non-feasible, the system cannot be feasible. With no change, the scheduler's current answer
     * stands.
     */
    static boolean checkFeasibility(Schedulable s, ReleaseParameters next) {
        boolean cur = isFeasibleObject(s);
        boolean nextFeasibleObject = ReleaseParameters.isFeasible(next);
        if (cur != nextFeasibleObject) {
            if (nextFeasibleObject) {
                return (getDefaultScheduler().numNonFeasibleSchedulableObjects == 1);
            } else {
                return false;
            }
        } else {
            return getDefaultScheduler().isFeasible();
        }
    }

    /**
     * This must run before s's release parameters are replaced, because cur is read from the
     * current ones. Schedulables outside the feasibility set are not counted, which keeps the
     * counter in line with checkFeasibility.
     */
    static void changeFeasibility(Schedulable s, ReleaseParameters next) {
        if (!isInFeasibilitySet(s)) {
            return;
        }
        boolean cur = isFeasibleObject(s);
        boolean nextFeasibleObject = ReleaseParameters.isFeasible(next);
        if (cur != nextFeasibleObject) { // changing feasible-ness
            if (nextFeasibleObject) {
                getDefaultScheduler().numNonFeasibleSchedulableObjects--;
            } else {
                getDefaultScheduler().numNonFeasibleSchedulableObjects++;
            }
        }
    } 

    /**
     * Only RealtimeThread and AsyncEventHandler carry the flag; any other Schedulable counts as
     * outside the set.
     */
    static boolean isInFeasibilitySet(Schedulable s) {
        if (s instanceof RealtimeThread)
            return ((RealtimeThread)s).isInFeasibilitySet;
        if (s instanceof AsyncEventHandler)
            return ((AsyncEventHandler)s).isInFeasibilitySet;
        return false;
    }

    /**
     * For other Schedulable types the call has no effect.
     */
    static void setInFeasibilitySet(Schedulable s, boolean isIn) {
        if (s instanceof RealtimeThread)
            ((RealtimeThread)s).isInFeasibilitySet = isIn;
        if (s instanceof AsyncEventHandler)
            ((AsyncEventHandler)s).isInFeasibilitySet = isIn;
    }

    static boolean isFeasibleObject(Schedulable s) {
        return ReleaseParameters.isFeasible(s.getReleaseParameters());
    }

    static boolean wouldBeFeasible(Schedulable s) {
        // The new schedulable is feasible if the scheduler says the system is
        // feasible and its own release parameters are feasible.
        return (getDefaultScheduler().isFeasible() && isFeasibleObject(s));
    }

    /**
     * Members are judged by the change in their own feasibility. Non-members need a feasible
     * system and feasible next parameters.
     */
    static boolean wouldBeFeasible(Schedulable s, ReleaseParameters next) {
        if (isInFeasibilitySet(s)) {
            return checkFeasibility(s, next);
        } else {
            return getDefaultScheduler().isFeasible() && ReleaseParameters.isFeasible(next);
        }
    }

}
