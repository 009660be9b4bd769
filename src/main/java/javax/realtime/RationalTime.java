/*
 * A relative interval divided into frequency equal occurrences. The interval is kept in the
 * inherited millis and nanos fields. getSubInterval divides it by frequency into the inherited
 * tempMillis and tempNanos fields, and each accessor reads them right after calling it. Because
 * those fields are scratch space on the instance, their values must be read before another
 * getSubInterval call overwrites them.
 */
package javax.realtime;

public class RationalTime extends RelativeTime {
    	
    int frequency;
    
    // splits the interval into frequency equal parts, stored in tempMillis/tempNanos
    private void getSubInterval() {
        // Example: 1000 ms, 0 ns at frequency 3 gives tempMillis 333; the leftover 1 ms becomes
        // 1,000,000 ns, divided by 3 to give 333,333 ns, so the result is 333 ms 333,333 ns.
        tempMillis = curMilliTime / frequency;
        long longNanos = curMilliTime % frequency * 1000000l + curNanosTime;
        longNanos = longNanos / frequency;
        // Whole milliseconds are carried into tempMillis whenever the quotient reaches 1,000,000
        // ns.
        while(longNanos >= 1000000) {
            longNanos -= 1000000;
            tempMillis += 1;
        }
        tempNanos = (int)longNanos;
    }
    
    public RationalTime(int frequency) {
        // The default interval is one second, 1000 ms and 0 ns.
        this(frequency, 1000, 0);
    }
    
    public RationalTime(int frequency, long millis, int nanos) {
        super();
        if(frequency <= 0) {
            throw new IllegalArgumentException("Frequency is zero or negative");
        }
        if(millis < 0 || 
                nanos < 0) {
            throw new IllegalArgumentException("One or more interval values are negative");
        }
        this.frequency = frequency;
        _J9_set(millis, nanos, null);
    }
    
    public RationalTime(int frequency, RelativeTime interval) throws IllegalArgumentException {
        super(interval);
        if (frequency <= 0) {
            throw new IllegalArgumentException("Frequency is zero or negative");
        }
        // The check runs on the fields that super(interval) has just copied.
        if (curMilliTime < 0 || curNanosTime < 0) {
            throw new IllegalArgumentException("One or more interval values are negative");
        }
        this.frequency = frequency;        
    }
    
    public void addInterarrivalTo (AbsoluteTime dest) {
        if (dest == null) {
            throw new IllegalArgumentException("Argument value is null");
        }
        getSubInterval();
        // dest is passed as its own destination, so one sub-interval is added to it in place.
        dest.add (tempMillis, tempNanos, dest);
    }
    
    long _J9_getSubIntervalMillis() {
        getSubInterval();
        return tempMillis;
    }
    
    int _J9_getSubIntervalNanos() {
        getSubInterval();
        return tempNanos;
    }
    
    public int getFrequency() {
        return frequency;
    }
    
    public RelativeTime getInterarrivalTime() {
        return getInterarrivalTime(null);
    }
    
    public RelativeTime getInterarrivalTime(RelativeTime dest) {
        getSubInterval();
        // A null dest gets a new object; otherwise dest is overwritten and returned without
        // allocating.
        if (dest == null) {
            dest = new RelativeTime(tempMillis, tempNanos, getClock());
        }
        else {
            dest._J9_set(tempMillis, tempNanos, getClock());
        }
        return dest;
    }
    
    public void set(HighResolutionTime time) {
        super.set(time);
        // The cast throws ClassCastException for a time that is not a RationalTime, after
        // super.set has already copied that time's value.
        frequency = ((RationalTime)time).getFrequency();
    }
    
    public void setFrequency(int frequency) {
        // Zero is refused as in the constructors, since getSubInterval divides by it.
        if (frequency <= 0) {
            throw new ArithmeticException("frequency is zero or negative");
        }
        this.frequency = frequency;
    }
    
    public String toString() {
    	StringBuffer buffer = new StringBuffer("(");
    	buffer.append(frequency);
    	buffer.append(", ");
    	buffer.append(curMilliTime);
    	buffer.append(" ms, ");
    	buffer.append(curNanosTime);
    	buffer.append(" ns)");
    	return buffer.toString();
    }
    
}
