package javax.realtime;

/**
 * OffsetOutOfBoundException is thrown when an area of linear memory is exceeded
 * during an attempt to read from or write to it&#46;
 */
public class OffsetOutOfBoundsException extends RuntimeException {
	/**
	 * Fixed so serialized instances stay compatible with this class.
	 */
	static final long serialVersionUID= -2851633802781781569L;

	public OffsetOutOfBoundsException() {
		super();
	}

	public OffsetOutOfBoundsException(String str) {
		super(str);
	}
}
