package javax.realtime;

/**
 * Logic run by AsynchronouslyInterruptedException.doInterruptible: run is the interruptible part,
 * interruptAction is called instead of finishing it when the exception is fired.
 */
public interface Interruptible {
	public void run(AsynchronouslyInterruptedException exception)
		throws AsynchronouslyInterruptedException;

	public void interruptAction(AsynchronouslyInterruptedException exception);
}
