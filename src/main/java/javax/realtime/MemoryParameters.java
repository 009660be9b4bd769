package javax.realtime;

import java.lang.reflect.InvocationTargetException;

/**
 * A MemoryParameters object, which is associated with a realtime thread, provides the
 * system with certain memory related execution characteristics of the
 * schedulable object: the maximum amount of memory it may use in its initial
 * memory area, the maximum amount of immortal memory it may allocate, and the
 * rate at which it may allocate heap memory.
 */

public class MemoryParameters implements Cloneable {

  /**
     * Constant used to indicate that the maximum allowed memory is not
     * restricted.
     */
    public final static long NO_MAX = -1;


    /**
     * Each limit is NO_MAX, meaning no restriction, or a value of zero or more; the constructors
     * and setters reject anything below NO_MAX.
     */
    private long maxMemoryArea;
    private long maxImmortal;
    private long allocationRate;

  // Schedulables that use these parameters, kept apart by whether they are
  // heap allocated, so that feasibility can be checked when the limits change.
  private static final int CAPACITY_INCREMENT = 5;
  /**
   * A null entry is a free slot. Arrays grow by CAPACITY_INCREMENT and never shrink, so removal
   * only nulls the slot.
   */
  private Schedulable[] heapUsers = new Schedulable[CAPACITY_INCREMENT];
  private Schedulable[] nonHeapUsers = new Schedulable[CAPACITY_INCREMENT];
  /**
   * Counts the occupied slots in heapUsers; isMaxFeasible only looks at heapUsers when this is
   * above zero.
   */
  int numHeapSchedulables;
   
    
    /**
     * Creates a new instance of MemoryParameters with the memory use restricted
     * to the limits indicated. 
     * 
     * @param maxMemoryArea the maximum memory accessible to the schedulable. 
     * Must not be less than NO_MAX.
     * @param maxImmortal the maximum amount of immortal memory that the
     * schedulable may allocate. Must not be less than NO_MAX.
     * 
     * @throws IllegalArgumentException if either of the limits is less than
     * NO_MAX.
     */
    public MemoryParameters(long maxMemoryArea, long maxImmortal) {
      this(maxMemoryArea, maxImmortal, NO_MAX);
    }


    /**
     * Creates a new instance of MemoryParameters with the memory use restricted
     * to the limits indicated.
     *
     * @param maxMemoryArea the maximum memory accessible to the schedulable. 
     * Must not be less than NO_MAX.
     * @param maxImmortal the maximum amount of immortal memory that the
     * schedulable may allocate. Must not be less than NO_MAX.
     * @param allocationRate the maximum rate at which the schedulable may 
     * allocate memory. 
     * 
     * @throws IllegalArgumentException if any of the limits or allocationRate 
     * is less than NO_MAX.
     */
    public MemoryParameters(
            long maxMemoryArea, 
            long maxImmortal,
            long allocationRate) {
      super();
      if (maxMemoryArea < NO_MAX)
        throw new IllegalArgumentException("maxMemoryArea is negative");
      this.maxMemoryArea = maxMemoryArea;
      if (maxImmortal < NO_MAX)
        throw new IllegalArgumentException("maxImmortal is negative");
      this.maxImmortal = maxImmortal;
      setAllocationRate(allocationRate);
    }

    
    /**
     * The copy keeps the limits but gets fresh, empty user arrays, so schedulables registered here
     * are not registered on the copy.
     */
    public Object clone() {
      try {
      MemoryParameters copy = (MemoryParameters)super.clone(); 
      copy.heapUsers = new Schedulable[CAPACITY_INCREMENT];
      copy.nonHeapUsers = new Schedulable[CAPACITY_INCREMENT];
      return copy;
      } catch (CloneNotSupportedException e) {
        return null;
      }
    }
    
    /**
     * @return the maximum allocation rate available to the schedulable. If
     * there is no restriction set, NO_MAX will be returned.
     */
    public long getAllocationRate() {
      return allocationRate;
    }

    
    /**
     * @return the maximum amount of immortal memory available for the
     * schedulable to allocate. If the memory size is not restricted, then the
     * special value NO_MAX is returned.
     */
    public long getMaxImmortal() {
      return maxImmortal;
    }

