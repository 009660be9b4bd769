/*
 * Holds release parameters for periodic scheduling: a period that must be positive, an optional
 * start time, and the nanosecond values derived from both. The shorter constructors pass nulls to
 * the full one, which hands cost, deadline and handlers to the superclass, checks the period, then
 * sets the deadline and start. Each setter updates the stored time object together with its cached
 * nanosecond field, so effectivePeriod and effectiveStart always follow the last value accepted.
 */
package javax.realtime;

public class PeriodicParameters extends ReleaseParameters {
    private RelativeTime period;

    long effectivePeriod; // in nanoseconds.

    HighResolutionTime start;

    long effectiveStart; // in nanoseconds.

    public PeriodicParameters(RelativeTime period) {
        this(null, period, null, null, null, null);
    }

    public PeriodicParameters(HighResolutionTime start, RelativeTime period) {
        this(start, period, null, null, null, null);
    }

    public PeriodicParameters(
            HighResolutionTime start,
            RelativeTime period,
            RelativeTime cost,
            RelativeTime deadline,
            AsyncEventHandler overrunHandler,
            AsyncEventHandler missHandler) {
        super(cost, deadline, overrunHandler, missHandler);
        // A zero period is rejected as well as a null or negative one, since only a comparison
        // result above zero passes.
        if (period != null && period._J9_compareToZero() > 0) {
            this.period = period;
            this.effectivePeriod = period._J9_convertToNanos();
            setDeadline(deadline);
            setStart(start);
        } else {
            throw new IllegalArgumentException("period is null or negative");
        }
        J9Utils.initializeClasses();
    }

    @Override
    boolean isPeriodicParameters() {
        return true;
    }

    @Override
    void cloneTimeValues() {
        super.cloneTimeValues();
        if (start != null) {
            start = (HighResolutionTime) start.clone();
        }
        if (period != null) period = (RelativeTime) period.clone();
    }

    public RelativeTime getPeriod() {
        return period;
    }

    /** @return the start, allocated on first use if none was set */
    public HighResolutionTime getStart() {
        if (start == null) start = RelativeTime.allocate(this);
        return start;
    }

    /** @return true if the new values were accepted. */
    public boolean setIfFeasible(RelativeTime period, RelativeTime cost, RelativeTime deadline) {
        // Feasibility is asked of the default scheduler before anything changes; when it answers
        // false, period, cost and deadline all keep their old values.
        boolean feasible = Scheduler.getDefaultScheduler().isFeasible();

        if (feasible) {
            setPeriod(period);
            setCost(cost);
            setDeadline(deadline);
        }

        return feasible;
    }

    /**
     * @param period must be non-null and greater than 0 else an exception
     *            will be thrown.
     */
    public void setPeriod(RelativeTime period) {

        if (period != null && period._J9_compareToZero() > 0) {
            // The lock makes the scheduler check and both field writes one step; the check runs
            // only when associatedSOCount is above zero.
            synchronized (this) {
                if (associatedSOCount > 0) {
                    PriorityScheduler.periodicPeriodCheck(period, this);
                }
                this.period = period;
                this.effectivePeriod = period._J9_convertToNanos();
            }
        } else {
            throw new IllegalArgumentException("period is null or negative");
        }
    }

    public void setStart(HighResolutionTime start) {
        if (start != null) {
            // Example: a RelativeTime start converting to -5 ns gives effectiveStart 0, while a
            // negative absolute start is kept as converted; a null start also gives 0.
            this.effectiveStart = start._J9_convertToNanos();
            // a negative relative start is treated as zero
            if (effectiveStart < 0L && start instanceof RelativeTime) {
                this.effectiveStart = 0L;
            }
        } else this.effectiveStart = 0L;
        this.start = start;
    }

    // RelativeTime deadline set off the period.

    /** Setup to the value in the parameters */
    @Override
    RelativeTime _J9_getDefaultDeadline() {
        // The default deadline equals the period: effectiveDeadline copies effectivePeriod, and a
        // fresh RelativeTime allocated for this object takes the period's value.
        this.effectiveDeadline = this.effectivePeriod;
        RelativeTime dl = RelativeTime.allocate(this);
        dl._J9_set(period);
        return dl;
    }

    @Override
    boolean _J9_processArrival(AsyncEventHandler aeh) {
        // simply accept for a periodic parameters.
        return true;
    }
}
