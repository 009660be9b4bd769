package javax.realtime;

import java.util.concurrent.locks.LockSupport;

/**
 * A time held as milliseconds plus nanoseconds and tied to a clock. Every setter keeps the normal
 * form: |nanos| <= 999999, and nanos has the sign of millis when both are non-zero, so (1 ms,
 * -1 ns) is held as (0 ms, 999999 ns). A setter given a null clock stores the realtime clock.
 * Arithmetic saturates at (Long.MAX_VALUE ms, 999999 ns) and (Long.MIN_VALUE ms, -999999 ns)
 * instead of overflowing.
 */
public abstract class HighResolutionTime implements Comparable, Cloneable {
	long curMilliTime;
	int curNanosTime;
	Clock clock;

	/**
	 * Scratch pair of this instance: callers seed it, call _J9_safeAdd or _J9_safeSubtract, and
	 * read the result back from it.
	 */
	long tempMillis;
	int tempNanos;

	/**
	 * The JDK sleeps and parks to the nanosecond (LockSupport.parkNanos).
	 */
	static final boolean nanoSleepSupported = true;

	HighResolutionTime() {
	}

	public abstract AbsoluteTime absolute(Clock clock);

	public abstract AbsoluteTime absolute(Clock clock, AbsoluteTime dest);

	public abstract RelativeTime relative(Clock clock);

	public abstract RelativeTime relative(Clock clock, RelativeTime dest);

	public Clock getClock() {
		return clock;
	}

	public final long getMilliseconds() {
		return curMilliTime;
	}

	public final int getNanoseconds() {
		return curNanosTime;
	}

	/**
	 * Sets the value; the clock stays.
	 */
	public void set(long millis, int nanos) {
		_J9_set(millis, nanos, clock);
	}

