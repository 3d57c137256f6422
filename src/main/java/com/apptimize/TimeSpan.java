/*
 * Mutable start and end times attached to a fixed owning ReflectionLoader.
 */
package com.apptimize;

class TimeSpan {
	TimeSpan(ReflectionLoader owner, long startTime, long endTime) {
		this.owner = owner;
		this.startTime = startTime;
		this.endTime = endTime;
	}
	final ReflectionLoader owner;
	long startTime;
	long endTime;
}
