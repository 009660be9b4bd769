package javax.realtime;

/**
 * Thrown when a memory area is not on the scope stack of the current thread.
 */
public class InaccessibleAreaException extends RuntimeException {

	public InaccessibleAreaException() {
		super();
	}

	public InaccessibleAreaException(String description) {
		super(description);
	}
}
