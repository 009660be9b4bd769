package javax.realtime;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;

public abstract class MemoryArea {
    long memorySpaceRef;
    long size = -1;
    int depth = PRIMORDIAL_DEPTH;
    final Runnable logic;
    MemoryArea[] validScopes;
    int validScopesLength;

    /**
     * Field initializers run before any constructor body, so this records the area that was active
     * when the object was created; an ImmortalMemory records itself instead.
     */
    final MemoryArea from =
        (this instanceof ImmortalMemory) ? this : RealtimeThread.getCurrentMemoryArea();

    private J9ServerThreadPool serverPool;
    // Offset of serverPool, used to set the field through J9Utils
    private static final int serverPoolFieldOffset =
        J9Utils.getFieldOffset(
                MemoryArea.class, "serverPool", "Ljavax/realtime/J9ServerThreadPool;");

    static final long NOT_USED = -1;
    static final int PRIMORDIAL_DEPTH = -1;

    // Stack frames between checkAccess and the caller to be checked
    private static final int NEW_INSTANCE = 3;
    private static final int NEW_INSTANCE_WITH_PARAMS = 2;

    private native long free0(long memorySpace);
    private native long size0(long memorySpace);
    native long activateImpl0(long memorySpace);
    private static native long getMemoryAreaImpl0(Object obj);
    native long activateImpl0(long memorySpace, String label);

    private native long create0(long size, boolean preventChange, boolean putStackInMA);
    native void assign_base0(long memorySpace, long newBase);
    private native long destroy0(long memorySpace);
    private native long reset0(long memorySpace);
    private native Object getNextToFinalize0(long memorySpace, Object previous);

    static final boolean supportMemoryAreaTests = true;

    /**
     * Negative sizes are rejected, and zero is accepted.
     */
    protected MemoryArea(long sizeInBytes) {
        if (sizeInBytes < 0) {
            throw new IllegalArgumentException("Negative size");
        }
        size = sizeInBytes;
        logic = null;
        initializeImpl();
    }

    /**
     * The size comes from the estimator's estimate and gets the same negativity check as an
     * explicit size.
     */
    protected MemoryArea(SizeEstimator estimator) {
        if (estimator == null) {
            throw new IllegalArgumentException("Null size");
        }
        size = estimator.getEstimate();
        if (size < 0) {
            throw new IllegalArgumentException("Negative size");
        }
        logic = null;
        initializeImpl();
    }

    protected MemoryArea(long sizeInBytes, Runnable runnable) {
        if (sizeInBytes < 0) {
            throw new IllegalArgumentException("Negative size");
        }
        size = sizeInBytes;
        logic = runnable;
        initializeImpl();
    }

    protected MemoryArea(SizeEstimator estimator, Runnable runnable) {
        if (estimator == null) {
            throw new IllegalArgumentException("Null size");
        }
        size = estimator.getEstimate();
        if (size < 0) {
            throw new IllegalArgumentException("Negative size");
        }
        logic = runnable;
        initializeImpl();
    }

    /**
     * Uses the Runnable given at construction; when none was given, enter(Runnable) throws
     * IllegalArgumentException.
     */
    public void enter() {
        enter(logic);
    }

    /**
     * Runs the logic passed to enter().
     */
    void runEnterLogic(Runnable logic) {
        logic.run();
    }

    // No-op defaults of each MA
    void prepareToExit() {}

    void completeExit() {}

    /**
     * Outside a RealtimeThread this throws IllegalThreadStateException before the null check on
     * argLogic runs.
     */
    public void enter(Runnable argLogic) {
        RealtimeThread th = getCurrentRealtimeThread();
        if (argLogic == null) {
            throw new IllegalArgumentException("Null logic");
        }
        // Captured before pushArea, so the finally block can switch back to the area that was
        // active on entry.
        MemoryArea oldArea = RealtimeThread.getCurrentMemoryArea();

        // The push comes before activation, and the pop comes after the old area is reactivated,
        // so the area stack covers the whole time this area is active, even when the logic throws.
        th.pushArea(this);
        try {
            try {
                activateImpl();
                runEnterLogic(argLogic);
            } finally {
                oldArea.activateImpl();
            }
        } finally {
            th.popArea(this);
        }
    }

