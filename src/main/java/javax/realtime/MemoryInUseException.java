package javax.realtime;

/**
 * Thrown when a physical memory range is already in use by another area.
 */
public class MemoryInUseException extends RuntimeException {

	public MemoryInUseException() {
		super();
	}

	public MemoryInUseException(String description) {
		super(description);
	}
}
