package javax.realtime;

/**
 * Thrown when a reference would be stored where the memory area rules forbid it.
 */
public class IllegalAssignmentError extends Error {

	public IllegalAssignmentError() {
		super();
	}

	public IllegalAssignmentError(String description) {
		super(description);
	}
}
