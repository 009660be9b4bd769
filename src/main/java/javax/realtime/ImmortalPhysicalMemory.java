package javax.realtime;

/**
 * Immortal memory placed in a range of physical memory. Nothing in this library creates one, so a
 * memory space handle never names an instance of it.
 */
class ImmortalPhysicalMemory extends MemoryArea {
	/**
	 * @return the immortal physical memory area of the memory space handle; none is known
	 */
	static MemoryArea lookup(long handle) {
		return null;
	}
}
