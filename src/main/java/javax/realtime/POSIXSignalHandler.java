package javax.realtime;

import java.util.ArrayList;

/**
 * An AsyncEventHandler can be associated with a POSIX signal&#46; Multiple
 * handlers can be bound to the same signal (fanout)&#46;
 *
 * <p>
 * All currently registered handlers are fired when the signal is
 * received&#46; The internal POSIX signal handler remains installed as long as
 * at least one handler is attached&#46;
 */
public final class POSIXSignalHandler {
	private static final int ODD= 500; 
	private static final int SIG_NULL= 0;
	/**
	 * A signal number being defined here only lets checkSignal accept it; the platform still
	 * decides support.
	 */
	public static final int SIGABRT= 6;
	public static final int SIGALRM= 14;
	public static final int SIGBUS= 10;
	public static final int SIGCANCEL= 500;
	public static final int SIGCHLD= 20;
	public static final int SIGCLD= 501;
	public static final int SIGCONT= 19;
	public static final int SIGEMT= 7;
	public static final int SIGFPE= 8;
	public static final int SIGFREEZE= 502;
	public static final int SIGHUP= 1;
	public static final int SIGILL= 4;
	public static final int SIGINT= 2;
	public static final int SIGIO= 23;
	public static final int SIGIOT= 503;
	public static final int SIGKILL= 9;
	public static final int SIGLOST= 504;
	public static final int SIGLWP= 997;
	public static final int SIGPIPE= 13;
	public static final int SIGPOLL= 505;
	public static final int SIGPROF= 32;
	public static final int SIGPWR= 29;
	public static final int SIGQUIT= 3;
	public static final int SIGSEGV= 11;
	public static final int SIGSTOP= 17;
	public static final int SIGSYS= 12;
	public static final int SIGTERM= 15;
	public static final int SIGTHAW= 506;
	public static final int SIGTRAP= 5;
	public static final int SIGTSTP= 18;
	public static final int SIGTTIN= 21;
	public static final int SIGTTOU= 22;
	public static final int SIGURG= 16;
	public static final int SIGUSR1= 30;
	public static final int SIGUSR2= 31;
	public static final int SIGVTALRM= 34;
	public static final int SIGWAITING= 39;
	public static final int SIGWINCH= 28;
	public static final int SIGXCPU= 24;
	public static final int SIGXFSZ= 25;

	/**
	 * Held around every list change that can install or uninstall the native handler, so the
	 * installed state follows whether either list holds a handler for the signal.
	 */
	private static Object nativeLock= new Object();
	
	/**
	 * No-heap handlers and all others are kept apart; each list holds at most one
	 * POSIXSignalHandlerList per signal, made on first use and never removed, only emptied.
	 */
	private static ArrayList handlersNHRT= new ArrayList();
	private static ArrayList handlersOther= new ArrayList();

	/**
	 * Package-private constructor to prevent external instantiation&#46;
	 *
	 */
	POSIXSignalHandler() {}

	/**
	 * @param signal the POSIX signal&#46;
	 * @return <tt>true</tt> if the signal is supported by the system, <tt>false</tt> otherwise&#46;
	 */
	private static native boolean checkSignalImpl(int signal);

	/**
	 * Install the handler for the signal at system level&#46;
	 *
	 * @param signal the POSIX signal&#46;
	 */
	private static native void installHandlerImpl(int signal);

	/**
	 * Uninstall the handler for the signal at system level&#46;
	 *
	 * @param signal the POSIX signal&#46;
	 */
	private static native void uninstallHandlerImpl(int signal);


	/**
	 * Add an AsyncEventHandler instance to a POSIX signal&#46;
	 * 
	 * @param signal the POSIX signal&#46;
	 * @param handler an AsyncEventHandler instance to be fired on occurrence of the signal&#46;
	 * @param handlers the list of POSIXSignalHandlerList the handler is added to&#46;
	 * @param otherHandlers the other list of POSIXSignalHandlerList&#46;
	 */
	private static void addHandlerImpl(int signal, AsyncEventHandler handler, ArrayList handlers, ArrayList otherHandlers) {
		boolean install= false;

		synchronized (nativeLock) {
			synchronized (handlers) {
				POSIXSignalHandlerList handlerList= getSignalHandlerList(handlers, signal);
	
				// Install only when this is the first handler for the signal across both lists.
				if (handlerList == null || handlerList.getNumberOfHandlers() == 0) {
					synchronized(otherHandlers) {
						POSIXSignalHandlerList otherList = getSignalHandlerList(otherHandlers, signal);
						if (otherList == null || otherList.getNumberOfHandlers() == 0) {
							install= true;
						}
					}
					// An emptied list left by earlier removals is reused rather than replaced.
					if (handlerList == null) {
						handlerList= POSIXSignalHandlerList.allocate(signal);
						handlers.add(handlerList);
					}
				}
				handlerList.addHandler(handler);
			}
			
			// Done after the list locks are released but still under nativeLock, so no remove can
			// uninstall in between.
			if (install)
				installHandlerImpl(signal);
		}
	}

