/*
 * Runs the realtime event machinery once. It initializes two internal classes and fires an event
 * with one handler. It then starts a one-millisecond timer carrying two handlers and a periodic
 * thread that waits for two periods, and finally loads the debug options.
 */
package javax.realtime;

class InitializeClassesRunner implements Runnable
{
	public InitializeClassesRunner()
	{
	}
	public void run()
	{
		
		// Load the _J9_initializeClass methods
		J9ServerThreadPool._J9_initializeClass();
		J9HandlerScheduler._J9_initializeClass();
		
		// Exercise events, handlers, timers and a periodic thread once
		int PRIORITY = PriorityScheduler.MAX_PRIORITY;
		
		PriorityParameters initParam = new PriorityParameters(PRIORITY);
		
		BoundAsyncEventHandler initHandler = new BoundAsyncEventHandler();
		AsyncEventHandler normHandler = new AsyncEventHandler();

		AsyncEvent noOpEvent = new AsyncEvent();
		noOpEvent.setHandler(normHandler);
		noOpEvent.fire();
		
		
		initHandler.setSchedulingParameters(initParam);
		normHandler.setSchedulingParameters(initParam);
		
		// RelativeTime(1,0) is one millisecond and zero nanoseconds; it serves as both the timer
		// delay and the thread's period.
		RelativeTime oneMilli = new RelativeTime(1,0);
		OneShotTimer initTimer = new OneShotTimer(oneMilli, null);
		initTimer.addHandler(initHandler);
		initTimer.addHandler(normHandler);
		
		initTimer.start();
		
		RealtimeThread warmUp = new RealtimeThread(initParam, new PeriodicParameters(oneMilli))
		{
			public void run()
			{
				waitForNextPeriod();
				waitForNextPeriod();
			}
		};
		warmUp.setName("Realtime-temp-warmup-thread");
		warmUp.start();
				
		J9Debug.getOptions();
	}
}
