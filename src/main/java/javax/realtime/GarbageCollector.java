package javax.realtime;

/**
 * The garbage collector of the virtual machine, as RealtimeSystem.currentGC() reports it.
 */
public abstract class GarbageCollector {
	/**
	 * @return the longest time the collector may hold off a schedulable
	 */
	public abstract RelativeTime getPreemptionLatency();
}
