package com.briravex.utilities;

import android.content.Context;
import android.os.PowerManager;

public class ScreenUtilities {
	public static boolean isScreenOn(Context context) {
		try {
			return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isInteractive();
		} catch (Exception e) {
			LogUtilities.show(ScreenUtilities.class, e);
		}
		return false;
	}
}
