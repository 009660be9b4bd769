package javax.realtime;

/**
 * A WaitFreeReadQueue is a bounded FIFO queue with a single reader. Reading
 * never blocks; writers block while the queue is full. If the queue is set
 * to notify, a reader can wait for data to become available.
 */
public class WaitFreeReadQueue {

	/**
	 * The storage for the object references.
	 */
	private Object[] queue;

	/**
	 * Index of the next slot to write. Updated under synchronized(this).
	 */
	private volatile int writeIdx;

	/**
	 * Index of the next slot to read.
	 */
	private volatile int readIdx;

	/**
	 * The memory area in which the queue is allocated.
	 */
	MemoryArea queueArea;

	/**
	 * Is true if this queue is set to notify on data ready.
	 */
	private boolean isNotify = false;

	/**
	 * This semaphore is to allow the reader to notify the writer when it
	 * removes an object from the queue.
	 */
	private J9Semaphore writerNotifierSemaphore;

	/**
	 * This semaphore is to allow a reader to wait data ready. Its use is
	 * defined by this.isNotify
	 */
	private J9Semaphore readerNotifierSemaphore;

	/**
	 * Initializes the data structures to store a maximum number of references
	 * to Objects in a queue. The queue is allocated in ImmortalMemory.
	 * 
	 * @param maximum
	 *            The maximum number of Objects that can be stored. It must be
	 *            greater than zero.
	 * @param notify
	 *            Is true is a reader can wait on data ready.
	 */
	public WaitFreeReadQueue(int maximum, boolean notify) {
		initQueue(maximum, ImmortalMemory.instance(), notify);
	}

	/**
	 * Initializes the data structures to store a maximum number of references
	 * to Objects in a queue. The queue is allocated in a given area.
	 * 
	 * @param maximum
	 *            The maximum number of Objects that can be stored. It must be
	 *            greater than zero.
	 * @param memory
	 *            The memory area in which the queue is allocated
	 * @param notify
	 *            Is true is a reader can wait on data ready.
	 */
	public WaitFreeReadQueue(int maximum, MemoryArea memory, boolean notify) {
		if (memory == null) {
			throw new IllegalArgumentException("memory is null");
		}
		initQueue(maximum, memory, notify);
	}

	/**
	 * Creates a WaitFreeReadQueue with maximum objects tied to a given area.
	 * 
	 * @param writer
	 *            The single writer to this queue.
	 * @param reader
	 *            The single reader to this queue.
	 * @param maximum
	 *            The maximum number of Objects that can be stored.
	 * @param memory
	 *            The memory area in which the queue is allocated
	 */
	public WaitFreeReadQueue(Runnable writer, Runnable reader, int maximum,
			MemoryArea memory) {
		this(writer, reader, maximum, memory, false);
	}

	/**
	 * Creates a WaitFreeReadQueue with maximum objects tied to a given area.
	 * 
	 * @param writer
	 *            The single writer to this queue.
	 * @param reader
	 *            The single reader to this queue.
	 * @param maximum
	 *            The maximum number of Objects that can be stored.
	 * @param memory
	 *            The memory area in which the queue is allocated
	 * @param notify
	 *            Is true is a reader can wait on data ready.
	 */
	public WaitFreeReadQueue(Runnable writer, Runnable reader, int maximum,
			MemoryArea memory, boolean notify) {
		WaitFreeWriteQueue.checkRunnable(reader);
		WaitFreeWriteQueue.checkRunnable(writer);
		if (memory == null) {
			// With no area given, the storage area is derived from writer and reader. With an
			// explicit area, the area is checked only after the array has been allocated in it.
			initQueue(maximum, WaitFreeWriteQueue.getJointArea(writer, reader,
					memory), notify);
		} else {
			initQueue(maximum, memory, notify);
			WaitFreeWriteQueue.checkMemoryArea(writer, reader, memory);
		}
	}

	/**
	 * Initializes a queue and sets the configuration of this queue. This is
	 * where the queue actually gets allocated.
	 */
	private void initQueue(int maximum, MemoryArea storage, boolean notify) {
		// A zero maximum would also make the index arithmetic divide by zero.
		if (maximum <= 0) {
			throw new IllegalArgumentException(
					"maximum is not greater than zero");
		}

		try {
			queue = (Object[]) storage.newArray(Object.class, maximum);
			queueArea = storage;
		} catch (IllegalThreadStateException ise) {
			// An area the current thread cannot allocate in is reported as
			// InaccessibleAreaException.
			throw (InaccessibleAreaException) new InaccessibleAreaException()
					.initCause(ise);
		}

		// No permits initially.
		writerNotifierSemaphore = new J9Semaphore(0);
		if (notify) {
			readerNotifierSemaphore = new J9Semaphore(0);
		}
		isNotify = notify;
	}

