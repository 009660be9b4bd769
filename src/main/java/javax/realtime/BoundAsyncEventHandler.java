/*
 * Binds a handler to one server thread taken from the pool at construction and kept in
 * boundServer. associatedServerThread points to that server only between a fire and the end of its
 * releases, so the base run loop and unbinding work unchanged.
 */
package javax.realtime;

public class BoundAsyncEventHandler extends AsyncEventHandler {
	J9ServerThread boundServer;

	public BoundAsyncEventHandler() {
		this(null, null, null, null, null, false, null);
	}

	public BoundAsyncEventHandler(SchedulingParameters scheduling,
			ReleaseParameters release,
			MemoryParameters memory,
			MemoryArea area,
			ProcessingGroupParameters group,
			boolean isNonHeapHandler,
			Runnable logic
			) {
		super(scheduling, release, memory, area, group, isNonHeapHandler, logic);
		// The server obtained here is read back from associatedServerThread, kept in boundServer,
		// and the field is cleared.
		J9ServerThreadPool.getServerThread(this, true, 0L, false);
		boundServer = associatedServerThread;
		associatedServerThread = null;
	}

	public void setSchedulingParameters(SchedulingParameters scheduling) {
		super.setSchedulingParameters(scheduling);
		synchronized(lock) {
			if ((associatedServerThread == null) && (boundServer != null)) {
				boundServer.thread.setSchedulingParameters(scheduling);
			}
		}
	}

    boolean isBoundHandler() { return true; }

    /**
     * Never consults the pool. Returns true only when it re-attaches the bound server.
     */
    boolean associateServerThread(boolean serverCreated, long releaseTime) {
        this.releaseTime = releaseTime;
        if (associatedServerThread == null) {
            associatedServerThread = boundServer;
            return true;
        }
        return false;
    }
	
    /**
     * Attaches the bound server if it is free, points it at this handler, then wakes it.
     */
    protected void finalize() throws java.lang.Throwable {
		synchronized(lock) {
			boolean releaseNeeded = associateServerThread(false,releaseTime);
			J9ServerThread target = associatedServerThread;  // shouldn't be null
			if (releaseNeeded) {
				target.weakRef = getWeakRef();
				target.handler = this;
			}
			target.wakeUp(true);
		}
	}
	
}
