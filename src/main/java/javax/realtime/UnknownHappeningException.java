package javax.realtime;

/**
 * Thrown when an event is bound to or unbound from a happening that is not known.
 */
public class UnknownHappeningException extends RuntimeException {

	public UnknownHappeningException() {
		super();
	}

	public UnknownHappeningException(String description) {
		super(description);
	}
}