    /**
     * Each realtime type listed here stores its own creation area in "from" and needs no native
     * lookup. Class objects always map to ImmortalMemory, and every other object is resolved from
     * its memory space handle.
     */
    public static MemoryArea getMemoryArea(Object obj) {
        if (obj == null) {
            throw new IllegalArgumentException("Object is null");
        }
        // Realtime objects record their memory area themselves.
        if (obj instanceof MemoryArea) {
            return ((MemoryArea) obj).from;
        } else if (obj instanceof ThrowBoundaryError) {
            return ((ThrowBoundaryError) obj).from;
        } else if (obj instanceof ScopeStack) {
            return ((ScopeStack) obj).from;
        } else if (obj instanceof AsyncEventHandler) {
            return ((AsyncEventHandler) obj).from;
        } else if (obj instanceof RealtimeThread) {
            return ((RealtimeThread) obj).from;
        } else if (obj instanceof AsyncEvent) {
            return ((AsyncEvent) obj).from;
        } else if (obj instanceof SchedulingParameters) {
            return ((SchedulingParameters) obj).from;
        } else if (obj instanceof J9ServerThreadAllocator) {
            return ((J9ServerThreadAllocator) obj).from;
        } else if (obj instanceof Class) {
            return ImmortalMemory.instance();
        } else {
            return getMemoryAreaImplStatic(obj);
        }
    }

    /**
     * Before the space exists, memoryRemaining() equals size(), so this gives 0. With size 1000
     * and 400 bytes remaining it gives 600.
     */
    public long memoryConsumed() {
        return size() - memoryRemaining();
    }

    public long memoryRemaining() {
        // A zero reference means no native space has been created yet.
        if (memorySpaceRef != 0L) return free0(memorySpaceRef);
        else return size();
    }

    /**
     * Create an array of MemoryAreas in the MemoryArea
     *
     * @param n   The size
     * @return the new array
     */
    MemoryArea[] newMemoryAreaArray(int n) {
        // The current area is read before activation so the finally block restores it, including
        // when the allocation itself throws.
        MemoryArea oldArea = RealtimeThread.getCurrentMemoryArea();
        try {
            activateImpl();
            return new MemoryArea[n];
        } finally {
            oldArea.activateImpl();
        }
    }

    short[] newShortArray(int n) {
        MemoryArea oldArea = RealtimeThread.getCurrentMemoryArea();
        try {
            activateImpl();
            return new short[n];
        } finally {
            oldArea.activateImpl();
        }
    }

    public Object newArray(Class type, int number) {
        if (type == null) {
            throw new IllegalArgumentException("Null type");
        }
        if (number < 0) {
            throw new IllegalArgumentException("Negative array size");
        }
        if (type == Void.TYPE) {
            throw new IllegalArgumentException("Void type");
        }
        // Plain Java threads take the short path only for non-scoped areas. A plain thread
        // targeting scoped memory falls through to getCurrentRealtimeThread, which throws
        // IllegalThreadStateException.
        if (!(Thread.currentThread() instanceof RealtimeThread)) {
            // A plain java thread allocating outside scoped memory needs no stack fork
            if (!(this instanceof ScopedMemory)) {
                MemoryArea oldArea = getCurrentMemoryArea();
                try {
                    activateImpl();
                    return Array.newInstance(type, number);
                } finally {
                    oldArea.activateImpl();
                }
            }
        }

        RealtimeThread th = getCurrentRealtimeThread();
        MemoryArea oldArea = RealtimeThread.getCurrentMemoryArea();
        // The forked stack is restored in the outer finally, after the old area has been
        // reactivated.
        ScopedMemory secondParentStack = th.forkStack(this);

        Object newInstance = null;
        try {
            try {
                activateImpl();

                newInstance = Array.newInstance(type, number);
            } finally {
                oldArea.activateImpl();
            }
        } finally {
            th.restoreStack(secondParentStack);
        }
        return newInstance;
    }

