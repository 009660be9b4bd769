package javax.realtime;

/**
 * Unchecked exception with an optional message; its explicit serialVersionUID pins the serialized
 * form.
 */
public class SizeOutOfBoundsException extends RuntimeException {

    public SizeOutOfBoundsException() {
        super();
    }

    public SizeOutOfBoundsException(String message) {
        super(message);
    }
    static final long serialVersionUID = -6114945601778023070L;
}
