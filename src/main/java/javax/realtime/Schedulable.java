/*
 * Declares the contract for anything a scheduler runs, and extends Runnable so that run holds its
 * logic. Four kinds of parameters are covered: memory, processing group, release and scheduling.
 * Each kind has a getter, a plain setter and a setter ending in IfFeasible that returns a boolean.
 * The setIfFeasible overloads change several kinds in one call. The scheduler itself is read and
 * replaced through getScheduler and the two setScheduler methods.
 */
package javax.realtime;

/**
 * An object that a scheduler runs: a RealtimeThread or an AsyncEventHandler. Its parameters are
 * read and changed through this type, and each setter of the ...IfFeasible form changes nothing
 * when the result would not be feasible.
 */
public interface Schedulable extends Runnable {
	/**
	 * These three methods manage membership in the scheduler's feasibility set; each returns a
	 * boolean result.
	 */
	public boolean addIfFeasible();
	public boolean addToFeasibility();
	public boolean removeFromFeasibility();

	public MemoryParameters getMemoryParameters();
	public ProcessingGroupParameters getProcessingGroupParameters();
	public ReleaseParameters getReleaseParameters();
	public SchedulingParameters getSchedulingParameters();
	public Scheduler getScheduler();

	public void setMemoryParameters(MemoryParameters memory);
	public void setProcessingGroupParameters(ProcessingGroupParameters group);
	public void setReleaseParameters(ReleaseParameters release);
	public void setSchedulingParameters(SchedulingParameters scheduling);

	/**
	 * Each returns a boolean instead of throwing, so callers must check it to learn whether the
	 * change took effect.
	 */
	public boolean setMemoryParametersIfFeasible(MemoryParameters memory);
	public boolean setProcessingGroupParametersIfFeasible(ProcessingGroupParameters group);
	public boolean setReleaseParametersIfFeasible(ReleaseParameters release);
	public boolean setSchedulingParametersIfFeasible(SchedulingParameters scheduling);

	/**
	 * The overloads take the parameter kinds in a fixed order: scheduling, then release, memory
	 * and group. This lets one feasibility decision cover several changes at once.
	 */
	public boolean setIfFeasible(ReleaseParameters release, MemoryParameters memory);
	public boolean setIfFeasible(ReleaseParameters release, MemoryParameters memory,
		ProcessingGroupParameters group);
	public boolean setIfFeasible(ReleaseParameters release, ProcessingGroupParameters group);
	public boolean setIfFeasible(SchedulingParameters scheduling, ReleaseParameters release,
		MemoryParameters memory);
	public boolean setIfFeasible(SchedulingParameters scheduling, ReleaseParameters release,
		MemoryParameters memory, ProcessingGroupParameters group);

	public void setScheduler(Scheduler scheduler);
	/**
	 * This overload replaces the scheduler together with all four parameter kinds in one call.
	 */
	public void setScheduler(Scheduler scheduler, SchedulingParameters scheduling,
		ReleaseParameters release, MemoryParameters memory, ProcessingGroupParameters group);
}