    /* Creates an instance through the no-argument constructor. */
    Object newInstance2(Class type) throws IllegalAccessException, InstantiationException {

        try {
            // A null parameter-type array selects the no-argument constructor. A missing
            // constructor or an exception thrown by the constructor is rethrown as
            // InstantiationException, with the original as its cause.
            Constructor constructor = type.getDeclaredConstructor((Class[]) null);
            return checkAccess(constructor, NEW_INSTANCE).newInstance((Object[]) null);
        } catch (NoSuchMethodException e) {
            InstantiationException exception = new InstantiationException(type.getName());
            exception.initCause(e);
            throw exception;
        } catch (InvocationTargetException e) {
            InstantiationException exception = new InstantiationException(type.getName());
            exception.initCause(e);
            throw exception;
        }
    }

    /**
     * This compares the text before the last dot. "a.b.C" and "a.b.D" both have the dot at index 3
     * and share "a.b", so they match. Two names with no dot both give -1 and match.
     */
    private static boolean samePackage(String className, String callerName) {
        int posA = className.lastIndexOf('.');
        int posB = callerName.lastIndexOf('.');
        return posA == posB && (posA < 0 || className.regionMatches(0, callerName, 0, posA));
    }

    /* Test that we can use privilege to create the object. */
    private Constructor checkAccess(Constructor constructor, int levelsUp) {
        boolean accessible = false;
        {
            Class declaringClass = constructor.getDeclaringClass();
            String className = declaringClass.getName();
            int mod = constructor.getModifiers();
            if (!(Modifier.isPublic(mod)
                        || samePackage(
                                   className,
                                   "javax.realtime.MemoryArea") // classes of this package
                        || constructor.isAccessible())) {
                StackTraceElement[] stack = (new java.lang.Exception()).getStackTrace();
                int J9Frames = 0; // skip java.lang frames
                while (stack[J9Frames].getClassName().startsWith("java.lang.")) {
                    J9Frames++;
                }
                StackTraceElement caller = stack[(levelsUp + J9Frames)];
                String callerName = caller.getClassName();
                // A package-private or protected constructor is allowed from the same package. A
                // private one is allowed only from its declaring class.
                if (!Modifier.isPrivate(mod)) {
                    // Allow access to package protected objects from the same package.
                    accessible = samePackage(className, callerName);
                } else {
                    // Allow a private object to be accessed only from its own class.
                    accessible = declaringClass.getName().equals(callerName);
                }
            }
        }
        // A constructor that will be made accessible is always fetched again, so setAccessible
        // acts on a new Constructor object rather than the caller's.
        boolean refetch = accessible;
        if (!refetch && Thread.currentThread() instanceof RealtimeThread) {
            // A constructor object held in another scope is fetched again
            MemoryArea objArea = getMemoryArea(constructor);
            // For a realtime thread, a Constructor object held in a scoped area other than this
            // one is replaced by a freshly fetched one.
            refetch = (objArea instanceof ScopedMemory) && objArea != this;
        }
        if (refetch) {
            try {
                constructor =
                    constructor
                        .getDeclaringClass()
                        .getDeclaredConstructor(constructor.getParameterTypes());
            } catch (NoSuchMethodException ex) {
            }
        }
        // Public constructors are returned without setAccessible, because accessible stays false
        // whenever the stack walk is skipped.
        if (accessible) {
            constructor.setAccessible(true);
        }
        return constructor;
    }

    public Object newInstance(Class type) throws IllegalAccessException, InstantiationException {
        if (type == null) {
            throw new IllegalArgumentException("Null type");
        }
        if (!(Thread.currentThread() instanceof RealtimeThread)
                && !(this instanceof ScopedMemory)) {
            MemoryArea oldArea = getCurrentMemoryArea();
            try {
                activateImpl();
                return newInstance2(type);
            } finally {
                oldArea.activateImpl();
            }
        }

        RealtimeThread th = getCurrentRealtimeThread();
        MemoryArea oldArea = RealtimeThread.getCurrentMemoryArea();
        ScopedMemory secondParentStack = th.forkStack(this);

        Object newInstance = null;
        try {
            try {
                activateImpl();
                newInstance = newInstance2(type);
            } finally {
                oldArea.activateImpl();
            }
        } finally {
            th.restoreStack(secondParentStack);
        }
        return newInstance;
    }

