package javax.realtime;

/**
 *	This class implements a wait-free, atomic multiple-writer single-reader
 *	object queue that facilitates communication between two realtime threads and between realtime
 *	threads and handlers.  Writers never wait for the reader; they only take turns with each other.
 *	The queue should be created with a capacity sufficient
 *	to satisfy the expected rate of writes relative to the anticipated rate for reads.
 *	Only the oldest object in the queue is available to the reader.  When objects are
 *	written to this very non-blocking queue when it is full, they are dropped.
 */

public class WaitFreeWriteQueue {

	private Object[] queue;
	private volatile int writeIdx;
	private volatile int readIdx;		

	MemoryArea queueArea;
	
	private J9Semaphore readNotifySemaphore;
	
	public WaitFreeWriteQueue(int capacity) {
		this.initQueue(capacity, ImmortalMemory.instance());
	}
	
	public WaitFreeWriteQueue(int capacity, MemoryArea memory) {
		if (memory == null) {
			throw new IllegalArgumentException("memory is null"); //$NON-NLS-1$
		}
		this.initQueue(capacity, memory);
	}

	public WaitFreeWriteQueue(Runnable writer, Runnable reader, int capacity, MemoryArea memory ) {
		checkRunnable(reader);
		checkRunnable(writer);

		MemoryArea memArea = memory;
		// With no area given, a common area is derived from the two runnables. A given area is
		// instead checked for access by both of them.
		if (memory == null) {
			memArea = getJointArea(writer, reader, memArea);
			this.initQueue(capacity, memArea);
		} else {
			this.initQueue(capacity, memArea);
			/**
			 * we've made it this far so now verify that the reader and writer
			 * environments can access the memory area containing the queue
			 */
			checkMemoryArea(writer, reader, memArea);
		} 
	}
	
	private void initQueue(int capacity, MemoryArea memory) {
		if (capacity <= 0) {
			throw new IllegalArgumentException("maximum is not greater than zero"); //$NON-NLS-1$
		}  
		
		try {
			queue = (Object[]) memory.newArray(Object.class, capacity);  
			queueArea = memory;
		} catch (IllegalThreadStateException e) {
			throw (InaccessibleAreaException) new InaccessibleAreaException().initCause(e);
		}
		// A count of zero makes the first read block until a write posts.
		readNotifySemaphore = new J9Semaphore(0); // set the read count to zero.
	}
	
	/**
	 * internal utility method to merge two memory scopes.  
	 * @param area1 - a memory area to merge
	 * @param area2 - another memory area to merge
	 * @return an ancestor area of area1 that is also found among the parents of area2,
	 * or the immortal memory area if there is none
	 */
	private static MemoryArea merge(MemoryArea area1, MemoryArea area2) {
		do {
			MemoryArea tempArea = area2;
			if (tempArea == area1) {
				return area1;
			}
			while (tempArea != area1) {
				tempArea = tempArea.getParent();
				if (tempArea == area1) {
					return area1;
				}
				else if (tempArea == null) {
					break;
				}
			}
			area1 = area1.getParent();
			if (area1 == null) {
				return ImmortalMemory.instance();
			}
		} while (true);
	}
	
	static MemoryArea getJointArea(Runnable writer, Runnable reader, MemoryArea memory) {
		// If either side is null, no common scope is needed, so immortal memory is used.
		if (writer == null || reader == null) {
			return ImmortalMemory.instance();
		}
		 // locate a memory region compatible with both reader and writer
		return merge(MemoryArea.getMemoryArea(writer), MemoryArea.getMemoryArea(reader));
	}

	
	static void checkRunnable(Runnable runnable) {
		// A null runnable is accepted. Only non-null values must be a Thread or an
		// AsyncEventHandler.
		if (runnable == null) { return; }
		if (runnable instanceof Thread || runnable instanceof AsyncEventHandler) {
			return;
		}
		throw new IllegalArgumentException("invalid arg type: " + runnable); //$NON-NLS-1$ 
	}
	

	/**
	 *  Removes all objects from the queue and sets the size to zero.
	 */
	public void clear() {
		// Every slot must be null again so that isEmpty holds at index 0.
		int i = this.queue.length - 1;
		while (i >= 0) {
			queue[i--] = null; // null out slot for GC
		}
		writeIdx = 0;
		readIdx = 0;
	}
	
	public boolean isEmpty() {
		// A null slot means free. Read and write indices are equal both when the queue is empty
		// and when it is full, so the slot at the index tells the two apart.
		return (queue[readIdx] == null);
	}

	public boolean isFull() {
		return (queue[writeIdx] != null);
	}

	public Object read() throws InterruptedException {
		Object msgObj;
		int oldReadIdx;
		
		while (true) {
			synchronized (this) {
				// pick the oldest message and take it off the queue
				if (!isEmpty()) {
					oldReadIdx = readIdx;
					msgObj = queue[oldReadIdx];
					queue[oldReadIdx] = null;
					readIdx = (oldReadIdx + 1) % this.queue.length;
					return msgObj;
				}
			}
			
			// Each write posts the semaphore once. The reader waits outside the lock and then
			// re-checks the slot, because a wake-up alone does not guarantee an object is there.
			readNotifySemaphore.waitSemaphore();
		}
	}
	
	public int size() {
		// Indices wrap, so a negative difference means the writer has wrapped past the end.
		// Example: capacity 4, writeIdx 1, readIdx 3 gives -2, so the size is 4 - 2 = 2.
		int xyz = writeIdx - readIdx;
		
		if (xyz == 0) {
			if (isEmpty()) {
				return 0;
			} else {
				return queue.length;
			}
		} else if (xyz < 0) {
			return queue.length + xyz;
		}
		return xyz;
	}