	/**
	 * Empties this queue setting all references to null. Side Effects:
	 * posts one permit per slot to waiting writers.
	 */
	public void clear() {
		for (int i = queue.length - 1; i >= 0; i--) {
			queue[i] = null;
		}

		writeIdx = 0;
		readIdx = 0;

		// Notify the writers for the space that is available.
		for (int i = queue.length - 1; i >= 0; i--) {
			// One permit is posted per slot whatever the earlier state, so the count can exceed
			// the free slots. Writers recheck isFull after waking, so extra permits only cause
			// retries.
			writerNotifierSemaphore.postSemaphore();
		}
	}

	/**
	 * Checks if the queue is empty.
	 * 
	 * @return True is there are no Objects stored in this queue.
	 */
	public boolean isEmpty() {
		// Because write rejects null, a slot is null only when it is free. That lets the slot at
		// readIdx decide emptiness, and the slot at writeIdx decide fullness.
		return queue[readIdx] == null;
	}

	/**
	 * Checks if the queue is full.
	 * 
	 * @return True if there is no more space in the queue.
	 */
	public boolean isFull() {
		return queue[writeIdx] != null;
	}

	/**
	 * This method removes the first element from the queue (FIFO ordering).
	 * Reading does not lock the queue and does not block until an element is
	 * made available. After a successful read, a waiting writer is notified
	 * that it may try to write.
	 * 
	 * @return The first Object in the queue, or null if there are no Objects
	 *         stored in the queue.
	 */
	public Object read() {
		Object object = null;
		int i = readIdx;
		if (!isEmpty()) {
			object = queue[i];
			// The slot is cleared before readIdx moves and before the writer is posted, so a woken
			// writer finds it free.
			queue[i] = null;
			readIdx = (i + 1) % queue.length;
			writerNotifierSemaphore.postSemaphore();
		}

		return object;
	}

	/**
	 * Returns the number of elements in the queue.
	 * 
	 * @return The size of the queue.
	 */
	public int size() {
		// For example, with length 4, writeIdx 1 and readIdx 3, the result is -2 + 4 = 2. Equal
		// indices mean either full or empty, and the slot at writeIdx decides which.
		int result = writeIdx - readIdx;
		if (result == 0) {
			if (isFull()) {
				result = queue.length;
			} else {
				result = 0;
			}
		} else if (result < 0) {
			result = queue.length + result;
		}
		return result;
	}

	/**
	 * This method blocks until there is something in the queue.
	 * 
	 * @exception UnsupportedOperationException
	 *                If this queue was not set to notify
	 */
	public void waitForData() throws InterruptedException {
		if (!isNotify) {
			throw new UnsupportedOperationException(
					"Notification is not enabled");
		}

		// Wait for writer posts until the queue is not empty.
		while (isEmpty()) {
			// Permits may be stale, so emptiness is rechecked after every wake-up.
			readerNotifierSemaphore.waitSemaphore();
		}
	}

	/**
	 * The method writes an Object onto the tail of the queue (FIFO ordering).
	 * If the queue is full, this method blocks until a reader removes an
	 * element.
	 * 
	 * @param object
	 *            The object to be appended to the tail of the queue.
	 */
	public void write(Object object) throws InterruptedException {
		if (object == null) {
			throw new IllegalArgumentException("object is null");
		}
		// Check that the object may be stored from the queue's area.
		WaitFreeWriteQueue.checkObjectStorage(queueArea, object);
		while (true) {
			// Only writers lock, which serialises concurrent writers; the reader takes no lock.
			synchronized (this) {
				if (!isFull()) {
					int i = writeIdx;
					// writeIdx advances before the object is stored. The reader tests the slot,
					// not the index, so it cannot see the slot until the store is done.
					writeIdx = (writeIdx + 1) % queue.length;
					queue[i] = object;
					if (isNotify) {
						readerNotifierSemaphore.postSemaphore();
					}
					return;
				}
			}
			// The writer waits outside the monitor, so other writers are not held up while this
			// one sleeps.
			writerNotifierSemaphore.waitSemaphore();
		}
	}
}
