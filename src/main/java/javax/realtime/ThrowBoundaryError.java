/*
 * Error with an optional message and cause; each instance records in from the memory area current
 * at creation, a field that serialization skips.
 */
package javax.realtime;

public class ThrowBoundaryError extends Error {

    public ThrowBoundaryError() {
    }
    
    ThrowBoundaryError(Throwable cause) { super(cause); }
    ThrowBoundaryError(String message, Throwable cause) { super(message, cause); }
    public ThrowBoundaryError(String message) {
        super(message);
    }
    transient MemoryArea from = RealtimeThread.getCurrentMemoryArea(); 
}
