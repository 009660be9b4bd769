package javax.realtime;

/**
 * <code>VTPhysicalMemory</code> is a special type of scoped memory that is
 * mapped onto physical memory through the <code>PhysicalMemoryManager</code>.
 * 
 * @see RealtimeThread
 * @see NoHeapRealtimeThread
 * @see LTPhysicalMemory
 * @see RawMemoryAccess
 * @see PhysicalMemoryManager
 */
public class VTPhysicalMemory extends ScopedMemory { // VT Memory
	private Object type;
	/**
	 * This stays false until initPhysical has stored type, base and size. An initialize call that
	 * arrives earlier, such as one from a superclass constructor, does nothing. Each constructor
	 * calls initialize itself afterwards.
	 */
	private boolean doneInit;

	/** Physical base address. */
	private long physicalBase;

	/** Virtual base address. */
	private long mappedBase;

	/** Size of mapped memory. */
	private long size;

	/**
	 * Total number of VTPhysicalMemory instantiated so far in this JVM.
	 */
	private static int VTPMCount = 0;

	/**
	 * Create an instance of the given size.
	 * 
	 * @param type
	 *            The type of memory as defined by <code>PhysicalMemoryTypeFilter</code>.
	 * @param size
	 *            The size of this new area in bytes.
	 * @throws SecurityException
	 *             When the permission to create the object is not granted by
	 *             the security manager.
	 * @throws UnsupportedPhysicalMemoryException
	 *             If memory of the given <code>type</code> is not
	 *             supported or is not available.
	 */
	public VTPhysicalMemory(Object type, long size)
			throws SecurityException, IllegalArgumentException,
			SizeOutOfBoundsException, UnsupportedPhysicalMemoryException,
			MemoryTypeConflictException {
		super(size);
		// -1 marks that no base address was given. Explicit bases are checked to be non-negative,
		// so -1 can only come from these constructors.
		initPhysical(type, -1, size);
		initialize();
	}

	/**
	 * Create an instance of the given size.
	 * 
	 * @param type
	 *            The type of memory as defined by <code>PhysicalMemoryTypeFilter</code>.
	 * @param size
	 *            The size of this new area in bytes.
	 * @param logic
	 *            An interface whose <code>run</code> method is executed on
	 *            instances of this class.
	 * @throws SecurityException
	 *             When the permission to create the object is not granted by
	 *             the security manager.
	 * @throws UnsupportedPhysicalMemoryException
	 *             If memory of the given <code>type</code> is not
	 *             supported or is not available.
	 */
	public VTPhysicalMemory(Object type, long size, Runnable logic)
			throws SecurityException, IllegalArgumentException,
			SizeOutOfBoundsException, UnsupportedPhysicalMemoryException,
			MemoryTypeConflictException {
		super(size, logic);
		initPhysical(type, -1, size);
		initialize();
	}

	/**
	 * Create an instance requiring the security permission designated by
	 * <code>type</code> and with the specified <code>size</code> located at
	 * <code>base</code>.
	 * 
	 * @param type
	 *            The type of memory as defined by <code>PhysicalMemoryTypeFilter</code>.
	 * @param base
	 *            The physical base address of the memory to map. This is
	 *            checked to be non-negative.
	 * @param size
	 *            The size of the newly mapped area.
	 * @throws SecurityException
	 *             When the permission to create the object is not granted by
	 *             the security manager.
	 * @throws OffsetOutOfBoundsException
	 *             If <code>base</code> is negative.
	 */
	public VTPhysicalMemory(Object type, long base, long size) {
		super(size);
		// checkBase runs after super(size), so a negative base throws only after the superclass
		// has been constructed.
		initPhysical(type, checkBase(base), size);
		initialize();
	}

	/**
	 * Create an instance requiring the security permission designated by
	 * <code>type</code> and with the specified <code>size</code> located
	 * at <code>base</code>.
	 * 
	 * @param type
	 *            The type of memory as defined by <code>PhysicalMemoryTypeFilter</code>.
	 * @param base
	 *            The physical base address of the memory to map. This is
	 *            checked to be non-negative.
	 * @param size
	 *            The size of the newly mapped area.
	 * @param logic
	 *            An interface whose <code>run</code> method is executed on
	 *            instances of this class.
	 * @throws SecurityException
	 *             When the permission to create the object is not granted by
	 *             the security manager.
	 * @throws OffsetOutOfBoundsException
	 *             If <code>base</code> is negative.
	 */
	public VTPhysicalMemory(Object type, long base, long size, Runnable logic) {
		super(size, logic);
		initPhysical(type, checkBase(base), size);
		initialize();
	}

	/** Check that <code>base</code> is non-negative and return it. */
	private static long checkBase(long base) {
		if (base < 0) {
			throw new OffsetOutOfBoundsException();
		}
		return base;
	}

	/**
	 * Return the estimate of <code>se</code>.
	 * 
	 * @throws IllegalArgumentException
	 *             If <code>se</code> is <code>null</code>.
	 */
	private static long getSize(SizeEstimator se) {
		if (se == null) {
			throw new IllegalArgumentException();
		}
		return se.getEstimate();
	}

