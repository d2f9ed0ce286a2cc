/*
 * Forwards the boot-completed broadcast to BackgroundService, ignoring other actions, and checks
 * whether the device booted recently.
 */
package com.briravex.phoneusagemonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.briravex.utilities.LogUtilities;

public class BootCompletedReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		LogUtilities.show(this, String.format("Received event %s", action));
		if (Intent.ACTION_BOOT_COMPLETED.equals(action)) BackgroundService.onBootCompleted(context);
	}
	
	/**
	 * elapsedRealtime counts milliseconds since boot, so a timeout of 600,000 is true only during
	 * the first ten minutes.
	 */
	public static boolean hasRebootRecently(long timeout) { return(SystemClock.elapsedRealtime() < timeout); }
}
