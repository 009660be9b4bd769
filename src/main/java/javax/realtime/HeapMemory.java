package javax.realtime;

/**
 * This class represents the Java heap, the memory area of plain Java threads, whose objects are
 * freed by the garbage collector. Linear allocation can be made in the memory area using the
 * methods of this class.
 */
public final class HeapMemory extends MemoryArea
{
  private native long initializeImpl0();

  /**
   * Private constructor, an application cannot instantiate a
   * HeapMemory object; get a reference to it with
   * <code>HeapMemory.instance()</code>.
   */
  private HeapMemory()
  {
    // As in ImmortalMemory: memorySpaceRef is set before size() is queried.
    memorySpaceRef = initializeImpl0();
    size = size();
  }

  /**
   * Built during class initialization, which the VM runs in immortal memory.
   */
  private static final HeapMemory mem = new HeapMemory();

  /**
   * Get a reference to the singleton instance of <code>HeapMemory</code>.
   * @return The singleton instance of <code>HeapMemory</code>.
   */
  public static HeapMemory instance()
  {
    return mem;
  }

  /**
   * Get a string representation of heap memory.
   */

  // the name is computed once and cached
  private final String name = super.toString();

  public String toString()
  {
    return name;
  }
}
