package com.briravex.utilities;

public class ThreadUtilities {
	public static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// The interrupt flag is restored so the caller's thread can still see it.
			Thread.currentThread().interrupt();
		}
	}
}
