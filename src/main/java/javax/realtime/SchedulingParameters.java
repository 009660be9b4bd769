package javax.realtime;

/**
 * Records the memory area current at construction. refCount is kept under
 * RealtimeThread.generalLock.
 */
public abstract class SchedulingParameters implements Cloneable{
    int refCount;
	
	MemoryArea from;
	
    protected SchedulingParameters() 
    {
    	//copies the allocation context from the current memory area context
        from = RealtimeThread.getCurrentMemoryArea();
    }

    /**
     * Create a clone of SchedulingParameters
     *
     * @return A clone of the SchedulingParameters
     */
    public Object clone() {
        try {
            SchedulingParameters p;
            try {
                // Copying the from reference can raise IllegalAssignmentError. The copy is then
                // retried with from cleared, and the finally block restores it even if the retry
                // fails.
                p = (SchedulingParameters)super.clone();
            }
            catch (IllegalAssignmentError e) {
                //gets the old allocation context
            	MemoryArea old = from;
                //sets the allocation context to null
            	try {
                    from = null;
                    p = (SchedulingParameters)super.clone();
                }
                finally {
                	//reestablish old allocation context
                    from = old;
                }
            }
            // The clone records the area current at clone time, not the source's area.
            p.from = RealtimeThread.getCurrentMemoryArea();
            // No thread uses the clone yet.
            p.refCount = 0;
            return p;
        }
        catch (CloneNotSupportedException e) {
            // The exception is not passed on; the caller gets null instead.
            return null;
        }
    }

    int _J9_incRefCount() {
        // Both counters use the same shared lock, so concurrent increments and decrements are not
        // lost.
        synchronized(RealtimeThread.generalLock) {
            return ++refCount;
        }
    }

    int _J9_decRefCount() {
        synchronized(RealtimeThread.generalLock) {
            return --refCount;
        }
    }
    
}
