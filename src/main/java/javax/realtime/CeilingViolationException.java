package javax.realtime;

/** 
 * This exception is thrown if an attempt to access an object cannot be granted 
 * because the priority of the accessing <code>Schedulable</code> exceeds the 
 * ceiling priority of the object.
 * For details, see [JSR-1] Realtime Specification for Java 11.3.
 */
public class CeilingViolationException extends IllegalThreadStateException
{	
  /** The allowed constructors that may be invoked to create an exception. **/
  CeilingViolationException() {super();}
  /**
   * Constructors are package-private, so only classes in javax.realtime create this exception.
   */
  CeilingViolationException(String desc) {super(desc);}


	public int getCallerPriority()
	{
		return 20;
	}

	public int getCeiling()
	{
		return 20;
	}
}
