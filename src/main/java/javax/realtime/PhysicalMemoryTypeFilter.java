package javax.realtime;

/**
 * Describes one type of physical memory to the PhysicalMemoryManager: where ranges of it lie, how
 * they are made usable, and the events of removable memory. Users implement it and register it
 * with PhysicalMemoryManager.registerFilter.
 */
public interface PhysicalMemoryTypeFilter {
	/** @return true if the whole range is memory of this type */
	public boolean contains(long base, long size);

	/** @return the physical address of a free range of size bytes at or above base, or -1 */
	public long find(long base, long size);

	/** @return the virtual address of a range of size bytes at or above base, or -1 */
	public long vFind(long base, long size);

	public int getVMAttributes();

	public int getVMFlags();

	/** Makes the range usable, mapped at the virtual address vBase. */
	public void initialize(long base, long vBase, long size);

	/** @return true if all of the range is present now */
	public boolean isPresent(long base, long size);

	/** @return true if memory of this type can be removed and inserted while the program runs */
	public boolean isRemovable();

	public void onInsertion(long base, long size, AsyncEvent event);

	public void onInsertion(long base, long size, AsyncEventHandler handler);

	public void onRemoval(long base, long size, AsyncEvent event);

	public void onRemoval(long base, long size, AsyncEventHandler handler);

	/** @return true if the event was registered for insertions into the range */
	public boolean unregisterInsertionEvent(long base, long size, AsyncEvent event);

	/** @return true if the event was registered for removals from the range */
	public boolean unregisterRemovalEvent(long base, long size, AsyncEvent event);
}
