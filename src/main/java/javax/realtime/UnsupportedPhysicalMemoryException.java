package javax.realtime;

/**
 * Thrown when no registered filter knows the requested type of physical memory.
 */
public class UnsupportedPhysicalMemoryException extends RuntimeException {

	public UnsupportedPhysicalMemoryException() {
		super();
	}

	public UnsupportedPhysicalMemoryException(String description) {
		super(description);
	}
}
