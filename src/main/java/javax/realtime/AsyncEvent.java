package javax.realtime;

/** 
 * This class represents asynchronous event data. For details, see [JSR-1] 
 * Realtime Specification for Java 8.1.
 * This class emulates the process of monitoring for the occurrence of an event
 * in asynchronous time and triggering one or more instances of 
 * <code>AsyncEventHandler</code>.
 * The instances of <code>AsyncEventHandler</code> may be associated with an 
 * event with the <code>addHandler</code> or <code>setHandler</code> methods.
 * The handlers associated with the event are released when the 
 * <code>fire</code> method is called.
 */

public class AsyncEvent
{
  /**
   * Captured once, when the event is constructed, from the creating thread's current memory area.
   */
  final MemoryArea from = RealtimeThread.getCurrentMemoryArea();

  J9HandlerList handlerList = J9HandlerList.allocate(this);

  AsyncEventHandler thisHandler;

  /**
   * Create an object representing an asynchronous event. 
   */
  public AsyncEvent() 
  {
    J9Utils.initializeClasses();
  }
  
  /**
   * Add an <code>AsyncEventHandler</code> to this event. 
   * 
   * @throws IllegalArgumentException - if handler is null.
   */
  public void addHandler(AsyncEventHandler handler)
  {
    if (handler == null)
      throw new IllegalArgumentException("handler is null");
    
     thisHandler = handler;
      handlerList.addHandler(handler);
  }

  public void removeHandler(AsyncEventHandler handler)
  {
	  
	  handlerList.removeHandler(handler);
  }

  public boolean handledBy(AsyncEventHandler handler)
  {
	  return handlerList.handledBy(handler);
  }
    
  /**
   * Remove all the <code>AsyncEventHandler</code> while associating a 
   * <code>AsyncEventHandler</code> to this event.
   */
  public void setHandler(AsyncEventHandler handler)
  {
	
      // Existing handlers are removed even when handler is null, so setHandler(null) leaves the
      // event with no handlers.
      handlerList.removeAllHandlers();
      if (handler != null)
    	  addHandler(handler);
  }

  /**
   * Create a ReleaseParameters object to be use for aperiodic release of an 
   * handler based on this event.
   */
  public ReleaseParameters createReleaseParameters() 
  {
    return new AperiodicParameters();
  }

  private int boundHappeningMap;

  /**
   * Number of valid happenings. 
   */
  private static final int numValidHappenings = 2;

  private static String[] validHappenings = {"51", "52"};

  /**
   * Associate the event with the provided happening. 
   */
  public void bindTo(String happening) 
  {
	
    if (happening == null)
      throw new IllegalArgumentException("happening is null");

    int hix;
    // Linear search; hix ends at numValidHappenings when nothing matches, which the check below
    // turns into UnknownHappeningException.
    for (hix = 0; hix < numValidHappenings; hix++)
    {
      if (happening.equals(validHappenings[hix]))
    	  break;
    }
    if (hix >= numValidHappenings)
    {
      throw new UnknownHappeningException(
              "happening is not supported by this implementation");
    }

    // Each happening owns one bit of boundHappeningMap, chosen by its index in validHappenings;
    // the second entry uses 1 << 1 = 2.
    int hbit = 1 << hix;
    synchronized (this)
    {
      // Binding a happening that is already bound changes nothing, so scoped areas are entered at
      // most once per bound happening.
      if ((boundHappeningMap & hbit) == 0)
      {
        boundHappeningMap |= hbit;
        MemoryArea ma = MemoryArea.getMemoryArea(this);
        if (ma instanceof ScopedMemory)
          ((ScopedMemory) ma).enterAllAreas();
      }
    }
  }

  /**
   * Dissociate an event from a happening, making the event available to 
   * other callers. 
   */
  public void unbindTo(String happening)
  {
    if (happening == null)
      throw new IllegalArgumentException("happening is null");

    int hix;
    for (hix = 0; hix < numValidHappenings; hix++)
    {
      if (happening.equals(validHappenings[hix]))
        break;
    }
    if (hix >= numValidHappenings)
    {
      throw new UnknownHappeningException(
              "happening is not supported by this implementation");
    }

    int hbit = 1 << hix;
    synchronized (this)
    {
      // Unbinding a happening that is not bound throws, so exitAllAreas runs only after a matching
      // enterAllAreas from bindTo.
      if ((boundHappeningMap & hbit) == 0)
    	  throw new UnknownHappeningException(
                  "happening is not bound to this event");
    	  
        boundHappeningMap &= ~hbit;
        MemoryArea ma = MemoryArea.getMemoryArea(this);
        if (ma instanceof ScopedMemory)
          ((ScopedMemory) ma).exitAllAreas();
    }
  }
  
  /**
   * Cause the release or scheduling of all the instances of 
   * AsyncEventHandler associated with this event. 
   */
  public void fire()
  {
      handlerList.fireHandlers(null);
  }
  
  int getNumberOfHandlers()
  {
    return handlerList.getNumberOfHandlers();
  }
}