	/**
	 * Add an AsyncEventHandler instance to a POSIX signal&#46;
	 * 
	 * @param signal the POSIX signal&#46;
	 * @param handler an AsyncEventHandler instance to be fired on occurrence of the signal&#46;
	 */
	public static void addHandler(int signal, AsyncEventHandler handler) {
		checkSignal(signal);
		checkHandler(handler);
		// The handler's nonHeapHandler flag picks the list; removal must see the same flag to find
		// it.
		if (handler.nonHeapHandler) {
			// nativeLock first, as everywhere else, then handlersOther before handlersNHRT
			synchronized (nativeLock) {
				synchronized(handlersOther) {
					addHandlerImpl(signal, handler, handlersNHRT, handlersOther);
				}
			}
		} else {
			addHandlerImpl(signal, handler, handlersOther, handlersNHRT);
		}
	}

	/**
	 * Remove an AsyncEventHandler&#46;
	 * 
	 * @param signal the POSIX signal&#46;
	 * @param handler the event handler for this signal&#46;
	 * @param handlers the list of POSIXSignalHandlerList the handler is removed from&#46;
	 * @param otherHandlers the other list of POSIXSignalHandlerList&#46;
	 */
	private static void removeHandlerImpl(int signal, AsyncEventHandler handler, ArrayList handlers, ArrayList otherHandlers) {
		boolean uninstall= false;
		synchronized (nativeLock) {
			synchronized (handlers) {
				POSIXSignalHandlerList handlerList= getSignalHandlerList(handlers, signal);
	
				if (handlerList != null) {
					// Nothing changes when the handler was not registered; uninstall only when
					// this removal empties the last handler in both lists.
					if (handlerList.removeHandler(handler)) {
						if (handlerList.getNumberOfHandlers() == 0) {
							synchronized(otherHandlers) {
								POSIXSignalHandlerList otherHandlerList = getSignalHandlerList(otherHandlers, signal);
								if (otherHandlerList == null || otherHandlerList.getNumberOfHandlers() == 0) {
									uninstall= true;
								}
							}
						}
					}
				}
			}
			
			// Uninstall only when no handlers remain in either list
			if (uninstall) {
				uninstallHandlerImpl(signal);
			}
		}
	}

	/**
	 * Remove an AsyncEventHandler&#46;
	 * 
	 * @param signal the POSIX signal&#46;
	 * @param handler the event handler for this signal&#46;
	 */
	public static void removeHandler(int signal, AsyncEventHandler handler) {
		checkSignal(signal);
		checkHandler(handler);
		if (handler.nonHeapHandler) {
			synchronized (nativeLock) {
				synchronized(handlersOther) {
					removeHandlerImpl(signal, handler, handlersNHRT, handlersOther);
				}
			}
		} else {
			removeHandlerImpl(signal, handler, handlersOther, handlersNHRT);
		}
	}

	/**
	 * Set a handler for the specified POSIX signal&#46; All previous handlers
	 * are removed&#46;
	 * 
	 * @param signal the POSIX signal&#46;
	 * @param handler the new handler for this signal, or null&#46;
	 */
	public static void setHandler(int signal, AsyncEventHandler handler) {
		boolean uninstall= false;
		
		// Only the signal is checked here; a non-null handler is checked by addHandler afterwards.
		checkSignal(signal);

		synchronized (nativeLock) {
			synchronized(handlersOther) {
				POSIXSignalHandlerList handlerList= getSignalHandlerList(handlersOther, signal);
	
				// Uninstall only if some handler existed, so a signal that was never installed is
				// not uninstalled.
				if (handlerList != null && handlerList.getNumberOfHandlers() != 0) {
					uninstall= true;
					handlerList.removeAllHandlers();
				}
				synchronized(handlersNHRT) {
					POSIXSignalHandlerList otherHandlerList= getSignalHandlerList(handlersNHRT, signal);
					if (otherHandlerList != null && otherHandlerList.getNumberOfHandlers() != 0) {
						uninstall= true;
						otherHandlerList.removeAllHandlers();
					}
				}
			}
	
			if (uninstall)
				uninstallHandlerImpl(signal);
		}
		
		// Added after nativeLock is released, so for a moment the signal has no handler. Both
		// lists are empty now, so addHandler installs again. A null handler just clears the
		// signal.
		if (handler != null)
			POSIXSignalHandler.addHandler(signal, handler);
	}

