/*
 * Schedules one-shot wake-up alarms that come back as broadcasts to this receiver. Each alarm
 * carries its id and intended firing time, and Main.onNotNotifiedAlarm receives both when it
 * fires.
 */
package com.briravex.utilities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;

import com.briravex.phoneusagemonitor.Main;

public class EnhancedAlarmsReceiver extends BroadcastReceiver {
	private static final String EXTRA_ID = "id";
	private static final String EXTRA_MILLIS = "millis";

	/**
	 * Arms a one-shot alarm; scheduling the same id again replaces the pending one.
	 */
	public static void schedule(Context context, String id, Bundle extras, long delay) {
		try {
			Intent intent = new Intent(context, EnhancedAlarmsReceiver.class);
			if (extras != null) intent.putExtras(extras);
			intent.putExtra(EXTRA_ID, id);
			// Stores the expected firing time as wall-clock millis. The alarm itself is set on
			// elapsed realtime, so clock changes do not move it.
			intent.putExtra(EXTRA_MILLIS, System.currentTimeMillis() + delay);
			// The request code comes from the id's hash, and FLAG_UPDATE_CURRENT puts the new
			// extras into the matching pending intent.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id.hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, pendingIntent);
		} catch (Exception e) {
			LogUtilities.show(EnhancedAlarmsReceiver.class, e);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A broadcast without the millis extra passes 0.
		Main.onNotNotifiedAlarm(context, intent.getStringExtra(EXTRA_ID), intent.getLongExtra(EXTRA_MILLIS, 0l));
	}
}
