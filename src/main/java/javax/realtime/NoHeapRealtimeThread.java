package javax.realtime;

import com.ibm.oti.util.Msg;

/**
 * A thread that should never reference the heap. The constructor checks all
 * parameters that are passed to see if they reside in the heap and throws an
 * exception if one does.
 * <p>If null is passed for the ReleaseParameters, a clone of the current
 * realtime thread's ReleaseParameters is used.
 */

public class NoHeapRealtimeThread extends RealtimeThread {

	/**
	 * Read once, when the class is initialised.
	 */
	static final boolean disableNHRT = J9Utils.getBoolean("com.ibm.realtime.DisableNHRT");

	// This is here so that we can load and initialise the classes needed for 
	// the checks in NoHeapRealtimeThread. 
	static {
		// Failures are ignored: the objects built here are discarded and only the class loading
		// matters.
		try {
			MemoryAccessError error = new MemoryAccessError("Initialize class ready for MAE");
			error.getStackTrace();
			Msg.getString("K0319", "");
		} catch (Throwable e) {
		}
	}

	/**
     * Creates a NoHeapRealtimeThread with the given scheduling parameters and
     * memory area&#46; The release parameters are cloned from those of the
     * current realtime thread, if there is one&#46;
     *
     * @param scheduling The scheduling parameters for this schedulable object&#46;
     *
     * @param area The starting memory area for this No-Heap realtime thread&#46;
     *
     * @exception IllegalArgumentException 
     * Any one of the parameters is allocated on the heap, or area is null
	 */
	public NoHeapRealtimeThread(SchedulingParameters scheduling, MemoryArea area) {
		// A null release here is replaced by a clone of the current realtime thread's, in
		// releaseCheck.
		this(scheduling, null, null, area, null, null);
	}
	
	/**
	 * Creates a NoHeapRealtimeThread with the given scheduling parameters,
	 * release parameters and memory area&#46;
	 *
	 * @param scheduling The scheduling parameters for this schedulable object&#46;
	 *
	 * @param release The release parameters for this schedulable object&#46;
	 *
	 * @param area The starting memory area for this No-Heap realtime thread&#46;
	 *
	 * @exception IllegalArgumentException
	 * Any one of the parameters is allocated on the heap, or area is null
	 */
	public NoHeapRealtimeThread(SchedulingParameters scheduling, ReleaseParameters release, MemoryArea area) {
		this(scheduling, release, null, area, null, null);
	}

	/**
	 * Creates a NoHeapRealtimeThread with the given parameters&#46; The area
	 * parameter must be set&#46;
	 * @param scheduling The scheduling parameters for this schedulable object&#46;
	 * @param release The release parameters for this schedulable object&#46;
	 * @param memory The memory parameters for this schedulable object&#46;
	 * @param area The area parameters for this schedulable object&#46;
	 * @param group The processing group parameters for this schedulable object&#46;
	 * @param logic The code for this schedulable object&#46;
	 *
	 * @exception IllegalArgumentException 
     * Any one of the parameters is allocated on the heap, or area is null
	 */
	public NoHeapRealtimeThread(SchedulingParameters scheduling, ReleaseParameters release, MemoryParameters memory,
		MemoryArea area, ProcessingGroupParameters group, Runnable logic) {
		// The checks are argument expressions, so they all run before the superclass constructor,
		// left to right; the first parameter that fails decides the exception.
		super(schedulingCheck(scheduling), releaseCheck(release), memoryCheck(memory), memoryAreaCheck(area), groupCheck(group),
			logicCheck(logic));
        // Names start with NoHeap, which tells these threads apart from others.
        setName("NoHeap"+getName());
	}

    public void start() {
        super.start();
    }
	
	void checkNHRTHeapReference(Object object, String parameter) {
	    sCheckNHRTHeapReference(object, parameter);
	}
		
	/* Run the test on the parameter.  If the param is heap allocated then 
	 * throw an exception.
	 */
	private static void sCheckNHRTHeapReference(Object parameter, String parameterType) {
        if (MemoryArea.isUnsafeNHRTReference(parameter)) {
            throw new IllegalArgumentException("NoHeapRealtimeThread " 
              + parameterType + " references heap memory");
        }
	}
	
	private static SchedulingParameters schedulingCheck(SchedulingParameters param) {
	    sCheckNHRTHeapReference(param, "SchedulingParameters");
	    return param;
	}
	
    private static ReleaseParameters releaseCheck(ReleaseParameters param) {
        // ReleaseParameters is the only param that can be inherited, so clone 
        // and return a copy of the current thread's instance.
        if (param == null) {
          // Outside a realtime thread there is nothing to inherit, and null goes on to the heap
          // check.
          Thread currentThread = Thread.currentThread();
          if (currentThread instanceof RealtimeThread) {
            // A clone is taken, so the new thread does not share the current thread's release
            // parameters object.
            param = (ReleaseParameters)((RealtimeThread)currentThread).
                getReleaseParameters().clone();
          }
        }
        sCheckNHRTHeapReference(param, "ReleaseParameters");
        return param;
    }

	private static MemoryParameters memoryCheck(MemoryParameters param) {
        sCheckNHRTHeapReference(param, "MemoryParameters");
        return param;
	}
	
	private static MemoryArea memoryAreaCheck(MemoryArea area) {
	    // An area is required for an NHRT, since the "normal" inherited memory
	    // is the heap.
	    if (area == null)
	      throw new IllegalArgumentException("MemoryArea is null for NoHeapRealtimeThread");
        // The null check comes first, so a null area always gets the null message.
        sCheckNHRTHeapReference(area, "MemoryArea");
        // Scoped memory backed by the heap is not safe for an NHRT.
        if (area instanceof ScopedMemory && ! disableNHRT 
            && ScopedMemory.useHeap) {
            throw new IllegalArgumentException(area + " is backed by the heap and "
                + "is not safe for a NoHeapRealtimeThread");
        }
        return area;
	}

    private static ProcessingGroupParameters groupCheck(ProcessingGroupParameters param) {
        sCheckNHRTHeapReference(param, "ProcessingGroupParameters");
        return param;
    }
	
	private static Runnable logicCheck(Runnable param) {
        sCheckNHRTHeapReference(param, "Runnable");
        return param;
	}
}
