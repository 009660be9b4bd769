/*
 * Tests scoped memory areas from realtime threads through inRealtimeThread, which runs logic on a
 * new realtime thread and rethrows any failure on the test thread. Nested enters push areas on the
 * thread's memory area stack, and a scope's contents are freed once no thread is inside. The
 * reference count follows the threads inside, and a scope cannot gain a second parent. Allocations
 * past a scope's size fail without harming it, and a string literal first used in a scope is made
 * in immortal memory. A user-defined MemoryArea subclass can be entered and left like the others.
 */
package javax.realtime;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.jupiter.api.Test;

class ScopedMemoryTest {
	static final long WAIT = 20;  // seconds

	/** Runs logic in a new realtime thread and rethrows what it threw. */
	static void inRealtimeThread(Runnable logic) throws Throwable {
		Throwable[] thrown = new Throwable[1];
		// Catching every Throwable, assertion errors included, and handing it back is what lets
		// assertions inside logic fail the test.
		RealtimeThread thread = new RealtimeThread(null, null, null, null, null, () -> {
			try {
				logic.run();
			} catch (Throwable t) {
				thrown[0] = t;
			}
		});
		thread.start();
		thread.join(WAIT * 1000);
		// Ensures the join did not time out, so thrown is read only after the thread has finished.
		assertFalse(thread.isAlive());
		if (thrown[0] != null)
			throw thrown[0];
	}

	@Test
	void enteringAScopeMakesItTheCurrentArea() throws Throwable {
		VTMemory outer = new VTMemory(64 * 1024), inner = new VTMemory(16 * 1024);
		inRealtimeThread(() -> {
			// depth is the stack depth before entering, so getOuterMemoryArea(depth) is the first
			// area pushed after it, which is outer.
			int depth = RealtimeThread.getMemoryAreaStackDepth();
			outer.enter(() -> {
				assertSame(outer, RealtimeThread.getCurrentMemoryArea());
				byte[] made = new byte[100];
				assertSame(outer, MemoryArea.getMemoryArea(made));
				assertTrue(outer.memoryConsumed() > 0);
				outer.setPortal(made);
				assertSame(made, outer.getPortal());
				inner.enter(() -> {
					assertEquals(depth + 2, RealtimeThread.getMemoryAreaStackDepth());
					assertSame(outer, RealtimeThread.getOuterMemoryArea(depth));
					assertSame(inner, RealtimeThread.getCurrentMemoryArea());
				});
			});
		});
		// Every thread has left both scopes, so their contents are freed and neither consumes
		// anything.
		assertEquals(0, outer.memoryConsumed());
		assertEquals(0, inner.memoryConsumed());
	}

	@Test
	void theReferenceCountCountsTheThreadsInside() throws Exception {
		VTMemory scope = new VTMemory(16 * 1024);
		CountDownLatch inside = new CountDownLatch(2), leave = new CountDownLatch(1);
		RealtimeThread[] threads = new RealtimeThread[2];
		for (int i = 0; i < threads.length; i++) {
			threads[i] = new RealtimeThread(null, null, null, null, null, () -> scope.enter(() -> {
				inside.countDown();
				try {
					leave.await();
				} catch (InterruptedException e) {
				}
			}));
			threads[i].start();
		}
		assertTrue(inside.await(WAIT, TimeUnit.SECONDS));
		// The leave latch holds both threads inside, so the count is two.
		assertEquals(2, scope.getReferenceCount());
		leave.countDown();
		for (RealtimeThread thread : threads)
			thread.join(WAIT * 1000);
		assertEquals(0, scope.getReferenceCount());
	}

	/** A memory area of the user's own: neither heap, immortal nor scoped. */
	static class UserArea extends MemoryArea {
		UserArea() {
			super(1024);
		}
	}

	@Test
	void aUserMemoryAreaIsEnteredAndLeft() throws Throwable {
		UserArea area = new UserArea();
		MemoryArea[] inside = new MemoryArea[1];
		inRealtimeThread(() -> {
			area.enter(() -> inside[0] = RealtimeThread.getCurrentMemoryArea());
			// After enter returns, the thread is back in its own area, the heap.
			assertSame(HeapMemory.instance(), RealtimeThread.getCurrentMemoryArea());
		});
		assertSame(area, inside[0]);
	}

	@Test
	void aScopeHasOneParentAtATime() throws Throwable {
		VTMemory first = new VTMemory(16 * 1024), second = new VTMemory(16 * 1024), shared = new VTMemory(16 * 1024);
		boolean[] refused = new boolean[1];
		// shared is entered under first, so entering it again under second would give it a second
		// parent and throws ScopedCycleException.
		inRealtimeThread(() -> first.enter(() -> shared.enter(() -> second.enter(() -> {
			try {
				shared.enter(() -> { });
			} catch (ScopedCycleException e) {
				refused[0] = true;
			}
		}))));
		assertTrue(refused[0]);
	}

	@Test
	void anAllocationPastTheScopeIsRefusedAndTheScopeStaysUsable() throws Throwable {
		VTMemory scope = new VTMemory(8192);
		boolean[] refused = new boolean[2];
		inRealtimeThread(() -> scope.enter(() -> {
			try {
				// 32768 bytes cannot fit in an 8192-byte scope, whether allocated by new or by
				// newArray.
				MemoryArea.getMemoryArea(new byte[32768]);
			} catch (OutOfMemoryError e) {
				refused[0] = true;
			}
			try {
				scope.newArray(byte.class, 32768);
			} catch (OutOfMemoryError e) {
				refused[1] = true;
			}
			// A small allocation still succeeds afterwards, and consumption stays within the size.
			assertSame(scope, MemoryArea.getMemoryArea(new byte[1024]));
			assertTrue(scope.memoryConsumed() <= scope.size());
		}));
		assertTrue(refused[0]);
		assertTrue(refused[1]);
	}

	@Test
	void enteringWithNoLogicTakesNoReference() throws Throwable {
		VTMemory scope = new VTMemory(8192);
		// enter with no logic fails before taking a reference, so the count stays zero.
		inRealtimeThread(() -> assertThrows(IllegalArgumentException.class, () -> scope.enter()));
		assertEquals(0, scope.getReferenceCount());
	}

	@Test
	void aStringLiteralFirstUsedInAScopeIsMadeInImmortalMemory() throws Throwable {
		VTMemory scope = new VTMemory(16 * 1024);
		Object[] kept = new Object[2];
		long[] consumed = new long[2];
		inRealtimeThread(() -> scope.enter(() -> {
			consumed[0] = scope.memoryConsumed();
			kept[0] = "a literal first used in a scope";
			consumed[1] = scope.memoryConsumed();
			kept[1] = MemoryArea.getMemoryArea(kept[0]);
		}));
		// Equal consumption before and after shows the literal took no space from the scope.
		assertEquals(consumed[0], consumed[1]);
		assertSame(ImmortalMemory.instance(), kept[1]);
		assertSame(ImmortalMemory.instance(), MemoryArea.getMemoryArea(kept[0]));
	}
}
