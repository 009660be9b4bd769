package javax.realtime;

/**
 * Thrown when the requested physical memory types conflict with each other or with the range.
 */
public class MemoryTypeConflictException extends RuntimeException {

	public MemoryTypeConflictException() {
		super();
	}

	public MemoryTypeConflictException(String description) {
		super(description);
	}
}
