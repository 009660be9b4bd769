package javax.realtime;

/**
 * <code>VTMemory</code> is a kind of scoped memory area.
 * 
 * @see RealtimeThread
 * @see NoHeapRealtimeThread
 * @see LTMemory
 * @see SizeEstimator
 */
public class VTMemory extends ScopedMemory {
	/**
	 * Total number of VTMemory instantiated so far in this JVM.
	 */
	private static int VTCount = 0;

	/**
	 * Create a <code>VTMemory</code> of the specified size.
	 * 
	 * @param size
	 *            The size of a new VTMemory instance in bytes.
	 */
	public VTMemory(long size) {
		super(size);
	}

	/**
	 * Create a <code>VTMemory</code> of the specified size that is referenced
	 * by the <code>logic</code>'s <code>run</code> method.
	 * 
	 * @param size
	 *            The size of a new VTMemory instance in bytes.
	 * @param logic
	 *            An interface whose <code>run</code> method is executed on
	 *            instances of this <code>VTMemory</code> class.
	 */
	public VTMemory(long size, Runnable logic) {
		super(size, logic);
	}

	/**
	 * Create a <code>VTMemory</code> of the specified size.
	 * 
	 * @param initial
	 *            The initial size of this new <code>VTMemory</code> instance
	 *            in bytes.
	 * @param maximum
	 *            The maximum size of this new <code>VTMemory</code> instance
	 *            in bytes.
	 */
	public VTMemory(long initial, long maximum) {
		super(initial, maximum);
	}

	/**
	 * Create a <code>VTMemory</code> of the specified size that is referenced
	 * by the <code>logic</code>'s <code>run</code> method.
	 * 
	 * @param initial
	 *            The initial size of this new <code>VTMemory</code> instance
	 *            in bytes.
	 * @param maximum
	 *            The maximum size of this new <code>VTMemory</code> instance
	 *            in bytes.
	 * @param logic
	 *            An interface whose <code>run</code> method is executed on
	 *            instances of this <code>VTMemory</code> class.
	 */
	public VTMemory(long initial, long maximum, Runnable logic) {
		super(initial, maximum, logic);
	}

	/**
	 * Create a <code>VTMemory</code> which has the specified size.
	 * 
	 * @param initial
	 *            The estimator of the initial size of this new
	 *            <code>VTMemory</code> instance.
	 */
	public VTMemory(SizeEstimator initial) {
		super(initial);
	}

	/**
	 * Create an <code>VTMemory</code> which has the specified size and is
	 * referenced by the <code>logic</code>'s <code>run</code> method.
	 * 
	 * @param initial
	 *            The estimator of the initial size of this new
	 *            <code>VTMemory</code> instance.
	 * @param logic
	 *            An interface whose <code>run</code> method is executed on
	 *            instances of this <code>VTMemory</code> class.
	 */
	public VTMemory(SizeEstimator initial, Runnable logic) {
		super(initial, logic);
	}

	/**
	 * Create a <code>VTMemory</code> instance with an initial size and a
	 * maximum size.
	 * 
	 * @param initial
	 *            The estimator of the initial size of this new
	 *            <code>VTMemory</code> instance.
	 * @param maximum
	 *            The estimator of the maximum size of this new
	 *            <code>VTMemory</code> instance.
	 */
	public VTMemory(SizeEstimator initial, SizeEstimator maximum) {
		super(initial, maximum);
	}

	/**
	 * Create a <code>VTMemory</code> instance with an initial size and a
	 * maximum size which is referenced by the <code>logic</code>'s
	 * <code>run</code> method.
	 * 
	 * @param initial
	 *            The estimator of the initial size of this new
	 *            <code>VTMemory</code> instance.
	 * @param maximum
	 *            The estimator of the maximum size of this new
	 *            <code>VTMemory</code> instance.
	 * @param logic
	 *            An interface whose <code>run</code> method is executed on
	 *            instances of this <code>VTMemory</code> class.
	 */
	public VTMemory(SizeEstimator initial, SizeEstimator maximum, Runnable logic) {
		super(initial, maximum, logic);
	}

	/**
	 * Used by <code>ScopedMemory.toString</code> to get the prefix for the
	 * type of this area.
	 * 
	 * @return An <code>String</code> to be used in the display of
	 *         <code>toString</code>.
	 */
	String namePrefix() {
		return "(VTMemory) ";
	}

	/**
	 * Used by <code>ScopedMemory.toString</code> to get the number for this
	 * area.
	 * 
	 * @return The identifier for this object.
	 */
	long assignID() {
		// Each call draws a new number, so it should be called only once per instance.
		return assignID0();
	}

	/**
	 * Assign an identifier to this new <code>VTMemory</code> instance.
	 * 
	 * @return A new, unique identifier for the new <code>VTMemory</code>
	 *         instance.
	 */
	private synchronized static int assignID0() {
		// This is a post-increment, so the first instance gets 0. It is synchronized static so
		// that concurrent constructions get distinct numbers. The int counter wraps to negative
		// values after Integer.MAX_VALUE.
		return VTCount++;
	}
}
