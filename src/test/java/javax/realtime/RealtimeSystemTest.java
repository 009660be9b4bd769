/*
 * Checks that a held monitor counts as a concurrent lock, that the collector reports a preemption
 * latency, and that a second realtime security manager is refused.
 */
package javax.realtime;

import static org.junit.jupiter.api.Assertions.*;

import com.ibm.realtime.PermissiveSecurity;
import org.junit.jupiter.api.Test;

class RealtimeSystemTest {
	@Test
	void locksCollectorAndSecurityManager() {
		Object lock = new Object();
		synchronized (lock) {
			assertTrue(RealtimeSystem.getConcurrentLocksUsed() >= 1);
		}
		assertNotNull(RealtimeSystem.currentGC().getPreemptionLatency());

		RealtimeSystem.setSecurityManager(new PermissiveSecurity());
		assertThrows(SecurityException.class, () -> RealtimeSystem.setSecurityManager(new PermissiveSecurity()));
	}
}
