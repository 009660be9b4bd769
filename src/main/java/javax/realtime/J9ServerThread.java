/*
 * Runs asynchronous event handlers on a realtime thread that is reused between fires. Each
 * constructor takes a dispatch priority from the native runtime and creates a RealtimeThread or
 * NoHeapRealtimeThread whose logic is this object. init then marks that thread as a daemon handler
 * thread and names it. run executes the assigned handler, resets the thread's scheduling state,
 * then calls waitForWork, which may offer the server to its area's pool before doWait suspends it
 * until wakeUp resumes it. The loop ends when a wait reports termination; after waking, doWait
 * reloads the handler from its field or from weakRef.
 */
package javax.realtime;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;

final class J9ServerThread implements Runnable {
    /**
     * Shared counter bumped once per server in init, so heap and no-heap servers draw their name
     * suffixes from one sequence.
     */
    static int serverId;
    J9ServerThread next;
    boolean isNonHeapServer;
    boolean returnToNHRTPool;
    MemoryArea poolMemoryArea;
    /**
     * Dispatch priority chosen at construction; unbound servers are reset to it after each handler
     * run.
     */
    PriorityParameters originalSchedulingParameters;
    RealtimeThread thread;
    AsyncEventHandler handler;
    /**
     * Consulted by getHandler only when the handler field is null after a wait.
     */
    WeakReference weakRef;
    /**
     * Set by start before the thread begins; run reads both flags to decide whether to park first
     * and whether to offer itself to the pool.
     */
    private boolean waitAtStart;
    private boolean addToFreeListAtStart;
    /**
     * Written by wakeUp before resuming; doWait reads it once after waking.
     */
    private boolean terminateThread;

    private native static int getAsyncEventDispatchPriority(boolean nonHeap);

    public J9ServerThread() {
        this(false);
    }

    public J9ServerThread(boolean isNonHeap) {
        int priority = getAsyncEventDispatchPriority(isNonHeap);

        this.originalSchedulingParameters = new PriorityParameters(priority, true);

        if (isNonHeap) {
            this.thread = new NoHeapRealtimeThread(this.originalSchedulingParameters, null, null, RealtimeThread.getCurrentMemoryArea(), null, this);
        } else {
            this.thread = new RealtimeThread(this.originalSchedulingParameters, null, null, null, null, this);
        }
        isNonHeapServer = isNonHeap;
        init();
    }

    public J9ServerThread(AsyncEventHandler handler) {
        int priority;

        isNonHeapServer = handler.nonHeapHandler;
        if (isNonHeapServer) {
            priority = getAsyncEventDispatchPriority(true);
            this.originalSchedulingParameters = new PriorityParameters(priority, true);
            this.thread = new NoHeapRealtimeThread(this.originalSchedulingParameters, handler.getReleaseParameters(), handler.getMemoryParameters(), RealtimeThread.getCurrentMemoryArea(), null, this);
        } else {
            priority = getAsyncEventDispatchPriority(false);
            this.originalSchedulingParameters = new PriorityParameters(priority, true);
            this.thread = new RealtimeThread(this.originalSchedulingParameters, handler.getReleaseParameters(), handler.getMemoryParameters(), RealtimeThread.getCurrentMemoryArea(), null, this);
        }
        init();
    }

    private void init() {
        this.thread.isAsyncEventHandlerThread = true;
        this.thread.setDaemon(true);
        // Example: the first two servers built get suffixes 0 and 1, whatever their kind.
        this.thread.setName(isNonHeapServer ? "Realtime AEH NoHeap Server-" + serverId++ : "Realtime AEH Server-" + serverId++);

    }

    static J9ServerThread allocate(MemoryArea area, boolean isNonHeap) {
        try {
            // Builds the server inside area through the reflective boolean constructor; each
            // checked reflective failure is rethrown as a RuntimeException carrying it as cause.
            return (J9ServerThread) area.newInstance(J9ServerThread.class.getConstructor(boolean.class), new Object[]{isNonHeap ? Boolean.TRUE : Boolean.FALSE});
        } catch (InstantiationException e) {
            throw (RuntimeException) new RuntimeException().initCause(e);
        } catch (IllegalAccessException e) {
            throw (RuntimeException) new RuntimeException().initCause(e);
        } catch (InvocationTargetException e) {
            throw (RuntimeException) new RuntimeException().initCause(e);
        } catch (NoSuchMethodException e) {
            throw (RuntimeException) new RuntimeException().initCause(e);
        }
    }

    static J9ServerThread allocate(MemoryArea area, AsyncEventHandler handler) {
        // The area must be the one the handler's allocator recorded; the allocator then places the
        // server in that area.
        if (area != handler.from)
            throw new RuntimeException("Bad area " + area + " " + handler.from);
        return handler.allocator.alloc();
    }

    public void run() {
        // With waitAtStart the thread parks first and ends without running anything if that wait
        // reports termination; otherwise it runs the handler already assigned.
        if (!waitAtStart || !waitForWork(addToFreeListAtStart)) {
            for (; ; ) {
                if (J9Debug.traceDispatchTimes) {
                    J9Debug.checkpoint("wake server thread");
                }

                thread.setDaemonRealtime(handler.isDaemon());

                /* prepare the scope stack */
                thread._J9_prepareScopeStack(handler);

                handler.calledByServerThread = true;

                handler.run();
/* resume or thread finished. */

                if (!handler.isBoundHandler()) {
                    // Unbound servers go back to their dispatch priority, bound ones to the
                    // handler's own scheduling parameters.
                    thread._J9_initializeState(originalSchedulingParameters);
                } else {
                    /* resume normal priorities for bound handlers */
                    thread._J9_initializeState(handler.getSchedulingParameters());
                }
                thread.setDaemonRealtime(true);
                // Only unbound servers rejoin the free pool; a true result means terminate, which
                // ends run and so the thread.
                if (waitForWork(!handler.isBoundHandler()))
                    break;
            }
        }
    }

