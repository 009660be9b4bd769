/*
 * Abstract clock giving resolution, current time and epoch offset. getRealtimeClock returns
 * J9RealtimeClock's instance.
 */
package javax.realtime;

public abstract class Clock {
	abstract public RelativeTime getResolution();
	abstract public void setResolution(RelativeTime resolution);
	abstract public AbsoluteTime getTime();
	abstract public AbsoluteTime getTime(AbsoluteTime dest);
	abstract public RelativeTime getEpochOffset();
	public static Clock getRealtimeClock() {
		return J9RealtimeClock.instance();
	}
}
