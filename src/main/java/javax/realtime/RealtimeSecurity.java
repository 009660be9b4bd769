package javax.realtime;

import com.ibm.realtime.MemoryMapper;

import java.io.File;

public class RealtimeSecurity {
/**
 * Read once when the class loads, so changing the property later has no effect.
 */
private static final String bypassVal= J9Utils.getProperty("com.ibm.realtime.bypassPhysicalMemorySecurity");
/**
 * Only the exact, case-sensitive value "yes" turns the bypass on. An absent property or any other
 * value keeps the checks.
 */
private static final boolean bypassSecurity= null != bypassVal && bypassVal.equals("yes") ? true : false;
/**
 * Check that a caller is allowed to access physical mamory via RawMemoryAccess.
 * If not, throw a security exception.
 * If a security manager exists, RawMemoryAccess constructors call this method,
 * and a security exception results if the caller is not allowed access.
 * 
 * @throws SecurityException Thrown if the caller lacks required privilege.
 */
public void checkAccessPhysical() throws SecurityException  {
	if (bypassSecurity) {
		return;
	}
	// Access to physical memory is granted only when /dev/rmem is both readable and writable by
	// this process. A missing file fails the readable test.
	File f;
	try {
		f= new File("/dev/rmem");
	} catch (Throwable e) {
		throw new SecurityException(e);
	}
	if (!f.canRead()) {
		throw new SecurityException("/dev/rmem is not readable");
	}
	if (!f.canWrite()) {
		throw new SecurityException("/dev/rmem is not writeable");
	} 
}
/**
 * Check that a particular physical memory range may be used to access physical
 * memory via RawMemoryAccess.
 * If not, throw a security exception.
 * 
 * @param start The starting physical address of the memory range.
 *
 * @param size the size in bytes of the memory range.
 *
 * @throws SecurityException Thrown if the caller lacks required privilege.
 */
public void checkAccessPhysicalRange(long start, long size)
	throws SecurityException {
	// Runs the general device check first, so a caller without /dev/rmem access fails before any
	// mapping is tried.
	checkAccessPhysical();
	if (bypassSecurity) {
		return;
	}
	try {
		// The range is proved usable by mapping it and releasing it at once. Any failure becomes a
		// SecurityException carrying the cause.
		MemoryMapper mm= MemoryMapper.instance();
		long p= mm.map("/dev/rmem", start, size);
		mm.unmap(p);
	} catch (Throwable e) {
		throw new SecurityException(e);
	}
}
/**
 * Check permission to set the AEH daemon specified.
 * 
 * @throws SecurityException Thrown when the caller lacks privilege.
 */
public void checkAEHSetDaemon()
	throws SecurityException  {
	// currently nothing to guard
}
/**
 * Check permission to set filters for new thread events.
 * If not, then throw a security exception.
 * 
 * @throws SecurityException Thrown if the caller lacks required
 * privilege.
 */
public void checkSetFilter ()
	throws SecurityException {
	// Setting filters requires the same privilege as physical memory access.
	checkAccessPhysical();
}
/**
 * Check permission to set the MonitorControl policy.
 * 
 * @param monitorControl The MonitorControl to install if allowed.
 *
 * @throws SecurityException Thrown if the caller lacks required
 * privilege.
 */
public void checkSetMonitorControl
	(MonitorControl monitorControl)
	throws SecurityException {
	//currently nothing to guard
}
/**
 * Check permission to set the Scheduler instance.
 * 
 * @throws SecurityException Thrown if the caller lacks required
 * privilege.
 */
public void checkSetScheduler ()
	throws SecurityException {
	// currently nothing to guard
}
}
