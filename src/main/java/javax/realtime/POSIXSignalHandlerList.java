package javax.realtime;

/**
 * An internal class to keep many AsyncEventHandler bound to the same POSIX
 * signal&#46;
 */
class POSIXSignalHandlerList extends J9HandlerList {
	/**
	 * The POSIX signal number&#46;
	 */
	public int signal;


	/**
	 * Always made in immortal memory, whatever the caller's current area; instantiation failures
	 * become an Error.
	 */
	static POSIXSignalHandlerList allocate(int posixSignal) {
		POSIXSignalHandlerList result= null;

		try {
			result= (POSIXSignalHandlerList)ImmortalMemory.instance().
				newInstance(POSIXSignalHandlerList.class);
		} catch (InstantiationException ex) {
			throw new Error("Invalid instantiation");
		} catch (IllegalAccessException ex2) {
			throw new Error("Constructor inacessible");
		}

		// Set after construction, since newInstance uses the no-argument constructor.
		result.signal= posixSignal;
		return result;
	}
}
