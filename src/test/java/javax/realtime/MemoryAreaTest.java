/*
 * Checks which memory area objects land in. Logic run through executeInArea on immortal memory
 * sees immortal as the current area, and objects made there, or by newInstance and newArray,
 * report immortal. Objects made on an ordinary thread report the heap. Other tests check that size
 * estimates grow with array length, that objects built in class initialisers are attributed to
 * immortal memory, and that an initialiser first run on a realtime thread sees immortal as current
 * while the thread itself stays in the heap.
 */
package javax.realtime;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MemoryAreaTest {
	@Test
	void immortalAndHeapMemoryFromAnOrdinaryThread() throws Exception {
		ImmortalMemory immortal = ImmortalMemory.instance();
		HeapMemory heap = HeapMemory.instance();
		Object[] made = new Object[2];
		// The lambda writes into an array because captured locals must be effectively final;
		// made[0] records the area current inside executeInArea.
		immortal.executeInArea(() -> {
			made[0] = RealtimeThread.getCurrentMemoryArea();
			made[1] = new StringBuilder("made in immortal");
		});
		assertSame(immortal, made[0]);
		assertSame(immortal, MemoryArea.getMemoryArea(made[1]));
		assertSame(immortal, MemoryArea.getMemoryArea(immortal.newInstance(StringBuilder.class)));
		assertSame(heap, MemoryArea.getMemoryArea(new StringBuilder("made outside")));
		assertSame(heap, RealtimeThread.getCurrentMemoryArea());

		// Taken just before newArray so the difference covers the 4096-byte array; the check asks
		// only for at least its 4096 element bytes.
		long consumed = immortal.memoryConsumed();
		byte[] array = (byte[]) immortal.newArray(byte.class, 4096);
		assertEquals(4096, array.length);
		assertSame(immortal, MemoryArea.getMemoryArea(array));
		assertTrue(immortal.memoryConsumed() - consumed >= 4096);

		assertTrue(heap.size() > 0);
		assertTrue(heap.memoryRemaining() > 0);
	}

	@Test
	void sizeEstimatesGrowWithTheNumberOfBooleans() {
		SizeEstimator one = new SizeEstimator(), many = new SizeEstimator();
		one.reserveArray(1, boolean.class);
		many.reserveArray(1000, boolean.class);
		assertTrue(many.getEstimate() > one.getEstimate());
	}

	@Test
	void objectsMadeInClassInitialisersAreImmortal() {
		assertSame(ImmortalMemory.instance(), MemoryArea.getMemoryArea(PriorityScheduler.instance()));
		assertSame(ImmortalMemory.instance(), MemoryArea.getMemoryArea(MonitorControl.getMonitorControl()));
		assertSame(ImmortalMemory.instance(), MemoryArea.getMemoryArea(String.class));
		// A null object has no area, so getMemoryArea is expected to throw rather than return a
		// default.
		assertThrows(IllegalArgumentException.class, () -> MemoryArea.getMemoryArea(null));
	}

	// First used on a realtime thread, below; the library allocates in between, as in its own
	static class InitialisedOnARealtimeThread {
		/**
		 * Evaluated during class initialisation, so it captures the area current while the
		 * initialiser runs, not the thread's own area.
		 */
		static final MemoryArea current = RealtimeThread.getCurrentMemoryArea();
		static final AperiodicParameters release = new AperiodicParameters();
		static final PriorityParameters made = new PriorityParameters(20);
		/**
		 * An explicit newArray on the heap must still land in the heap, even though the
		 * initialiser runs in immortal memory.
		 */
		static final Object inHeap = HeapMemory.instance().newArray(byte.class, 8);
	}

	@Test
	void classInitialisersOnARealtimeThreadRunInImmortalMemory() throws Exception {
		Object[] seen = new Object[4];
		RealtimeThread thread = new RealtimeThread() {
			public void run() {
				// This first access triggers InitialisedOnARealtimeThread's class initialisation
				// on this realtime thread.
				seen[0] = InitialisedOnARealtimeThread.current;
				seen[1] = MemoryArea.getMemoryArea(InitialisedOnARealtimeThread.made);
				// Once initialisation has finished, the thread is back in its own area, the heap.
				seen[2] = getCurrentMemoryArea();
				seen[3] = MemoryArea.getMemoryArea(InitialisedOnARealtimeThread.inHeap);
			}
		};
		thread.start();
		thread.join();
		assertSame(ImmortalMemory.instance(), seen[0]);
		assertSame(ImmortalMemory.instance(), seen[1]);
		assertSame(HeapMemory.instance(), seen[2]);
		assertSame(HeapMemory.instance(), seen[3]);
	}
}
