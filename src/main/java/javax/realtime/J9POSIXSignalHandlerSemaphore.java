/*
 * Implements a counting semaphore on a private monitor: post adds one and wakes one waiter, dowait
 * blocks until the count is positive, and trywait takes a count only without blocking.
 */
package javax.realtime;

/*
 * J9 Specific Class
 */
class J9POSIXSignalHandlerSemaphore {

    private int count;
    private Object synch = new Object();

    J9POSIXSignalHandlerSemaphore( int count ) {
    	this.count = count;
    }

    void post()
	{
		synchronized (synch) {
			count ++;
        	synch.notify();
		}
	}

    void dowait() {
		synchronized(synch) {
			while ( count == 0 ) {
				try {
					// Interrupts are ignored, so dowait returns only after taking a count.
					synch.wait();
    		    } catch ( InterruptedException e ) {
    			}
    		} 
    		count --;
		}
	}

	boolean trywait() {
    	synchronized(synch) {
			if ( count == 0 ) {
				return false;
			} else {
                count --;
                return true;
			} 
    	}
	}
}