    /*
     * Creates an instance in this area with the given constructor and parameters.
     * @param constructor is the Constructor to use.
     * @param params are the parameters to use.
     */
    public Object newInstance(Constructor constructor, Object[] params)
            throws IllegalAccessException, InstantiationException, InvocationTargetException {
        if (constructor == null) {
            throw new IllegalArgumentException("Null constructor");
        }
        if (!(Thread.currentThread() instanceof RealtimeThread)
                && !(this instanceof ScopedMemory)) {
            MemoryArea oldArea = getCurrentMemoryArea();
            constructor = checkAccess(constructor, NEW_INSTANCE_WITH_PARAMS);
            try {
                activateImpl();
                return constructor.newInstance(params);
            } finally {
                oldArea.activateImpl();
            }
        }

        RealtimeThread th = getCurrentRealtimeThread();
        MemoryArea oldArea = RealtimeThread.getCurrentMemoryArea();
        // The area holding the params array is remembered for the duration of the call and
        // restored in the outer finally. A null params array remembers null.
        MemoryArea saveOldMA = th.rememberMA(params == null ? null : getMemoryArea(params));
        ScopedMemory secondParentStack = th.forkStack(this);

        Object newInstance = null;
        try {
            try {
                activateImpl();
                // checkAccess runs after activateImpl, so a refetched Constructor is created while
                // this area is active.
                constructor = checkAccess(constructor, NEW_INSTANCE_WITH_PARAMS);
                newInstance = constructor.newInstance(params);
            } finally {
                oldArea.activateImpl();
            }
        } finally {
            th.restoreStack(secondParentStack);
            th.rememberMA(saveOldMA);
        }
        return newInstance;
    }

    /**
     * This is the native size once the space exists; before that it is the requested size.
     */
    public long size() {
        if (memorySpaceRef != 0L) return size0(memorySpaceRef);
        else return size;
    }

    public void executeInArea(Runnable argLogic) {
        if (argLogic == null) {
            throw new IllegalArgumentException("Null logic");
        }
        MemoryArea oldArea = getCurrentMemoryArea();
        Thread currentThread = Thread.currentThread();
        // Plain Java threads do not call rememberMA or forkStack.
        if (!(currentThread instanceof RealtimeThread)) {
            activateNewArea(oldArea, argLogic);
            return;
        }
        RealtimeThread th = (RealtimeThread) currentThread;
        doExecuteInArea(oldArea, argLogic, th);
    }

    /**
     * Method to let subclasses see which is the current new MA
     * @param oldArea our current MA
     * @param argLogic the runnable
     */
    void activateNewArea(MemoryArea oldArea, Runnable argLogic) {
        try {
            activateImpl();
            argLogic.run();
        } finally {
            oldArea.activateImpl();
        }
    }

    /**
     * The area holding argLogic is remembered. Both it and the forked stack are restored after the
     * old area is reactivated.
     */
    void doExecuteInArea(MemoryArea oldArea, Runnable argLogic, RealtimeThread th) {
        MemoryArea saveOldMA =
            th.rememberMA(getMemoryArea(argLogic));
        ScopedMemory secondParentStack = th.forkStack(this);
        try {
            activateNewArea(oldArea, argLogic);
        } finally {
            th.restoreStack(secondParentStack);
            // restore the remembered memory area
            th.rememberMA(saveOldMA);
        }
    }

    MemoryArea() {
        logic = null;
    }

    /**
     * Callers outside a RealtimeThread get IllegalThreadStateException rather than
     * ClassCastException.
     */
    static RealtimeThread getCurrentRealtimeThread() {
        try {
            return (RealtimeThread) Thread.currentThread();
        } catch (ClassCastException e) {
            throw new IllegalThreadStateException();
        }
    }

    // The following support functions are used throughout the MemoryArea Family.

    /**
     * @return the parent area; none for this class
     */
    MemoryArea getParent() {
        return null;
    }

