/*
 * Runs a daemon realtime thread that schedules the non-NHRT handlers for five POSIX signals.
 * _J9_wakeUp records a signal by posting its own semaphore and then posting semWakeUp. The run
 * loop blocks on semWakeUp and, on each wake-up, takes at most one pending count from each signal
 * semaphore and calls POSIXSignalHandler._J9_scheduleOtherHandlers for that signal.
 * _J9_initializeClass creates and starts the thread in immortal memory.
 */
package javax.realtime;

/*
 * J9 Specific Class
 */
final class J9HandlerScheduler extends RealtimeThread {

	/*	Daemon thread that schedules the non-NHRT POSIX signal handlers
	 * for the signals that have been posted to it.
	 */
	private static native int getPOSIXSignalHandlerPriority (boolean nonNHRTWaker);

	J9HandlerScheduler () {
		super ( new PriorityParameters (
			J9HandlerScheduler.getPOSIXSignalHandlerPriority (false),
			true
		));
		setDaemon(true);
		setName("Realtime Scheduler for nonNHRT POSIX Signal Handlers");
	}

	public void run ()
	{
		while (true) {
			// Each _J9_wakeUp posts semWakeUp once, so each post gives one pass; a signal posted
			// twice is handled over two passes, one count per pass.
			semWakeUp.dowait();

			if (semQUIT.trywait()) {
				POSIXSignalHandler._J9_scheduleOtherHandlers(POSIXSignalHandler.SIGQUIT);
			} 

			if (semTERM.trywait()) {
				POSIXSignalHandler._J9_scheduleOtherHandlers(POSIXSignalHandler.SIGTERM);
			} 

			if (semABRT.trywait()) {
				POSIXSignalHandler._J9_scheduleOtherHandlers(POSIXSignalHandler.SIGABRT);
			} 

			if (semUSR1.trywait()) {
				POSIXSignalHandler._J9_scheduleOtherHandlers(POSIXSignalHandler.SIGUSR1);
			} 

			if (semUSR2.trywait()) {
				POSIXSignalHandler._J9_scheduleOtherHandlers(POSIXSignalHandler.SIGUSR2);
			} 
		}
	}

	/* Records the given signal on its semaphore and wakes up the
	 * scheduler thread.
	 */

	static void _J9_wakeUp (int signal)
	{
		switch (signal) {

			case POSIXSignalHandler.SIGQUIT:
				semQUIT.post();
				break;

			case POSIXSignalHandler.SIGTERM:
				semTERM.post();
				break;

			case POSIXSignalHandler.SIGABRT:
				semABRT.post();
				break;

			case POSIXSignalHandler.SIGUSR1:
				semUSR1.post();
				break;

			case POSIXSignalHandler.SIGUSR2:
				semUSR2.post();
				break;

			// An unlisted signal still posts semWakeUp below, which causes a pass that finds no
			// signal semaphore set.
			default:
				break;
				
		}

		semWakeUp.post();
	}

	static boolean _J9_initializeClass () {
		if (!classInitialized) {
			// The flag is set before the thread is created, so a failed instantiation is never
			// retried and true is still returned.
			classInitialized = true;

			try {
				J9HandlerScheduler scheduler = (J9HandlerScheduler)ImmortalMemory.instance().
						newInstance(J9HandlerScheduler.class);
				
				scheduler.start();
				
			} catch (InstantiationException e) {
			} catch (IllegalAccessException e) {
			}	// ignore
		}
		
		return classInitialized;
	}
	
	private static boolean classInitialized = false;
	
	static J9POSIXSignalHandlerSemaphore semWakeUp = new J9POSIXSignalHandlerSemaphore(0);
	static J9POSIXSignalHandlerSemaphore semQUIT = new J9POSIXSignalHandlerSemaphore(0);
	static J9POSIXSignalHandlerSemaphore semTERM = new J9POSIXSignalHandlerSemaphore(0);
	static J9POSIXSignalHandlerSemaphore semABRT = new J9POSIXSignalHandlerSemaphore(0);
	static J9POSIXSignalHandlerSemaphore semUSR1 = new J9POSIXSignalHandlerSemaphore(0);
	static J9POSIXSignalHandlerSemaphore semUSR2 = new J9POSIXSignalHandlerSemaphore(0);

}
