/*
 * Provides a timer allocated in the memory area of a given object; it is rescheduled from a
 * nanosecond count held in one reused AbsoluteTime, and stopping it also exits the memory areas it
 * entered.
 */
package javax.realtime;

/*
 * J9 Specific Class
 */
/**
 * Internal one shot timer.
 */
class J9InternalOneShotTimer extends Timer {
        AbsoluteTime time = AbsoluteTime.allocate(this);

        static J9InternalOneShotTimer allocate( Object obj){
                try {
                        return (J9InternalOneShotTimer) MemoryArea.getMemoryArea(obj).newInstance(J9InternalOneShotTimer.class);
                } catch (InstantiationException e) {
                        throw ((RuntimeException) new RuntimeException().initCause(e));
                } catch (IllegalAccessException e) {
                        throw ((RuntimeException) new RuntimeException().initCause(e));
                }
        }

	// nanos is split into milliseconds and the remaining nanoseconds
	public void reschedule(long nanos) {
		// For example, 2500000 nanos becomes 2 ms plus 500000 ns.
		time._J9_set( (nanos / 1000000L), (int)(nanos % 1000000L), null );
		super.reschedule(time);
	}

	public boolean stop()
	{
		boolean ret = super.stop();
		
		// Areas are exited only when the timer lives in scoped memory, but the flag is cleared
		// either way.
		if (hasEnteredMemoryAreas) {
			MemoryArea timerMA = MemoryArea.getMemoryArea(this);

			if (timerMA instanceof ScopedMemory) {
				((ScopedMemory)timerMA).exitAllAreas();
			}
			
			hasEnteredMemoryAreas = false;
		}

		return ret;
	} 

}
