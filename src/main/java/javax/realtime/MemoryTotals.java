package javax.realtime;

/*
 * This tracks allocations in Immortal and Initial memory, and sets limits when new
 * MemoryParameters are set for a schedulable. 
 */
class MemoryTotals {
    /**
     * Totals carried across parameter changes; the old fields hold the last limit given to the
     * native side, or -1 while none is set.
     */
    private long allocatedImmortal;
    private long oldImmortal = -1L;
    private long allocatedInitial;
    private long oldInitial = -1L;
    private boolean usingInitial;
    private long remainingHeap;
    private long oldHeapTime;
    /**
     * Starts at NO_MAX, so the first limited rate begins with no remaining heap allowance.
     */
    private long oldRate = MemoryParameters.NO_MAX;
    private static final long period = J9Utils.getLong("com.ibm.realtime.HeapRatePeriod", 2000);

    // Only manipulate the allocation stats with setImmortalAllocationLimit0 and setCurrentAllocationLimit0.
    private static native long setImmortalAllocationLimit0(long limit);
    private static native long setCurrentAllocationLimit0(long limit);
    // Set the heap parameters - the remaining allocation, the rate, the starting
    // point, and the period of time that the rate is measured over.  Returns the
    // remaining allocation.
    private static native long setHeapAllocationLimit0(long remaining, 
        long rate, long startTime, long measurementPeriod);
    
    public void setupMemParms(MemoryParameters newMP, boolean usingInitial) {
        updateTotals();
        setLimits(newMP, usingInitial);
    }
    
    /**
     * Each native setter is called with -1 to clear its limit. The amount added is the last limit
     * given minus the value returned: a limit of 1000 and a return of 400 adds 600.
     */
    public void updateTotals() {
      long totalAllocatedImmortal = allocatedImmortal;
      long previousImmortalLimit = oldImmortal;
      oldImmortal = -1L;
      totalAllocatedImmortal += previousImmortalLimit - 
          setImmortalAllocationLimit0(-1L);
      allocatedImmortal =  totalAllocatedImmortal;
      long previousInitialLimit = oldInitial;
      oldInitial = -1L;
      long usedInitial = previousInitialLimit -
          setCurrentAllocationLimit0(-1L);
      // Initial area use is only accumulated while that area is tracked.
      if (usingInitial) {
        allocatedInitial += usedInitial;
      }
      
      // Reset the heap allocation allowances.
      oldHeapTime = System.currentTimeMillis();
      remainingHeap = setHeapAllocationLimit0(-1L, 
          -1L, oldHeapTime, period);
    }
    
    /*
     * Interpret the long as an unsigned value, compute the corresponding double.
     */
    private static double ulongToDouble(long v) {
        // Example: -1L gives about 1.8e19 (2^64 - 1), and 5 gives 5.
        return (v & Long.MAX_VALUE) - (double)(v & Long.MIN_VALUE);
    }

    /*
     * Interpret the double as an unsigned value and return its bits as a long.
     */
    private static long doubleToUlong(double n) {
        return Double.isNaN(n) ? 0L :  
            n < -(double)Long.MIN_VALUE ? (long)n : (long)(n + Long.MIN_VALUE) + Long.MIN_VALUE;
    }

    public void setLimits(MemoryParameters newMP, boolean usingInitial) {
        this.usingInitial = usingInitial;
        if (newMP != null) {
            oldImmortal = newMP.getMaxImmortal();
            if (oldImmortal != MemoryParameters.NO_MAX) {
               // May already have more allocated than the new limit. 
               oldImmortal = Math.max(oldImmortal - allocatedImmortal, 0);
               setImmortalAllocationLimit0(oldImmortal);
            }
            if (usingInitial) {
                oldInitial = newMP.getMaxMemoryArea();
                if (oldInitial != MemoryParameters.NO_MAX) {
                    // May already have more allocated than the new limit.
                    oldInitial = Math.max(oldInitial - allocatedInitial, 0);
                    setCurrentAllocationLimit0(oldInitial);
                }
            }
            long newRate = newMP.getAllocationRate();
            if (newRate != MemoryParameters.NO_MAX) {
                // A lower rate scales the remaining allowance: 600 left with the rate cut from 200
                // to 100 leaves 300. A higher rate keeps it. Unsigned doubles keep the product
                // from overflowing a long.
                if (oldRate == MemoryParameters.NO_MAX) {
                    // Previously unlimited, so remaining is zero.
                    remainingHeap = 0;
                } else if (newRate < oldRate) {
                    // Reduce remaining to proportional new rate.
                    remainingHeap = 
                        doubleToUlong(ulongToDouble(remainingHeap) * newRate / oldRate);
                }
                oldRate = newRate;

                // Longest period for which newRate * period * 1000 still fits
                // in a long.
                long heapPeriod = newRate != 0 ? 
                        Math.min(period, 9223372036854775l / newRate) : period;
                setHeapAllocationLimit0(remainingHeap, 
                        newRate, oldHeapTime, heapPeriod);
            }
        }
    }
    
    /**
     * @param immortalLimit the immortal memory limit to check
     * @param initialLimit the initial memory area limit to check
     * @return whether the amounts already allocated fit within the limits
     */
    public boolean isFeasible(long immortalLimit, long initialLimit) {
        // Both must hold; a limit equal to the amount allocated fits, one unit below does not.
        if (immortalLimit == MemoryParameters.NO_MAX 
                || immortalLimit >= allocatedImmortal) {
            if (initialLimit == MemoryParameters.NO_MAX 
                    || initialLimit >= allocatedInitial) {
                return true;
            }
        }
        return false;
    }
}
