package javax.realtime;

/*
 * J9 Specific Class
 */
final class J9RealtimeClock extends Clock {

	private static final J9RealtimeClock RTCInstance = new J9RealtimeClock();

	private native long getCyclesPerSecond();

	/* Correction for offset between nanoTime() and usual civil time,
	 * in nanoseconds; added to nanoTime() to get nanoseconds since
	 * the epoch (00:00:00.000000000 on 1 January 1970).
	 */
	private long epochAdjust;

	private J9RealtimeClock() {
		long mPre;
		long mPost;
		long nPost;

		mPre = System.currentTimeMillis();
		// If nanoTime already matches the epoch to within 3 ms, no correction is applied.
		epochAdjust = mPre * 1000000L - System.nanoTime();
		if (epochAdjust > -3000000L && epochAdjust < 3000000L) {
			epochAdjust = 0;
		} else {
			// wait for the next millisecond tick to align both clocks
			do {
				mPost = System.currentTimeMillis();
				nPost = System.nanoTime();
			} while (mPost == mPre);
			// Sampled right after the millisecond tick, so the error is limited to the gap between
			// the two calls.
			epochAdjust = mPost * 1000000L - nPost;	
		}
		
	}

	public RelativeTime getEpochOffset() {
		// Zero, because this clock's times already count from the epoch.
		return new RelativeTime(0, 0, this);
	}

	public RelativeTime getResolution() {
		long cycleTimeNanos = (1000000000) / getCyclesPerSecond();

		return new RelativeTime(cycleTimeNanos/1000000L, (int)(cycleTimeNanos%1000000L), this);
	}

	public AbsoluteTime getTime() {
		return getTime(new AbsoluteTime());
	}

	public AbsoluteTime getTime(AbsoluteTime dest) {
		if (dest != null) {
			dest._J9_set(getCurrentTimeNanos(), this);
		}

		return dest;
	}

	/**
 	* Always throws UnsupportedOperationException.
 	*
 	* @see Clock#setResolution
 	*/ 
	public void setResolution(RelativeTime resolution) {
		throw new UnsupportedOperationException();
	}

	static J9RealtimeClock instance() {
		return RTCInstance;
	}

/* ------------------------ these are J9 Specific ------------------------- */

	static long getRemainingNanos(AbsoluteTime abs) {
		long remainingTime;
		Clock clk = abs.getClock();

		if (clk == instance()) {
			// For this clock, now is subtracted directly. The result is negative once abs has
			// passed.
			remainingTime = abs._J9_convertToNanos() - getCurrentTimeNanos();
		} else {
			remainingTime = (abs.relative(abs.getClock()))._J9_convertToNanos();
		}

		return remainingTime;
	}

	static long getCurrentTimeNanos() {
		// Nanoseconds since the epoch. It follows nanoTime, since epochAdjust is fixed at
		// construction.
		return System.nanoTime() + J9RealtimeClock.instance().epochAdjust;
	}

	static long getFutureTimeNanos (long jitter) {	// jitter is nanoseconds
		return HighResolutionTime.addNanoTime(getCurrentTimeNanos(), jitter);
	}
	
}
