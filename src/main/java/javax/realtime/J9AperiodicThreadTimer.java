/*
 * Deadline timer tied to one realtime thread. setDeadline stores a deadline and a miss handler,
 * and start queues the timer at that deadline when one is set. On expiry, the deadline-miss
 * handler from the thread's current release parameters is released. Attempts to attach handlers or
 * happenings as on an ordinary event are refused.
 */
package javax.realtime;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

final class J9AperiodicThreadTimer extends Timer 
{

  /* Constructor used by allocate */
  static final Constructor constructor;
  private RealtimeThread thread;
  /**
   * A negative value means no deadline is set yet, so start adds nothing to the timer queue.
   */
  private long nextDeadline = -1;
  private AsyncEventHandler missHandler;
  private boolean missHandlerCompatibleWithNoHeapTimerQueue;

  static {
	  try {
		  constructor = J9AperiodicThreadTimer.class
		  .getDeclaredConstructor(new Class[] {RealtimeThread.class});
		  
		  // invoke the constructor once during class initialization
		  constructor.newInstance(new Object[1]);}
	  catch (NoSuchMethodException e) 
	  {throw (Error) new ExceptionInInitializerError().initCause(e);
	  }
	  catch (InstantiationException e) 
	  {throw (Error) new ExceptionInInitializerError().initCause(e);}
	  catch (IllegalAccessException e) 
	  {throw (Error) new ExceptionInInitializerError().initCause(e);}
	  catch (InvocationTargetException e) 
	  {throw (Error) new ExceptionInInitializerError().initCause(e);}
  }
  
  /**
   * Construct a timer for the given thread. 
   *
   */
  public J9AperiodicThreadTimer(RealtimeThread thread)
  {
    super();
    this.thread = thread;
  }

  static J9AperiodicThreadTimer allocate(RealtimeThread thread)
 {
    try
    {
      // The instance is created in the thread's own memory area, not the caller's; reflective
      // failures are rethrown as unchecked RuntimeExceptions.
      return (J9AperiodicThreadTimer) MemoryArea.getMemoryArea(thread)
              .newInstance(constructor, new Object[] {thread});
    }
    catch(InstantiationException e)
    {
      throw (RuntimeException) new RuntimeException().initCause(e);
    }
    catch(IllegalAccessException e)
    {
      throw (RuntimeException) new RuntimeException().initCause(e);
    }
    catch(InvocationTargetException e)
    {
      throw (RuntimeException) new RuntimeException().initCause(e);
    }
  }

  public void start(boolean first)
  {
    this.enabled = !first;
    this.active = true;
    if (nextDeadline >= 0)
    {
      this.fireTime = nextDeadline;
      _J9_addToQueue();
    }
    
  }
  
  public void setDeadline(long nanos, AsyncEventHandler missHandler)
  {
    this.nextDeadline = nanos;
    this.missHandler = missHandler;
    // A null handler counts as compatible; otherwise the handler's nonHeapHandler flag decides,
    // and _J9_canUseNoHeapTimerQueue requires both this flag and the base class check.
    if (missHandler == null) {
    	missHandlerCompatibleWithNoHeapTimerQueue = true;
    } else {
    	missHandlerCompatibleWithNoHeapTimerQueue = missHandler.nonHeapHandler;
    }
  }
  
  
  void _J9_fireTimerInternal() 
  {
    // ignore if the thread has ended or no longer uses this timer
    if (!thread.isAlive() || thread.timer != this)
    {
      return;
    }
    
    ReleaseParameters param = thread.getReleaseParameters();
    // Nothing is released while the thread is blocked for its release event; the handler comes
    // from the release parameters at fire time, not the one given to setDeadline.
    if (param != null && !thread.blockedForReleaseEvent)
    {
      AsyncEventHandler deadlineMiss = param.getDeadlineMissHandler();
      if (deadlineMiss != null) {
        Scheduler scheduler = deadlineMiss.getScheduler();
        if (scheduler instanceof PriorityScheduler) {
          PriorityScheduler.schedule(deadlineMiss);
        } else {
          scheduler.fireSchedulable(deadlineMiss);
        }
      }
    }
  }

  boolean _J9_useDispatchLatency() {
    return false;
  }

  boolean _J9_canUseNoHeapTimerQueue() {
    return super._J9_canUseNoHeapTimerQueue() && missHandlerCompatibleWithNoHeapTimerQueue;
  }

  public void addHandler(AsyncEventHandler handler)
  {
    throw new IllegalAssignmentError();
  }

  public void bindTo(String happening)
  {
    throw new UnsupportedOperationException();
  }


  public void setHandler(AsyncEventHandler handler)
  {
    if (handler != null)
      throw new IllegalAssignmentError();
  }
}
