package javax.realtime;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public abstract class ScopedMemory extends MemoryArea {
	private static final StackTraceElement[] emptyTrace = { };
	// Strings that can be handed back as they are instead of being copied
	// out of a scope.
	private static final String[] COMMON_STRINGS = { "javax.realtime.RealtimeThread",
															  "javax.realtime.MemoryArea",
															  "javax.realtime.ScopedMemory",
															  "ScopedMemory.java",
															  "RealtimeThread.java",
															  "MemoryArea.java",
															  // A few common method names
															  "setParent", "enter", "run", "runImpl"
																};
	/**
	 * Constructor signatures tried in this order when copying a throwable. The first public one
	 * that succeeds is used.
	 */
	private static final Class[] cns1 = {String.class};
	private static final Class[] cns2 = {String.class, Throwable.class};
	private static final Class[] cns3 = {Throwable.class, String.class}; // order switched
	private static final Class[] cns4 = {Exception.class, String.class}; // make sure Exception version works like Throwable
	private static final Class[] cns5 = {Throwable.class};
	private static final Class[] cns6 = {Exception.class};
	private static final Class[] cns7 = {};
	private static final Class[][] cnsall = {cns1, cns2, cns3, cns4, cns5, cns6, cns7};

	private RelativeTime diff = new RelativeTime();
	private AbsoluteTime at = new AbsoluteTime();
	private final String name = namePrefix() + "Scoped memory # " + assignID();
	private static final int sizeAddition = J9Utils.getInteger("com.ibm.realtime.ScopeSizeAddition", 0);
	private boolean doFinalize = false;
	private boolean fullyFinalized;
	private Object finalizeLock = new Object();
	/**
	 * The last slot of each block links the next block, so a block holds 9 entries.
	 */
	private static final int FINALIZE_LIST_SIZE = 10;
	private int finalizePos = 0;
	private int finalizeStart = 0;
	private static final int ROOT = 0;
	private static final int CURRENT = 1;
	private static final int FSIZE = 2;
	private Object[][] finalizeList;

	private static final int finalizeListFieldOffset = J9Utils.getFieldOffset
		(ScopedMemory.class, "finalizeList", "[[Ljava/lang/Object;");
	private static final boolean disableFinalize = J9Utils.getBoolean("com.ibm.realtime.DisableScopeFinalize");
	private static final boolean manualFinalize = J9Utils.getBoolean("com.ibm.realtime.ManualScopeFinalize");
	private static final boolean DEBUGFINAL = false;

	MemoryArea actualArea; // The area that actually backs this ScopedMemory
	private MemoryArea outerScope = null;
	private Object portal;
	private static final int portalFieldOffset = J9Utils.getFieldOffset(ScopedMemory.class,
																		"portal",
																		"Ljava/lang/Object;");
	private int referenceCount = 0;
	private final long maxSize;
	private boolean finalizing;
	private int joiners;
	private int joinAndEnterers;
	private Object referenceCountLock = new Object(); // Mutex on reference changing
	private static int nextId;
	/**
	 * At most one backing is chosen, and immortal wins over heap. Memory spaces are used when
	 * neither is set.
	 */
	static final boolean useImmortal = J9Utils.getBoolean("com.ibm.realtime.UseImmortalForScopes");
	static final boolean useHeap = !useImmortal && J9Utils.getBoolean("com.ibm.realtime.UseHeapForScopes");
	static final boolean useMemorySpaces = !useImmortal && !useHeap;
	static final boolean createOnEntry = J9Utils.getBoolean("com.ibm.realtime.CreateMemorySpaceOnScopeEntry");
	static final boolean resetOnEntry = false;
	private static boolean loadedBoundaryError = false;
	private int termCount;					// pending exits that hold off the clean up
	static {
		// create up front so we don't have to load exceptions
		InvocationTargetException ite = new InvocationTargetException(null);
	}
	private native long setParent0(long child, long parent, int parentDepth);
	private native boolean setFastScopeCheck0(int depth, boolean enable);
	
	public ScopedMemory(long size) {
		this(size, size);
	}
	
	public ScopedMemory(long size, Runnable logic) {
		this(size, size, logic);
	}
	
	public ScopedMemory(SizeEstimator size) {
		this(size, size);
	}
	
	public ScopedMemory(SizeEstimator size, Runnable logic) {
		this(size, size, logic);
	}
	
	ScopedMemory(long size, long maximum) {
		super(checkInitialSize(size));
		// The first construction builds and drops one boundary error, so the classes on that path
		// are loaded up front.
		if (!loadedBoundaryError) {
			buildBoundaryError(new RuntimeException("Initialize classes"));
			loadedBoundaryError = true;			
		}
		maxSize = checkMaxSize(maximum);
		initialize();
	}
	
	ScopedMemory(long size, long maximum, Runnable logic) {
		super(checkInitialSize(size), logic);
		if (!loadedBoundaryError) {
			buildBoundaryError(new RuntimeException("Initialize classes"));
			loadedBoundaryError = true;			
		}
		maxSize = checkMaxSize(maximum);
		initialize();
	}
	
	ScopedMemory(SizeEstimator size, SizeEstimator maximum) {
		super(checkInitialSize(size));
		if (!loadedBoundaryError) {
			buildBoundaryError(new RuntimeException("Initialize classes"));
			loadedBoundaryError = true;			
		}
		if (maximum == null) {
			throw new IllegalArgumentException("Null maximum");
		}
		maxSize = checkMaxSize(maximum.getEstimate());
		initialize();
	}
	
	ScopedMemory(SizeEstimator size, SizeEstimator maximum, Runnable logic) {
		super(checkInitialSize(size), logic);
		if (!loadedBoundaryError) {
			buildBoundaryError(new RuntimeException("Initialize classes"));
			loadedBoundaryError = true;			
		}
		if (maximum == null) {
			throw new IllegalArgumentException("Null maximum");
		}
		maxSize = checkMaxSize(maximum.getEstimate());
		initialize();
	}

	public void enter() {
		enter(logic); // Make this call overridable.
	}

    /**
     * setParent takes the reference, and completeExit in enterAreaWithCleanup releases it even
     * when logic throws.
     */
    public void enter(java.lang.Runnable logic) {
		RealtimeThread thread = getCurrentRealtimeThread();
		checkLogic(logic);
		thread.setParent(this);
		enterAreaWithCleanup(logic);
    }
	
	private void enterAreaWithCleanup(Runnable logic) {
		try { super.enter(logic); }
		finally { completeExit(); }
	}

	/**
	 * A throwable owned by this scope, a checked exception or a non-Error throwable from logic is
	 * replaced by a copy wrapped in a ThrowBoundaryError built in the outer area.
	 */
	private void runLogicBoundary(Runnable logic) {
		// we should not attempt to catch and repackage ThrowBoundaryErrors
		try {
			logic.run();
		}
		catch (RuntimeException e) {
			// exception from an inner scope is passed on as is, one allocated in this
			// scope is turned into a boundary error
			if (!useMemorySpaces || getMemoryAreaImpl(e) == this) {
				throw buildBoundaryErrorInOuterArea(e);
			} else {
				throw e;
			}
		}
		catch (Exception e) {
			throw buildBoundaryErrorInOuterArea(e);
		}
		catch (Error e) {
			// error in an inner scope - let ThrowBoundary Errors propagate lower than this level
			// unless the exception returned from enter will cause a ThrowBoundaryError in the outer
			// scope once it gets passed by that scope's RealtimeThread.enter()
			if ( (useMemorySpaces || e instanceof ThrowBoundaryError) &&
				 getMemoryAreaImpl(e) != this) {
				throw e;
			} else {
				throw buildBoundaryErrorInOuterArea(e);
			}
		}
		catch (Throwable e) {
			throw buildBoundaryErrorInOuterArea(e);
		}
	}

	public void executeInArea(Runnable logic) {
		if (logic == null)
			throw new IllegalArgumentException("Null logic");
		Thread vmThread = Thread.currentThread();
		if (!(vmThread instanceof RealtimeThread)) {
			throw new java.lang.IllegalThreadStateException();
		}
		RealtimeThread thread = (RealtimeThread) vmThread;
		MemoryArea currentArea = thread.getCurrentArea();
		if (currentArea == this) {
			logic.run();
		} else {
			doExecuteInArea(currentArea, logic, thread);
		}
	}

	// Returns the innermost of the two areas if they lie on one scope chain, otherwise null
	private MemoryArea innermostArea(MemoryArea scope, Object obj) {
		if (obj == null) {
			return scope;
		}
		if (scope == null) {
			return scope;
		}
		MemoryArea objScope = getMemoryArea(obj);
		int objScopeDepth = objScope.getDepth();
		if (objScopeDepth == PRIMORDIAL_DEPTH) {
			return scope;
		} else {
			int depth = scope.getDepth();
			if (objScopeDepth >= depth) {
				return objScope.getValidScope(depth) == scope ? objScope : null;
			} else {
				return scope.getValidScope(objScopeDepth) == objScope ? scope : null;
			}
		}
	}

	/**
	 * Fast scope checks are enabled one level below the innermost area shared by this scope, logic
	 * and the current thread, and stay off if these lie on different chains. The value the native
	 * call returns is passed back on exit.
	 */
	void runEnterLogic(Runnable logic) {
		MemoryArea fastAllocOnCompatible = innermostArea(this, logic);
		fastAllocOnCompatible = innermostArea(fastAllocOnCompatible, Thread.currentThread());
		boolean enableFast = fastAllocOnCompatible != null;
		int fastDepth = enableFast ? fastAllocOnCompatible.getDepth() : getDepth();
		try {
			enableFast = setFastScopeCheck0(fastDepth + 1, enableFast);
			runLogicBoundary(logic);
		} finally {
			// Must run before the scope is left. It pairs with completeExit in
			// enterAreaWithCleanup.
			prepareToExit();
		    setFastScopeCheck0(getDepth(), enableFast);
		}
	}

	void initializeFastScopeCheck() {
		// Use the ultra fast check on first level scoped memory
		setFastScopeCheck0(getDepth() + 1, true);
	}
	
	// builds the error with the outer area active, then puts this area back
	private ThrowBoundaryError buildBoundaryErrorInOuterArea(Throwable t) {
		RealtimeThread currentThread = getCurrentRealtimeThread();
		try {
			// The error must be allocated outside this scope, so the scope is popped and the outer
			// area activated first. The finally restores both, so the normal exit path still finds
			// this scope on the stack.
			currentThread.popArea(this);
			RealtimeThread.getCurrentMemoryArea().activateImpl();
			return buildBoundaryError(t);
		} finally {
			currentThread.pushArea(this);
			activateImpl();
		}
	}
	
	private ThrowBoundaryError buildBoundaryError(Throwable t) {
		ThrowBoundaryError err = new ThrowBoundaryError(cloneString(toString()));
		Throwable cause = cloneThrowable(t);
		if (cause != null) {
			err.initCause(cause);
			try {
				// The boundary error gets an empty trace, and the cause keeps the copied one.
				err.setStackTrace(emptyTrace);
			} catch (java.lang.OutOfMemoryError e) {
				// the stack trace is left as it is when memory runs out
			}
		} else {
			// When no copy could be made, the error has no cause and the original is printed
			// instead.
			System.err.println("Problem building ThrowBoundaryError from:");
			t.printStackTrace();
		}
		return err;
	}

	private StackTraceElement cloneElement(StackTraceElement e) {
		if (e == null) return null;
		// Elements not allocated in a scope are reused as they are.
		if (!(getMemoryAreaImpl(e) instanceof ScopedMemory)) return e;
		return new StackTraceElement(cloneString(e.getClassName()),
									 cloneString(e.getMethodName()),
									 cloneString(e.getFileName()),
									 e.getLineNumber());
	}
	
	private StackTraceElement[] cloneTrace(StackTraceElement[] trace) {
		if (trace == null) return null;
		// Copies in place and returns the same array.
		for (int i = 0; i < trace.length; i++) {
			trace[i] = cloneElement(trace[i]);
		}
		return trace;
	}
	
	// These are all small enough right now to just check for equality without
	// hurting performance.
	private String cloneString(String s) {
		if (s == null) return null;
		if (!(getMemoryAreaImpl(s) instanceof ScopedMemory)) return s;
		for (int i = 0; i < COMMON_STRINGS.length; i++) {
			if (s.equals(COMMON_STRINGS[i])) return COMMON_STRINGS[i];
		}
		// In immortal memory the interned copy lets equal strings share one instance. Elsewhere
		// concat builds the copy in the current area.
		if (RealtimeThread.getCurrentMemoryArea() == ImmortalMemory.instance()) {
			return s.intern();
		} else {
			return "".concat(s);
		}
	}

	// Reads the stack trace of a throwable from a scope with the throwable's own area active.
	private StackTraceElement[] getStackTrace(Throwable t) {
		MemoryArea area = getMemoryAreaImpl(t);
		if (!(area instanceof ScopedMemory)) {
			return t.getStackTrace();
		} else {
			MemoryArea oldArea = RealtimeThread.getCurrentMemoryArea();
			RealtimeThread thread = getCurrentRealtimeThread();
			// This scope is pushed while the throwable's area is active. The old area is
			// reactivated before the pop.
			thread.pushArea(this);
			try {
				area.activateImpl();
				StackTraceElement[] stackTrace;
				try {
					stackTrace = t.getStackTrace();
				} finally {
					oldArea.activateImpl();
				}
				return stackTrace;
			} finally {
				thread.popArea(this);
			}
		}
	}
	
	private void logProblem(String message, Throwable t, Throwable s) {
		System.err.println(message);
		t.printStackTrace();
		if (s instanceof OutOfMemoryError) {
			System.err.print("because of OutOfMemoryError in ");
			// Messages containing "inner" name the throwable's area as the one that ran out, the
			// others name the current area.
			if (message.indexOf("inner") >= 0) {
				System.err.println(getMemoryAreaImpl(t));
			} else {
				System.err.println(RealtimeThread.getCurrentMemoryArea());
			}
		} else {
			System.err.println("because of ");
			s.printStackTrace();
		}
	}
	
	/**
	 * Copies a throwable allocated in a scope into the current area, keeping its class where a
	 * public constructor allows, plus its message, cause and stack trace. A throwable not in a
	 * scope is returned unchanged. The result is null only if not even a plain Throwable could be
	 * allocated.
	 */
	private Throwable cloneThrowable(Throwable t) {
		if (t == null) return null;
		if (!(getMemoryAreaImpl(t) instanceof ScopedMemory)) return t;
		Throwable error = null;
		Throwable cause = null;
		String m = null;
		boolean hasCause = false;
		Class c = t.getClass();
		// workaround for VM bug where can't create standard OutOfMemoryError with cause and stack
		// filled in
		if (c == java.lang.OutOfMemoryError.class) {
			try { // If we can't create OOME because of no memory, the error boundary error will fail as well.
			    if (m == null) m = cloneString(t.getMessage());
				error = new OutOfMemoryError(m);
			} catch (java.lang.OutOfMemoryError me) {
			}
		}
		// ExceptionInInitializerError skips the message only constructor
		int start = t instanceof ExceptionInInitializerError ? 1 : 0;
		if (error == null) {
			for (int i = start; i < cnsall.length; i++) {
				try {
					// Reset for each attempt, so a failed constructor that took a cause does not
					// skip initCause later.
					hasCause = false;
					// Get the constructor
					Constructor ctor = c.getConstructor(cnsall[i]);
					// Build up the arguments
					Object[] args = new Object[cnsall[i].length];
					for (int j = 0; j < cnsall[i].length; j++) {
						if (cnsall[i][j] == String.class) {
							// Message and cause are copied at most once and reused across
							// constructor attempts.
							if (m == null) m = cloneString(t.getMessage());
							args[j] = m;
						} else if (cnsall[i][j] == Throwable.class) {
							if (cause == null) cause = cloneThrowable(t.getCause());
							args[j] = cause;
							hasCause = true;
						} else if (Exception.class.isAssignableFrom(cnsall[i][j]) &&
								   t.getCause() instanceof Exception) { // Take Exceptions only
							if (cause == null) cause = cloneThrowable(t.getCause());
							args[j] = cause;
							hasCause = true;
						}
					}
					// Call the constructor
					error = ((Throwable) ctor.newInstance(args));
					break;
				} catch (java.lang.OutOfMemoryError om) {
				} catch (java.lang.NoSuchMethodException nsme) {
				} catch (java.lang.InstantiationException ie) {
				} catch (java.lang.IllegalAccessException iae) {
				} catch (java.lang.reflect.InvocationTargetException ite) {
				}
			}
		}
		if (error == null) {
			try { // If we can't create new propagated Throwable, the error boundary will fail.
				hasCause = false;
				if (m == null) m = cloneString(t.getMessage());
				error = new Throwable(m);
			} catch (java.lang.OutOfMemoryError me) {
			}
		}
		try {
			if (error != null) {
				// A cause not passed to a constructor is attached here.
				if (!hasCause) {
					if (cause == null) cause = cloneThrowable(t.getCause());
					error.initCause(cause);
				}
			}
		} catch (java.lang.OutOfMemoryError me) {
			logProblem("Lost exception cause", t.getCause(), me);
		}
		try {
			if (error != null) {
				StackTraceElement[] trace;
				try {
					trace = t.getStackTrace();
				} catch (javax.realtime.IllegalAssignmentError e) {
					StackTraceElement[] throwSideTrace = null;
					try {
						throwSideTrace = getStackTrace(t);
					} catch (java.lang.Throwable th) {
						logProblem("Lost exception backtrace in inner area", t, th);
						// The copy is returned without a trace.
						return error;
					}
					trace = cloneTrace(throwSideTrace);
				}
				error.setStackTrace(trace);
			}
		} catch (java.lang.OutOfMemoryError me) {
			logProblem("Lost exception backtrace in outer area", t, me);
			return error;
		}
		return error;
	}

	private Throwable cloneThrowable2(Throwable oldEx) {
         try {
             ByteArrayOutputStream baos =
                 new ByteArrayOutputStream();
             new ObjectOutputStream(baos).writeObject(oldEx);
             ByteArrayInputStream bais =
                 new ByteArrayInputStream(baos.toByteArray());
             return (Throwable) new ObjectInputStream(bais).readObject();
         } catch (Throwable t) {
			 Throwable newEx = t;
			 System.out.println("Error building ThrowBoundaryError " + t + " from ");
			 oldEx.printStackTrace();
			 try {
				 newEx = oldEx.getClass().newInstance();
			 } catch (java.lang.InstantiationException ie) {
			 } catch (java.lang.IllegalAccessException iae) {
			 }
			 return newEx;
		 }
	}

	public long getMaximumSize() {
		return maxSize;
	}

	/**
	 * A null portal is returned without checking the scope stack. Otherwise this area must be on
	 * the current thread's scope stack.
	 */
	public java.lang.Object getPortal() {
		getCurrentRealtimeThread();
		if (portal == null) {
			return null;
		}
		if (!RealtimeThread.isAreaInScope(this)) {
			throw new IllegalAssignmentError(this + " not on scope stack");
		}
		return portal;
	}

	/**
	 * A null object is ignored and leaves the portal as it is. The object must be allocated in
	 * this area or in its backing area.
	 */
	public void setPortal(java.lang.Object obj) {
		getCurrentRealtimeThread();
		if (obj == null) {
			return;
		}
		RealtimeThread.checkAreaInScope(this);
		MemoryArea area = getMemoryArea(obj);
		if (area != this && area != actualArea) {
			throw new IllegalAssignmentError(obj + " from area "
									+ area + " not " + this + " " + actualArea);
		}
        J9Utils.setReferenceField(this, portalFieldOffset, obj);
	}

	public int getReferenceCount() {
		synchronized(referenceCountLock) {
			return referenceCount;
		}
	}

	void activateImpl() {
		// A NoHeapRealtimeThread may not activate a heap-backed scope.
		if (!NoHeapRealtimeThread.disableNHRT &&
			useHeap &&
			Thread.currentThread() instanceof NoHeapRealtimeThread) {
			throw new MemoryAccessError(toString() +
										" is backed by the heap and is not safe for a NoHeapRealtimeThread");
		}
		doActivateImpl();
	}

	/**
	 * Waits at most once. Any notify or interrupt ends the wait, even with the count still above
	 * zero.
	 */
	public void join() throws InterruptedException {
		getCurrentRealtimeThread(); // make sure this is a realtime thread and a current thread
		synchronized(referenceCountLock) { // lock refs
			if (referenceCount > 0) { // We've got to wait until everything finishes
				joiners++;
				try {
					referenceCountLock.wait(); // wait to be notified by the last thread that exits
											   // or until interruptted
				} finally {
					joiners--;
				}
			}
		}
	}
	
	public void join(HighResolutionTime time) throws InterruptedException {
		getCurrentRealtimeThread(); // make sure this is a realtime thread and a current thread
		checkTime(time);

		synchronized(referenceCountLock) { // lock refs
			if (referenceCount > 0) { // We've got to wait until everything finishes
				joiners++;
				try {
					HighResolutionTime.waitForObject(referenceCountLock, time);
				} finally {
					joiners--;
				}
			}
		}
	}
	
	public void joinAndEnter() throws InterruptedException {
		joinAndEnter(logic);
	}
	public void joinAndEnter(HighResolutionTime time) throws InterruptedException {
		joinAndEnter(logic, time);
	}
	
	/**
	 * Loops until the count is zero, then takes the reference under the same lock, so no other
	 * entry can get in between.
	 */
	public void joinAndEnter(Runnable logic) throws InterruptedException {
 		RealtimeThread thread = getCurrentRealtimeThread(); // make sure this is a realtime thread and a current thread
		checkLogic(logic);
		synchronized(referenceCountLock) { // lock refs
			while (referenceCount > 0) { // We've got to wait until everything finishes
				joinAndEnterers++;
				try {
					referenceCountLock.wait(); // wait to be notified by the last thread that exits
											   // or until interruptted
				} finally {
					joinAndEnterers--;
				}
			}
			thread.setParent(this);
		}
		enterAreaWithCleanup(logic);
	}
	
	/**
	 * A relative wait is turned into a fixed deadline, so repeated wakeups do not restart the full
	 * wait. Once the deadline has passed, the loop ends and the thread enters even if the count is
	 * not zero.
	 */
	public void joinAndEnter(Runnable logic, HighResolutionTime time) throws InterruptedException {
		RealtimeThread thread = getCurrentRealtimeThread(); // make sure this is a realtime current thread
		checkLogic(logic);
		checkTime(time);

		synchronized(referenceCountLock) { // lock refs
            long deadlineMillis = 0;
            int deadlineNanos = 0;
            boolean absolute = true;
            if ((time instanceof RelativeTime) &&
                 (time.getMilliseconds() == 0) &&
                 (time.getNanoseconds() == 0)) {
                // zero relative time waits for ever and needs no wall time sentinel,
                // leave time as it is
                absolute = false;
            } else {
                // calculate wall time sentinel
                at = time.absolute(time.getClock(), at);
                deadlineMillis = at.getMilliseconds();
                deadlineNanos = at.getNanoseconds();
            }
			while (referenceCount > 0) { // We've got to wait until everything finishes
				joinAndEnterers++;
				try {
					HighResolutionTime.waitForObject(referenceCountLock, time);
				} finally {
					joinAndEnterers--;
				}
                if (referenceCount <= 0) break;
                // there was a timeout or premature notify

                if (!absolute) {
                    // no sentinel, keep waiting with the same time
                    continue;
                }

                time.absolute(time.getClock(), at);
                // Restores the deadline computed before the first wait.
                at.set(deadlineMillis, deadlineNanos);
                // Time left from now until the deadline.
                diff = at.relative(at.getClock(), diff);
                int result = diff._J9_compareToZero();
                // A result below 1 means the deadline has been reached or passed.
                if (result < 1) {
                    break;
                }
                // Later waits use the absolute deadline.
                time = at; // from now on use computed delay
			}
			thread.setParent(this);			
		}
		enterAreaWithCleanup(logic);
	}

	public String toString() {
		return name;
	}
	
	String namePrefix() {
		return "";
	}

	/**
	 * Runs on each entry. Re-entry with the same parent only adds a reference, and a different
	 * parent throws ScopedCycleException. The first entry builds validScopes with this at index
	 * parentDepth and each ancestor below it. For example, parentDepth 2 gives [grandparent,
	 * parent, this].
	 */
	void setParent(MemoryArea newParent, int parentDepth) {
 		synchronized (referenceCountLock) {
			// Not supposed to throw this, but just removing the check isn't enough, since
			// operations could still use old pointers to parent that after the RTSJ
			// should have pointed to null.
			waitForFinalizers();

			// Check for consistency of depth
			if (newParent.depth != parentDepth -1) {
				throw new RuntimeException(newParent.depth + " parent depth error " + parentDepth);
			}
			if (outerScope != null) {
				if (outerScope == newParent) {
					if (!RealtimeThread.enteringIMA(this)) {
						referenceCount++;
					}
					return;
				} else {
					throw new ScopedCycleException(this + ", existing parent " + outerScope + ", new parent " + newParent);
				}
			}
			// Set the valid scope array w/depth
			if (validScopes == null
				|| validScopes.length < parentDepth + 1) {
				MemoryArea currentArea = MemoryArea.getMemoryArea(this);
				if (currentArea != RealtimeThread.getCurrentMemoryArea()) {
					this.validScopes = currentArea.newMemoryAreaArray(parentDepth + 1);
				} else {
					this.validScopes = new MemoryArea[parentDepth + 1];
				}
			}
			this.validScopesLength = parentDepth + 1;
			// Put this at the top
			if (parentDepth < 0) {
				throw new java.lang.Error("Internal error - depth < 0 " + parentDepth);
			}

			this.validScopes[parentDepth] = this;
			// Put what the parent had in.
			MemoryArea parent = newParent;
			for (int i = parentDepth - 1; i >= 0; i--) {
				MemoryArea.assignmentCheck(parent, this);
				validScopes[i] = parent;
				parent = parent.getParent();
			}
			MemoryArea allocArea = MemoryArea.getMemoryArea(this);
			// When this scope was created from a scope, the area holding it must be on the new
			// chain.
			if (from instanceof ScopedMemory) {
				boolean found = false;
				for (int i = validScopesLength; --i >= 0;) {
					if (validScopes[i] == allocArea) {
						found = true;
						break;
					}
				}
				if (!found) {
					throw new IllegalAssignmentError(this +
													 " allocated from " + allocArea
													 + " not on scope stack");
				}
			}
			// all checked
			if (createOnEntry)
				create(); // This will set the actual area
			else
				testNotFinished();
			this.outerScope = newParent;
			this.depth = parentDepth;
			// If we're actually using scoped memory
			if (useMemorySpaces) {
				// Parent and child must have distinct, existing memory spaces before they are
				// linked natively.
				if (newParent.memorySpaceRef == memorySpaceRef) {
					throw new java.lang.Error("Parent " + newParent + " has same memory space as " + this);
				}
				if (0L == memorySpaceRef) {
					throw new java.lang.Error("Null memory space " + this);
				}
				setParent0(memorySpaceRef, newParent.memorySpaceRef, parentDepth + 1);
			}
			referenceCount++; // do this here to make sure reens don't destroy a new memory space
		}
	}

	/**
	 * Must be called with referenceCountLock held. It blocks only while the scope is fully
	 * finalized and its last exit is still cleaning up. A thread whose from area has this scope in
	 * its chain would wait on itself, so it throws instead. Interrupts are swallowed and the wait
	 * goes on.
	 */
	private void waitForFinalizers() {
		if (!fullyFinalized) {
			return;
		}
		Thread t = Thread.currentThread();
		if (t instanceof RealtimeThread) {
			MemoryArea from = ((RealtimeThread) t).from;
			if (from instanceof ScopedMemory && ((ScopedMemory) from).inScopedChain(this)) {
				throw new IllegalThreadStateException("Cannot enter "+toString()+" from finalizer");
		    }
	    }
		while (fullyFinalized) {
			joiners++;
			try {
				referenceCountLock.wait(); // wait to be notified by the last thread that exits
											   // or until interruptted
			} catch (InterruptedException ie) {
			} finally {
				joiners--;
			}
		}
	}

	/**
	 * No reference is added once the scope is fully finalized.
	 */
	void incReferenceCount() {
		synchronized(referenceCountLock) {
			if (!fullyFinalized)
				referenceCount++;
		}
	}
	
	void decReferenceCount() {
		prepareToExit();
		completeExit();
	}

	// Drops a reference unless it is the last one, which would need the finalize work
	boolean decReferenceCountUnlessWouldFinalize() {
		// False means the caller must go through the full exit.
		synchronized(referenceCountLock) {
			if (!fullyFinalized) {
				if (referenceCount > 1) {
					referenceCount--;
					return true;
				}
			}
		}
		return false;
	}

	// Called with the reference count lock held once the last exit has finished;
	// releases the scope so it can be entered again.
	private void finishUsingScope() {
		// prepareToExit leaves exactly one reference when it marks the scope fully finalized.
		if (referenceCount != 1) {
			throw new java.lang.Error("Reference count " + referenceCount + " not 1 for " + this);
		}
		referenceCount = 0;
		outerScope = null;
		depth = 0;
		finalizeList = null;
		fullyFinalized = false;
		portal = null;
		emptyServerPool();
		if (createOnEntry)
			destroy();
		else
			reset();
		checkFinalize();
		// Joiners only return, so all are woken. Each joinAndEnter caller takes a reference, so
		// one is woken at a time.
		if (joiners > 0) {
			referenceCountLock.notifyAll();
		} else if (joinAndEnterers > 0) {
			referenceCountLock.notify();
		}
	}

	// Holds off the clean up until the matching permitCleanup
	private void postponeCleanup() {
		synchronized(referenceCountLock) {
			termCount++;
		}
	}

	// Returns whether this call finished the scope
	private boolean permitCleanup() {
		// Finishes the scope only when the last pending exit is gone and the last exit has marked
		// it fully finalized.
		synchronized(referenceCountLock) {
			termCount--;
			if (termCount == 0 && fullyFinalized) {
				finishUsingScope();
				return true;
			}
			return false;
		}
	}

	// The next scope up the chain
	private MemoryArea nextInChain() {
		return getParent();
	}

	/**
	 * Holds off clean up of this scope and every scope above it. Each hold is released by one
	 * permitCleanup, as finishScopedChain does.
	 */
	void protectScopeChain() {
		ScopedMemory area = this;
		while (true) {
			MemoryArea next = area.nextInChain();
			area.postponeCleanup();
			if (next instanceof ScopedMemory) {
				area = (ScopedMemory) next;
			} else {
				break;
			}
		}
	}

	boolean inScopedChain(MemoryArea area) {
		ScopedMemory scope = this;
		while (true) {
			MemoryArea next = scope.nextInChain();
			if (scope == area) {
				return true;
			}
			if (next instanceof ScopedMemory) {
				scope = (ScopedMemory) next;
			} else {
				return false;
			}
		}
	}
	
	// Releases the scope chain of a terminating thread, starting with the scope
	// it was last executing in.
	static void finishScopedChain() {
		// The thread's from area must be a ScopedMemory, or the cast throws.
		RealtimeThread thread = (RealtimeThread) Thread.currentThread();
		ScopedMemory area = (ScopedMemory) thread.from; // Leave this always be the last execution context
		boolean finished = false;
		MemoryArea next = null;
		while (true) {
			synchronized(area.referenceCountLock) {
				// termCount 1 means only this thread's hold is left, so releasing it finishes the
				// scope. The VM thread info is cleared before that.
				if (area.termCount == 1 && area.fullyFinalized) {
					thread = null;
					RealtimeThread.clearVMThreadInfo();
					next = area.nextInChain();
					finished = area.permitCleanup();
					if (!finished) { // Impossible, but just good to be safe
						System.out.println("Problem in scope clean up !!!!!!");
					}
				}
			}
			if (finished) {
				// done back up the scoped memory chain
				while (next instanceof ScopedMemory) {
					ScopedMemory nested = (ScopedMemory) next;
					next = nested.nextInChain();
					nested.permitCleanup();
				}
				return;
			}
			// Otherwise this thread's hold on this scope and every scope above it is dropped, and
			// waiters on the thread are woken.
			synchronized(thread) { 
				synchronized(area.referenceCountLock) {
					if (area.termCount != 1 || !area.fullyFinalized) {
						MemoryArea parent = area.nextInChain();
						area.permitCleanup();
						while (parent instanceof ScopedMemory) {
							ScopedMemory nested = (ScopedMemory) parent;
							parent = nested.nextInChain();
							nested.permitCleanup();
						}
						thread.notifyAll();
						return;
					}
				}
			}
		}
	}


	/**
	 * Adds one reference to each scope on the valid chain. exitAllAreas drops them by walking the
	 * parents.
	 */
	void enterAllAreas() {
		// couldn't enter heap so no valid scopes in this case
		if (validScopes == null) {
			return;
		}
		for (int i = 0; i < validScopesLength; i++) {
			MemoryArea nested = validScopes[i];
			nested.incReferenceCount();
		}
	}
	void exitAllAreas() {
		ScopedMemory area = this;
		while (true) {
			MemoryArea next = area.getParent();
			area.decReferenceCount();
			if (next instanceof ScopedMemory) {
				area = (ScopedMemory) next;
			} else {
				break;
			}
		}
	}

	void create() {
		create(false);
	}

	void create(boolean resetFlag) {
		if (useMemorySpaces) {
 			// For example, a maximum of 4096 with a ScopeSizeAddition of 512 creates a space of
 			// 4608.
 			long adjustedSize = getMaximumSize() + sizeAddition;
			super.create(adjustedSize, resetFlag);
			actualArea = this;
		} else {
			// Without memory spaces the scope borrows the memory space of immortal or heap memory.
			actualArea = useImmortal
				? ImmortalMemory.instance()
				: HeapMemory.instance();
			memorySpaceRef = actualArea.memorySpaceRef;
		}
	}

	void destroy() {
		if (useMemorySpaces) {
			super.destroy();
		}
	}

	private void testNotFinished() {
		// With memory spaces, a zero reference means the space has been destroyed.
		if (useMemorySpaces && memorySpaceRef == 0) {
			throw new java.lang.IllegalThreadStateException("Scope " + this + " has already been finalized");
		}
	}

	void reset() {
		if (useMemorySpaces) {
			super.reset();
		}
	}

	private void checkFinalize() {
		if (doFinalize) {
			// Check to see if someone was counting on us to finalize.
			try {
				finalize();
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * While the scope is in use only doFinalize is set, and checkFinalize runs this again after
	 * the last exit. With createOnEntry the space was already destroyed by finishUsingScope.
	 */
	protected void finalize() throws Throwable {
		// While the scope is still in use the finalize is postponed until it is released
		if (referenceCount == 0) {
			doFinalize = false;
			if (!createOnEntry) {
				destroy();
			}	
			super.finalize();
		} else {
			doFinalize = true;
		}
	}

	MemoryArea getParent() {
		return outerScope;
	}


	private static long checkInitialSize(long initialSize) {
		// A size of Long.MAX_VALUE is reported as OutOfMemoryError.
		if (initialSize >= Long.MAX_VALUE) {
			throw new OutOfMemoryError("");
		} else {
			return initialSize;
		}
	}

	private static SizeEstimator checkInitialSize(SizeEstimator initialSize) {
		// A null estimator is passed through unchecked.
		if (initialSize != null) {
			checkInitialSize(initialSize.getEstimate());
		}
		return initialSize;
	}

	private long checkMaxSize(long maximum) {
		if (maximum < 0) {
			throw new IllegalArgumentException("Negative maximum size");
		} else if (maximum < size) {
			throw new IllegalArgumentException("Maximum size < initial size");
		} else {
			return maximum;
		}
	}
	
	private void checkTime(HighResolutionTime time) {
		if (time == null) {
			throw new IllegalArgumentException("Null time");
		}
	}

	private void checkLogic(Runnable logic) {
		if (logic == null) {
			throw new IllegalArgumentException("Null logic");
		}
	}
	
	/**
	 * Counts a pending exit first. While this is the only reference, finalizers run until no new
	 * ones appear. The last reference is then kept and the scope marked fully finalized, and
	 * completeExit finishes it. Otherwise a reference is dropped.
	 */
	void prepareToExit() {
		boolean emptyServers = false;
		synchronized(referenceCountLock) {
			termCount++;
			if (!fullyFinalized) {
				// Run the finalizers while this is the last reference
				while (referenceCount == 1 && finalizeAll()) {
				}
				if (referenceCount == 1) {
					fullyFinalized = true;
				} else {
					referenceCount--;
					// the server pools can be so big that they might prevent termination,
					// so they are emptied once only server threads may be left
					J9ServerThreadPool serverPool = getServerPool();
					emptyServers = serverPool != null && referenceCount<=serverPool.numThreads();
				}
			}
 		}
		// Emptied outside the lock once the remaining references are no more than the pool's
		// threads.
		if (emptyServers) emptyServerPool();
	}
	
	 void completeExit() {
		permitCleanup();
	}
	
	/**
	 * Values -1 to 9 return literals, so no new string is built.
	 */
	private static String intToString(int i) {
		switch (i) {
		case -1:
			return "-1";
		case 0:
			return "0";
		case 1:
			return "1";
		case 2:
			return "2";
		case 3:
			return "3";
		case 4:
			return "4";
		case 5:
			return "5";
		case 6:
			return "6";
		case 7:
			return "7";
		case 8:
			return "8";
		case 9:
			return "9";
		default:
			return String.valueOf(i);
		}
	}
	
	private void debugPrint(String msg) {
		System.out.print(msg);
		System.out.print(toString());
		System.out.print(" ref = ");
		System.out.print(intToString(getReferenceCount()));
		System.out.println();
	}

	private void debugPrint(String msg1, String msg2, String msg3){
		try{
			System.out.print(msg1);
			System.out.print(msg2);
			System.out.print(msg3);
			System.out.println(toString());
		}catch(Throwable t){
		}
	}

	private void debugPrint(String msg1, boolean msg2, String msg3){
		debugPrint(msg1, String.valueOf(msg2), msg3);
	}

	private void debugPrint(String msg1, int msg2, String msg3){
		debugPrint(msg1, String.valueOf(msg2), msg3);
	}

	private void debugPrint(String msg1, Object msg2, String msg3){
		debugPrint(msg1, String.valueOf(msg2), msg3);
	}

	/**
	 * Entries are kept only with manual finalization. With 10-slot blocks, the ninth add fills
	 * index 8 and finalizePos reaches 9. The next add then goes to index 0 of the linked block,
	 * reusing a spare one if the link slot already holds it.
	 */
	void addToFinalize(Object finalizeObject) {
		if (disableFinalize) return;
		if (!manualFinalize) return;
		// The finalize list is a chain of blocks, the last slot of each block links the next one
		synchronized(finalizeLock) {
			if (finalizeList == null) {
                Object[][] fl = new Object[FSIZE][];
                Object[] o = new Object[FINALIZE_LIST_SIZE];
                fl[ROOT] = o;
                fl[CURRENT] = o;
                finalizePos = 0;
                finalizeStart = 0;
                J9Utils.setReferenceField(this, finalizeListFieldOffset, fl);
			}
			// Add the finalize object onto the current list
			Object[] thisList = finalizeList[CURRENT];
			thisList[finalizePos++] = finalizeObject;
			// Continue onto the next list if we've reached the end
			if (finalizePos >= thisList.length - 1) {
				Object[] nextList = (Object[]) thisList[finalizePos];
				if (nextList == null) {
					nextList = new Object[FINALIZE_LIST_SIZE];
					thisList[finalizePos] = nextList;
				}
				finalizeList[CURRENT] = nextList;
				finalizePos = 0;
			}
		}
	}
	
	// finalizeAll needs to return false if already finalized
	boolean finalizeAll() {
		// Walks from ROOT at finalizeStart up to CURRENT at finalizePos, as captured on entry.
		// Each slot is cleared before its object is finalized, and finalizers may add new entries
		// while the walk runs. If nothing was added, the list is dropped and false is returned.
		// Otherwise ROOT and finalizeStart move to where this walk stopped and true is returned,
		// so prepareToExit calls again.
		if (disableFinalize) return false;
		if (!manualFinalize) return super.finalizeAll();
		synchronized(finalizeLock) {
			int count = 0;
			if (finalizeList == null) {
				return false;
			}
			Object[] thisList = finalizeList[CURRENT];
			int thisIndex = finalizePos;
			Object[] currentList = finalizeList[ROOT];
			int currentIndex = finalizeStart;
			while (true) {
				// The last slot of each block is the link to the next block and is never
				// finalized.
				if (currentIndex < currentList.length - 1
					&& (currentList != thisList || currentIndex < thisIndex)) {
					Object o = currentList[currentIndex];
					currentList[currentIndex] = null;
					try {
						count++;
						if (o instanceof ScopedMemory) {
							((ScopedMemory) o).finalize();
						} else if (o instanceof RealtimeThread) {
							((RealtimeThread) o).finalize();
						} else if (o instanceof AsyncEventHandler) {
							((AsyncEventHandler) o).finalize();
						} else {
							// Objects of other types are only cleared, not finalized, and are not
							// counted.
							count--;
						}
					} catch (java.lang.Throwable t) {
					}
					currentIndex++;
					continue;
				}
				if (currentList == thisList)
					break; // Nothing more
				Object[] nextList = (Object[]) currentList[currentList.length - 1];
				// Move the finished block behind the current one so it can be reused
				Object[] oldLastEntry = finalizeList[CURRENT];
				Object[] finalEntry = (Object[]) oldLastEntry[oldLastEntry.length - 1];
				currentList[currentList.length - 1] = finalEntry;
				oldLastEntry[oldLastEntry.length - 1] = currentList;
				currentList = nextList;
				currentIndex = 0;
				if (currentList == null)
					break; // Nothing more
			}
			// if nothing was added while finalizing, then we're done
			if (thisList == finalizeList[CURRENT]
				&& thisIndex == finalizePos) {
				finalizeList = null;
				return false;
			} else {
				finalizeList[ROOT] = thisList;
				finalizeStart = thisIndex;
				return true;
			}
		}
	}

	private void displayScopes() {
		if (validScopes == null) {
			System.out.println("Valid scopes are null on " + toString());
			return;
		}
		System.out.println("Valid scopes on " + toString());
		for (int i = 0; i < validScopesLength; i++) {
			System.out.println("  scope " + i + " " + validScopes[i]);
		}
	}
	
	void initialize() {
		depth = 0;
		// A scope created while inside another scope is queued on that scope's finalize list.
		if (from instanceof ScopedMemory)
			((ScopedMemory) from).addToFinalize(this);
		if (!createOnEntry)
			create();
		J9Utils.initializeClasses();
	}

	long assignID() {
		return assignID0();
	}

	private static synchronized int assignID0() {
		return nextId++;
	}

}
