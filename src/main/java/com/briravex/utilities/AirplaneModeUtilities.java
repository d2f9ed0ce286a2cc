/*
 * Reads whether airplane mode is on, either from the global system setting, where any non-zero
 * value counts as on, or from the extra carried by an airplane-mode-change broadcast.
 */
package com.briravex.utilities;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

public class AirplaneModeUtilities {
	public static boolean isAirplaneModeOn(Context context) {
		try {
			return (Settings.Global.getInt(context.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) != 0);
		} catch (Exception e) {
			// A failed settings read is logged and then reported as off.
			LogUtilities.show(AirplaneModeUtilities.class, e);
		}
		return false;
	}

	/**
	 * Reads the "state" extra of an ACTION_AIRPLANE_MODE_CHANGED broadcast.
	 */
	public static boolean isAirplaneModeOn(Intent intent) {
		return intent.getBooleanExtra("state", false);
	}
}
