package javax.realtime;

public class OneShotTimer extends Timer {

    public OneShotTimer(HighResolutionTime start, AsyncEventHandler handler) {
        // A null start passes a null clock, and the superclass deals with both values.
        this(start, start == null ? null : start.getClock(), handler);
    }

    /**
     * @param start The time to fire at.
     * @param clock The clock to use.
     * @param handler Which handler is started.
     */
    public OneShotTimer(HighResolutionTime start, Clock clock, AsyncEventHandler handler) {
        super(start, clock, handler);
    }
}