	/**
	 * Takes the value and the clock of time.
	 * @throws IllegalArgumentException if time is null
	 * @throws ClassCastException if time is absolute and this is relative, or the other way round
	 */
	public void set(HighResolutionTime time) {
		if (time == null)
			throw new IllegalArgumentException("time is null");
		if (!isSameKind(time))
			throw new ClassCastException();
		_J9_set(time);
	}

	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// Cloneable is implemented, so this does not happen.
			throw new InternalError();
		}
	}

	/**
	 * Compares milliseconds, then nanoseconds.
	 * @throws ClassCastException if object is not a time of the same kind, absolute or relative
	 * @throws IllegalArgumentException if object is on another clock
	 */
	public int compareTo(Object object) {
		if (!isSameKind(object))
			throw new ClassCastException();
		HighResolutionTime time = (HighResolutionTime) object;
		if (time.getClock() != getClock())
			throw new IllegalArgumentException("Clocks are different");
		return _J9_compareToBasic(time);
	}

	public boolean equals(Object object) {
		return isSameKind(object) && ((HighResolutionTime) object).getClock() == getClock()
			&& _J9_compareToBasic((HighResolutionTime) object) == 0;
	}

	public int hashCode() {
		return (int) (curMilliTime ^ (curMilliTime >>> 32)) * 31 + curNanosTime;
	}

	/**
	 * Waits on target, whose monitor the caller holds, until notified or until time: a
	 * RelativeTime is waited for (zero waits without a time-out), an AbsoluteTime is waited until
	 * and returns at once once it has passed.
	 * @throws IllegalArgumentException if time is null
	 */
	public static void waitForObject(Object target, HighResolutionTime time)
		throws InterruptedException {
		if (time == null)
			throw new IllegalArgumentException("time is null");
		long nanos = time._J9_nanosToWait();
		if (nanos == 0 && time instanceof RelativeTime)
			waitForever(target);
		else
			waitInterruptible(target, nanos);
	}

	// true if object is a time of the same kind as this, absolute or relative
	private boolean isSameKind(Object object) {
		return object instanceof HighResolutionTime
			&& (object instanceof AbsoluteTime) == (this instanceof AbsoluteTime);
	}

	/* ------------------------ these are the VM's own ------------------------- */

	/**
	 * Nanoseconds from now until this time is reached.
	 */
	abstract long _J9_nanosToWait();

	void _J9_set(HighResolutionTime time) {
		curMilliTime = time.curMilliTime;
		curNanosTime = time.curNanosTime;
		clock = time.clock;
	}

	void _J9_set(long millis, int nanos, Clock clock) {
		store(millis, nanos, false);
		this.clock = clock == null ? Clock.getRealtimeClock() : clock;
	}

	/**
	 * For example, 1,500,000,123 ns is set as 1500 ms and 123 ns.
	 */
	void _J9_set(long totalNanos, Clock clock) {
		_J9_set(totalNanos / 1000000L, (int) (totalNanos % 1000000L), clock);
	}

	/**
	 * Adds to the scratch pair.
	 */
	void _J9_safeAdd(long millis, int nanos) {
		long sum = tempMillis + millis;
		if (((tempMillis ^ sum) & (millis ^ sum)) < 0)
			saturate(millis > 0);
		else
			store(sum, (long) tempNanos + nanos, true);
	}

	/**
	 * Subtracts from the scratch pair.
	 */
	void _J9_safeSubtract(long millis, int nanos) {
		long difference = tempMillis - millis;
		if (((tempMillis ^ millis) & (tempMillis ^ difference)) < 0)
			saturate(millis < 0);
		else
			store(difference, (long) tempNanos - nanos, true);
	}

	long _J9_convertToNanos() {
		if (curMilliTime > Long.MAX_VALUE / 1000000L)
			return Long.MAX_VALUE;
		if (curMilliTime < Long.MIN_VALUE / 1000000L)
			return Long.MIN_VALUE;
		return addNanoTime(curMilliTime * 1000000L, curNanosTime);
	}

	int _J9_compareToZero() {
		return curMilliTime != 0 ? Long.signum(curMilliTime) : Integer.signum(curNanosTime);
	}

	/**
	 * Compares the values alone, whatever the clocks and kinds.
	 */
	int _J9_compareToBasic(HighResolutionTime time) {
		if (curMilliTime != time.curMilliTime)
			return curMilliTime < time.curMilliTime ? -1 : 1;
		return Integer.signum(curNanosTime - time.curNanosTime);
	}

	/**
	 * Puts millis and nanos in the normal form into the scratch pair, or into this time when
	 * scratch is false. A carry past the long range saturates.
	 */
	private void store(long millis, long nanos, boolean scratch) {
		long carry = nanos / 1000000L;
		long m = millis + carry;
		int n = (int) (nanos % 1000000L);
		if (((millis ^ m) & (carry ^ m)) < 0) {
			m = carry > 0 ? Long.MAX_VALUE : Long.MIN_VALUE;
			n = carry > 0 ? 999999 : -999999;
		} else if (m > 0 && n < 0) {
			m--;
			n += 1000000;
		} else if (m < 0 && n > 0) {
			m++;
			n -= 1000000;
		}
		if (scratch) {
			tempMillis = m;
			tempNanos = n;
		} else {
			curMilliTime = m;
			curNanosTime = n;
		}
	}

	private void saturate(boolean up) {
		tempMillis = up ? Long.MAX_VALUE : Long.MIN_VALUE;
		tempNanos = up ? 999999 : -999999;
	}

	/**
	 * @return base + delta, held at Long.MAX_VALUE or Long.MIN_VALUE instead of overflowing
	 */
	static long addNanoTime(long base, long delta) {
		long sum = base + delta;
		if (((base ^ sum) & (delta ^ sum)) < 0)
			return delta > 0 ? Long.MAX_VALUE : Long.MIN_VALUE;
		return sum;
	}

	/**
	 * Blocks until the realtime clock reaches absNanos. The caller does not hold the monitor of
	 * blocker, which is only named to the parking thread's observers. An interrupt does not end
	 * the wait; it is kept for the caller.
	 */
	static void sleepOrWaitUntil(long absNanos, boolean earlyOk, Object blocker) {
		boolean interrupted = false;
		long left;
		while ((left = absNanos - J9RealtimeClock.getCurrentTimeNanos()) > 0) {
			LockSupport.parkNanos(blocker, left);
			interrupted |= Thread.interrupted();
		}
		if (interrupted)
			Thread.currentThread().interrupt();
	}

	static void sleepUntil(long absNanos, boolean earlyOk) {
		sleepOrWaitUntil(absNanos, earlyOk, null);
	}

	/**
	 * Sleeps for at most nanos; it may return early.
	 */
	static void sleepForWithEarlyReturn(long nanos) {
		LockSupport.parkNanos(nanos);
	}

	/**
	 * The caller holds the monitor of lock.
	 */
	static void waitForever(Object lock) throws InterruptedException {
		try {
			lock.wait();
		} catch (InterruptedException e) {
			throw pendingAie(e);
		}
	}

	/**
	 * Waits on lock, whose monitor the caller holds, for at most nanos; nanos <= 0 returns at once.
	 */
	static void waitInterruptible(Object lock, long nanos) throws InterruptedException {
		try {
			if (nanos > 0)
				lock.wait(nanos / 1000000L, (int) (nanos % 1000000L));
		} catch (InterruptedException e) {
			throw pendingAie(e);
		}
	}

	/**
	 * A realtime thread interrupted in a wait gets the AsynchronouslyInterruptedException pending
	 * on it, which interrupt() posts, instead of e.
	 */
	private static InterruptedException pendingAie(InterruptedException e) {
		Thread thread = Thread.currentThread();
		if (thread instanceof RealtimeThread
			&& AsynchronouslyInterruptedException.haveEnabledAiePendingOnThread((RealtimeThread) thread))
			return ((RealtimeThread) thread).pendingAIE;
		return e;
	}
}
