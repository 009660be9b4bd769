package javax.realtime;

/**
 * Thrown when a scope is entered from a parent other than the one it already has.
 */
public class ScopedCycleException extends RuntimeException {

	public ScopedCycleException() {
		super();
	}

	public ScopedCycleException(String description) {
		super(description);
	}
}
