package javax.realtime;

/**
 * A window onto a range of physical memory, reached through a virtual mapping. Every accessor
 * turns its byte offset into an absolute address through checkOffset, so no access can run past
 * physicalSize or past the part that is currently mapped.
 */
public class RawMemoryAccess {
private static final int LENGTH_OF_BYTE= 1;
private static final int LENGTH_OF_SHORT= 2;
private static final int LENGTH_OF_INT= 4;
private static final int LENGTH_OF_LONG= 8;

/**
 * Sentinel for "no address". mappedBase holds it while nothing is mapped, and physicalBase holds
 * it until a physical address is known.
 */
private static final long NOT_MAPPED = -1;
private long physicalBase;
private final long physicalSize;
/**
 * Starting as NOT_MAPPED makes the first map() call actually create the mapping instead of
 * returning early.
 */
private long mappedBase = NOT_MAPPED;
/**
 * Can be smaller than physicalSize after map(offset, bytesToGet), and checkOffset limits accesses
 * to this size.
 */
private long mappedSize;
/* Type used to map memory */
private final Object type;

/**
 * Create a RawMemoryAccess instance of the specified type and size.
 * This causes a reservation of the specified amount of physical memory
 * without reference to the specified type.  The physical memory chosen is
 * platform dependent.
 *
 * @param type The type used for mapping the memory.
 *
 * @param byteCount The size of mapped physical memory.
 *
 * @throws SizeOutOfBoundsException Thrown if byteCount is negative or if
 * there is no suitable physical address range.
 */
public RawMemoryAccess(Object type, long byteCount) {
	// The size is checked before the security check, so a negative size fails with
	// SizeOutOfBoundsException whatever the caller's privilege.
	if (byteCount < 0) {
		throw new SizeOutOfBoundsException("Negative size");
	}
	
	RealtimeSecurity sm = RealtimeSystem.getSecurityManager();
	if (null != sm) sm.checkAccessPhysical();
	
	this.type = type;
	physicalSize = byteCount;
	// map() runs while physicalBase is still NOT_MAPPED. The physical address is only read back
	// from the mapped range afterwards.
	physicalBase = NOT_MAPPED;
	map();  // allocate the memory which will be used to map physical memory
	// Must follow map(), because it is derived from mappedBase and mappedSize, which map() has
	// just set.
	physicalBase = PhysicalMemoryManager.findPhysical(mappedBase, mappedSize);
}

/**
 * Create an RawMemoryAccess instance of the specified type starting at the
 * specified physical address and extending for the specified number
 * of bytes.
 *
 * @param type The type used for mapping the memory.
 *
 * @param physicalAddress The starting address of the physical memory.
 *
 * @param byteCount The size of mapped physical memory.
 *
 * @throws SizeOutOfBoundsException Thrown if byteCount is negative or if
 * there is no suitable physical address range.
 *
 * @throws OffsetOutOfBoundsException if physicalAddress is negative.
 */ 
public RawMemoryAccess(Object type, long physicalAddress, long byteCount) {
	if (byteCount < 0) {
		throw new SizeOutOfBoundsException("Negative size");
	}
	RealtimeSecurity sm = RealtimeSystem.getSecurityManager();
	if (null != sm) sm.checkAccessPhysical();
	physicalSize = byteCount;
	this.type = type;
	// The negative-address check runs after the security check, so an unprivileged caller gets
	// SecurityException first.
	if (physicalAddress < 0) {
		throw new OffsetOutOfBoundsException();
	}
	physicalBase = physicalAddress;
	map();  // allocate the memory which will be used to map physical memory
}

/**
 * Get a byte from the memory at the specified byte offset.
 *
 * @param offset  position of the byte in memory.
 * @return value of the byte at the specified offset.
 *
 * @throws IndexOutOfBoundsException if index is not positive, or if
 *  index + 1 > length of this RawMemoryAccess.
 * @throws SizeOutOfBoundsException the logic that maps the physical memory
 *  did not map enough to retrieve this value.
 */
public byte getByte(long offset) throws OffsetOutOfBoundsException {
	// checkOffset returns the absolute virtual address, already checked against the mapped range.
	return J9OSMemory.getByteAtomic(checkOffset(offset, LENGTH_OF_BYTE));
}

/**
 * Set a byte into the memory at the specified byte offset.
 *
 * @param offset  position to place the byte in the memory.
 * @param value  value of the byte to set at the specified offset.
 *
 * @throws IndexOutOfBoundsException if index is not positive, or if
 *  index + 1 > length of this RawMemoryAccess.
 * @throws SizeOutOfBoundsException the logic that maps the physical memory
 *  did not map enough to set this value.
 */
public void setByte(long offset, byte value) throws OffsetOutOfBoundsException {
	J9OSMemory.setByteAtomic(checkOffset(offset, LENGTH_OF_BYTE), value);
}

/**
 * Copy bytes from the memory, starting at the specified offset, to the specified
 * byte array, array.
 *
 * @param offset The offset at which to begin reading memory
 * @param array The byte array to which array items will be copied.
 * @param start the starting index from which to copy bytes.
 * @param count the number of items to copy.
 *
 * @throws IndexOutOfBoundsException if start is not positive, or if
 *  start + count > length of this RawMemoryAccess.
 * @throws SizeOutOfBoundsException the logic that maps the physical memory
 *  did not map enough to retrieve these values.
 */
public void getBytes(long offset, byte[] array, int start, int count)
	throws OffsetOutOfBoundsException {
	// The whole range is checked once before copying, so a request that overruns memory copies
	// nothing. For example, offset 4 with count 3 needs 4 + 3 <= mappedSize. Each element is then
	// checked again by getByte. An array index outside the array stops the loop part way, with
	// earlier elements already copied.
	checkOffset(offset, count * LENGTH_OF_BYTE);
	for (int i= 0; i < count; i++) {
		array[i +start]= getByte(offset);
		offset += LENGTH_OF_BYTE;
	}
}

/**
 * Copy bytes to the memory, from a specified byte array, starting
 * at the specified byte offset.
 *
 * @param offset The offset at which to begin writing memory
 * @param array The byte array from which array items will be copied.
 * @param start the starting index from which to copy bytes.
 * @param count the number of items to copy.
 *
 * @throws IndexOutOfBoundsException if start is not positive, or if
 *  start + count > length of this RawMemoryAccess.
 * @throws SizeOutOfBoundsException the logic that maps the physical memory
 *  did not map enough to set these values.
 */
public void setBytes(long offset, byte[] array, int start, int count)
	throws OffsetOutOfBoundsException {
	// Range checked up front as in getBytes. An array index fault after some iterations leaves the
	// earlier bytes already written to memory.
	checkOffset(offset, count * LENGTH_OF_BYTE);
	for (int i= 0; i < count; i++) {
		setByte(offset, array[i +start]);
		offset += LENGTH_OF_BYTE;
	}
}

/**
 * Get a short from the memory at the specified byte offset.
 *
 * @param offset  position of the short in memory.
 * @return value of the short at the specified offset.
 *
 * @throws IndexOutOfBoundsException if index is not positive, or if
 *  index + 1 > length of this RawMemoryAccess.
 * @throws SizeOutOfBoundsException the logic that maps the physical memory
 *  did not map enough to retrieve this short.
 */
public short getShort(long offset) throws OffsetOutOfBoundsException {
	return J9OSMemory.getShortAtomic(checkOffset(offset, LENGTH_OF_SHORT));
}

/**
 * Set a short into the memory at the specified byte offset.
 *
 * @param offset  position to place the short in the memory.
 * @param value  value of the short to set at the specified offset.
 *
 * @throws IndexOutOfBoundsException if index is not positive, or if
 *  index + 1 > length of this RawMemoryAccess.
 * @throws SizeOutOfBoundsException the logic that maps the physical memory
 *  did not map enough to set this value.
 */
public void setShort(long offset, short value) throws OffsetOutOfBoundsException {
	J9OSMemory.setShortAtomic(checkOffset(offset, LENGTH_OF_SHORT), value);
}

/**
 * Copy shorts from the memory, starting at the specified offset, to the specified
 * short array, array.
 *
 * @param offset The offset at which to begin reading memory
 * @param array The short array to which array items will be copied.
 * @param start the starting index from which to copy shorts.
 * @param count the number of items to copy.
 *
 * @throws IndexOutOfBoundsException if start is not positive, or if
 *  start + count > length of this RawMemoryAccess.
 * @throws SizeOutOfBoundsException the logic that maps the physical memory
 *  did not map enough to retrieve these values.
 */
public void getShorts(long offset, short[] array, int start, int count)
	throws OffsetOutOfBoundsException {
	// Byte length is count * 2. For example, offset 6 and count 3 need 6 + 6 = 12 <= mappedSize.
	checkOffset(offset, count * LENGTH_OF_SHORT);
	for (int i= 0; i < count; i++) {
		array[i +start]= getShort(offset);
		offset += LENGTH_OF_SHORT;
	}
}

/**
 * Copy shorts to the memory, from a specified short array, starting
 * at the specified byte offset.
 *
 * @param offset The offset at which to begin writing memory
 * @param array The short array from which array items will be copied.
 * @param start the starting index from which to copy shorts.
 * @param count the number of items to copy.
 *
 * @throws IndexOutOfBoundsException if start is not positive, or if
 *  start + count > length of this RawMemoryAccess.
 * @throws SizeOutOfBoundsException the logic that maps the physical memory
 *  did not map enough to set these values.
 */
public void setShorts(long offset, short[] array, int start, int count)
	throws OffsetOutOfBoundsException {
	// The whole span of count * 2 bytes is checked before any short is written.
	checkOffset(offset, count * LENGTH_OF_SHORT);
	for (int i= 0; i < count; i++) {
		setShort(offset, array[i +start]);
		offset += LENGTH_OF_SHORT;
	}
}

/**
 * Get an int from the memory at the specified byte offset.
 *
 * @param offset  position of the int in memory.
 * @return value of the int at the specified offset.
 *
 * @throws IndexOutOfBoundsException if index is not positive, or if
 *  index + 1 > length of this RawMemoryAccess.
 * @throws SizeOutOfBoundsException the logic that maps the physical memory
 *  did not map enough to retrieve this value.
 */
public int getInt(long offset) throws OffsetOutOfBoundsException {
	return J9OSMemory.getIntAtomic(checkOffset(offset, LENGTH_OF_INT));
}

/**
 * Set an int into the memory at the specified byte offset.
 *
 * @param offset  position to place the int in the memory.
 * @param value  value of the int to set at the specified offset.
 *
 * @throws IndexOutOfBoundsException if index is not positive, or if
 *  index + 1 > length of this RawMemoryAccess.
 * @throws SizeOutOfBoundsException the logic that maps the physical memory
 *  did not map enough to set this value.
 */
public void setInt(long offset, int value) throws OffsetOutOfBoundsException {
	J9OSMemory.setIntAtomic(checkOffset(offset, LENGTH_OF_INT), value);
}

/**
 * Copy ints from the memory, starting at the specified offset, to the specified
 * int array, array.
 *
 * @param offset The offset at which to begin reading memory
 * @param array The int array to which array items will be copied.
 * @param start the starting index from which to copy ints.
 * @param count the number of items to copy.
 *
 * @throws IndexOutOfBoundsException if start is not positive, or if
 *  start + count > length of this RawMemoryAccess.
 * @throws SizeOutOfBoundsException the logic that maps the physical memory
 *  did not map enough to retrieve these values.
 */
public void getInts(long offset, int[] array, int start, int count)
	throws OffsetOutOfBoundsException {
	// Byte length is count * 4. For example, offset 8 and count 2 need 8 + 8 = 16 <= mappedSize.
	checkOffset(offset, count * LENGTH_OF_INT);
	for (int i= 0; i < count; i++) {
		array[i +start]= getInt(offset);
		offset += LENGTH_OF_INT;
	}
}

/**
 * Copy ints to the memory, from a specified int array, starting
 * at the specified byte offset.
 *
 * @param offset The offset at which to begin writing memory
 * @param array The int array from which array items will be copied.
 * @param start the starting index from which to copy ints.
 * @param count the number of items to copy.
 *
 * @throws IndexOutOfBoundsException if start is not positive, or if
 *  start + count > length of this RawMemoryAccess.
 * @throws SizeOutOfBoundsException the logic that maps the physical memory
 *  did not map enough to set these values.
 */
public void setInts(long offset, int[] array, int start, int count)
	throws OffsetOutOfBoundsException {
	// The whole span of count * 4 bytes is checked before any int is written.
	checkOffset(offset, count * LENGTH_OF_INT);
	for (int i= 0; i < count; i++) {
		setInt(offset, array[i +start]);
		offset += LENGTH_OF_INT;
	}
}

/**
 * Get a long from the memory at the specified byte offset.
 *
 * @param offset  position of the long in memory.
 * @return value of the long at the specified offset.
 *
 * @throws IndexOutOfBoundsException if index is not positive, or if
 *  index + 1 > length of this RawMemoryAccess.
 * @throws SizeOutOfBoundsException the logic that maps the physical memory
 *  did not map enough to retrieve this value.
 */
public long getLong(long offset) throws OffsetOutOfBoundsException {
	return J9OSMemory.getLong(checkOffset(offset, LENGTH_OF_LONG));
}

/**
 * Set a long into the memory at the specified byte offset.
 *
 * @param offset  position to place the long in the memory.
 * @param value  value of the long to set at the specified offset.
 *
 * @throws IndexOutOfBoundsException if index is not positive, or if
 *  index + 1 > length of this RawMemoryAccess.
 * @throws SizeOutOfBoundsException the logic that maps the physical memory
 *  did not map enough to set this value.
 */
public void setLong(long offset, long value) throws OffsetOutOfBoundsException {
	J9OSMemory.setLong(checkOffset(offset, LENGTH_OF_LONG), value);
}

/**
 * Copy longs from the memory, starting at the specified offset, to the specified
 * long array, array.
 *
 * @param offset The offset at which to begin reading memory
 * @param array The long array to which array items will be copied.
 * @param start the starting index from which to copy longs.
 * @param count the number of items to copy.
 *
 * @throws IndexOutOfBoundsException if start is not positive, or if
 *  start + count > length of this RawMemoryAccess.
 * @throws SizeOutOfBoundsException the logic that maps the physical memory
 *  did not map enough to retrieve these values.
 */
public void getLongs(long offset, long[] array, int start, int count)
	throws OffsetOutOfBoundsException {
	// Byte length is count * 8. For example, offset 0 and count 3 need 24 <= mappedSize.
	checkOffset(offset, count * LENGTH_OF_LONG);
	for (int i= 0; i < count; i++) {
		array[i +start]= getLong(offset);
		offset += LENGTH_OF_LONG;
	}
}

/**
 * Copy longs to the memory, from a specified long array, starting
 * at the specified byte offset.
 *
 * @param offset The offset at which to begin writing memory
 * @param array The long array from which array items will be copied.
 * @param start the starting index from which to copy longs.
 * @param count the number of items to copy.
 *
 * @throws IndexOutOfBoundsException if start is not positive, or if
 *  start + count > length of this RawMemoryAccess.
 * @throws SizeOutOfBoundsException the logic that maps the physical memory
 *  did not map enough to set these values.
 */
public void setLongs(long offset, long[] array, int start, int count)
	throws OffsetOutOfBoundsException {
	// The whole span of count * 8 bytes is checked before any long is written.
	checkOffset(offset, count * LENGTH_OF_LONG);
	for (int i= 0; i < count; i++) {
		setLong(offset, array[i +start]);
		offset += LENGTH_OF_LONG;
	}
}

/**
 * Maps physical memory into the OS virtual address space using the type
 * specified in the constructor.
 *
 * @return the virtual address mapped.
 */
public long map() {
	// Returns any existing mapping unchanged, including a smaller one made by map(offset,
	// bytesToGet). Call unmap() first to get a fresh full-size mapping.
	if (mappedBase != NOT_MAPPED) {
		return mappedBase;
	}
	// Always maps from physicalBase for the full physicalSize.
	mappedBase= PhysicalMemoryManager.map(type, physicalBase, physicalSize);
	mappedSize= physicalSize;
	return mappedBase;
}


/**
 * Maps physical memory into the OS virtual address space using the type
 * specified in the constructor.
 *
 * @param offset offset from begginning of physical memory
 * @return the virtual address mapped.
 */
public long map(long offset) {
	// Maps physicalSize bytes, the whole reserved size.
	return map(offset, physicalSize);
}

/**
 * Maps physical memory into the OS virtual address space using the type
 * specified in the constructor.
 *
 * @param offset offset from begginning of physical memory
 * @param bytesToGet number of bytes to map
 * @return the virtual address mapped.
 */
public long map(long offset, long bytesToGet) {
	// The rejected value becomes the exception message.
	if (offset < 0) {
		throw new IllegalArgumentException(offset + "");
	}
	if (bytesToGet <= 0) {
		throw new IllegalArgumentException(bytesToGet + "");
	}
	// Releases any existing mapping first, so this object holds at most one mapping at a time.
	unmap();
	mappedBase= PhysicalMemoryManager.map(type, physicalBase + offset, bytesToGet);
	// Later accesses are limited to bytesToGet bytes by checkOffset.
	mappedSize= bytesToGet;
	return mappedBase;
}

/**
 * Unmaps physical memory from the virtual memory space.
 */
public void unmap() {
	// Does nothing when nothing is mapped, so repeated calls, and finalize after an explicit
	// unmap, are harmless.
	if (mappedBase == NOT_MAPPED) {
		return;
	}
	PhysicalMemoryManager.unmap(mappedBase, mappedSize);
	// mappedSize is left as it was. It is never consulted while mappedBase is NOT_MAPPED, because
	// checkOffset rejects that state first.
	mappedBase= NOT_MAPPED;
}

/**
 * Accessor for the mapped base address in the virtual address space.
 *
 * @return the mapped starting address.
 * @throws IllegalStateException if nothing is mapped.
 */
public long getMappedAddress() {
	if (mappedBase == NOT_MAPPED)
		throw new IllegalStateException();
	return mappedBase;
}

/**
 * When the object is no longer in use, physical memory mapped is
 * unmapped from the virtual memory space.
 */
protected void finalize() throws Throwable {
	// Releases a mapping the user never unmapped once the object becomes unreachable.
	unmap();
	super.finalize();
}

/**
 * Convert the offset into an absolute address that can be used to dereference
 * the memory.
 * @param offset bytes from the beginging of the memory location
 * @param numberOfBytes the number of bytes to access.
 * @return the address to use for accessing.
 */
long checkOffset(long offset, long numberOfBytes)  {
	// mappedBase is read once, so the address returned is built from the same base that was
	// tested.
	long base= mappedBase;
	// Access while unmapped is reported as a size failure: nothing is mapped to hold the value.
	if (base == NOT_MAPPED) {
		throw new SizeOutOfBoundsException();
	}
	// Only the start offset is checked against physicalSize. With physicalSize 16, offset 16 fails
	// here.
	if (offset < 0 || offset >= physicalSize) {
		throw new OffsetOutOfBoundsException(offset + ":" + physicalSize);
	}
	// The end is checked against the mapped size. With mappedSize 16, getInt(12) passes because 12
	// + 4 = 16, while getInt(13) fails because 17 > 16.
	if (offset + numberOfBytes > mappedSize) {
		throw new SizeOutOfBoundsException(offset + "+" + numberOfBytes + ":" + mappedSize);
	}
	return base + offset;
}
}
