package javax.realtime;

/*
 * Stand-in for the real-time VM's thread that delivers POSIX signals: a daemon realtime
 * thread, made in immortal memory by its class initialiser, that takes each signal the VM
 * stand-in caught (stubs/vm/signals.c) and schedules the signal's handlers in heap memory.
 */
final class SignalDispatcher extends RealtimeThread {
	static {
		new SignalDispatcher().start();
	}

	private SignalDispatcher() {
		super(null, null, null, HeapMemory.instance(), null, null);
		setName("Realtime signal dispatcher");
		setDaemon(true);
	}

	public void run() {
		for (;;) {
			try {
				POSIXSignalHandler._J9_scheduleHandlers(nextSignal());
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	/** Waits for the next signal caught; returns its library number. */
	private static native int nextSignal();
}
