package javax.realtime;

/** 
 * This exception is thrown if the <code>addFilter</code> method of 
 * <code>FiredFilteredAsyncEvent</code> tries to add a <code>Filter</code> that 
 * was previously added to the <code>FiredFilteredAsyncEvent</code>. For details, 
 * see [JSR-1] Realtime Specification for Java 5.4, and [JSR-4] RTSJ API.
 */
public class DuplicateFilterException extends Exception
{
	/**
	 * A fixed value keeps serialized instances compatible instead of relying on a default computed
	 * from the class shape.
	 */
	static final long serialVersionUID = 3559902244065118950L;

	/** Create an <code>DuplicateFilterException</code> without any description. **/
	public DuplicateFilterException() {super();}

	/**
	 * Create an <code>DuplicateFilterException</code> with the description 
	 * provided.
	 * @param s - description of the exception.
	 */
	public DuplicateFilterException(String s) {super(s);}
}
