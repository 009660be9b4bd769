/*
 * Wraps a native semaphore tied to this object's monitor handle, which is fetched once in the
 * constructor; the two public methods forward to the native post and wait and return their int
 * results.
 */
package javax.realtime;

/*
 * J9 Specific Class
 */
class J9Semaphore {

    private volatile long monitorHandle;

    private native int postOnSemaphore();
    private native int waitOnSemaphore() throws InterruptedException;
    private int count;

    private J9Semaphore() {}

    J9Semaphore( int count ) {
        this.count = count;
        this.monitorHandle = J9Utils.getMonitorOfObject(this);
    }

    public int postSemaphore() {
        return postOnSemaphore();
    }

    public int waitSemaphore()  throws InterruptedException {
        return waitOnSemaphore();
    }

}
