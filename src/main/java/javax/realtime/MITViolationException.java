package javax.realtime;

/**
 * Thrown when an arrival comes before the minimum interarrival time of its sporadic parameters has passed.
 */
public class MITViolationException extends RuntimeException {

	public MITViolationException() {
		super();
	}

	public MITViolationException(String description) {
		super(description);
	}
}
