/*
 * Keeps, per memory area, parked server threads for reuse by event handlers, split into a pool for
 * servers returned from no-heap threads and one for others, 32 slots each. getServerThread takes a
 * matching server from the caller's pool or allocates and starts a new one, and prepareServer
 * binds it to the handler; servers add themselves back through returnToPool. Once emptied, a Pool
 * refuses all further adds and its parked servers are woken with the terminate flag.
 * _J9_initializeClass prestarts servers so the heap and immortal pools begin filled.
 */
package javax.realtime;

final class J9ServerThreadPool {
    private static class Pool {
        private J9ServerThread threads[];
        /**
         * Byte counters; their difference is the number of pooled servers.
         */
        private byte threadsRemoved;
        private byte threadsAdded;
        private final Object removeLock = new Object();
        private boolean hasBeenEmptied;

        Pool(int size) {
            threads = new J9ServerThread[size];
        }

        int numThreads() {
            return threadsAdded - threadsRemoved;
        }

        boolean addServer(J9ServerThread server) {
            if (hasBeenEmptied) {
                return false;
            }
            for (int i = 0; i < threads.length; ++i) {
                if (threads[i] == null) {
                    threads[i] = server;
                    // Rebases the counters when the byte increment wraps: added 127 and removed
                    // 125 become added 3 and removed 0, still one more than the 2 held before.
                    byte tmp = (byte)(threadsAdded + 1);
                    if (tmp < threadsAdded) {
//decrease by removed -1 as we have just added new one one
                        synchronized (removeLock) {
                            threadsAdded -= threadsRemoved - 1;
                            threadsRemoved = 0;
                        }
                    } else {
                        threadsAdded = tmp;
                    }
                    return true;
                }
            }
            return false;
        }

        /**
         * Scans without a lock, then rechecks the slot under removeLock before taking it. The scan
         * stops at the first empty slot once it has passed as many servers as the count.
         */
        J9ServerThread getServer(boolean isNonHeapPool) {
            int passed = 0;
            for (int i = 0; i < threads.length; ++i) {
                J9ServerThread result = threads[i];
                if (result != null) {
                    passed++;
                    if (result.isNonHeapServer == isNonHeapPool) {
                        synchronized (removeLock) {
                            result = threads[i];
                            if ((result != null) && (result.isNonHeapServer == isNonHeapPool)) {
                                threads[i] = null;
                                threadsRemoved++;
                                return result;
                            }
                        }
                    }
                } else {
                    if (passed >= numThreads())
                        return null;
                }
            }
            return null;
        }

        boolean returnToPool(J9ServerThread thread) {
            // Refuses once all slots are counted as used.
            if (numThreads() >= threads.length)
                return false;
            return addServer(thread);
        }

        synchronized void emptyPool() {
            if (!hasBeenEmptied) {
                // Set first and never cleared, so addServer turns away every later return.
                hasBeenEmptied = true;
                J9ServerThread emptied;
                while ((emptied = getServer(true)) != null) {
                    // Clearing the pool area makes any later returnToPool by this server fail, and
                    // wakeUp(true) lets its wait report termination.
                    emptied.poolMemoryArea = null;
                    emptied.wakeUp(true);
                }
                while ((emptied = getServer(false)) != null) {
                    emptied.poolMemoryArea = null;
                    emptied.wakeUp(true);
                }
            }
        }
    }

    private Pool regularServerPool = new Pool(32);
    private Pool NHRTServerPool = new Pool(32);

    /**
     * Chooses by the calling thread's kind, not by the handler's; null when the area has no pool
     * yet.
     */
    private static Pool getPoolForThread(MemoryArea poolMemoryArea) {
        J9ServerThreadPool serverPool = poolMemoryArea.getServerPool();
        if (serverPool != null) {
            if (Thread.currentThread() instanceof NoHeapRealtimeThread)
                return serverPool.NHRTServerPool;
            else
                return serverPool.regularServerPool;
        }
        return null;
    }

    private static void prepareServer(J9ServerThread thread, AsyncEventHandler handler, MemoryArea poolMemoryArea, long releaseTime) {
        thread.poolMemoryArea = poolMemoryArea;
        // Records which of the two pools the server returns to, by the kind of thread dispatching
        // it.
        thread.returnToNHRTPool = Thread.currentThread() instanceof NoHeapRealtimeThread;
        thread.thread._J9_prepareToRunHandler(handler);
        handler.associatedServerThread = thread;
        handler.releaseTime = releaseTime;
    }