    int getScopeDepth() {
        return validScopesLength;
    }

    /**
     * Return the index'th element of the valid scopes.
     *
     * @param i The index
     * @return The valid scope at the index, null if it is out of range.
     */
    MemoryArea getValidScope(int i) {
        // A negative index is not range-checked. assignmentCheck never passes PRIMORDIAL_DEPTH
        // here, because its first test short-circuits.
        if (i < validScopesLength) return validScopes[i];
        else return null;
    }

    /**
     * The depth of the Memory Area.
     *
     * @return the depth
     */
    int getDepth() {
        return depth;
    }

    /**
     * @return the reference count, 0 by default.
     */
    int getReferenceCount() {
        return 0;
    }

    /**
     * Bump the reference count for the memory. No-op by default.
     */
    void incReferenceCount() {}

    /**
     * Decrease the reference count for the memory. No-op by default.
     */
    void decReferenceCount() {}

    /**
     * Confirm that this is not the last reference
     *
     * @return true if it is safe
     */
    boolean decReferenceCountUnlessWouldFinalize() {
        return true;
    }

    /**
     * No-op by default.
     */
    void initializeFastScopeCheck() {}

    /* Maps the currently active memory space back to its memory area. */
    static MemoryArea getCurrentMemoryArea() {
        // The handle returned for the active space is mapped back to an area. The result is null
        // when no known area owns that handle.
        return getMemoryAreaFromRef(ImmortalMemory.instance().activateImpl0(0L, null));
    }

    J9ServerThreadPool getServerPool() {
        return serverPool;
    }

    /**
     * The pool is created only when none exists and this area is the current one; in any other
     * case the existing pool, or null, is returned.
     */
    synchronized J9ServerThreadPool createServerPool() {
        // Only allocate the pool in the thread's current area
        if (serverPool == null && getCurrentMemoryArea() == this) {
            J9ServerThreadPool newPool = new J9ServerThreadPool();
            // Store the pool in the serverPool field through its offset.
            J9Utils.setReferenceField(this, serverPoolFieldOffset, newPool);
        }
        return serverPool;
    }

    void emptyServerPool() {
        if (serverPool != null) {
            serverPool.emptyPool();
            serverPool = null;
        }
    }

    /// Running total of space and count of spaces.
    private static long totalspace = 0;
    private static int totalspaces = 0;

    private static final boolean verboseSpace = false;

    /**
     * A positive value adds one to the space count and a negative one removes one. Zero changes
     * only the byte total, so adding 4096 and later -4096 leaves both totals where they started.
     */
    private static synchronized long adjustTotalSpace(long value) {
        totalspace += value;
        if (value > 0L) totalspaces++;
        if (value < 0L) totalspaces--;
        return totalspace;
    }

    void create() {
        create(size());
    }

    /**
     * see create(long)
     *
     * @param usePhysical a flag to ask for physical memory if possible
     */
    void create(boolean usePhysical) {
        create(size(), usePhysical);
    }

    /**
     * Create the memory space for the MA/SM, if not done already
     *
     * @param size the size of the memory space
     */
    void create(long size) {
        create(size, false);
    }

    void create(long size, boolean usePhysical) {
        create(size, false, usePhysical);
    }

    /**
     * @param cdb - create a celldebit
     */
    void create(boolean cdb, boolean usePhysical) {
        create(size(), cdb, usePhysical);
    }

    /**
     * This does nothing when a space already exists. A zero handle from create0 means the space
     * could not be created and becomes OutOfMemoryError.
     */
    void create(long size, boolean cdb, boolean usePhysical) {

        if (memorySpaceRef == 0L) {
            memorySpaceRef = create0(size, cdb, usePhysical);

            if (memorySpaceRef == 0L) {
                throw new java.lang.OutOfMemoryError("Creating " + this + " size=" + size);
            }
        }
    }

    private static final String[] digits = {
        "0", "1", "2", "3", "4", "5", "6", "7", "8", "9", "A", "B", "C", "D", "E", "F"
    };

    private static final int base = 10;
    private static final long big = 1000000000000000000L;

