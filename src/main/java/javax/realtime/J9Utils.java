/*
 * Static helpers used across the package: a native field-offset lookup and a raw reference store,
 * nanosecond formatting, one-time class initialization run in heap memory, a lookup of an object's
 * monitor, and system property reads done inside privileged actions.
 */
package javax.realtime;

import java.io.UnsupportedEncodingException;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * A set of utility methods
 *
 */
class J9Utils {
	
	private static native int getFieldOffset(Class c, byte[] name, byte[] description);
	static native void setReferenceField(Object obj, int fieldOffset, Object value);
	
	/**
	 * Converts the field name and JVM type descriptor, such as "Ljava/lang/Object;", to ASCII
	 * bytes for the native lookup.
	 */
	static int getFieldOffset(Class c, String name, String description){
		byte[] nameB = null, descriptionB = null;
		try {
			nameB = name.getBytes("ASCII");
			descriptionB = description.getBytes("ASCII");
		} catch (UnsupportedEncodingException use){
			use.printStackTrace();
		}
		return getFieldOffset(c, nameB, descriptionB);
	}
	

	
	// desiredUnit: 0 = automatic, 1 = sec, 2 = ms, 3 = us, 4 = comma separated groups, otherwise ns
	static String nanosToString(long nanos, int desiredUnit) {
		// Values keep two decimals, truncated: 1,234,567,890 ns in automatic mode gives
		// 1234567890/10000000 = 123, then 123/100f = 1.23, so "1.23 sec". Negative input gets a
		// leading minus and is formatted by its magnitude.
		long l = nanos;
		StringBuffer sb = new StringBuffer();
		
		if(l < 0) {
			sb.append("-");
			l = -l;
		}
		if (desiredUnit == 1 || (desiredUnit == 0 && l  >= 1000000000)) { // >= 1000ms
			sb.append(((float)(l/10000000))/100);			
			sb.append(" sec");			
		} else if (desiredUnit == 2 || (desiredUnit == 0 && l  >= 1000000)) { // >= 1000us
			sb.append(((float)(l/10000))/100);			
			sb.append(" ms");			
		} else if (desiredUnit == 3 || (desiredUnit == 0 && l  >= 1000)) { // >= 1000ns
			sb.append(((float)(l/10))/100);			
			sb.append(" us");
		} else if (desiredUnit == 4){
			if (l  >= 1000000000){
				sb.append(l/1000000000);
				sb.append(",");
				l = l % 1000000000;				
			}			
			if (l  >= 1000000){
				sb.append(l/1000000);
				sb.append(",");
				l = l % 1000000;				
			}
			if (l  >= 1000){
				sb.append(l/1000);
				sb.append(",");
				l = l % 1000;				
			}			
			sb.append(l);
		} else {
			sb.append(l);			
			sb.append(" ns");
		}		
		return sb.toString();
	}
	
	private static boolean classInitializationDone = false;
	private static Object initLock = new Object();
	
	/**
	 * Runs InitializeClassesRunner at most once, in heap memory; a call from a
	 * NoHeapRealtimeThread does nothing and leaves the work to a later caller.
	 */
	static void initializeClasses(){	
		if ( !classInitializationDone && !(Thread.currentThread() instanceof NoHeapRealtimeThread)) {
			synchronized (initLock) {
				if (classInitializationDone) {
					return;
				}
				// The flag is set before the runner executes, so concurrent or later callers
				// return at once even while it is still running.
				classInitializationDone = true;				
			}
			try{
				MemoryArea heap = HeapMemory.instance();
				// Creating and running the runner inside HeapMemory keeps its allocations in the
				// heap whatever area the caller is in.
				Runnable runner = (Runnable) heap.newInstance(InitializeClassesRunner.class);
				heap.executeInArea(runner);
			} catch (InstantiationException iex) {
				throw (RuntimeException) new RuntimeException().initCause(iex);
			} catch (IllegalAccessException iaex) {
				throw (RuntimeException) new RuntimeException().initCause(iaex);
			}					
		}						
	}
	
	/**
	 * Holds the object's monitor while the native lookup runs, then returns its result.
	 */
	public static long getMonitorOfObject(Object object) {
		long monitor;
		synchronized (object) {
			monitor = getMonitorOfObjectImpl(object);
		}
		return monitor;
	}
	
	private native static long getMonitorOfObjectImpl(Object object);
	
	// System properties are read inside privileged actions.

	static boolean getBoolean(final String prop) {  
		// doPrivileged reads the property with this class's permissions rather than the caller's;
		// Boolean.getBoolean is true only when the property equals "true", ignoring case.
		return ((Boolean) AccessController.doPrivileged(
				new PrivilegedAction() {
					public Object run() {
						return new Boolean(Boolean.getBoolean(prop));
					}
				}
		)).booleanValue();
	}
	
	static Integer getInteger(final String prop, final int def) {  
		return (Integer) AccessController.doPrivileged(
				new PrivilegedAction() {
					public Object run() {
						// Integer.getInteger returns def when the property is absent or not a
						// valid integer.
						return Integer.getInteger(prop, def);
					}
				}
		);
	}
	
	static Long getLong(final String prop, final long def) {  
		return (Long) AccessController.doPrivileged(
				new PrivilegedAction() {
					public Object run() {
						// Long.getLong returns def when the property is absent or not a valid
						// long.
						return Long.getLong(prop, def);
					}
				}
		);
	}
	
	static String getProperty(final String prop) {  
		return (String) AccessController.doPrivileged(
				new PrivilegedAction() {
					public Object run() {
						return System.getProperty(prop);
					}
				}
		);
	}		
}
