package com.briravex.utilities;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class PowerUtilities {
	/**
	 * The sticky battery broadcast, or null when it cannot be read.
	 */
	public static Intent getBatteryIntent(Context context) {
		try {
			return context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		} catch (Exception e) {
			LogUtilities.show(PowerUtilities.class, e);
		}
		return null;
	}

	/**
	 * Percent from 0 to 100, or -1 when level or scale is missing.
	 */
	public static int getBatteryChargeLevel(Intent intent) {
		int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		if ((level < 0) || (scale <= 0)) return -1;
		return (level * 100) / scale;
	}

	public static int getBatteryChargeLevel(Context context) {
		Intent intent = getBatteryIntent(context);
		return (intent == null) ? -1 : getBatteryChargeLevel(intent);
	}

	/**
	 * One of the BatteryManager.BATTERY_PLUGGED_* values, or Integer.MIN_VALUE when not plugged
	 * or unknown.
	 */
	public static int getPluggedSource(Intent intent) {
		int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
		return (plugged == 0) ? Integer.MIN_VALUE : plugged;
	}

	public static int getPluggedSource(Context context) {
		Intent intent = getBatteryIntent(context);
		return (intent == null) ? Integer.MIN_VALUE : getPluggedSource(intent);
	}

	public static boolean isPlugged(Intent intent) {
		return (intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0);
	}

	public static boolean isPlugged(Context context) {
		Intent intent = getBatteryIntent(context);
		return (intent != null) && isPlugged(intent);
	}
}
