/*
 * Provides access to Android per-app usage statistics: checking whether this app holds the
 * usage-stats app-op, opening the system usage access settings so the user can grant it, and
 * querying usage records. Failures are caught and logged through LogUtilities. The caller then
 * gets a null list, false or no screen, instead of an exception.
 */
package com.briravex.utilities;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.provider.Settings;

import java.util.List;

public class UsageStatsUtilities {
	public static List<UsageStats> get(Context c, int interval, long beginTime, long endTime) {
		List<UsageStats> list = null;
		try {
	        UsageStatsManager usageStatsManager = ((UsageStatsManager) c.getSystemService(Context.USAGE_STATS_SERVICE));
			list = usageStatsManager.queryUsageStats(interval, beginTime, endTime); 
		} catch (Exception e) {
			LogUtilities.show(UsageStatsUtilities.class, e);
		}
		// Null means the service lookup or the query threw.
		return list;
	}
	
	public static List<UsageStats> get(Context c, long beginTime, long endTime) {
		// Defaults to daily buckets over the given time range.
		return get(c, UsageStatsManager.INTERVAL_DAILY, beginTime, endTime);
	}

	public static boolean isAllowed(Context c) {
		boolean allowed = false;
		try {
			ApplicationInfo applicationInfo = c.getPackageManager().getApplicationInfo(c.getPackageName(), 0);
			// The op is checked for this app's own uid and package. Only MODE_ALLOWED counts, so
			// any other mode leaves the result false.
			if (((AppOpsManager) c.getSystemService(Context.APP_OPS_SERVICE)).checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, applicationInfo.uid, applicationInfo.packageName) == AppOpsManager.MODE_ALLOWED) allowed = true;
		} catch (Exception e) {
			LogUtilities.show(UsageStatsUtilities.class, e);
		}
		return allowed;
	}
	
	public static void showSettings(Activity a, int requestCode) {
		try {
			// The request code lets the caller match the return in onActivityResult, where
			// isAllowed can be checked again.
			a.startActivityForResult(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS), requestCode);
		} catch (Exception e) {
			LogUtilities.show(UsageStatsUtilities.class, e);
		}
	}
	
	public static void showSettings(Activity a) {
		try {
			a.startActivity(new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS));
		} catch (Exception e) {
			LogUtilities.show(UsageStatsUtilities.class, e);
		}
	}
}
