package com.ibm.oti.util;

/**
 * Stand-in for the message lookup of the real-time VM's class library. The message catalogue is
 * the VM's and is not here: the key itself is the message, with the argument after it.
 */
public class Msg {
	public static String getString(String key) {
		return key;
	}

	public static String getString(String key, Object arg) {
		return key + " " + arg;
	}
}
