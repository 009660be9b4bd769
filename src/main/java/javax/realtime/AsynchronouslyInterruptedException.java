package javax.realtime;

/** 
 * This exception is asynchronously thrown to a RealtimeThread at a time
 * determined by the firing of a handled event. For details, see [JSR-1] 
 * Realtime Specification for Java 8.5, and 14.1.
 */

public class AsynchronouslyInterruptedException extends InterruptedException
{
  /**
   * lock guards boundThread, enabled and doInterruptibleNesting. rt.threadLock guards the thread's
   * pending AIE fields. enable, disable and fire take lock first and then threadLock.
   */
  Object lock = new Object();
  /**
   * 0 means unbound. Otherwise this holds the unique value of the running thread that this AIE is
   * bound to.
   */
  long boundThread;
  int doInterruptibleNesting;
  private boolean enabled;
  
  // this is the AIE used in all cases where an AIE is generically fired
  static AsynchronouslyInterruptedException AIE0 = new AsynchronouslyInterruptedException();
  
  static native void postAieOnVmThread(RealtimeThread rt, AsynchronouslyInterruptedException ex);
  static native void clearAieFromVmThread(RealtimeThread rt); 
  static native void throwException(Throwable ex); 

  public static AsynchronouslyInterruptedException getGeneric()
  {
    checkForRealTimeThread(null);
    return AIE0;
  }

  /**
   * Enable the delivery of this AsynchronouslyInterruptedException to the
   * realtime thread bound to this instance. Delivery can be disabled by the
   * <code>disable</code> method. Note that the delivery is enabled when
   * the exception is bound to a thread by <code>doInterruptible</code>. */
  public boolean enable()
  {
    Thread thrd = Thread.currentThread();
    synchronized(lock)
    {
      // Stop processing this AIE if it is already enabled, or is not already bound.
      if (enabled || !isBoundToThread(thrd))
          return false;
      enabled = true;
      
      // Check for a pending AIE that was disabled and this object matches it
      RealtimeThread rt = (RealtimeThread)thrd;
      synchronized(rt.threadLock) {
          // The AIE is posted again only if it is the one pending at this nesting depth and it was
          // held back while disabled.
          if (isAieBoundAndPendingOnThread(this, rt) && rt.pendingAIEDisabled) {
              // Post the AIE
              postAieOnVmThread(rt, this);
              rt.pendingAIEDisabled = false;
          }
      }
      return true;
    } 
  }
  /** 
   * Prevents the delivery of this AsynchronouslyInterruptedException.
   * It can be re-enabled later by the method @code{enable} 
   *
   * If a pending AIE is bound to the current thread
   * the pending AIE is stored but not delivered until the @code{enable()}
   * method is called. See also 14.1.
   */
  public boolean disable()
  {
      Thread thrd = Thread.currentThread();
      synchronized(lock)
      {
        // Stop processing this AIE if it is not enabled, or is not already bound.
        if (!enabled || !isBoundToThread(thrd))
            return false;

        // disable further delivery of this AIE
        this.enabled = false;
        
        // Check for an enabled AIE that was posted and that this object matches it
        RealtimeThread rt = (RealtimeThread)thrd;
        synchronized(rt.threadLock) {
            // The AIE is withdrawn from the VM but stays in rt.pendingAIE, marked disabled, so a
            // later enable can post it again.
            if (isAieBoundAndPendingOnThread(this, rt)) {            
                // clear the pending AIE from the Vm
                clearAieFromVmThread(rt);
                rt.pendingAIEDisabled = true;
            }         
        }
        return true;
      } 
   }

  public boolean isEnabled()
  {
      Thread thrd = Thread.currentThread();
      return (enabled && isBoundToThread(thrd));
  }

