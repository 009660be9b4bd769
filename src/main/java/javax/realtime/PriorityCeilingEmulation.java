package javax.realtime;

/**
 * A policy object for the priority ceiling emulation monitor control policy.
 */
public class PriorityCeilingEmulation extends MonitorControl {
	private static int minp;
	private static int maxp;
	/**
	 * One instance per priority, at index priority - minp.
	 */
	private static PriorityCeilingEmulation [] instances;
	int ceiling;
	
	static {
		// Builds every instance at class load, so PriorityScheduler must be usable by then.
		PriorityCeilingEmulation.initializeStatic();
	}
	/**
	 * Leaves ceiling at 0.
	 */
	PriorityCeilingEmulation() {
		super();
	}
	PriorityCeilingEmulation(int ceiling) {
		this.ceiling = ceiling;
	}
	/**
	 * Returns an instance of a the PriorityCeilingEmulation class where the
	 * ceiling is equal to the supplied parameter, priority. There is one and
	 * only one instance of PriorityCeilingEmulation per ceiling value,
	 * therefore this method will always return the same object reference for
	 * all calls with the same ceiling value.
	 * 
	 * @param priority
	 *            Indicates the default ceiling priority that will be specified
	 *            for the priority ceiling emulation policy for any monitors
	 *            constructed directly through the new operator. The priority, 
	 *            value must be &gt;= PriorityScheduler.getMinPriority() and 
	 *            &lt;= PriorityScheduler.getMaxPriority().
	 * @return An instance of this monitor control policy object instantiated
	 *         with the specified ceiling.
	 * @throws IllegalArgumentException
	 *             Thrown if the priority value is not in the appropriate
	 *             range.
	 */
	public static PriorityCeilingEmulation instance(int priority) {
		if ((priority >= minp) && (priority <= maxp)) {
			// Example: with minp 11, priority 11 maps to index 0.
			return instances[priority - minp]; 
		}
		throw new IllegalArgumentException("priority ceiling value out of range");
	}
	public static PriorityCeilingEmulation getMaxCeiling() {
		// The last slot holds ceiling maxp.
		return instances[instances.length-1];
	}
	public int getCeiling() {
		return ceiling;
	}
	public int getDefaultCeiling() {
		return ceiling;
	}
	private static void initializeStatic() {
		maxp = PriorityScheduler.instance().getMaxPriority();
		minp = PriorityScheduler.instance().getMinPriority();
		int i = 0;
		instances = new PriorityCeilingEmulation[maxp - minp + 1];
		for (int p = minp; p <= maxp; p++) {
			instances[i] = new PriorityCeilingEmulation(p);
			i++;
		}
	}
}
