package javax.realtime;

/**
 * Thrown when a scoped memory operation breaks the scope rules.
 */
public class MemoryScopeException extends RuntimeException {

	public MemoryScopeException() {
		super();
	}

	public MemoryScopeException(String description) {
		super(description);
	}
}
