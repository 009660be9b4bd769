/*
 * Bundles a start time, period, cost, deadline and two handlers for a processing group, validating
 * each value in its setter. The constructor calls the setters in a fixed order because setDeadline
 * reads period when it is given null. clone replaces the four time values with copies of their
 * own, while the two handlers stay shared between original and copy.
 */
package javax.realtime;

public class ProcessingGroupParameters implements Cloneable {

	private HighResolutionTime start;

	private RelativeTime period;

	private RelativeTime cost;

	private RelativeTime deadline;

	private AsyncEventHandler overrunHandler;

	private AsyncEventHandler missHandler;

	public ProcessingGroupParameters(HighResolutionTime start,
			RelativeTime period, RelativeTime cost, RelativeTime deadline,
			AsyncEventHandler overrunHandler, AsyncEventHandler missHandler) {

		setStart(start);
		setPeriod(period);
		setCost(cost);
		setDeadline(deadline);
		setCostOverrunHandler(overrunHandler);
		setDeadlineMissHandler(missHandler);

	}

	public Object clone() {
		try {
			
			// super.clone copies every field by reference, so each non-null time is replaced below
			// to keep the copy's times apart from the original's.
			ProcessingGroupParameters pgp = (ProcessingGroupParameters) super.clone();
			
			
			if (start != null) {
				pgp.start = (HighResolutionTime) start.clone();
			}
			
			if (period != null) {
				pgp.period = (RelativeTime) period.clone();
			}
			
			if (cost != null) {
				pgp.cost = (RelativeTime) cost.clone();
			}
			
			if (deadline != null) {
				pgp.deadline = (RelativeTime) deadline.clone();
			}
			
			return pgp;
			
		} catch (CloneNotSupportedException e) {
			// Object.clone throws this only for classes without Cloneable, and this class
			// implements it.
			return null;
		}
	}

	public RelativeTime getCost() {
		return cost;
	}

	public AsyncEventHandler getCostOverrunHandler() {
		return overrunHandler;
	}

	public RelativeTime getDeadline() {
		return deadline;
	}

	public AsyncEventHandler getDeadlineMissHandler() {
		return missHandler;
	}

	public RelativeTime getPeriod() {
		return period;
	}

	public HighResolutionTime getStart() {
		return start;
	}

	public void setCost(RelativeTime cost) {
		// A zero cost is accepted; only null or negative values are refused.
		if (cost == null || cost._J9_compareToZero() < 0) {
			throw new IllegalArgumentException("cost is null or negative");
		}

		this.cost = cost;
	}

	public void setCostOverrunHandler(AsyncEventHandler handler) {
		this.overrunHandler = handler;
	}

	public void setDeadline(RelativeTime deadline) {
		
		if (deadline == null) {
			// default deadline is the period
			this.deadline = RelativeTime.allocate(this);
			// The period's value is copied into a fresh object rather than sharing the period
			// itself.
			this.deadline._J9_set(period);
		} else if (deadline._J9_compareToZero() <= 0){
			throw new IllegalArgumentException("deadline is negative");
		} else {
			this.deadline = deadline;
		}
	}

	public void setDeadlineMissHandler(AsyncEventHandler handler) {
		this.missHandler = handler;
	}

	public boolean setIfFeasible(RelativeTime period, RelativeTime cost,
			RelativeTime deadline) {
		// Feasibility is read from the default scheduler before anything changes, and the new
		// values are not part of that test. After true, each setter can still throw, which leaves
		// the fields set before it already updated.
		boolean isFeasible = Scheduler.getDefaultScheduler().isFeasible();
		if (isFeasible) {
			setPeriod(period);
			setCost(cost);
			setDeadline(deadline);
		}

		return isFeasible;
	}

	public void setPeriod(RelativeTime period) {

		if (period == null || period._J9_compareToZero() <= 0) {
			throw new IllegalArgumentException("period is null or negative");
		}
			
		this.period = period;
	}

	public void setStart(HighResolutionTime start) {
		
		if (start == null) {
			this.start = RelativeTime.allocate(this);
		} else if (start instanceof RelativeTime && start._J9_compareToZero() < 0) {
			throw new IllegalArgumentException("start is a negative RelativeTime");
		} else {
			this.start = start;
		}
	}
}