    /**
     * @return the maximum memory size available for the schedulable to allocate
     * from its initial memory area. If the memory size is not restricted, then
     * the special value NO_MAX is returned.
     */
    public long getMaxMemoryArea() {
      return maxMemoryArea;
    }

    /**
     * Changes the maximum rate that the releasable may allocate memory.
     *
     * @param allocationRate the maximum rate at which the schedulable may 
     * allocate memory. 
     *
     * @throws IllegalArgumentException if the allocationRate is less than NO_MAX.
     */
    public void setAllocationRate(long allocationRate) {
      if (allocationRate < NO_MAX)
        throw new IllegalArgumentException("allocationRate is negative");
      this.allocationRate = allocationRate;
    }
    
    /**
     * Changes the maximum rate that the releasable may allocate memory. The
     * allocation rate is not checked for feasibility, so this call always
     * succeeds.
     *
     * @param allocationRate the maximum rate at which the schedulable may 
     * allocate memory. 
     *
     * @throws IllegalArgumentException if allocationRate is less than NO_MAX.
     */
    public boolean setAllocationRateIfFeasible(long allocationRate) {
      if (allocationRate < NO_MAX)
        throw new IllegalArgumentException("allocationRate is negative");
      this.allocationRate = allocationRate;
      return true;
    }
    
    /**
     * Changes the maximum amount of immortal memory the schedulable 
     * object can allocate, if that is feasible.
     *
     * @param maximum the new maximum amount of immortal memory available to the
     * schedulable.
     *
     * @throws IllegalArgumentException if maximum is less than NO_MAX.
     */
    public boolean setMaxImmortalIfFeasible(long maximum) {
      if (maximum < NO_MAX)
        throw new IllegalArgumentException("maximum is negative");
      // The candidate immortal limit is tested together with the current memory area limit; on
      // false the field keeps its old value.
      if (isMaxImmortalFeasible(maximum)) {
        maxImmortal = maximum;
        return true;
      }
      return false;
    }

    /**
     * Changes the maximum amount of memory the schedulable object can allocate
     * from its initial memory area, if that is feasible.
     *
     * @param maximum the new maximum amount of memory available to the
     * schedulable in its initial memory area. 
     *
     * @throws IllegalArgumentException if maximum is less than NO_MAX.
     */
    public boolean setMaxMemoryAreaIfFeasible(long maximum) {
      if (maximum < NO_MAX)
        throw new IllegalArgumentException("maximum is negative");
      // Tested together with the current immortal limit; on false the field is unchanged.
      if (isMaxMemoryAreaFeasible(maximum)) {
        maxMemoryArea = maximum;
        return true;
      }
      return false;
    }

  /**
   * Comparison is by identity, so passing null as schedulable finds the first free slot. Returns
   * false and leaves the list unchanged when nothing matches.
   */
  private boolean changeSchedulable(Schedulable schedulable, Schedulable replacement, Schedulable[] list) {
    // Replace the first entry equal to schedulable with replacement.
    
    for (int i = 0; i < list.length; i++) {
      if (list[i] == schedulable) {
        list[i] = replacement;
        return true;
      }
    }
    return false;
  }

  void removeSchedulable(Schedulable schedulable) {
    // The list is chosen by where the schedulable itself is allocated; add and remove must choose
    // the same way or removal searches the wrong array.
    boolean isHeap = MemoryArea.getMemoryArea(schedulable) == HeapMemory.instance();
    // The count drops only when an entry was really found, so removing an unregistered schedulable
    // changes nothing.
    if (changeSchedulable(schedulable, null, isHeap ? heapUsers : nonHeapUsers)
          && isHeap)
      numHeapSchedulables--;
  }

