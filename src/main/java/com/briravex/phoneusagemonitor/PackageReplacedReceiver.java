/*
 * Hands over to BackgroundService.onPackageReplaced when this app has been replaced by an update;
 * every other action is only logged.
 */
package com.briravex.phoneusagemonitor;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.briravex.utilities.LogUtilities;

public class PackageReplacedReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		LogUtilities.show(this, String.format("Received event %s", action));
		if (Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) BackgroundService.onPackageReplaced(context);
	}

}
