package com.briravex.utilities;

import android.os.SystemClock;

public class TimeUtilities {
	public static long getElapsedTime() {
		return SystemClock.elapsedRealtime();
	}

	/**
	 * The wall-clock time at which the elapsed-realtime clock read elapsedTime.
	 */
	public static long getCurrentTimeFromElapsedTime(long elapsedTime) {
		return System.currentTimeMillis() - (getElapsedTime() - elapsedTime);
	}
}