  void addSchedulable(Schedulable schedulable) {
    boolean isHeap = MemoryArea.getMemoryArea(schedulable) == HeapMemory.instance();
    // Search for a null entry and put schedulable there.
    Schedulable[] list = isHeap ? heapUsers : nonHeapUsers;
    // Adding the same schedulable twice takes two slots and adds to the count twice.
    if (! changeSchedulable(null, schedulable, list)) {
        // No free entry, so grow the list in the memory area it lives in.
        Schedulable[] old = list;
        // Grown in the same memory area as the full array. With 5 slots full, a 10-slot array gets
        // slots 0 to 4 copied and the new entry in slot 5.
        list = (Schedulable[])MemoryArea.getMemoryArea(old).newArray(
            Schedulable.class, old.length + CAPACITY_INCREMENT);
        System.arraycopy(old, 0, list, 0, old.length);
        list[old.length] = schedulable;
        if (isHeap)
          heapUsers = list;
        else
          nonHeapUsers = list;
    }
    if (isHeap)
      numHeapSchedulables++;
  }

  private boolean isMaxImmortalFeasible(long newImmortal) {
    return isMaxFeasible(newImmortal, maxMemoryArea);
  }

  /**
   * Non-heap users are checked first in the calling thread; heap users only when some are
   * registered.
   */
  private boolean isMaxFeasible(long newImmortal, long initial) {
    if (! checkFeasibility(newImmortal, initial, nonHeapUsers)) {
      return false;
    }
    
    if (numHeapSchedulables > 0) {
      // A NoHeapRealtimeThread may not touch heap references, so the heap users are checked on a
      // separate RealtimeThread and the result is read after join.
      if (Thread.currentThread() instanceof NoHeapRealtimeThread) {
        // Create a thread in the parent of the heapUsers for the calculation.
        try {
          MemoryArea area = MemoryArea.getMemoryArea(heapUsers);
          FeasibleRunnable test;
          // If the array lives in a scoped area, the runnable is made in that same area through
          // reflection so it may hold a reference to the array.
          if (area instanceof ScopedMemory) {
            test = (FeasibleRunnable)area.newInstance(
                FeasibleRunnable.class.getDeclaredConstructor(
                    new Class [] {Long.TYPE, Long.TYPE, heapUsers.getClass()}),
                new Object[] {new Long(newImmortal), new Long(initial),
                              heapUsers});
          } else {
            test = new FeasibleRunnable(newImmortal, initial, heapUsers);
          }
          RealtimeThread testThread;
          testThread = new RealtimeThread(null, null, null, null, null, test);
          testThread.start();
          testThread.join();
          return test.feasible;
        } catch (InstantiationException e) {
          throw (RuntimeException)new RuntimeException().initCause(e);
        } catch (InvocationTargetException e) {
          throw (RuntimeException)new RuntimeException().initCause(e);
        } catch (IllegalAccessException e) {
          throw (RuntimeException)new RuntimeException().initCause(e);
        } catch (NoSuchMethodException e) {
          throw (RuntimeException)new RuntimeException().initCause(e);
        } catch (InterruptedException e) {
          // No answer came, and the heap users may not be read here, so the change is refused.
          return false;
        }
      }
      // Reached only when the caller is not a NoHeapRealtimeThread.
      return checkFeasibility(newImmortal, initial, heapUsers);
    }
    return true;
  }

  /*
   * A runnable subclass for running the feasibility test in the parent of 
   * the heapUsers.  The result is in the feasible field.
   */
  private static class FeasibleRunnable implements Runnable {
    long newImmortal;
    long newInitial;
    Schedulable[] users;
    
    boolean feasible = true;
    
    FeasibleRunnable(long newImmortal, long newInitial, Schedulable[] users) {
      this.newImmortal = newImmortal;
      this.newInitial = newInitial;
      this.users = users;
    }
    
    public void run() {
      feasible = checkFeasibility(newImmortal, newInitial, users);    
    }
  }
  
  /**
   * Null slots and schedulables that are not RealtimeThreads are skipped, so an empty or all-null
   * list is feasible. Stops at the first thread that rejects the limits.
   */
  private static boolean checkFeasibility(long newImmortal, long newInitial, 
      Schedulable[] list) {
    for (int i = 0; i < list.length; i++) {
      if ((list[i] instanceof RealtimeThread) && ! 
          ((RealtimeThread)list[i]).areMemoryParametersFeasible(
              newImmortal, newInitial)) {
        return false;
      }
    }
    return true;
  }

  private boolean isMaxMemoryAreaFeasible(long newInitial) {
    return isMaxFeasible(maxImmortal, newInitial);
  }
}
