package javax.realtime;

/*
 * The VM's own class
 *
 * Loads and stores of one value at an absolute address; the address comes checked from
 * RawMemoryAccess.checkOffset.
 */
final class J9OSMemory {
	static native byte getByteAtomic(long address);
	static native void setByteAtomic(long address, byte value);
	static native short getShortAtomic(long address);
	static native void setShortAtomic(long address, short value);
	static native int getIntAtomic(long address);
	static native void setIntAtomic(long address, int value);
	static native long getLong(long address);
	static native void setLong(long address, long value);
	static native float getFloatAtomic(long address);
	static native void setFloatAtomic(long address, float value);
	static native double getDouble(long address);
	static native void setDouble(long address, double value);
}
