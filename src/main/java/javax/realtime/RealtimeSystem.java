/*
 * Holds process-wide real-time settings as static state: a fixed byte order, a lock limit kept in
 * step with a native setter, and a replaceable security manager that starts as a permissive one.
 */
package javax.realtime;

import com.ibm.realtime.PermissiveSecurity;

public final class RealtimeSystem {
	public static final byte BIG_ENDIAN = 0;
	public static final byte LITTLE_ENDIAN = 1;
	public static final byte BYTE_ORDER = LITTLE_ENDIAN;
	private static int maxConcurrentLocks = Integer.MAX_VALUE;
	private static boolean hardConcurrentLockLimit = false;
	private static RealtimeSecurity initSecurityManager = new PermissiveSecurity();
	private static RealtimeSecurity securityManager = initSecurityManager;

	RealtimeSystem() {
	}

	/**
	 * Each call builds a new collector object rather than returning a shared one.
	 */
	public static GarbageCollector currentGC() {
		return new J9MetronomeGC();
	}

	static native int getConcurrentLocksUsedImpl();

	public static int getConcurrentLocksUsed() {
		return getConcurrentLocksUsedImpl();
	}

	public static MonitorControl getInitialMonitorControl() {
		return MonitorControl.initialPolicy;
	}

	public static int getMaximumConcurrentLocks() {
		return maxConcurrentLocks;
	}

	public static void setMaximumConcurrentLocks(int count) {
		// Reuses the current hard-limit flag, so only the count changes.
		setMaximumConcurrentLocks(count, hardConcurrentLockLimit);
	}
	public static void setMaximumConcurrentLocks(int count, boolean hardLimit) {

		// non-positive counts are ignored
		if (count<=0) {
			return;
		}
		// Integer.MAX_VALUE - 1 is ignored as well
		if (count==(Integer.MAX_VALUE-1)) {
			return;
		}
		// once a limit is set, it can only be raised
		if (maxConcurrentLocks!=Integer.MAX_VALUE) {
			if (count < maxConcurrentLocks) {
				count = maxConcurrentLocks;
			}
		}
		// The Java-side fields change only when the native call returns 0, so a rejected request
		// leaves the old limit and flag in place.
		if (setMaximumConcurrentLocksImpl(count, hardLimit)==0) {
			maxConcurrentLocks = count;
			hardConcurrentLockLimit = hardLimit;
		}		
	}
	static native int setMaximumConcurrentLocksImpl(int count, boolean hardLimit);

	public static void setSecurityManager(RealtimeSecurity s) throws SecurityException {
		// Replacement is allowed once, while the initial manager is still installed; every later
		// call throws.
		if (securityManager != initSecurityManager) {
			throw new SecurityException();
		}
		securityManager = s;
	}

	public static RealtimeSecurity getSecurityManager(){
		return securityManager;
	}

}