  /** 
   * Generate an AsynchronouslyInterruptible event on the RealtimeThread that has 
   * most recently entered <code>doInterruptible</code> and is currently blocked
   * in the logic that was passed to <code>doInterruptible</code> 
   */
  public boolean fire()  
  {
      boolean fired = false;
      synchronized(lock) 
      {
          // Only process if this is bound to a thread
          if (boundThread != 0L) {
              RealtimeThread rt = RealtimeThread.runningThreadForUniqueValue(boundThread);
              synchronized(rt.threadLock) {
                  boolean enableIt = true;
                  // A pending AIE from the same or an outer doInterruptible takes precedence.
                  // Depth grows inward, so a fire at an equal or greater depth is dropped.
                  if ((rt.pendingAIE != null)
                          && (this.doInterruptibleNesting >= rt.pendingAIENesting)) {  
                      enableIt = false;
                  }
                  if (enableIt) {                      
                      if (enabled) {
                          /* mark this AIE as the source of the interrupt */
                          rt.fireRelatedAIE = this;
                          /* simulate the interrupt */
                          rt.interrupt();
                          rt.fireRelatedAIE = null;
                          fired = true;
                      } 
                      // A disabled AIE is only recorded as pending, and fire returns false. A
                      // later enable from the bound thread delivers it.
                      if (!enabled) {
                          rt.pendingAIE = this;
                          rt.pendingAIENesting = this.doInterruptibleNesting;
                          /* set pendingAIEDisabled to ensure the ability for the 
                           * thread to re-enable this at any later time */
                          rt.pendingAIEDisabled = true;
                      }
                  }
              }
          }
      }
      return fired;
  }

  /**
   * Execute the logic of the <code>interruptible</code> parameter and call
   * its interruptAction method in the event of an AIE being fired by this object 
   * or another AIE object.
   */
  public boolean doInterruptible(Interruptible interruptible)
  {
     Thread thrd = Thread.currentThread();

     // Bind this AIE to the thread before running the interruptible.
     if (!doInterruptibleInitialization(this, interruptible, thrd))
       return false;
     
     // run the logic block of the interruptible
     Throwable throwable = doInterruptibleRunLogic(this, interruptible);

     /* some cleanup is required after interruptible
      * but before we throw the exception.*/
     doInterruptibleTermination(this, thrd, throwable);
     
     return true;
  }

  /**
   *  Cancel an AsynchronouslyInterruptedException without running the 
   *  <code>Interruptible.interruptAction</code> method. 
   */
  public boolean clear()
  {
      Thread thrd = Thread.currentThread();
      checkForRealTimeThread(thrd);

      return clearAieFromRealtimeThread(this, (RealtimeThread) thrd, false);
  }

  /**
   * Test if this AsynchronouslyInterruptedException is currently pending and optionally 
   * throw it.
   *<p>
   * A <code>RealtimeThread</code> is allowed to call this method during the 
   * logic defined by the @code{run()} of the @code{Interruptible} object. 
   * This allows an @code{AsynchronouslyInterruptedException} that has been 
   * thrown, to be targeted.
   */
  public boolean happened(boolean throwIfNotCurrent)
  {
      Thread thrd = Thread.currentThread();
      checkForRealTimeThread(thrd);

      RealtimeThread rt = (RealtimeThread)thrd;
      
      boolean pending = true;
      /* synchronize on the current thread's lock.*/
      synchronized(rt.threadLock) {
          
          AsynchronouslyInterruptedException aie = rt.pendingAIE;         
          pending = (aie == this);
          if (throwIfNotCurrent) {
              if (pending) {
                  // Clear and cleanup the exception
                  clearAieFromRealtimeThread(this, rt, false);
              } else {
                  // throw the other pending AIE, leaving it pending on the thread
                  throwException(aie);
              }
          } else if (pending) {
              // Clear and cleanup the exception
              clearAieFromRealtimeThread(this, rt, false);
          }
      }
      return pending;
  }
  
  private static void checkForRealTimeThread(Thread thrd)
  {  
    if (thrd == null)
      thrd = Thread.currentThread();

    if(!(thrd instanceof RealtimeThread))
      throw new IllegalThreadStateException("Thread is not a RealtimeThread");
  }

  /**
   * Propagates <code>AsynchronouslyInterruptedException</code> to outer 
   * <code>AsynchronouslyInterruptedException</code> stack frames
   */
  public static void propagate()
  {
    Thread thrd = Thread.currentThread();
    checkForRealTimeThread(thrd);
    AsynchronouslyInterruptedException pendingAIE = 
      ((RealtimeThread)thrd).pendingAIE;
    // The pending AIE is rethrown but left pending on the thread, so outer frames still see it.
    if (pendingAIE != null)
        throwException(pendingAIE);
  } 

  /**
   *  Called by AsynchronouslyInterruptedException when it is bound to a thread.
   */
  static boolean bindAieToThread(AsynchronouslyInterruptedException aie, RealtimeThread rt)
  {
    synchronized(aie.lock)
    {
        if (aie.boundThread != 0L)
            return false;
        
        // Set this aie's unique bound thread and increase nesting level
        aie.boundThread = RealtimeThread.uniqueValueForRunningThread(rt);
        // The thread's depth counts its active doInterruptible frames, and the AIE records its own
        // level; a second nested call gets 2.
        rt.doInterruptibleNesting++;
        aie.doInterruptibleNesting = rt.doInterruptibleNesting;
        aie.enabled = true;
        return true;
    }
  }
  
