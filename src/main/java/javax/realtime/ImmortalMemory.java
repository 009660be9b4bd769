package javax.realtime;

/** 
 * This class represents the immortal memory area for RealtimeThreads.
 * Allocations in this area will be exempt from garbage collection.
 * Allocations will remain valid during the lifetime of the application.
 * Linear allocation can be made in the memory area using the methods of this class. 
 * For details, see [JSR-1] Realtime Specification for Java 3.5, and [JSR-4] 
 * RTSJ API.
 */



public final class ImmortalMemory extends MemoryArea
{
  private native long initializeImpl0();

  /**
   * Private constructor, an application cannot instantiate an 
   * ImmortalMemory object; get a reference to it with
   * <code>ImmortalMemory.instance()</code>. 
   *
   */
  private ImmortalMemory()
  {
    // Order matters: memorySpaceRef is set here before size() is queried.
    initializeInternal();
    size = size();
  }

  /**
   * Built during class initialization. The private constructor makes this the only instance.
   */
  private static final ImmortalMemory mem = new ImmortalMemory();

  /**
   * Get a reference to the singleton instance of <code>ImmortalMemory</code>.
   * @return The singleton instance of <code>ImmortalMemory</code>.
   */
  public static ImmortalMemory instance()
  {
    return mem;
  }

  /**
   * Get a string representation of immortal memory.
   */

  // the name is computed once and cached
  private final String name = super.toString();
  
  public String toString()
  {
	  return name;
  }

  /**
   * Execute the run method of the <code>Runnable</code> object <code>o</code> in 
   * immortal memory.
   */
  public void executeInArea(Runnable logic) 
  {
    if(logic == null)
      throw new IllegalArgumentException("Null logic");

    Thread t = Thread.currentThread();

    // For a non-RT thread, setup a new AC for immortal memory
    if(!(t instanceof RealtimeThread)) {
        // A thread that is not realtime gets a new allocation context for immortal memory.
        this.activateNewArea(MemoryArea.getCurrentMemoryArea(), logic);
        return;
    }

    // For RT threads, execute the 'logic' in an immortal allocation context.
    RealtimeThread rt = (RealtimeThread)t;
    MemoryArea curArea = rt.getCurrentArea();
    // The thread is already in immortal memory at stack depth one, so logic runs directly with no
    // context switch.
    if (curArea == this && rt.stackDepthIsOne()) {
        logic.run();
        return;
    }
    
    HeapMemory hm = HeapMemory.instance();
    // The heap stack top is switched to immortal in place. The finally block restores the heap
    // even if logic throws.
    if (curArea == hm && rt.canCoerceStackTop()) {
        rt.coerceStackTopToImmortal();
        activateImpl();
        try {
            logic.run();
        }
        finally {
            rt.coerceStackTopToHeap();
            hm.activateImpl();
        }
        return;
    } 
    
    // do the generic execute.
    doExecuteInArea(curArea, logic, rt);
    return;        
  }
  
  private void initializeInternal() {
    memorySpaceRef = initializeImpl0();
  }
}