	/**
	 * write a message into the queue. This method will always succeed.  If
	 * the queue is full the most recently written object in the queue will be
	 * replaced with the supplied value.
	 * 
	 * @param msgObj the object to write
	 * @return true if an object in the queue was overwritten, false otherwise
	 */
	public boolean force(Object msgObj) {
		
		if (msgObj == null) {
			throw new IllegalArgumentException("object is null"); //$NON-NLS-1$
		}
		checkObjectStorage(this.queueArea, msgObj);
		// Under the writers' monitor, as in write.
		synchronized (queue) {
			int oldWriteIdx = (writeIdx);

			// A non-null slot at the write index means the queue is full.
			if (queue[oldWriteIdx] == null) {
				doWrite(msgObj, oldWriteIdx);
				return false;
			} else {
				// replace the most recently written object with this one
				oldWriteIdx--;
				if (oldWriteIdx < 0) {
					oldWriteIdx = queue.length - 1;
				}
				queue[oldWriteIdx] = msgObj;
				return true;
			}
		}
	}
	
	private void doWrite(Object msgObj, int oldWriteIdx) {
		// The slot only becomes non-null, and so visible to the reader, at the store below. The
		// post comes after the store, so a woken reader finds the object.
		writeIdx = (oldWriteIdx + 1) % this.queue.length;
		queue[oldWriteIdx] = msgObj;
		readNotifySemaphore.postSemaphore();		
	}
	
	/**
	 * write a message into the queue.  
	 * @return true the item was written into the queue and false otherwise 
	 */
	
	public boolean write(Object msgObj) {
	
		if (msgObj == null) {
			throw new IllegalArgumentException("object is null"); //$NON-NLS-1$
		}
		checkObjectStorage(this.queueArea, msgObj);
		
		// Writers hold the array's monitor, which the reader never takes, so two writers never
		// fill the same slot.
		synchronized (queue) {
			if (isFull()) {
				return false;
			}
		
			doWrite(msgObj, (writeIdx));
		}
		return true;
	}
	
	/**
	 * This method will perform the object storage check for the event object.
	 * There are several cases:<p>
	 * <ul>
	 * <li> If the targetArea is the HeapMemory area then we have to check if
	 * the current thread is a NoHeapRealtimeThread.</li>
	 * <li> If the trigger object is in a scoped memory area, then we have to
	 * ensure that the targetArea is scoped and that the targetArea is either
	 * the object's area or within the object's scope chain.</li>
	 * </ul><p>
	 * 
	 * @param targetArea represents the memory area that the
	 * trigger object is inserted into.
	 */
	static void checkObjectStorage(MemoryArea targetArea, Object triggerObj) {
		// 1. If the target area is heap then the current thread must be able to use heap memory
		if (targetArea == HeapMemory.instance()) {
			checkHeapAccess(Thread.currentThread());
		}
		
		// 2. If object is in a scoped memory and
		// the currentArea is not the targetArea AND 
		// (targetArea is not ScopedMemory OR the targetArea is not 
		// within the same scope stack) then throw an exception. 
		MemoryArea currentArea = MemoryArea.getMemoryArea(triggerObj);
		if (currentArea instanceof ScopedMemory) {
			ScopedMemory scope = (ScopedMemory) currentArea;
			// An object in a scope may only be stored into that same scope or one in its scoped
			// chain. Heap and immortal targets are always rejected.
			if (!(targetArea instanceof ScopedMemory) || ((targetArea != currentArea) && (!scope.inScopedChain(targetArea)))) {
				throw new MemoryScopeException("cannot insert object in memory area " + targetArea); //$NON-NLS-1$
			}
		}
	}


	/**
	 * This method will only check for a memory reference that is targeted for
	 * HeapMemory or for a ScopedMemory area.
	 * 
	 * @param targetArea the memory area that both schedulables must be able to access
	 */
	
	static void checkMemoryArea(Runnable triggerSchedulable, Runnable targetSchedulable, MemoryArea targetArea) {
		// check if the target area is heap memory
		if (targetArea == HeapMemory.instance()) {
			// check to see that the targetSchedulable can access heap memory
			checkHeapAccess(targetSchedulable);
			// If the trigger schedulable is a NoHeapRealtimeThread then we can't access heap memory
			checkHeapAccess(triggerSchedulable);
		} 
		// check if the target area is ScopedMemory
		else if (targetArea instanceof ScopedMemory) {
			checkScopeAccess(targetSchedulable);
			checkScopeAccess(triggerSchedulable);
		}
	}
	
	/** 
	 * Only RealtimeThreads and AsyncEventHandlers are allowed to access scoped memories.
	 * This method throws an exception for any other non-null schedulable.
	 * 
	 * @param schedulable is the schedulable that is associated with the scopedMemory
	 */
	private static void checkScopeAccess(Runnable schedulable) {
		if (schedulable == null) {
			return;
		} else if (schedulable instanceof RealtimeThread || schedulable instanceof AsyncEventHandler) {
			return;
		}
		throw new MemoryScopeException("only realtime schedulables can used scoped memory"); //$NON-NLS-1$
	}
	
	/**
	 * If the target schedulable is an instance of NoHeapRealtimeThread then we
	 * cannot use heap memory.
	 * 
	 * @param s the schedulable to check
	 */
	private static void checkHeapAccess(Runnable s) {
		if (s instanceof NoHeapRealtimeThread) {
			throw new MemoryScopeException("cannot use heap memory with NoHeapRealtimeThread");//$NON-NLS-1$
		}
	}	
}
