package javax.realtime;

import java.util.Comparator;

/*
 * J9 Specific
 */
class J9HandlerList {
	/**
	 * Guards handlers, numHandlers and numHeapHandlers. Every add, remove and firing pass runs
	 * while holding it.
	 */
	private Object listLock = new Object();
	private AsyncEventHandler.HandlerReference[] handlers = new AsyncEventHandler.HandlerReference[8];
	/**
	 * Scratch space for the merge in mergeSort. It is regrown whenever handlers grows, so it
	 * always holds at least numHandlers entries.
	 */
	private AsyncEventHandler.HandlerReference[] tmpHandlers = new AsyncEventHandler.HandlerReference[8];
	private int numHandlers;

	/**
	 * Puts higher priority first. A negative result means obj0 has the greater priority, so an
	 * ascending sort places it earlier.
	 */
	private Comparator priorityComparator = new Comparator () {
		public int compare ( Object obj0, Object obj1 ) {
			PriorityParameters handler0Params, handler1Params;

			handler0Params = (PriorityParameters)((AsyncEventHandler.HandlerReference)obj0).
				getHandler().getSchedulingParameters();
			handler1Params = (PriorityParameters)((AsyncEventHandler.HandlerReference)obj1).
				getHandler().getSchedulingParameters();
			return handler1Params.getPriority() - handler0Params.getPriority();
		}
	};

	/**
	 * Counts listed handlers that were allocated in heap memory. fireHandlers uses it to decide
	 * whether a no-heap caller must pass firing to another thread.
	 */
	private int numHeapHandlers = 0;

	private FireRunnable defaultFireRunnable = new FireRunnable();

	/**
	 * Creates the list in the same memory area as scope. Instantiation failures are rethrown
	 * unchecked, with the cause attached.
	 */
	static J9HandlerList allocate(Object scope) {
		try {
			return (J9HandlerList)MemoryArea.getMemoryArea(scope).newInstance(J9HandlerList.class);
		} catch (InstantiationException e) {
			throw ((RuntimeException) new RuntimeException().initCause(e));
		} catch (IllegalAccessException e) {
			throw ((RuntimeException) new RuntimeException().initCause(e));
		}
	}

	/**
	 * Keeps the list in descending priority order, placing a new handler after any existing ones
	 * of equal priority. Returns false for null or an already listed handler and leaves the list
	 * unchanged.
	 */
	boolean addHandler(AsyncEventHandler handler) {
		if (handler == null) {
			return false;
		}
		int insertIndex = -1;
		int priority = ((PriorityParameters)(handler.getSchedulingParameters())).getPriority();

		synchronized (listLock) {
			for (int i = 0; i < numHandlers; i++) {
				AsyncEventHandler tested = handlers[i].getHandler();
				
				if (tested == handler) {
					return false;
				}
				
				// Only the first strictly lower priority is taken, so equal priorities keep their
				// insertion order. The loop still runs to the end to complete the duplicate check.
				if ( (insertIndex < 0) && (priority > ((PriorityParameters)(tested.getSchedulingParameters())).getPriority()) ) {
					insertIndex = i;
				}
			}
			
			if (insertIndex < 0) {
				insertIndex = numHandlers;
			}
	
			// Now insert the new handler in the sorted list.
			if (numHandlers == handlers.length) {	// handlers array (and tmpHandlers) will need to be enlarged
				// Both arrays grow by 8 in this list's own memory area, e.g. from 8 to 16 entries.
				MemoryArea ma = MemoryArea.getMemoryArea(this);
				AsyncEventHandler.HandlerReference[] newArray = (AsyncEventHandler.HandlerReference[])ma.newArray(
						AsyncEventHandler.HandlerReference.class, numHandlers + 8);
				tmpHandlers = (AsyncEventHandler.HandlerReference[])ma.newArray(
						AsyncEventHandler.HandlerReference.class, numHandlers + 8);
				System.arraycopy(handlers, 0, newArray, 0, numHandlers);	// copy old array to new one
				handlers = newArray;	// and use new array from now on
			}

			// Shifts from the tail downward so no entry is overwritten before it has moved.
			for (int i = numHandlers - 1; i >= insertIndex; i--) {
				handlers[i + 1] = handlers[i];	// make room to insert the new handler
			}
			handlers[insertIndex] = handler.getHandlerReference(MemoryArea.getMemoryArea(this));
			numHandlers++;

			if (MemoryArea.getMemoryArea(handler).equals(HeapMemory.instance())) {
				numHeapHandlers++;
			}
		}

		handler.hasBeenAttached = true;
		return true;
	}

	/**
	 * Returns true only if handler was listed. Later entries shift left to keep priority order,
	 * and the freed tail slot is cleared.
	 */
	boolean removeHandler(AsyncEventHandler handler) {
		int i = 0;
		boolean result = false;

		if (handler != null) {
			synchronized (listLock) {
				// find the handler in the list
				while ((i < numHandlers) && (handlers[i].getHandler() != handler)) {
					i++;
				}
	
				if (i < numHandlers) {
					// Found it, now remove it.
					handlers[i].removeReference();
					for (; i < numHandlers - 1; i++) {
						handlers[i] = handlers[i + 1];
					}
					numHandlers--;

					if (MemoryArea.getMemoryArea(handler).equals(HeapMemory.instance())) {
						numHeapHandlers--;
					}

					handlers[numHandlers] = null;
					result = true;
				}
			}
		}
		
		return result;
				
	}

