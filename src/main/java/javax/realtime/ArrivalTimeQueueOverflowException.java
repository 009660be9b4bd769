package javax.realtime;

/**
 * Thrown when an arrival finds the arrival time queue of its handler full.
 */
public class ArrivalTimeQueueOverflowException extends RuntimeException {

	public ArrivalTimeQueueOverflowException() {
		super();
	}

	public ArrivalTimeQueueOverflowException(String description) {
		super(description);
	}
}
