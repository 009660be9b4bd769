package javax.realtime;

/**
 * Implements a circular queue to hold one or more arrival times.
 * Since <code>AsyncEventHandler</code> only hold one initial arrival time,
 * remaining arrival times are enqueued in an <code>AsyncEventQueue</code> and 
 * set in series each time the <code>AsyncEventHandler</code> is released.
 */
class AsyncEventQueue 
{
  private static final int INITIAL_MIT_QUEUE_SIZE = 1;
  private J9InternalOneShotTimer[] timers;
  private J9InternalOneShotTimer[] newTimers;

  private int count;
  private int head;
  private int tail;

  public AsyncEventQueue(AsyncEventHandler handler)
  {
    int arrivalTimeQueueLength = INITIAL_MIT_QUEUE_SIZE;

    ReleaseParameters param = handler.getReleaseParameters();
    
    if(param instanceof AperiodicParameters)
    	arrivalTimeQueueLength = ((AperiodicParameters)param).getInitialArrivalTimeQueueLength();
    
    // A length of zero falls back to one slot, so the timer array is never empty.
    if (arrivalTimeQueueLength == 0) 
      arrivalTimeQueueLength = INITIAL_MIT_QUEUE_SIZE;

    // fill in queue upon construction
    timers = new J9InternalOneShotTimer[arrivalTimeQueueLength];
    for (int c=0; c < arrivalTimeQueueLength; c++)
    {
      timers[c] = J9InternalOneShotTimer.allocate(this);
    }
    count = 0;
    head = 0;
    // tail starts at -1 so the first nextPosition moves it to slot 0, the same slot as head.
    tail = -1;
  }

  public synchronized void reset()
  {
    count = 0;
    head = 0;
    tail = -1;
    for(int i = 0; i < timers.length; i++)
    	timers[i].stop();
  }

  public synchronized void addEventArrival(long time, AsyncEventHandler handler)
  {
    // The queue grows before tail advances, so a full queue never overwrites the slot at head.
    if (count >= timers.length)
      growBuffer();
    count++;
    tail = nextPosition(tail);

    timers[tail].reschedule(time);
    timers[tail].setHandler(handler);
    timers[tail].start();
  }

  public synchronized void releaseEvent()
  {
    timers[head].stop();
    if (count > 0)
    {
      head = nextPosition(head);
      count--;
    }
  }
  
  /*
   * Grows the queue to 2X its previous size if the initial arrival time queue 
   * length is temporarily exceeded. 
   */
  private void growBuffer()
  {
    final int newBufferSize = timers.length * 2; 
    MemoryArea ma = MemoryArea.getMemoryArea(this);
    // The larger array is allocated in this queue's own memory area, whatever area the caller is
    // running in.
    ma.executeInArea(new Runnable(){
      public void run()
      {
        newTimers = new J9InternalOneShotTimer[newBufferSize];
      }
    });
    // Unrolls the ring so the oldest arrival lands at index 0. With length 4 and head 2, old slots
    // 2,3,0,1 become new slots 0,1,2,3, then tail = count - 1.
    System.arraycopy(timers, head, newTimers, 0, timers.length - head);
    if (head != 0)
      System.arraycopy(timers, 0, newTimers, timers.length - head, head);

    // fill in remaining slots
    for (int c=timers.length; c < newTimers.length; ++c)
      newTimers[c] = J9InternalOneShotTimer.allocate(this);

    head = 0;
    tail = count - 1;
    timers = newTimers;

  }

  @SuppressWarnings("unused")
  private int previousPosition(int pos)
  {
    if (pos > 0)
      return pos-1;

    return timers.length-1;
  }

  private int nextPosition(int pos)
  {
    if (pos < timers.length-1)
      return pos+1;

    return 0;
  }

  public String toString()
  {
    StringBuffer s = new StringBuffer();
    s.append("------------------------\n");
    s.append("Count: " + count + "\n");
    for (int c=0; c < timers.length; c++)
    {
      s.append("[" + c + "] " + timers[c]);
      if (tail == c)
        s.append("   <-- enqueue");
      if (head == c)
        s.append("   <-- dequeue");
      s.append('\n');
    }
    s.append("------------------------");
    return s.toString();
  }

}