	boolean handledBy(AsyncEventHandler handler) {
		if (handler == null) {
			return false;
		}

		synchronized (listLock) {
			for (int i = 0; i < numHandlers; i++) {
				if (handlers[i].getHandler() == handler) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Releases every reference, starting from the tail, and resets the heap count. Returns false
	 * if the list was already empty.
	 */
	boolean removeAllHandlers() {
		boolean result = false;

		synchronized (listLock) {
			if (numHandlers > 0) {
				while (numHandlers > 0) {
					numHandlers--;
					handlers[numHandlers].removeReference();
					handlers[numHandlers] = null;
				}
				
				numHeapHandlers = 0;
				result = true;
			}
		}

		return result;
	}

	int getNumberOfHandlers() {
		return numHandlers;
	}

	/**
	 * Send firing to all handlers
	 * 
	 * @param timer the generating timer or null if caller not clock driven
	 */
	void fireHandlers(Timer timer) {
		if (J9Debug.traceDispatchTimes) {
			J9Debug.checkpoint("Handler dispatch");
		}

		synchronized (listLock) {
			FireRunnable fireRunnable = null;
			// A NoHeapRealtimeThread cannot touch heap handlers, so firing runs in a new
			// RealtimeThread. The caller waits for it while still holding listLock.
			if ((numHeapHandlers > 0) && (Thread.currentThread() instanceof NoHeapRealtimeThread)) {

				// heap handlers cannot be fired from a no-heap thread, so use a separate thread
				fireRunnable = new FireRunnable();
				fireRunnable.setTimer(timer);

				RealtimeThread arrivalThread = new RealtimeThread
						(null, null, null, null, null, fireRunnable);
				
				arrivalThread.start();
				
				try {
					arrivalThread.join();
				} catch (Exception e) {	// ignore
				}
			} else {
				fireRunnable = defaultFireRunnable;
				fireRunnable.setTimer(timer);

				fireRunnable.run();
			}
			// Drops the timer reference. Any exception recorded during the pass is then rethrown
			// in the caller's thread.
			fireRunnable.setTimer(null);
			fireRunnable.throwException();
		}
	}

	/**
	 * Schedules every listed handler once. Exceptions are recorded rather than thrown, so one
	 * failure does not stop the rest; only the last exception of each kind is kept.
	 */
	class FireRunnable implements Runnable {
		private Timer myTimer = null;
		MITViolationException mitViolationException;
		ArrivalTimeQueueOverflowException arrivalTimeQueueOverflowException;
		
		public void run() {
			mitViolationException = null;
			arrivalTimeQueueOverflowException = null;
			
			if (numHandlers == 0) {
				return;
			}
				
			if (numHandlers > 1) {
				// Sorted again at every firing, so the order follows current priorities rather
				// than those at insertion.
				sort(handlers, priorityComparator);
			}
	
			for (int i = 0; i < numHandlers; i++) {
				AsyncEventHandler handler = handlers[i].getHandler();
				Scheduler scheduler = handler.getScheduler();

				try {
					if (scheduler instanceof PriorityScheduler) {
						if (myTimer == null) {
							PriorityScheduler.schedule(handler);
						} else {
							PriorityScheduler.schedule(handler, myTimer.fireTime);
						}
					} else {
						scheduler.fireSchedulable(handler);
					}
				} catch (MITViolationException e) {
					mitViolationException = e;
				} catch (ArrivalTimeQueueOverflowException e) {
					arrivalTimeQueueOverflowException = e;
				}
			}
		}

		/**
		 * If both kinds were recorded, the MITViolationException is thrown.
		 */
		void throwException() throws MITViolationException,
				ArrivalTimeQueueOverflowException {
			if (mitViolationException != null) {
				throw mitViolationException;
			} 

			if (arrivalTimeQueueOverflowException != null) {
				throw arrivalTimeQueueOverflowException;
			}
		}

		void setTimer(Timer timer) {
			myTimer = timer;
		}
	}

	/* Use a merge-sort to sort the handlers based on priorities. */
	private void mergeSort( int start, int end, AsyncEventHandler.HandlerReference[] array, Comparator comparator ) {
		// Sorts the range [start, end) using tmpHandlers as scratch. For example, start 0 and end
		// 5 give half 2, with halves [0,2) and [2,5).
		int half = (start + end) / 2;
		
		// Sort each half.
		if (start + 1 < half) {
			mergeSort(start, half, array, comparator);
		}

		if (half + 1 < end) {
			mergeSort(half, end, array, comparator);
		}

		// A range of one element is already sorted.
		if (start + 1 >= end) {
			return;
		}

		// Now merge both.
		// Check if the two halves are already in order.
		if (comparator.compare(array[half - 1], array[half]) <= 0) {
			return;
		}

		// Is it a simple permutation?
		if (start + 2 == end) {
			// Two elements out of order are simply swapped.
			AsyncEventHandler.HandlerReference temp = array[start];
			array[start] = array[half];
			array[half] = temp;
			return;
		}

		// Now do a merge-sort...
		int i = start, j = half, k = 0;

		// Ties take from the left half, so equal priorities keep their existing order.
		while (i < half && j < end) {
			tmpHandlers[k++] = (comparator.compare(array[i], array[j]) <= 0) ? array[i++] : array[j++];
		}

		// Append what is left of the first half; the rest of the second half is already in place.
		if (i < half) {
			System.arraycopy(array, i, tmpHandlers, k, half - i);
		}

		// Finally, copy merged array in results array. 
		System.arraycopy(tmpHandlers, 0, array, start, j - start);
	}

	private void sort( AsyncEventHandler.HandlerReference[] array, Comparator comparator ) {
		mergeSort(0, numHandlers, array, comparator);
	}
}
