package javax.realtime;

/**
 * Adds float and double accessors to RawMemoryAccess. They follow the same offset and size rules,
 * since every access still goes through checkOffset.
 */
public class RawMemoryFloatAccess extends RawMemoryAccess {
/**
 * Byte widths used both for the range checks and for the offset step in the bulk copies.
 */
private static final int LENGTH_OF_FLOAT= 4;
private static final int LENGTH_OF_DOUBLE= 8;

/**
 * Create a RawMemoryFloatAccess instance of the specified type and size.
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
public RawMemoryFloatAccess(Object type, long byteCount) {
	// All size checks, security checks and mapping happen in the superclass constructor.
	super(type, byteCount);
}

/**
 * Create an RawMemoryFloatAccess instance of the specified type starting at the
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
public RawMemoryFloatAccess(Object type, long physicalAddress, long byteCount) {
	// The superclass rejects a negative size or a negative physical address, and maps the range.
	super(type, physicalAddress, byteCount);
}

/**
 * Get a float from the memory at the specified byte offset.
 *
 * @param offset  position of the float in memory.
 * @return value of the float at the specified offset.
 *
 * @throws IndexOutOfBoundsException if index is not positive, or if
 *  index + 1 > length of this RawMemoryFloatAccess.
 * @throws SizeOutOfBoundsException the logic that maps the physical memory
 *  did not map enough to retrieve this value.
 */
public float getFloat(long offset) throws OffsetOutOfBoundsException {
	// checkOffset is not overridden here, so this applies the same range rules as the integer
	// accessors.
	return J9OSMemory.getFloatAtomic(super.checkOffset(offset, LENGTH_OF_FLOAT));
}

/**
 * Set a float into the memory at the specified byte offset.
 *
 * @param offset  position to place the float in the memory.
 * @param value  value of the float to set at the specified offset.
 *
 * @throws IndexOutOfBoundsException if index is not positive, or if
 *  index + 1 > length of this RawMemoryFloatAccess.
 * @throws SizeOutOfBoundsException the logic that maps the physical memory
 *  did not map enough to set this value.
 */
public void setFloat(long offset, float value) throws OffsetOutOfBoundsException {
	// The value is written only after the four bytes are known to lie inside the mapped range.
	J9OSMemory.setFloatAtomic(super.checkOffset(offset, LENGTH_OF_FLOAT), value);
}

/**
 * Copy floats from the memory, starting at the specified offset, to the specified
 * float array, array.
 *
 * @param offset The offset at which to begin reading memory
 * @param array The float array to which array items will be copied.
 * @param start the starting index from which to copy floats.
 * @param count the number of items to copy.
 *
 * @throws IndexOutOfBoundsException if start is not positive, or if
 *  start + count > length of this RawMemoryFloatAccess.
 * @throws SizeOutOfBoundsException the logic that maps the physical memory
 *  did not map enough to retrieve these values.
 */
public void getFloats(long offset, float[] array, int start, int count)
	throws OffsetOutOfBoundsException {
	// The whole span of count * 4 bytes is checked once before copying. For example, offset 4 and
	// count 2 need 4 + 8 = 12 <= mappedSize. An array index fault stops the loop with earlier
	// floats already copied.
	super.checkOffset(offset, count * LENGTH_OF_FLOAT);
	for (int i= 0; i < count; i++) {
		array[i +start]= getFloat(offset);
		offset += LENGTH_OF_FLOAT;
	}
}

/**
 * Copy floats to the memory, from a specified float array, starting
 * at the specified byte offset.
 *
 * @param offset The offset at which to begin writing memory
 * @param array The float array from which array items will be copied.
 * @param start the starting index from which to copy floats.
 * @param count the number of items to copy.
 *
 * @throws IndexOutOfBoundsException if start is not positive, or if
 *  start + count > length of this RawMemoryFloatAccess.
 * @throws SizeOutOfBoundsException the logic that maps the physical memory
 *  did not map enough to set these values.
 */
public void setFloats(long offset, float[] array, int start, int count)
	throws OffsetOutOfBoundsException {
	// The whole span is checked before any float is written, so an overrun of memory writes
	// nothing.
	super.checkOffset(offset, count * LENGTH_OF_FLOAT);
	for (int i= 0; i < count; i++) {
		setFloat(offset, array[i +start]);
		offset += LENGTH_OF_FLOAT;
	}
}

/**
 * Get a double from the memory at the specified byte offset.
 *
 * @param offset  position of the double in memory.
 * @return value of the double at the specified offset.
 *
 * @throws IndexOutOfBoundsException if index is not positive, or if
 *  index + 1 > length of this RawMemoryFloatAccess.
 * @throws SizeOutOfBoundsException the logic that maps the physical memory
 *  did not map enough to retrieve this value.
 */
public double getDouble(long offset) throws OffsetOutOfBoundsException {
	// Needs 8 bytes. With mappedSize 16, offset 8 passes and offset 9 fails.
	return J9OSMemory.getDouble(super.checkOffset(offset, LENGTH_OF_DOUBLE));
}

/**
 * Set a double into the memory at the specified byte offset.
 *
 * @param offset  position to place the double in the memory.
 * @param value  value of the double to set at the specified offset.
 *
 * @throws IndexOutOfBoundsException if index is not positive, or if
 *  index + 1 > length of this RawMemoryFloatAccess.
 * @throws SizeOutOfBoundsException the logic that maps the physical memory
 *  did not map enough to set this value.
 */
public void setDouble(long offset, double value) throws OffsetOutOfBoundsException {
	// The double is written only if all 8 bytes lie inside the mapped range.
	J9OSMemory.setDouble(super.checkOffset(offset, LENGTH_OF_DOUBLE), value);
}

/**
 * Copy doubles from the memory, starting at the specified offset, to the specified
 * double array, array.
 *
 * @param offset The offset at which to begin reading memory
 * @param array The double array to which array items will be copied.
 * @param start the starting index from which to copy doubles.
 * @param count the number of items to copy.
 *
 * @throws IndexOutOfBoundsException if start is not positive, or if
 *  start + count > length of this RawMemoryFloatAccess.
 * @throws SizeOutOfBoundsException the logic that maps the physical memory
 *  did not map enough to retrieve these values.
 */
public void getDoubles(long offset, double[] array, int start, int count)
	throws OffsetOutOfBoundsException {
	// Byte length is count * 8. For example, offset 8 and count 2 need 8 + 16 = 24 <= mappedSize.
	super.checkOffset(offset, count * LENGTH_OF_DOUBLE);
	for (int i= 0; i < count; i++) {
		array[i +start]= getDouble(offset);
		offset += LENGTH_OF_DOUBLE;
	}
}

/**
 * Copy doubles to the memory, from a specified double array, starting
 * at the specified byte offset.
 *
 * @param offset The offset at which to begin writing memory
 * @param array The double array from which array items will be copied.
 * @param start the starting index from which to copy doubles.
 * @param count the number of items to copy.
 *
 * @throws IndexOutOfBoundsException if start is not positive, or if
 *  start + count > length of this RawMemoryFloatAccess.
 * @throws SizeOutOfBoundsException the logic that maps the physical memory
 *  did not map enough to set these values.
 */
public void setDoubles(long offset, double[] array, int start, int count)
	throws OffsetOutOfBoundsException {
	// The whole span of count * 8 bytes is checked before any double is written.
	super.checkOffset(offset, count * LENGTH_OF_DOUBLE);
	for (int i= 0; i < count; i++) {
		setDouble(offset, array[i +start]);
		offset += LENGTH_OF_DOUBLE;
	}
}
}
