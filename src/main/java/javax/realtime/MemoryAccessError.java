package javax.realtime;

/**
 * Thrown when a schedulable touches memory it may not access, such as the heap from a no-heap thread.
 */
public class MemoryAccessError extends Error {

	public MemoryAccessError() {
		super();
	}

	public MemoryAccessError(String description) {
		super(description);
	}
}
