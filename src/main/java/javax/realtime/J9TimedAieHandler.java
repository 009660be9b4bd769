/*
 * An event handler whose handling fires the AsynchronouslyInterruptedException it was built with,
 * scheduled by the given parameters and flagged heap or no-heap.
 */
package javax.realtime;

class J9TimedAieHandler extends AsyncEventHandler {
    AsynchronouslyInterruptedException timedAIE;

    public J9TimedAieHandler(AsynchronouslyInterruptedException aie, SchedulingParameters s, boolean nonHeap) {
        super(s, null, null, null, null, nonHeap);
        timedAIE = aie;
    }

    public void handleAsyncEvent() {

        timedAIE.fire();
    }
}
