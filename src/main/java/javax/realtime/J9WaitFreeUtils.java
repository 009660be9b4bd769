/*
 * Wakes every thread waiting on obj, holding its monitor as notifyAll requires.
 */
package javax.realtime;

final class J9WaitFreeUtils {
	static void nonBlockingNotify(Object obj){
		synchronized(obj){
			obj.notifyAll();
		}
	}
}
