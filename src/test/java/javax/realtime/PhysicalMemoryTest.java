/*
 * Tests raw and scoped access to physical memory by registering a fake device with
 * PhysicalMemoryManager. FileDevice backs a few pages with a temporary file, maps it into the
 * process, and answers the filter queries for the physical range it claims at base. Each test
 * registers a filter under a name, builds an accessor for that name and range, and checks writes
 * by reading the file back. It removes the filter in finally so later tests can reuse the name.
 * The manager test checks duplicate names, the removable and removed queries, and that handlers go
 * only to a removable filter.
 */
package javax.realtime;

import static javax.realtime.PhysicalMemoryManager.*;
import static org.junit.jupiter.api.Assertions.*;

import com.ibm.realtime.MemoryMapper;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class PhysicalMemoryTest {
	/**
	 * Four 4096-byte pages, so the second page starts at offset 4096; the map window test relies
	 * on that.
	 */
	static final long SIZE = 4 * 4096;

	/** Stands for a device: a temporary file of a few pages, found at physical address base. */
	static class FileDevice implements PhysicalMemoryTypeFilter {
		final Path file;
		/**
		 * base is the physical address the device claims; address is the virtual address at which
		 * the file's pages were mapped.
		 */
		final long base, address;
		final boolean removable;
		/**
		 * Not final, so a test can clear it to make isPresent report the device as gone.
		 */
		boolean present = true;
		/**
		 * Collects only handler registrations; the AsyncEvent overloads ignore their event.
		 */
		final List<AsyncEventHandler> handlers = new ArrayList<>();

		FileDevice(long base, boolean removable) throws Exception {
			file = Files.createTempFile("device", null);
			file.toFile().deleteOnExit();
			// A new byte array is all zeros, so every byte the accessors have not written reads
			// back as zero, which the array checks rely on.
			Files.write(file, new byte[(int) SIZE]);
			// Maps the whole file from offset 0; vFind searches within the returned address range.
			address = MemoryMapper.instance().map(file.toString(), 0, SIZE);
			this.base = base;
			this.removable = removable;
		}

		/** The range of size bytes at or above from inside [origin, origin + SIZE), or -1. */
		private static long at(long origin, long from, long size) {
			// Example: origin 0x100000, from 0x100100, size 16 gives start 0x100100, and 0x100110
			// <= 0x104000, so start is returned. A from below origin is clamped up to origin, and
			// a range running past the last page gives -1.
			long start = Math.max(origin, from);
			return start + size <= origin + SIZE ? start : -1;
		}

		ByteBuffer bytes() throws Exception {
			// Native order, so multi-byte reads compare against the values the test expects the
			// accessors to have stored.
			return ByteBuffer.wrap(Files.readAllBytes(file)).order(ByteOrder.nativeOrder());
		}

		/**
		 * True only when the whole range [b, b + size) lies inside [base, base + SIZE).
		 */
		public boolean contains(long b, long size) { return b >= base && b + size <= base + SIZE; }
		public long find(long b, long size) { return at(base, b, size); }
		public long vFind(long b, long size) { return at(address, b, size); }
		public int getVMAttributes() { return 0; }
		public int getVMFlags() { return 0; }
		public void initialize(long b, long vBase, long size) { }
		public boolean isPresent(long b, long size) { return present; }
		public boolean isRemovable() { return removable; }
		public void onInsertion(long b, long size, AsyncEvent e) { }
		public void onInsertion(long b, long size, AsyncEventHandler h) { handlers.add(h); }
		public void onRemoval(long b, long size, AsyncEvent e) { }
		public void onRemoval(long b, long size, AsyncEventHandler h) { handlers.add(h); }
		public boolean unregisterInsertionEvent(long b, long size, AsyncEvent e) { return false; }
		public boolean unregisterRemovalEvent(long b, long size, AsyncEvent e) { return false; }
	}

	@Test
	void rawMemoryReadsBackWhatItWroteIntoTheDevice() throws Exception {
		FileDevice device = new FileDevice(0x100000, false);
		registerFilter("raw", device);
		try {
			RawMemoryAccess raw = new RawMemoryAccess("raw", device.base, SIZE);
			raw.setByte(1, (byte) -5);
			raw.setShort(2, (short) 0x1234);
			raw.setInt(4, 0x01020304);
			raw.setLong(8, -2L);
			assertEquals(-5, raw.getByte(1));
			assertEquals(0x1234, raw.getShort(2));
			assertEquals(0x01020304, raw.getInt(4));
			assertEquals(-2L, raw.getLong(8));
			byte[] b = new byte[4];
			short[] s = new short[4];
			int[] i = new int[4];
			long[] l = new long[4];
			// Copies source elements 1 and 2, the values 2 and 3, to the offset. Reading them back
			// into indices 2 and 3 of a zeroed array gives {0, 0, 2, 3}.
			raw.setBytes(16, new byte[] {1, 2, 3, 4}, 1, 2);
			raw.setShorts(32, new short[] {1, 2, 3, 4}, 1, 2);
			raw.setInts(48, new int[] {1, 2, 3, 4}, 1, 2);
			raw.setLongs(64, new long[] {1, 2, 3, 4}, 1, 2);
			raw.getBytes(16, b, 2, 2);
			raw.getShorts(32, s, 2, 2);
			raw.getInts(48, i, 2, 2);
			raw.getLongs(64, l, 2, 2);
			assertArrayEquals(new byte[] {0, 0, 2, 3}, b);
			assertArrayEquals(new short[] {0, 0, 2, 3}, s);
			assertArrayEquals(new int[] {0, 0, 2, 3}, i);
			assertArrayEquals(new long[] {0, 0, 2, 3}, l);
			ByteBuffer file = device.bytes();
			assertEquals(0x1234, file.getShort(2));
			assertEquals(0x01020304, file.getInt(4));
			assertEquals(-2L, file.getLong(8));
			// The ints start at byte 48 and are 4 bytes wide, so the second copied int, 3, sits at
			// byte 52.
			assertEquals(3, file.getInt(52));
			// Offset SIZE is one past the last byte, so a read there is out of bounds.
			assertThrows(OffsetOutOfBoundsException.class, () -> raw.getInt(SIZE));
			raw.map(4096, 4096);  // a window on the second page
			// After map(4096, 4096), offset 0 of the accessor is byte 4096 of the file.
			raw.setInt(0, 7);
			assertEquals(7, device.bytes().getInt(4096));
			raw.unmap();
		} finally {
			removeFilter("raw");
		}
		// No filter was ever registered as "none", so construction fails.
		assertThrows(UnsupportedPhysicalMemoryException.class, () -> new RawMemoryAccess("none", device.base, SIZE));
	}

	@Test
	void rawFloatMemoryReadsBackFloatsAndDoubles() throws Exception {
		FileDevice device = new FileDevice(0x200000, false);
		registerFilter("float", device);
		try {
			RawMemoryFloatAccess raw = new RawMemoryFloatAccess("float", device.base, SIZE);
			raw.setFloat(0, 1.5f);
			raw.setDouble(8, -2.25);
			assertEquals(1.5f, raw.getFloat(0));
			assertEquals(-2.25, raw.getDouble(8));
			float[] f = new float[3];
			double[] d = new double[3];
			// Floats 2 and 3 go to bytes 16 and 20, and doubles 2 and 3 go to bytes 32 and 40,
			// which is why the file holds 3.0 at byte 40.
			raw.setFloats(16, new float[] {1, 2, 3}, 1, 2);
			raw.setDoubles(32, new double[] {1, 2, 3}, 1, 2);
			// Read back into indices 1 and 2, leaving index 0 zero.
			raw.getFloats(16, f, 1, 2);
			raw.getDoubles(32, d, 1, 2);
			assertArrayEquals(new float[] {0, 2, 3}, f);
			assertArrayEquals(new double[] {0, 2, 3}, d);
			ByteBuffer file = device.bytes();
			assertEquals(1.5f, file.getFloat(0));
			assertEquals(3.0, file.getDouble(40));
			assertThrows(OffsetOutOfBoundsException.class, () -> raw.getDouble(SIZE));
			raw.unmap();
		} finally {
			removeFilter("float");
		}
	}

	@Test
	void theManagerAsksTheFiltersAndGivesHandlersOnlyToRemovableMemory() throws Exception {
		FileDevice fixed = new FileDevice(0x300000, false), removable = new FileDevice(0x400000, true);
		AsyncEventHandler handler = new AsyncEventHandler();
		registerFilter("fixed", fixed);
		registerFilter("removable", removable);
		try {
			// The name is already taken, so registering it again fails even with a different
			// filter.
			assertThrows(DuplicateFilterException.class, () -> registerFilter("fixed", removable));
			assertFalse(isRemovable(fixed.base, SIZE));
			assertTrue(isRemovable(removable.base, SIZE));
			assertFalse(isRemoved(removable.base, SIZE));
			// The manager is expected to consult the filter's isPresent, so clearing present flips
			// isRemoved.
			removable.present = false;
			assertTrue(isRemoved(removable.base, SIZE));
			onInsertion(removable.base, SIZE, handler);
			onRemoval(removable.base, SIZE, handler);
			// onInsertion and onRemoval each reached the removable filter's handler overload once.
			assertEquals(List.of(handler, handler), removable.handlers);
			// A fixed range refuses handlers, and its handlers list stays empty.
			assertThrows(IllegalArgumentException.class, () -> onInsertion(fixed.base, SIZE, handler));
			assertThrows(IllegalArgumentException.class, () -> onRemoval(fixed.base, SIZE, handler));
			assertTrue(fixed.handlers.isEmpty());
		} finally {
			removeFilter("fixed");
			removeFilter("removable");
		}
		// After removeFilter the name is free again, so reusing it succeeds; the second
		// removeFilter frees it for other tests.
		registerFilter("fixed", removable);
		removeFilter("fixed");
	}

	@Test
	void aPhysicalScopeRunsItsLogicAsTheCurrentArea() throws Throwable {
		FileDevice device = new FileDevice(0x500000, false);
		registerFilter("scope", device);
		try {
			VTPhysicalMemory scope = new VTPhysicalMemory("scope", device.base, SIZE);
			MemoryArea[] current = new MemoryArea[1];
			long[] size = new long[1];
			// Entered from a realtime thread through the shared helper, which rethrows any failure
			// here; the arrays carry the results out of the lambdas.
			ScopedMemoryTest.inRealtimeThread(() -> scope.enter(() -> {
				current[0] = RealtimeThread.getCurrentMemoryArea();
				size[0] = scope.size();
			}));
			assertSame(scope, current[0]);
			// The scope's size equals the full device range given at construction.
			assertEquals(SIZE, size[0]);
		} finally {
			removeFilter("scope");
		}
	}
}
