package com.ibm.realtime;

import javax.realtime.RealtimeSecurity;

/**
 * The default security manager of RealtimeSystem: every check allows.
 */
public class PermissiveSecurity extends RealtimeSecurity {
	public PermissiveSecurity() {
		super();
	}

	public void checkAccessPhysical() {
	}

	public void checkAccessPhysicalRange(long start, long size) {
	}
}