    void start(boolean waitAtStart, boolean addToFreeListAtStart) {
        // Both flags are stored before start so the new thread sees them when run begins.
        this.waitAtStart = waitAtStart;
        this.addToFreeListAtStart = addToFreeListAtStart;
        thread.start();
    }

    private boolean doWait() throws InterruptedException {
        // Decided before the handler field can be cleared below.
        boolean isBound = ((handler != null) && handler.isBoundHandler());

        if (isBound) {
            thread.popAllAreas();
        }
        if (!terminateThread) {
            /* suspend until other work is available to run */
            if (isBound) {
                /* if not associated with another thread by the time we leave the handler,
                 * we can leave the handler entered.  If associated with another server thread, we have
                 * already been reinitialized in the wakeup method.
                 */
                synchronized (handler.lock) {
                    if (handler.associatedServerThread != this) {
                        /* this ensures we won't use other than during unbound handler processing */
                        handler = null;
                    }
                }

            } else {
                /* this ensures we won't use other than during unbound handler processing */
                handler = null;
            }
            try {
                thread.blockedForReleaseEvent = true;
                // The flag marks the thread as blocked for the whole suspension and is cleared
                // even if the suspend throws.
                RealtimeThread._J9_suspend();
            }
            finally {
                thread.blockedForReleaseEvent = false;
            }
        }
        boolean terminate = terminateThread;

        // A terminating unbound server skips the lookup and keeps a null handler.
        if (!terminate || isBound) {
            handler = getHandler();
        }
        // Pending fires cancel termination: a bound handler woken to terminate with fireCount 2
        // keeps being served.
        if (terminate && (handler != null) && handler.fireCount > 0) {
            terminate = false;
        }
        if (isBound) {
            // Rebuilds the area stack from the handler's scope stack, from index 1 upward.
            // Example: depth 3 with skipEnterTopScope while not terminating gives depth 2, so only
            // index 1 is pushed.
            int depth = handler.scopeStack.getDepth();
            if (!terminate) {
                if (handler.scopeStack.skipEnterTopScope) {
                    --depth;
                }
            }
            for (int i = 1; i < depth; ++i) {
                thread.pushArea(handler.scopeStack.getAreaAtIndex(i));
            }
            thread.getCurrentArea().activateImpl();
            if (!terminate) {
                MemoryArea area = thread.getCurrentArea();
                if (area instanceof ScopedMemory)
                    ((ScopedMemory) area).enterAllAreas();
            }
        }
        return terminate;   //termination needed
    }

    private boolean waitForWork(boolean addToFreeList) {
        try {
            // If the pool refuses this server, true is returned at once and the thread ends
            // instead of waiting; an interrupt also ends it.
            if (addToFreeList) {
                if (returnToPool()) {
                    return doWait();
                } else {
                    return true;
                }
            } else {
                return doWait();
            }
        }
        catch (InterruptedException exc) {
            return true;
        }
    }

    void wakeUp(boolean terminateNow) {
        // The flag is set before resuming so the woken doWait reads it. Resume is retried until it
        // succeeds, so a target that has not yet suspended is still woken.
        terminateThread = terminateNow;
        if (thread == Thread.currentThread()) {
// nothing to do, no reason to resume self
        } else while (!RealtimeThread._J9_resume(thread)) {

        }
    }

    private AsyncEventHandler getHandler() {

        AsyncEventHandler result = handler;
        if (handler == null) {
            if (weakRef != null) {
                result = (AsyncEventHandler) weakRef.get();
            }
        }
        return result;
    }

    boolean returnToPool() {

        // False when there is no pool area or no pool can be created; waitForWork then ends the
        // thread.
        if (poolMemoryArea == null) {
            return false;
        }
        J9ServerThreadPool pool = poolMemoryArea.getServerPool();
        if (pool == null)
            pool = poolMemoryArea.createServerPool();
        if (pool == null) {
            return false;
        }
        // The add lock is the Pool object, the same monitor its synchronized emptyPool holds, so
        // adding and emptying do not interleave.
        synchronized (pool.getAddLock(returnToNHRTPool)) {
// to avoid too many
            int nrThreads = pool.numThreads();
            int nr = poolMemoryArea.getReferenceCount();
            // Refuses when the area's positive reference count is at most one above the pooled
            // threads, e.g. count 3 with 2 pooled.
            if ((nr > 0) && (nr <= nrThreads + 1))
                return false;
            if (!pool.returnToPool(this, returnToNHRTPool))
                return false;

// to avoid too few
            int nrThreadsAfter = pool.numThreads();
            int nrAfter = poolMemoryArea.getReferenceCount();
            // Only true if the reference count fell since the first check: count 4 with 2 pooled
            // passes, but if it drops to 3 once this server makes 3 pooled, the pool is emptied,
            // which also sets the terminate flag on this server.
            if ((nrAfter > 0) && (nrAfter <= (nrThreadsAfter /* same as nrThreads + 1 */))) {
                //we have decreased numbers of refs and threads and end up with not enough threads.
              pool.emptyPool();       // empty pool and remove the excess threads (this one as well).
              return false;
            }
        }
        return true;
    }

}
