/*
 * Checks that the security manager handed out by RealtimeSystem allows physical memory access,
 * both in general and for one range of 4096 bytes, while a plain RealtimeSecurity refuses both
 * checks on a host without /dev/rmem.
 */
package javax.realtime;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.io.File;
import org.junit.jupiter.api.Test;

class SecurityTest {
	@Test
	void physicalAccessIsAllowedByDefaultAndRefusedWithoutRmem() {
		RealtimeSecurity manager = RealtimeSystem.getSecurityManager();
		assertDoesNotThrow(() -> manager.checkAccessPhysical());
		assertDoesNotThrow(() -> manager.checkAccessPhysicalRange(0, 4096));

		// The refusal is only checked where /dev/rmem is absent; on a host that has it, the test
		// stops here and counts as skipped.
		assumeFalse(new File("/dev/rmem").exists());
		RealtimeSecurity base = new RealtimeSecurity();
		assertThrows(SecurityException.class, () -> base.checkAccessPhysical());
		assertThrows(SecurityException.class, () -> base.checkAccessPhysicalRange(0, 4096));
	}
}
