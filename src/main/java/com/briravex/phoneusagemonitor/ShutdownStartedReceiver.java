/*
 * Logs every broadcast it receives and, only for the system shutdown action, passes the context to
 * BackgroundService.onShutdownStarted.
 */
package com.briravex.phoneusagemonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.briravex.utilities.LogUtilities;

public class ShutdownStartedReceiver extends BroadcastReceiver  {
	@Override
    public void onReceive(Context context, Intent intent) {
		final String action = intent.getAction();
		LogUtilities.show(this, String.format("Received event %s", action));
		if (Intent.ACTION_SHUTDOWN.equals(action)) BackgroundService.onShutdownStarted(context);
	}
}
