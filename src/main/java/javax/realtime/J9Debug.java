/*
 * Holds debug switches read from the J9RT_DEBUG system property and a fixed buffer of up to 32
 * named timestamps. getOptions sets the static flags and thresholds. checkpoint appends entries
 * until the buffer is full, and reportCheckpoints prints them and empties the buffer.
 */
package javax.realtime;

import java.util.StringTokenizer;

class J9Debug {
	
	static boolean traceDispatchTimes;
	static boolean tracePeriodicThread;
	static boolean traceSleepOverruns = false;
	static int sleepOverrunThreshold;
	static boolean traceWaitOverruns = false;
	static int waitOverrunThreshold;
	static boolean traceDispatchOverruns = false;
	static int handlerDispatchThreshold;
	
	static final int CHECKPOINTS_RELATIVE = 0;
	static final int CHECKPOINTS_ABSOLUTE = 1;
	static final int CHECKPOINTS_VALUE = 2;
	static final int numCheckpoints = 32;
	
	static synchronized void getOptions() 
	{ 
		
	String s = System.getProperty("J9RT_DEBUG");	
	
	  if (s == null) {
		  return;
	  } else {
		  // Both ':' and '=' split tokens, so traceSleepOverruns=500:tracePeriodicThread yields
		  // three tokens; the value after a threshold option is consumed by c++ and is never
		  // matched as an option name.
		  StringTokenizer st = new StringTokenizer(s, ":=");
		  int tokens = st.countTokens();
		  String[] str = new String[tokens];
		  for (int c = 0; c < tokens; c++)
		  {
			  str[c] = st.nextToken();
		  }
		  for (int c = 0; c < tokens; c++)
		  {
			  if(str[c].equals("traceDispatchTimes"))
				  traceDispatchTimes = true;
			  else if (str[c].equals("tracePeriodicThread"))
				  tracePeriodicThread = true;
			  else if (str[c].equals("traceSleepOverruns"))
			  {
				  // A threshold option in the last token has no value and is ignored, leaving its
				  // flag false; a non-numeric value makes parseInt throw NumberFormatException out
				  // of getOptions after the flag is already set.
				  if (c < tokens - 1)
				  {
					  traceSleepOverruns = true;
					  c++;
					  sleepOverrunThreshold = Integer.parseInt(str[c]);
				  }
			  }
			  else if (str[c].equals("traceWaitOverruns"))
			  {
				  if (c < tokens - 1)
				  {
					  traceWaitOverruns = true;
					  c++;
					  waitOverrunThreshold = Integer.parseInt(str[c]);
				  }
			  }
			  else if (str[c].equals("traceDispatchOverruns"))
			  {
				  if (c < tokens - 1)
				  {
					  traceDispatchOverruns = true;
					  c++;
					  handlerDispatchThreshold = Integer.parseInt(str[c]);
				  }
			  }
		  }
	  }
  }
	
	 public static void checkpoint(String msg, long time)
	  {
	    // Once 32 entries are recorded, further checkpoints are dropped until reportCheckpoints
	    // resets the count.
	    if (nextCheckpoint < numCheckpoints)
	    {
	      checkpoints[nextCheckpoint] = time;
	      checkpointNames[nextCheckpoint++] = msg;
	    }
	  }

	  public static void checkpoint(String msg)
	  {
	    if (nextCheckpoint < numCheckpoints)
	    {
	      checkpoints[nextCheckpoint] = J9RealtimeClock.getCurrentTimeNanos();
	      checkpointNames[nextCheckpoint++] = msg;
	    }
	  }

	  // Modes: 0 - relative, 1 - absolute, 2 - value
	  public static void reportCheckpoints(int mode)
	  {
	    // The first entry's name is printed as a heading. In relative mode the loop starts at
	    // index 1 and prints each gap from the previous entry, so entries taken at 100 and 350
	    // nanoseconds print a gap of 250 nanoseconds.
	    long prev = checkpoints[0];
	    if (checkpointNames[0] != null)
	      System.out.println("Checkpoints for " + checkpointNames[0]);
	    for (int c=mode == CHECKPOINTS_RELATIVE?1:0; c < nextCheckpoint; ++c)
	    {
	      long t = checkpoints[c];
	      System.out.print("   ");
	      if (checkpointNames[c] != null)
	        System.out.print(checkpointNames[c]);
	      if (mode == CHECKPOINTS_RELATIVE) 
	        System.out.println(" after " + 
	            J9Utils.nanosToString(t - prev, 0));
	      else if (mode == CHECKPOINTS_ABSOLUTE)
	        System.out.println(" at " + J9Utils.nanosToString(t, 4));
	      else if (mode == CHECKPOINTS_VALUE)
	        System.out.println(" is " + J9Utils.nanosToString(t, 0));
	      prev = t;
	    }
	    nextCheckpoint = 0;
	  }

	  static long[] checkpoints = new long[numCheckpoints];
	  static String[] checkpointNames = new String[numCheckpoints];
	  static int nextCheckpoint = 0;
}
