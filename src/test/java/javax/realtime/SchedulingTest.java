/*
 * Checks the priority scheduler's range of 11 to 38 with 20 as normal, that a priority above the
 * range is refused, and that priority parameters shared by two threads change for both when set
 * once. Also checks that priority inheritance can be installed as the default monitor policy, that
 * ceiling emulation instances are shared per ceiling and checked against the range, and that
 * installing one as the default is refused.
 */
package javax.realtime;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class SchedulingTest {
	@Test
	void prioritiesAreCheckedAndSharedParametersChangeForAllTheirThreads() {
		PriorityScheduler scheduler = PriorityScheduler.instance();
		assertEquals(11, scheduler.getMinPriority());
		assertEquals(38, scheduler.getMaxPriority());
		assertEquals(20, scheduler.getNormPriority());
		assertThrows(IllegalArgumentException.class, () -> new RealtimeThread(new PriorityParameters(39)));

		PriorityParameters shared = new PriorityParameters(20);
		RealtimeThread a = new RealtimeThread(shared), b = new RealtimeThread(shared);
		shared.setPriority(25);
		assertEquals(25, ((PriorityParameters) a.getSchedulingParameters()).getPriority());
		assertEquals(25, ((PriorityParameters) b.getSchedulingParameters()).getPriority());
	}

	@Test
	void monitorControlPolicies() {
		PriorityInheritance pi = PriorityInheritance.instance();
		MonitorControl.setMonitorControl(pi);
		assertSame(pi, MonitorControl.getMonitorControl());
		assertSame(pi, MonitorControl.getMonitorControl(new Object()));

		PriorityCeilingEmulation pce = PriorityCeilingEmulation.instance(20);
		assertSame(pce, PriorityCeilingEmulation.instance(20));
		assertEquals(20, pce.getCeiling());
		assertThrows(IllegalArgumentException.class, () -> PriorityCeilingEmulation.instance(39));
		assertThrows(UnsupportedOperationException.class, () -> MonitorControl.setMonitorControl(pce));
	}
}