	/*
	 * Fire all no-heap AsyncEventHandler instances attached to the signal&#46;
	 * 
	 * @param signal occurred POSIX signal&#46;
	 */
	static void _J9_scheduleHandlers(int signal) {
		// Fires no-heap handlers, then passes the signal on; heap handlers are fired separately by
		// _J9_scheduleOtherHandlers.
		synchronized(handlersNHRT) {
			POSIXSignalHandlerList handlerList= getSignalHandlerList(handlersNHRT, signal);
			if (handlerList != null)
				handlerList.fireHandlers(null);
		}
		J9HandlerScheduler._J9_wakeUp(signal);
	}

	/*
	 * Fire all other AsyncEventHandler instances attached to the signal&#46;
	 * 
	 * @param signal occurred POSIX signal&#46;
	 */
	static void _J9_scheduleOtherHandlers(int signal) {
		synchronized(handlersOther) {
			POSIXSignalHandlerList handlerList= getSignalHandlerList(handlersOther, signal);
			if (handlerList != null)
				handlerList.fireHandlers(null);
		}
	}

	/**
	 * This method determines if a signal is supported by the platform&#46;
	 *
	 * @param signal the POSIX signal&#46;
	 * @exception UnsupportedOperationException If the specified signal is not supported by the platform&#46;
	 * @exception IllegalArgumentException If an undefined signal is specified&#46;
	 */
	private static void checkSignal(int signal) {
		// An unknown number is an IllegalArgumentException; a known one the platform lacks is an
		// UnsupportedOperationException.
		switch (signal) {
		case SIGHUP:
		case SIGINT:
		case SIGQUIT:
		case SIGILL:
		case SIGTRAP:
		case SIGABRT:
		case SIGEMT:
		case SIGFPE:
		case SIGKILL:
		case SIGBUS:
		case SIGSEGV:
		case SIGSYS:
		case SIGPIPE:
		case SIGALRM:
		case SIGTERM:
		case SIGURG:
		case SIGSTOP:
		case SIGTSTP:
		case SIGCONT:
		case SIGCHLD:
		case SIGTTIN:
		case SIGTTOU:
		case SIGIO:
		case SIGXCPU:
		case SIGXFSZ:
		case SIGWINCH:
		case SIGPWR:
		case SIGUSR1:
		case SIGUSR2:
		case SIGPROF:
		case SIGVTALRM:
		case SIGWAITING:
		case SIGLWP:
		case SIGCANCEL:
		case SIGCLD:
		case SIGFREEZE:
		case SIGIOT:
		case SIGLOST:
		case SIGPOLL:
		case SIGTHAW:
			if(! checkSignalImpl(signal)) {
				throw new UnsupportedOperationException("The specified signal is not supported on this platform");
			}
			return ;
		default:
			throw new IllegalArgumentException("Undefined signal");
		}

	}

	/**
	 * This method ensures a valid handler is provided&#46;
	 *
	 * @param handler The handler to check&#46;
	 * @exception IllegalArgumentException If the handler is null
	 */
	private static void checkHandler(AsyncEventHandler handler) {
		if(handler == null) {
			throw new IllegalArgumentException("Handler is null");
		}
	}

	/**
	 * Find the list of handlers for the signal&#46;
	 * 
	 * @param signal the POSIX signal&#46;
	 * @return the list of handlers, or null if there is none&#46;
	 */
	private static POSIXSignalHandlerList getSignalHandlerList(ArrayList handlers, int signal) {
		POSIXSignalHandlerList handlerList= null;

		// Searches from the end and returns the first match; null if the signal has no list.
		for (int i= handlers.size() - 1; i >= 0; i--) {
			if (((POSIXSignalHandlerList)handlers.get(i)).signal == signal) {
				handlerList= (POSIXSignalHandlerList)handlers.get(i);
				break;
			}
		}
		return handlerList;
	}
}
