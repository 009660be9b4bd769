package javax.realtime;

/**
 * The priority inheritance monitor control policy, the default one. MonitorControl creates its
 * only instance.
 */
public class PriorityInheritance extends MonitorControl {
	PriorityInheritance() {
		super();
	}

	/**
	 * @return the one instance, MonitorControl.piSingleton
	 */
	public static PriorityInheritance instance() {
		return MonitorControl.piSingleton;
	}
}