  /**
   *  Called by AsynchronouslyInterruptedException when it is unbound from a thread.
   */
  static void unbindAieFromThread(AsynchronouslyInterruptedException aie, RealtimeThread rt)
  {
    synchronized(aie.lock)
    {
        aie.boundThread = 0L;
        // The decremented depth is copied into the AIE, so after an outermost call returns the AIE
        // is back at 0.
        rt.doInterruptibleNesting--;
        aie.doInterruptibleNesting = rt.doInterruptibleNesting;
    }
  }
  
  /**
   * @return true if this AIE is bound to the specified thread 
   */
  private boolean isBoundToThread(Thread thrd)
  {
      if (thrd instanceof RealtimeThread) {
          long tid = RealtimeThread.uniqueValueForRunningThread((RealtimeThread)thrd);
          if (boundThread == tid)
              return true;         
      }
      return false;
  }

  /**
   * @return true if this AIE is the same AIE pending on the specified thread
   */
  static boolean isAieBoundAndPendingOnThread(AsynchronouslyInterruptedException aie, RealtimeThread rt)
  {
      // Both identity and depth must match, so the same AIE left pending from another nesting
      // level does not count.
      if ((rt.pendingAIE == aie) &&
          (rt.pendingAIENesting == aie.doInterruptibleNesting)) {
          return true;
      }
      return false;
  }

  /**
   * @return true if the generic AIE is the same AIE pending on the specified thread
   */
  static boolean isGenericAiePendingOnThread(RealtimeThread rt)
  {
      // The generic AIE counts as pending only at depth 0.
      if ((rt.pendingAIE == AIE0) &&
          (rt.pendingAIENesting == 0)) {
          return true;
      }
      return false;
  }
  
  /**
   * @return true if any AIE pending on the specified thread is enabled
   */
  static boolean haveEnabledAiePendingOnThread(RealtimeThread rt)
  {
      if ((rt.pendingAIE != null) &&
          (!rt.pendingAIEDisabled)) {
          return true;
      }
      return false;
  }

  private static boolean clearAieFromRealtimeThread(AsynchronouslyInterruptedException aie, RealtimeThread rt, boolean doClear)
  {
      boolean isMatched = false;
      synchronized(rt.threadLock)
      {
          if (aie == rt.pendingAIE) {
              isMatched = true;
              rt.pendingAIE = null;
              rt.pendingAIENesting = 0;
              rt.pendingAIEDisabled = false;
              clearAieFromVmThread(rt);

              if (doClear && isGenericAiePendingOnThread(rt)) {
                  // clear the interrupt status of 'this' Thread
                  Thread.interrupted();
              }
          }
      }
      return isMatched;
  }
   
   static boolean doInterruptibleInitialization(AsynchronouslyInterruptedException me,
                                               Interruptible interruptible,
                                               Thread thrd)
   {    
     checkForRealTimeThread(thrd);
     if (interruptible == null)
         throw new IllegalArgumentException("logic is null");
     
      return bindAieToThread(me, (RealtimeThread) thrd);
   }
   
   static Throwable doInterruptibleRunLogic(AsynchronouslyInterruptedException me,
                                       Interruptible interruptible)
   {
     Throwable primeThrowable = null;
     try {
         // perform the run
         interruptible.run(me);
     } catch (Throwable th) {
         // if the thrown exception was an AIE
         if (th instanceof AsynchronouslyInterruptedException) {
             try {
                 // perform the interruptAction
                 interruptible.interruptAction((AsynchronouslyInterruptedException) th);
             } catch (Throwable th2) {
                 // Primary exception to be thrown is th2
                 primeThrowable = th2;
             } 
         } else {
             // Primary exception to be thrown is th
             primeThrowable = th;
         }
     }
     return primeThrowable;
   }
   
   static void doInterruptibleTermination(AsynchronouslyInterruptedException me, Thread thrd,
                                          Throwable primeThrowable)
   {
       RealtimeThread rt = (RealtimeThread) thrd;
       unbindAieFromThread(me, rt);
       
       /* clear this AIE from 'this' thread if it is pending there */
       clearAieFromRealtimeThread(me, rt, false);
          
       /* if needed, throw the primary exception that was saved in 'primeThrowable'. */
       if (primeThrowable != null) {
           throwException(primeThrowable);
      }
   }
}
