/*
 * Runs a periodic realtime thread, a timer-driven event and a timed loop at the same time. The
 * main thread starts the periodic thread and a one-shot timer, then blocks only on the periodic
 * thread. After five releases, the periodic thread allocates inside a scoped memory area and
 * reports its consumption. It then runs a loop that only a Timed can end. Meanwhile the timer's
 * handler fires a second event, whose own handler prints a line.
 */
import javax.realtime.*;

/**
 * A short tour of the library: a periodic realtime thread that works in a scoped memory area,
 * an event fired by a one-shot timer, and a loop that Timed cuts short.
 */
public class RealtimeExample {
    public static void main(String[] args) throws Exception {
        // The scope holds 64 * 1024 = 65536 bytes, shared by the outer and inner run methods
        // through this final local.
        final VTMemory scope = new VTMemory(64 * 1024);

        RealtimeThread periodic = new RealtimeThread(new PriorityParameters(20),
                new PeriodicParameters(new RelativeTime(100, 0))) {
            public void run() {
                for (int release = 1; release <= 5; release++) {
                    waitForNextPeriod();
                    System.out.println("periodic thread: release " + release);
                }
                scope.enter(new Runnable() {
                    public void run() {
                        // The array is allocated inside the scope so that memoryConsumed has an
                        // allocation to report.
                        long[] work = new long[1000];
                        System.out.println("inside the scope: " + scope.memoryConsumed() + " bytes consumed");
                    }
                });
                // This line reads the same area again once enter has returned, for comparison with
                // the reading taken inside.
                System.out.println("after the scope: " + scope.memoryConsumed() + " bytes consumed");

                new Timed(new RelativeTime(50, 0)).doInterruptible(new Interruptible() {
                    // The field lets interruptAction report how many turns the endless loop made
                    // before it was cut.
                    long loops;

                    public void run(AsynchronouslyInterruptedException e) throws AsynchronouslyInterruptedException {
                        // The loop has no exit of its own, so this call ends only when the 50 ms
                        // Timed fires.
                        while (true) {
                            loops++;
                        }
                    }

                    public void interruptAction(AsynchronouslyInterruptedException e) {
                        System.out.println("Timed cut the loop short after 50 ms and " + loops + " turns");
                    }
                });
            }
        };

        final AsyncEvent event = new AsyncEvent();
        event.addHandler(new AsyncEventHandler() {
            public void handleAsyncEvent() {
                System.out.println("handler: the event was fired");
            }
        });
        // The timer does not print anything itself: its handler fires event, so the printing
        // handler runs one step later, about 50 ms after start.
        OneShotTimer timer = new OneShotTimer(new RelativeTime(50, 0), new AsyncEventHandler() {
            public void handleAsyncEvent() {
                event.fire();
            }
        });

        periodic.start();
        timer.start();
        // Only the periodic thread is joined, so main does not wait on the timer or on the event's
        // handler.
        periodic.join();
    }
}
