/*
 * Creates server threads for one handler inside the memory area that was current when the
 * allocator was built, even when asked from a deeper scope. The constructor records that area, or
 * for a scoped area the whole area stack from outer to inner. alloc constructs directly when the
 * current area is the innermost recorded one; otherwise it runs this object in the outermost area,
 * where run enters the next recorded area per call until the stack is as deep as the record, then
 * constructs the server.
 */
package javax.realtime;

class J9ServerThreadAllocator implements Runnable {
    final MemoryArea from = RealtimeThread.getCurrentMemoryArea();
    private final MemoryArea[] areas;//created from outer to inner
    private final AsyncEventHandler handler;
    private J9ServerThread server = null;

    public J9ServerThreadAllocator(AsyncEventHandler handler) {
        this.handler = handler;
        MemoryArea from = RealtimeThread.getCurrentMemoryArea();
        if (from instanceof ScopedMemory) {
            areas = new MemoryArea[RealtimeThread.getMemoryAreaStackDepth()];
            for (int i = 0; i < RealtimeThread.getMemoryAreaStackDepth(); ++i) {
                areas[i] = RealtimeThread.getOuterMemoryArea(i);
            }
        } else {
            areas = new MemoryArea[1];
            areas[0] = from;

        }

    }

    private MemoryArea safeArea(MemoryArea area) {
        // A no-heap thread cannot use heap memory, so heap is replaced by immortal memory.
        if ((Thread.currentThread() instanceof NoHeapRealtimeThread) && (area instanceof HeapMemory)) {
            return ImmortalMemory.instance();
        }
        return area;
    }

    public void run() { //executed in leaf
        int depth = RealtimeThread.getMemoryAreaStackDepth();
        if (depth < areas.length) {
            MemoryArea area = safeArea(areas[depth]);
            area.enter(this);
        } else {
            server = new J9ServerThread(handler);
        }
    }

    public J9ServerThread alloc() {
        J9ServerThread result;
        MemoryArea current = RealtimeThread.getCurrentMemoryArea();
        if (areas[areas.length - 1] != current) {
            // we are asked in inner area
            safeArea(areas[0]).executeInArea(this);
            result = server;
        } else {
            result = new J9ServerThread(handler);
        }
        return result;
    }

}