    static boolean getServerThread(AsyncEventHandler handler, boolean wait, long releaseTime) {
        return getServerThread(handler, wait, releaseTime, true);
    }

    /**
     * Returns true when the server is left waiting in doWait to be resumed, which a pooled one
     * always is and a new one only when wait is set; false means a new thread was started to run
     * the handler at once.
     */
    static boolean getServerThread(AsyncEventHandler handler, boolean wait, long releaseTime, boolean canUsePool) {
        J9ServerThread thread;
        MemoryArea poolMemoryArea = MemoryArea.getMemoryArea(handler);

/* obtain existing servers from the pool */
        thread = null;
        if (canUsePool)
            do {
// are there any J9 Threads?
                Pool threadPool = getPoolForThread(poolMemoryArea);
                if (threadPool == null) {
                    break;
                }
// try and find an appropriate J9 Thread
                thread = threadPool.getServer(handler.nonHeapHandler);
                if (thread == null)
                    break;
                // thread found. Assign it!
                prepareServer(thread, handler, poolMemoryArea, releaseTime);
                return true;
            } while (false);

        int priority = -1;
        // For heap-backed handlers the scheduler's restore priority is fetched before allocating
        // and, if positive, applied to the calling thread afterwards.
        if (poolMemoryArea == HeapMemory.instance()) {
//Since we might allocate into heap, we must temporarily restorePriority
            priority = PriorityScheduler.getRestorePriority();
        }
        thread = J9ServerThread.allocate(poolMemoryArea, handler);

        if (priority > 0) {
//restore priority
            Thread.currentThread().setPriority(priority);
        }
        prepareServer(thread, handler, poolMemoryArea, releaseTime);
        // The new thread gets its handler directly, so run can use it without a wait.
        thread.handler = handler;
        // addToFreeListAtStart is false: a fresh server waits, if at all, without joining the pool
        // first.
        thread.start(wait, false);

        if (!canUsePool) {
            synchronized (thread) {

            }
        }
        return wait;
    }

    boolean returnToPool(J9ServerThread thread, boolean isForNHRTPool) {
        return (isForNHRTPool ? NHRTServerPool : regularServerPool).returnToPool(thread);
    }

    /**
     * The Pool itself serves as the lock, matching the monitor of its synchronized emptyPool.
     */
    Object getAddLock(boolean isForNHRTPool) {
        return isForNHRTPool ? NHRTServerPool : regularServerPool;
    }

    void emptyPool() {
        regularServerPool.emptyPool();
        NHRTServerPool.emptyPool();
    }

    int numThreads() {
        return NHRTServerPool.numThreads() + regularServerPool.numThreads();
    }

    private static boolean classInitialized;

    static boolean _J9_initializeClass() {
        if (classInitialized)
            return classInitialized;
        // Calls from no-heap threads return false without setting the flag, so a later call from
        // another thread still does the work.
        if (Thread.currentThread() instanceof NoHeapRealtimeThread)
            return classInitialized;

        classInitialized = true;
        MemoryArea heapMA = HeapMemory.instance();
        for (int i = 0; i < 6; ++i) {
            J9ServerThread th = J9ServerThread.allocate(heapMA, false);
            th.poolMemoryArea = heapMA;
            th.returnToNHRTPool = false;
            // Each prestarted server returns itself to its area's pool, creating the pool if
            // needed, then parks; the loop below yields until all six have been added.
            th.start(true, true);
        }
        while ((heapMA.getServerPool() == null) || (heapMA.getServerPool().regularServerPool.threadsAdded < 6))
            Thread.yield();

        MemoryArea immortal = ImmortalMemory.instance();
        for (int i = 0; i < 2; ++i) {
            J9ServerThread th = J9ServerThread.allocate(immortal, false);
            th.poolMemoryArea = immortal;
            th.returnToNHRTPool = false;
            th.start(true, true);
        }
        while ((immortal.getServerPool() == null) || (immortal.getServerPool().regularServerPool.threadsAdded < 2))
            Thread.yield();
        for (int i = 0; i < 2; ++i) {
            J9ServerThread th = J9ServerThread.allocate(immortal, true);
            th.poolMemoryArea = immortal;
            th.returnToNHRTPool = true;
            // returnToNHRTPool sends these two no-heap servers to the NHRT pool rather than the
            // regular one.
            th.start(true, true);
        }
        while ((immortal.getServerPool() == null) || (immortal.getServerPool().NHRTServerPool.threadsAdded < 2))
            Thread.yield();
        return classInitialized;
    }
}