    /**
     * This prints decimal digits from 10^18 down to 1, one digit at a time. Leading zeros are
     * dropped, and mult == 1 forces a lone "0". For -305, truncating division gives the digits -3,
     * 0 and -5, and the minus sign is printed only before the first one, so the output is "-305".
     */
    private static void printLong(long value) {
        boolean printedSomething = false;
        for (long mult = big; mult > 0; mult /= base) {
            long digit = value / mult;
            if (printedSomething || digit != 0 || mult == 1) {
                value -= digit * mult;
                if (digit < 0) {
                    if (!printedSomething) System.out.print("-");
                    digit = -digit;
                }
                System.out.print(digits[(int) digit]);
                printedSomething = true;
            }
        }
    }

    private static long nullsp = 0;

    private void printInfo(String kind) {
        System.out.print(kind);
        System.out.print(this);
        System.out.print(" mem space=");
        printLong(memorySpaceRef);
        System.out.print(" size=");
        printLong(size);
        System.out.print(" free=");
        printLong(memoryRemaining());
        System.out.print(" from ");
        System.out.print(from);
        printTotalInfo();
    }

    private static void printTotalInfo() {
        System.out.print(" total=");
        printLong(totalspace);
        System.out.print(" ");
        printLong(totalspaces);
        System.out.println();
    }

    /**
     * @return a small space, created on first use, to activate while no real space is active
     */
    private long nullSpace() {
        // A single one-byte space is created on first use and shared by all areas.
        if (nullsp == 0) {
            nullsp = create0(1, false, false);
        }
        return nullsp;
    }

    /**
     * Remove the memory space of this area
     */
    void destroy() {
        if (memorySpaceRef != 0L) {
            // If the current thread is running in this space, it switches to the null space before
            // the space is destroyed.
            if (RealtimeThread.getCurrentMemoryArea().memorySpaceRef == memorySpaceRef) {
                // Switch away from the space before destroying it
                activateImpl0(nullSpace(), "Null space");
            }
            long rc;
            // A nonzero return code is an Error, and memorySpaceRef keeps its old value in that
            // case.
            if ((rc = destroy0(memorySpaceRef)) != 0L) {
                throw new Error("Couldn't destroy " + this + " rc = " + rc);
            }
            memorySpaceRef = 0L;
        }
    }

    /* Reset the memory space */
    void reset() {
        // This does nothing when no space exists, and it throws Error on a nonzero return code.
        if (memorySpaceRef != 0L) {
            long rc = reset0(memorySpaceRef);
            if (rc != 0L) {
                throw new Error("Couldn't reset " + this + " rc = " + rc);
            }
        }
    }

    /** Isolate the access to the native function
     * @param obj the previous object, or null for the first one in this MA
     */
    Object nextFinalize(Object obj) {
        return getNextToFinalize0(memorySpaceRef, obj);
    }

    /** @return true if there is an object to finalize in the scope */
    boolean finalizeAll() {
        // This only reports whether a first candidate exists; it finalizes nothing.
        return (getNextToFinalize0(memorySpaceRef, null)) != null;
    }

    /**
     * A null source is always allowed. When the destination is at the same depth or deeper, the
     * source must be primordial or be the destination's valid scope at the source's depth. For
     * example, a source at depth 1 and a destination at depth 3 need destination.getValidScope(1)
     * == source. A shallower destination is always rejected.
     */
    static void assignmentCheck(Object src, Object dest) {

        if (src == null) return;
        MemoryArea srcScope = getMemoryArea(src);
        MemoryArea destScope = getMemoryArea(dest);

        if (destScope.depth >= srcScope.depth) {
            if (srcScope.depth == PRIMORDIAL_DEPTH
                    || destScope.getValidScope(srcScope.depth) == srcScope) {
                return;
            }
            throw new IllegalAssignmentError(
                    "Incompatible assignment - destination area not in scope");
        }
        if (destScope instanceof ScopedMemory) {
            /* inner */
            throw new IllegalAssignmentError(
                    "Object in scoped memory referencing object in inner scope");
        }
        throw new IllegalAssignmentError("Heap or Immortal object referencing scoped memory");
    }

