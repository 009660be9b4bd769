package com.ibm.realtime;

/**
 * Maps ranges of a device file, such as /dev/rmem, into the address space of the process. The
 * mapping itself is the operating system's, reached through the natives.
 */
public final class MemoryMapper {
	private static final MemoryMapper mapper = new MemoryMapper();

	private MemoryMapper() {
	}

	public static MemoryMapper instance() {
		return mapper;
	}

	/**
	 * Maps size bytes of device, from offset physStart, shared with every other mapping of it.
	 * @return the address of the mapping
	 * @throws IllegalArgumentException if the device cannot be opened or mapped
	 */
	public native long map(String device, long physStart, long size);

	/**
	 * Removes the mapping that map returned at address.
	 */
	public native void unmap(long address);
}
