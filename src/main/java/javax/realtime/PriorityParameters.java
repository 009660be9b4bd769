/*
 * Holds a thread priority and, when it changes, pushes the new value to the threads using it.
 * setPriority branches on refCount: unused parameters just store the value, while in-use ones are
 * range-checked against the default priority scheduler unless allowNonUserPriorities is set.
 * Parameters shared by several threads may instead give one single thread its own copy, made by
 * allocate. allocate builds instances through the reflective constructor cached at class load,
 * inside the memory area of a given object.
 */
package javax.realtime;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class PriorityParameters extends SchedulingParameters {

	static final Constructor constructor;
	private int priority;
	
	static {
		Constructor c; 
		try {
			// The no-argument constructor is looked up and invoked once here, so any failure to
			// build an instance surfaces as ExceptionInInitializerError at class load rather than
			// later inside allocate.
			c = PriorityParameters.class.getDeclaredConstructor();
			c.newInstance();
		} catch (NoSuchMethodException e) {
			throw (Error) new ExceptionInInitializerError().initCause(e);
		} catch (InstantiationException e) {
			throw (Error) new ExceptionInInitializerError().initCause(e);
		} catch (IllegalAccessException e) {
			throw (Error) new ExceptionInInitializerError().initCause(e);
		} catch (InvocationTargetException e) {
			throw (Error) new ExceptionInInitializerError().initCause(e);
		}
		
		constructor = c;
	}
	
	/* This flag is initially set to false and affects the _J9_compatibilityCheck method of PriorityScheduler. */
	boolean allowNonUserPriorities;
	
	PriorityParameters() {
		this(PriorityScheduler.NORM_PRIORITY);
	}
	
	public PriorityParameters(int priority) {
		this(priority, false);
	}
	
	PriorityParameters(int priority, boolean allowNonUserPriorities) {
		_J9_setPriority(priority);
		this.allowNonUserPriorities = allowNonUserPriorities;
	}
	
	public int getPriority() {
		return priority;
	}
	
	public void setPriority(int priority) {
		// A positive refCount means threads use these parameters, so a change must be validated
		// and propagated.
		if (refCount > 0) {
			if (!allowNonUserPriorities) {
				PriorityScheduler.getDefaultPriorityScheduler()._J9_priorityCheck(priority);
			}
			if (refCount > 1) {
				// shared parameters: a non-null result is a single thread that gets its own copy
				RealtimeThread thread = (RealtimeThread) setPriorityForSingleThread(Thread.class);
				if (thread == null) {
					// The native update is skipped when the value is unchanged.
					if (priority != this.priority) {
						this.priority = priority;
						updateThreadPriorities(priority);
					}
				} else {
					// The thread receives a fresh copy allocated in its own memory area, leaving
					// this object's priority unchanged for the other threads.
					thread.setSchedulingParameters(allocate(thread, priority));
				}
			} else if (priority != this.priority) {
				this.priority = priority;
				updateThreadPriorities(priority);
			}
		} else { // not in use by any thread
			this.priority = priority;
		}		
	}
	
	native private Object setPriorityForSingleThread(Object j9ReturnedThread);
	
	public String toString() {
		StringBuffer result = new StringBuffer("priority ");
		result.append(priority);
		return result.toString();
	}

	native private void updateThreadPriorities(int newPriority);
	
	static PriorityParameters allocate(Object scope, int priority) {
		try {
		// The instance is created in the memory area that holds scope, using the cached
		// no-argument constructor.
		PriorityParameters  pp = (PriorityParameters) MemoryArea.getMemoryArea(scope).newInstance(constructor, new Object[] {});
		// Uses _J9_setPriority, so no range check is applied to priority here.
		pp._J9_setPriority(priority);
		return pp;
		} catch (InstantiationException e) {
			throw (RuntimeException) new RuntimeException().initCause(e);
		} catch (IllegalAccessException e) {
			throw (RuntimeException) new RuntimeException().initCause(e);
		} catch (InvocationTargetException e) {
			throw (RuntimeException) new RuntimeException().initCause(e);
		}
	}
	
	/* Sets the priority without any range check or thread update. */
	void _J9_setPriority(int priority) {
		this.priority = priority;
	}
}