    /**
     * Checks that both objects are in primordial areas or in the same memory area.
     *
     * @param src the array references
     * @param dest the put value
     * @param op the name of the place being put which will appear in the exception comment
     */
    static void compatibilityCheck(Object src, Object dest, String op) {
        // This check does nothing unless memory spaces are in use.
        if (!ScopedMemory.useMemorySpaces) {
            return;
        }
        MemoryArea sMemoryArea = getMemoryArea(src);
        MemoryArea dMemoryArea = getMemoryArea(dest);

        // Two primordial areas, such as heap and immortal, are compatible even though they are
        // different areas.
        if (sMemoryArea.depth == PRIMORDIAL_DEPTH
                && dMemoryArea.depth == PRIMORDIAL_DEPTH) {
            return;
        }
        if (sMemoryArea == dMemoryArea) {
            return;
        }
        throw new IllegalAssignmentError(op + " in incompatible areas " + sMemoryArea + " " + dMemoryArea);
    }

    /**
     * Utility for checking whether this is an NHRT using an illegal object
     *
     * @param o is the object to check
     */
    static boolean isUnsafeNHRTReference(Object o) {
        if (o == null) {
            return false;
        }
        // The HeapMemory instance itself is always unsafe, while objects in ImmortalMemory are
        // never unsafe.
        if (o == HeapMemory.instance()) {
            return true;
        }
        MemoryArea oArea = getMemoryArea(o);
        if (oArea == ImmortalMemory.instance()) {
            return false;
        }
        if (NoHeapRealtimeThread.disableNHRT) {
            return oArea == HeapMemory.instance() && !ScopedMemory.useHeap;
        }

        // Heap objects are unsafe, and so are scoped objects when ScopedMemory.useHeap is set.
        return (oArea == HeapMemory.instance()) || (oArea instanceof ScopedMemory && ScopedMemory.useHeap);
    }

    void doActivateImpl() {
        activateImpl0(memorySpaceRef, this.toString());
        // Set up the thread's memory parameters once the space is active.
        RealtimeThread.setupMemParms(this);
    }

    void activateImpl() {
        doActivateImpl();
    }

    /**
     * No per-instance setup is needed here.
     */
    private void initializeImpl() {}

    /**
     * The lookup order is immortal, heap, areas known to the current realtime thread, then
     * immortal physical memory. It returns null when none of them matches.
     */
    private static MemoryArea getMemoryAreaFromRef(long handle) {
        // Immortal and heap memory are checked first.
        if (handle == ImmortalMemory.instance().memorySpaceRef) return ImmortalMemory.instance();
        if (handle == HeapMemory.instance().memorySpaceRef) return HeapMemory.instance();

        // Then the areas known to the current realtime thread.
        if (Thread.currentThread() instanceof RealtimeThread) {
            MemoryArea mem = RealtimeThread.findMemoryAreaFromRef(handle);
            if (mem != null) return mem;
        }

        // Immortal physical memory spaces are last
        MemoryArea mem = ImmortalPhysicalMemory.lookup(handle);
        if (mem != null) return mem;

        return null;
    }

    MemoryArea getMemoryAreaImpl(Object obj) {
        // A ThrowBoundaryError reports its recorded area, without a native lookup.
        if (obj instanceof ThrowBoundaryError) {
            return ((ThrowBoundaryError) obj).from;
        }

        long handle = getMemoryAreaImpl0(obj);
        // This returns early when the object lives in this area's own space.
        if (handle == memorySpaceRef) {
            return this;
        }
        MemoryArea mem = getMemoryAreaFromRef(handle);
        if (mem == null) {
            throw new Error("Memory space " + handle + " not found");
        }
        return mem;
    }

    /**
     * Unlike getMemoryAreaFromRef, an unknown handle here is an Error instead of a null result.
     */
    static MemoryArea getMemoryAreaImplStatic(Object obj) {
        long handle = getMemoryAreaImpl0(obj);
        MemoryArea mem = getMemoryAreaFromRef(handle);
        if (mem == null) {
            throw new Error("Memory space " + handle + " not found");
        }
        return mem;
    }
}
