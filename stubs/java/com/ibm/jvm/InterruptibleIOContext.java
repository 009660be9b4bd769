package com.ibm.jvm;

/**
 * Stand-in for the interruptible I/O context of the real-time VM's class library. This VM has no
 * interruptible I/O, so no thread is ever blocked in a context.
 */
public class InterruptibleIOContext {
	public InterruptibleIOContext() {
	}

	public boolean isBlocked() {
		return false;
	}

	public void unblock() {
	}
}