	/**
	 * Create an instance requiring the security permission designated by
	 * <code>type</code> with the size given by the size estimator and
	 * located at <code>base</code>.
	 * 
	 * @param type
	 *            The type of memory as defined by <code>PhysicalMemoryTypeFilter</code>.
	 * @param base
	 *            The physical base address of the memory to map.
	 * @param size
	 *            The estimator of the size of the newly mapped area.
	 * @param logic
	 *            An interface whose <code>run</code> method is executed on
	 *            instances of this class.
	 * @throws IllegalArgumentException
	 *             If <code>size</code> is <code>null</code>.
	 */
	public VTPhysicalMemory(Object type, long base, SizeEstimator size,
			Runnable logic) {
		// getSize is evaluated before this(...), so a null estimator throws
		// IllegalArgumentException before any construction.
		this(type, base, getSize(size), logic);
	}

	/**
	 * Create an instance requiring the security permission designated by
	 * <code>type</code> with the size given by the size estimator and
	 * located at <code>base</code>.
	 * 
	 * @param type
	 *            The type of memory as defined by <code>PhysicalMemoryTypeFilter</code>.
	 * @param base
	 *            The physical base address of the memory to map. This is
	 *            checked to be non-negative.
	 * @param size
	 *            The estimator of the size of the newly mapped area.
	 * @throws SecurityException
	 *             When the permission to create the object is not granted by
	 *             the security manager.
	 * @throws OffsetOutOfBoundsException
	 *             If <code>base</code> is negative.
	 * @throws IllegalArgumentException
	 *             If <code>size</code> is <code>null</code>.
	 */
	public VTPhysicalMemory(Object type, long base, SizeEstimator size) {
		this(type, base, getSize(size));
	}

	/**
	 * Create an instance requiring the security permission designated by
	 * <code>type</code> with the size given by the size estimator.
	 * 
	 * @param type
	 *            Either a String designating the name of the desired kind of
	 *            physical memory, or a Class denoting a kind of physical
	 *            memory.
	 * @param size
	 *            A SizeEstimator object that provides an estimated size for
	 *            this memory.
	 * @throws UnsupportedPhysicalMemoryException
	 *             If memory of the given <code>type</code> is not
	 *             supported or is not available.
	 */
	public VTPhysicalMemory(Object type, SizeEstimator size) {
		this(type, getSize(size));
	}

	/**
	 * Create an instance requiring the security permission designated by
	 * <code>type</code> with the size given by the size estimator.
	 * 
	 * @param type
	 *            Either a String designating the name of the desired kind of
	 *            physical memory, or a Class denoting a kind of physical
	 *            memory.
	 * @param size
	 *            A SizeEstimator object that provides an estimated size for
	 *            this memory.
	 * @param logic
	 *            An interface whose <code>run</code> method is executed on
	 *            instances of this class.
	 * @throws UnsupportedPhysicalMemoryException
	 *             If memory of the given <code>type</code> is not
	 *             supported or is not available.
	 */
	public VTPhysicalMemory(Object type, SizeEstimator size, Runnable logic) {
		this(type, getSize(size), logic);
	}

	/**
	 * Used by <code>ScopedMemory.toString</code> to get the prefix for the
	 * type of this area.
	 * 
	 * @return An <code>String</code> to be used in the display of
	 *         <code>toString</code>.
	 */
	String namePrefix() {
		return "(VTPhysicalMemory) ";
	}

	/**
	 * Used by <code>ScopedMemory.toString</code> to get the number for this
	 * area.
	 * 
	 * @return The identifier for this object.
	 */
	long assignID() {
		return assignID0();
	}

	/**
	 * Assign an identifier to this new <code>VTPhysicalMemory</code>
	 * instance.
	 * 
	 * @return A new, unique identifier for the new
	 *         <code>VTPhysicalMemory</code> instance.
	 */
	private synchronized static int assignID0() {
		// This counter is separate from the VTMemory counter, so identifiers may repeat across the
		// two classes. It wraps after Integer.MAX_VALUE.
		return VTPMCount++;
	}

	void create() {
		// The mapping must exist before create and assign_base0, which bind the area's storage to
		// mappedBase.
		mappedBase = PhysicalMemoryManager.map(type, physicalBase, size);
		create(true);
		assign_base0(memorySpaceRef, mappedBase);
	}

	void initialize() {
		if (doneInit) {
			super.initialize();
		}
	}

	private void initPhysical(Object type, long base, long size) {
		// The permission check comes before any field is set. A refused check therefore leaves
		// doneInit false and nothing recorded.
		RealtimeSecurity security = RealtimeSystem.getSecurityManager();
		if (security != null) {
			security.checkAccessPhysical();
		}
		this.type = type;
		this.physicalBase = base;
		this.size = size;
		doneInit = true;
	}

	/**
	 * Destroy this area and release the mapped physical memory.
	 */
	void destroy() {
		super.destroy();
		// Zero means nothing is mapped. Resetting to zero keeps a second destroy from unmapping
		// again.
		if (mappedBase != 0) {
			PhysicalMemoryManager.unmap(mappedBase, size);
		}
		mappedBase = 0;
	}
}
