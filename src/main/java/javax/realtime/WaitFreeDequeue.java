package javax.realtime;

/**
 * A WaitFreeDequeue is a composite entity composed of a reader queue and a
 * writer queue, forming a duplex communication channel between a writer and
 * a reader. Blocking writes and non-blocking reads go through the
 * {@link WaitFreeReadQueue}; non-blocking writes, blocking reads and forced
 * writes go through the {@link WaitFreeWriteQueue}.
 */
public class WaitFreeDequeue {
	private WaitFreeReadQueue readQueue;
	private WaitFreeWriteQueue writeQueue;

	/**
	 * Creates a WaitFreeDequeue with maximum objects tied to a given area.
	 * 
	 * @param writer
	 *            The single writer to this queue.
	 * @param reader
	 *            The single reader to this queue.
	 * @param maximum
	 *            The maximum number of Objects that can be stored.
	 * @param memory
	 *            The memory area in which the object array of the queue will
	 *            be created.
	 */
	public WaitFreeDequeue(Runnable writer, Runnable reader, int maximum,
			MemoryArea memory) {
		// The two queues share no storage. Objects from blockingWrite come out only through
		// nonBlockingRead, and objects from nonBlockingWrite or force come out only through
		// blockingRead.
		readQueue = new WaitFreeReadQueue(writer, reader, maximum, memory);
		writeQueue = new WaitFreeWriteQueue(writer, reader, maximum, memory);
	}

	/**
	 * @see WaitFreeReadQueue#read
	 */
	public Object nonBlockingRead() {
		return readQueue.read();
	}

	/**
	 * @see WaitFreeReadQueue#write
	 */
	public void blockingWrite(Object object) throws InterruptedException {
		readQueue.write(object);
	}

	/**
	 * @see WaitFreeWriteQueue#write
	 */
	public boolean nonBlockingWrite(Object object) {
		return writeQueue.write(object);
	}

	/**
	 * @see WaitFreeWriteQueue#read
	 */
	public Object blockingRead() throws InterruptedException {
		return writeQueue.read();
	}

	/**
	 * @see WaitFreeWriteQueue#force
	 */
	public boolean force(Object object) {
		// force goes to the write queue, as nonBlockingWrite does.
		return writeQueue.force(object);
	}

}
