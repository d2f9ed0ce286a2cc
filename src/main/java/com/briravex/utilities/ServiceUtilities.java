package com.briravex.utilities;

import android.app.ActivityManager;
import android.content.Context;

public class ServiceUtilities {
	/**
	 * Since API 26 getRunningServices lists only the caller's own services, which is all this
	 * needs.
	 */
	@SuppressWarnings("deprecation")
	public static boolean isRunning(Context context, Class<?> serviceClass) {
		try {
			for (ActivityManager.RunningServiceInfo info : ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getRunningServices(Integer.MAX_VALUE))
				if (serviceClass.getName().equals(info.service.getClassName())) return true;
		} catch (Exception e) {
			LogUtilities.show(ServiceUtilities.class, e);
		}
		return false;
	}
}
