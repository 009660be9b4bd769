/*
 * Keeps the cost, deadline, overrun handler and deadline-miss handler for a schedulable object.
 * Subclasses supply the default deadline and the per-arrival handling. setDeadline caches the
 * deadline in nanoseconds as effectiveDeadline. associatedSOCount changes only through
 * synchronized methods. Deadline changes synchronize on the same object and consult
 * PriorityScheduler while periodic parameters are in use.
 */
package javax.realtime;

public abstract class ReleaseParameters implements java.lang.Cloneable
{
	private RelativeTime cost;
	private RelativeTime deadline;
	long effectiveDeadline; // in nanos

	private AsyncEventHandler overrunHandler;
	private AsyncEventHandler missHandler;
	/* whether the deadline miss handler was allocated in heap memory */
	boolean missHandlerAllocatedInHeap;

	// number of schedulable objects currently associated with these parameters
	long associatedSOCount = 0; 

protected ReleaseParameters()
{
	// The deadline is not set here; subclasses call setDeadline once their own state is ready,
	// because a default deadline can depend on it.
	this(null, null, null, null);
}

protected ReleaseParameters(
		RelativeTime c,
		RelativeTime d,
		AsyncEventHandler coh,
		AsyncEventHandler dmh)
{
	setCost(c);
	setCostOverrunHandler(coh);
	setDeadlineMissHandler(dmh);
}

public Object clone() {
	try {
		// super.clone copies the fields only. cloneTimeValues then gives the copy its own cost and
		// deadline, while the handlers stay shared.
		ReleaseParameters r = (ReleaseParameters)super.clone();
		r.cloneTimeValues();
		return r;
	} catch (CloneNotSupportedException e) {
		// impossible
		return null;
	}
}

void cloneTimeValues() {
	if (cost!= null) {
		this.cost = (RelativeTime)cost.clone();
	}
	
	if (deadline != null) {
		this.deadline = (RelativeTime)deadline.clone();
	}
}

public RelativeTime getCost()
{
	return cost;
}

public AsyncEventHandler getCostOverrunHandler()
{
	return overrunHandler;
}

public RelativeTime getDeadline()
{
	return deadline;
}

public AsyncEventHandler getDeadlineMissHandler()
{
	return missHandler;
}

public void setCost(RelativeTime newCost)
{
	// A null cost is replaced by a newly allocated RelativeTime in this object's memory area,
	// which is zero through its no-argument constructor. Zero is accepted and negative values are
	// rejected.
	if (newCost == null)
		cost = RelativeTime.allocate(this);
	else if (newCost._J9_compareToZero() < 0)
			throw new IllegalArgumentException("cost is negative");
	else 
		cost = newCost;
}

public void setCostOverrunHandler(AsyncEventHandler handler)
{
	overrunHandler = handler;
}

public void setDeadline(RelativeTime deadline)
{
	// A null deadline takes the subclass default, which itself sets effectiveDeadline.
	if (deadline == null)
		this.deadline = _J9_getDefaultDeadline();

	else if (deadline._J9_compareToZero() <= 0)
		throw new IllegalArgumentException("deadline is zero or negative");
	else {
		// This locks the same monitor as incrementSOs and decrementSOs, so the associatedSOCount
		// check and the update cannot interleave with a change in that count.
		synchronized(this) {
			if (isPeriodicParameters() && associatedSOCount > 0)
				PriorityScheduler.periodicDeadlineCheck(deadline, (PeriodicParameters)this);
			this.deadline = deadline;
			effectiveDeadline = deadline._J9_convertToNanos();
		}
	}
}

public void setDeadlineMissHandler(AsyncEventHandler handler)
{
	this.missHandler= handler;
	if (handler == null) {
		missHandlerAllocatedInHeap = false;
	} else {
		// The result is the same object as HeapMemory.instance() only when the handler lives in
		// the heap.
		missHandlerAllocatedInHeap = MemoryArea.
			getMemoryArea(handler) == HeapMemory.instance();
	}
}

public boolean setIfFeasible(RelativeTime cost, RelativeTime deadline)
{
	if (isFeasibleReleaseParameters() && Scheduler.getDefaultScheduler().isFeasible()) {
		setCost(cost);
		setDeadline(deadline);
		return true;
	}

	return false;
}

boolean isFeasibleReleaseParameters()
{
	return true;
}

boolean isPeriodicParameters()
{
	return false;
}

boolean isSporadicParametersSaveMode()
{
	return false;
}

void handlePreRelease()
{
	return;
}

/* not in RTSJ */
abstract RelativeTime _J9_getDefaultDeadline();
abstract boolean _J9_processArrival(AsyncEventHandler server);

static boolean isFeasible(ReleaseParameters rp)
{
	// Null release parameters count as feasible.
	return rp == null || rp.isFeasibleReleaseParameters();
}

synchronized void decrementSOs()
{
	--associatedSOCount;
}

synchronized void incrementSOs()
{
	++associatedSOCount;
}


}
