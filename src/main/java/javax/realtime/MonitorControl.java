package javax.realtime;

/**
 * Provides methods to manage the access to facilities that control access to
 * monitors&#46; It is a generalization of the Object synchronization model, to
 * allow other access control policies (other than priority inheritance) to be
 * supported by instances of this class&#46;
 *
 * <p>
 * Only the priority inheritance policy is supported, and it is the default&#46;
 *
 * <p>
 * This class is the base class for alternative monitor control policies&#46;
 */
public abstract class MonitorControl {
	// The priority inheritance policy instance
	static final PriorityInheritance piSingleton= new PriorityInheritance();

	// Initialise default control policy
	static final MonitorControl initialPolicy= piSingleton;

	// The current default policy
	private static MonitorControl defaultPolicy= initialPolicy;

	/**
	 * Protected, so only subclasses can create instances.
	 */
	protected MonitorControl() {}

	/**
	 * @return the default MonitorControl used to control access to those
	 *         objects not associated with a specific monitor control policy via
	 *         setMonitorControl(Object, MonitorControl)&#46;
	 */
	public static MonitorControl getMonitorControl() {
		// Starts as piSingleton until setMonitorControl replaces it.
		return defaultPolicy;
	}
	
	/**
	 * Return the MonitorControl that controls access to object&#46;
	 *
	 * @param object
	 *            A reference to an object whose MonitorControl is required&#46;
	 * @return the priority inheritance policy&#46;
	 * @exception IllegalArgumentException
	 *                object is null&#46;
	 */
	public static MonitorControl getMonitorControl(Object object) throws IllegalArgumentException {
		// Any non-null object gets the priority inheritance instance, whatever the current
		// default.
		if (object == null)
			throw new IllegalArgumentException("Null object");
		// [The simple policy applies]
		return PriorityInheritance.instance();
	}

	/**
	 * Set the new default MonitorControl for those synchronized methods not
	 * associated with a specific monitor control policy via
	 * setMonitorControl(Object, MonitorControl)&#46; The previous default is
	 * returned&#46;
	 *
	 * @param policy
	 *            the new policy for monitor synchronisation
	 * @return the previous default MonitorControl policy
	 *
	 * @exception SecurityException
	 *                if the calling schedulable does not have permission to set
	 *                the policy
	 *
	 * @exception UnsupportedOperationException
	 *                if the provided policy is not supported
	 *
	 * @exception IllegalArgumentException
	 *                if policy is not in immortal memory
	 */
public static MonitorControl setMonitorControl(MonitorControl policy) throws SecurityException,
	IllegalArgumentException, UnsupportedOperationException {
	// The previous default is read first and returned on every path, including a null policy,
	// which changes nothing.
	MonitorControl oldPolicy= defaultPolicy;

	if (policy != null) {
		// Workout which memory area the policy is supplied in
		if (MemoryArea.getMemoryArea(policy) != ImmortalMemory.instance())
			throw new IllegalArgumentException("policy not in immortal");

		// Get the security manager
		RealtimeSecurity security= RealtimeSystem.getSecurityManager();

		// The area check runs before the permission check, so a policy outside immortal memory
		// fails without consulting the security manager; with no manager, no permission check is
		// made.
		if (security != null)
			security.checkSetMonitorControl(policy);

		// Only the priority inheritance policy is supported
		if (policy != PriorityInheritance.instance())
			throw new UnsupportedOperationException("unsupported monitor policy provided");
		// Only reached for PriorityInheritance.instance(), so the default is never set to anything
		// else.
		defaultPolicy= policy;
	}
	return oldPolicy;
}

	/**
	 * Check a MonitorControl policy for an object&#46; The current default is
	 * returned&#46;
	 *
	 * @param object
	 *            the object whose monitor is concerned
	 * @param policy
	 *            a reference to a MonitorControl instance, or null&#46;
	 * @return the current default MonitorControl&#46;
	 * @exception UnsupportedOperationException
	 *                if the provided policy is not supported&#46;
	 *
	 * @exception IllegalArgumentException
	 *                if object is null, or if policy is not in immortal memory&#46;
	 */
	public static MonitorControl setMonitorControl(Object object, MonitorControl policy) throws IllegalArgumentException,
		UnsupportedOperationException {
		if (object == null)
			throw new IllegalArgumentException();

		// Checks run in the same order as the one-argument form, but the default is only read
		// here, never changed.
		MonitorControl oldPolicy= defaultPolicy;

		if (policy != null) {
			// Workout which memory area the policy is supplied in
			if (MemoryArea.getMemoryArea(policy) != ImmortalMemory.instance())
				throw new IllegalArgumentException("policy not in immortal");

			// Only the priority inheritance policy is supported
			if (policy != PriorityInheritance.instance())
				throw new UnsupportedOperationException("unsupported monitor policy provided");
		}

		return oldPolicy;

	}
}
