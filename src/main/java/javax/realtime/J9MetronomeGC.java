package javax.realtime;

/*
 * J9 Specific class
 */
class J9MetronomeGC extends GarbageCollector {
	public J9MetronomeGC() {
		super();
	}

	/**
	 * Gets the preemption latency.
	 *
	 * @return a relative time of Long.MAX_VALUE milliseconds
	 */
	public RelativeTime getPreemptionLatency() {
		// Long.MAX_VALUE milliseconds plus 0 nanoseconds.
		return new RelativeTime(Long.MAX_VALUE, 0);
	}
}
