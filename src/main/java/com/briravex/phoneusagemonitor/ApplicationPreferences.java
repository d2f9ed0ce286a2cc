/*
 * Wraps the app's default SharedPreferences behind static typed getters and setters, and holds the
 * keys and defaults of the app's settings. initialize must run first: it stores the context that
 * the other calls read through getContext, fills the resource-backed defaults, and records the
 * preferences version, running upgrade when the stored version is lower. Application labels and
 * icons are served from in-memory maps. On a miss they are fetched from the package manager,
 * persisted (the label as a preference, the icon as a file under the files directory) and cached.
 * The persisted copies then serve packages the package manager no longer reports.
 */
package com.briravex.phoneusagemonitor;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import com.briravex.utilities.BitmapUtilities;
import com.briravex.utilities.PackageManagerUtilities;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ApplicationPreferences {
	/**
	 * Set once by initialize; getPreferences and the icon file path both read it, so they need
	 * initialize to have run first.
	 */
	private static Context iContext;
	
	private static final String VERSION_KEY = "version";
	/**
	 * Compared as a float against the stored value, so a future version is a higher number such as
	 * 2f.
	 */
	private static final float VERSION_VALUE = 1f;
	private static final String PACKAGE_LABEL_PREFIX_KEY = "label-";
	private static final String PACKAGE_ICONS_FOLDER = "icons";
	
    private static Context getContext() { return(iContext); }	
	
	public static void initialize(Context context) {
		iContext = context;
		initializeConstants(context);
		// When no version is stored, getPreferencesVersion returns VERSION_VALUE itself, so a
		// fresh install takes no branch and writes nothing here.
		float version = getPreferencesVersion();
		if (version != VERSION_VALUE) {
			// A stored version higher than VERSION_VALUE skips upgrade but is still overwritten
			// with VERSION_VALUE on the next line.
			if (version < VERSION_VALUE) upgrade(context, version);
			putFloat(VERSION_KEY, VERSION_VALUE);
		}
	}
	
	/**
	 * Receives the previously stored version; it is called only from initialize, only when that
	 * version is below VERSION_VALUE, and before the new version is written.
	 */
	private static void upgrade(Context context, float version) {
	}
	
	public static SharedPreferences getPreferences() {
		return(PreferenceManager.getDefaultSharedPreferences(getContext()));
	}
	
	public static boolean getBoolean(String key, boolean defaultValue) { return(getPreferences().getBoolean(key, defaultValue)); }
	/**
	 * Reads the value, then removes the key with a synchronous commit, so a second call returns
	 * defaultValue; the removal runs whether or not the key existed. The other getOneTime methods
	 * follow the same read-then-remove order.
	 */
	public static boolean getOneTimeBoolean(String key, boolean defaultValue) {
		boolean result = getBoolean(key, defaultValue);
		getPreferences().edit().remove(key).commit();
    	return(result);
    }
	/**
	 * commit writes synchronously and blocks the caller until the store is written; its success
	 * flag is discarded here and in the other put methods.
	 */
	public static void putBoolean(String key, boolean value) { getPreferences().edit().putBoolean(key, value).commit(); }

	public static int getInteger(String key, int defaultValue) { return(getPreferences().getInt(key, defaultValue)); }
	public static int getOneTimeInteger(String key, int defaultValue) {
		int result = getInteger(key, defaultValue);
		getPreferences().edit().remove(key).commit();
    	return(result);
    }
	public static void putInteger(String key, int value) { getPreferences().edit().putInt(key, value).commit(); }
	
	public static long getLong(String key, long defaultValue) { return(getPreferences().getLong(key, defaultValue)); }
	public static long getOneTimeLong(String key, long defaultValue) {
		long result = getLong(key, defaultValue);
		getPreferences().edit().remove(key).commit();
    	return(result);
    }
	public static void putLong(String key, long value) { getPreferences().edit().putLong(key, value).commit(); }

	/**
	 * Timestamps are stored as plain longs with no conversion, so the caller decides the unit.
	 */
	public static long getTimestamp(String key, long defaultValue) { return(getLong(key, defaultValue)); }
	public static void putTimestamp(String key, long value) { putLong(key, value); }

	public static String getString(String key, String defaultValue) { return(getPreferences().getString(key, defaultValue)); }
	public static String getOneTimeString(String key, String defaultValue) {
		String result = getString(key, defaultValue);
		getPreferences().edit().remove(key).commit();
    	return(result);
    }
	public static void putString(String key, String value) { getPreferences().edit().putString(key, value).commit(); }

	public static Set<String> getOneTimeStrings(String key, Set<String> defaultValue) {
		Set<String> result = getStrings(key, defaultValue);
		getPreferences().edit().remove(key).commit();
    	return(result);
    }
	public static Set<String> getStrings(String key, Set<String> defaultValue) { return(getPreferences().getStringSet(key, defaultValue)); }
	public static void putStrings(String key, Set<String> value) { getPreferences().edit().putStringSet(key, value).commit(); }
	
	public static float getFloat(String key, float defaultValue) { return(getPreferences().getFloat(key, defaultValue)); }
	public static float getOneTimeFloat(String key, float defaultValue) {
		float result = getFloat(key, defaultValue);
		getPreferences().edit().remove(key).commit();
    	return(result);
    }
	public static void putFloat(String key, float value) { getPreferences().edit().putFloat(key, value).commit(); }
	
	private static String getApplicationLabelKey(String packageName) {
		// The prefix already ends in a dash, so package a.b gets the key "label--a.b"; changing
		// this format leaves labels stored under the old keys unreachable.
		return(String.format("%s-%s", PACKAGE_LABEL_PREFIX_KEY, packageName));
	}
	
	private static void putApplicationLabel(String packageName, String label) {
		putString(getApplicationLabelKey(packageName), label);
		// The preference copy outlives the process, while the map holds the label only for this
		// process.
		iPackageLabelsCache.put(packageName, label);
	}
	
	/**
	 * Falls back to the stored label, then to the package name, when the package manager no longer
	 * knows the package. Neither fallback is cached, so the next lookup queries the package
	 * manager again.
	 */
	public static String putApplicationLabel(String packageName) {
		// A null default makes an unknown package yield null, which selects the stored-label
		// fallback.
		String label = PackageManagerUtilities.getApplicationLabel(getContext(), packageName, null);
		if (label != null) putApplicationLabel(packageName, label);
		else label = getString(getApplicationLabelKey(packageName), null);
		// With neither a live nor a stored label, the package name itself is returned, e.g. "a.b".
		return(label != null ? label : packageName);
	}
	
	public static String getApplicationLabel(String packageName) {
		// A hit returns the label cached in this process; a miss goes through putApplicationLabel,
		// which also refreshes the stored copy.
		return(iPackageLabelsCache.containsKey(packageName) ? iPackageLabelsCache.get(packageName) : putApplicationLabel(packageName));
	}
	
    private static final File getApplicationIconFile(String packageName) {
    	// Each package's icon is one file named after the package, e.g. icons/a.b inside the app's
    	// files directory.
    	File directory = new File(getContext().getFilesDir(), PACKAGE_ICONS_FOLDER);
    	return(new File(directory, packageName));
    }
	
	private static void putApplicationIcon(String packageName, Drawable icon) {
		BitmapUtilities.save(icon, getApplicationIconFile(packageName));
		// Cached only after the save is attempted, so the file and the map are both updated on
		// each successful lookup.
		iPackageIconsCache.put(packageName, icon);
	}
	
	/**
	 * Falls back to the stored icon file when the package manager no longer knows the package,
	 * and returns null when neither has an icon. Neither fallback is cached, so later calls retry
	 * the lookup.
	 */
	public static Drawable putApplicationIcon(String packageName) {
		Drawable icon = PackageManagerUtilities.getApplicationIcon(getContext(), packageName);
		if (icon != null) putApplicationIcon(packageName, icon);
		else {
			File file = getApplicationIconFile(packageName);
			// If the file is missing, icon stays null and null is returned.
			if (file.exists()) icon = Drawable.createFromPath(file.getPath());
		}
		return(icon);
	}
	
	/**
	 * Refreshes both persisted copies when the package manager knows the package; the returned
	 * label and icon are discarded.
	 */
	public static void putApplicationLabelAndIcon(String packageName) {
		putApplicationLabel(packageName);
		putApplicationIcon(packageName);
	}
	
	public static Drawable getApplicationIcon(String packageName) {
		// Same cache-or-fetch pattern as getApplicationLabel.
		return(iPackageIconsCache.containsKey(packageName) ? iPackageIconsCache.get(packageName) : putApplicationIcon(packageName));
	}

	public static boolean hasKey(String key) { return(getPreferences().contains(key)); }
	
	public static void removeKey(String key) { getPreferences().edit().remove(key).commit(); }

	/**
	 * Defaults to the current version, so an absent key reads as already up to date.
	 */
	public static float getPreferencesVersion() { return(getPreferences().getFloat(VERSION_KEY, VERSION_VALUE)); }
	
	/**
	 * Preferences section
	 */

	private static final Map<String,String> iPackageLabelsCache = new HashMap<String,String>();	
	/**
	 * Shared by all callers and keyed by package name; nothing in this class removes entries, so
	 * they live as long as the process.
	 */
	private static final Map<String,Drawable> iPackageIconsCache = new HashMap<String,Drawable>();	
	
	public static final String PLAY_STORE_LINK = "https://play.google.com/store/apps/developer?id=Sample+Studio";
	
	public static final String PRO_VERSION_KEY = "pro-key";
	public static final String PRO_VERSION_ACCOUNT_KEY = "pro-account";
	
	public static final String LAST_LICENSE_VERIFICATION_TIME = "last-license-verification-time";
	/**
	 * 3 × 3600 × 1000 = 10,800,000 ms, i.e. three hours.
	 */
	public static final long LICENSE_GRACE_TIME = 3*3600*1000;
	
	public static final String APP_CAN_BE_EXECUTED_KEY = "app-can-be-executed";
	
	
	public static final String PERMANENT_NOTIFICATION_KEY = "permanent-notification";
	/**
	 * The non-final defaults start as false, null or 0 and get their real values from string
	 * resources in initializeConstants; reading them before initialize yields the initializer
	 * values.
	 */
	public static boolean PERMANENT_NOTIFICATION_DEFAULT = false;
	public static final String PERMANENT_NOTIFICATION_HIDE_STATUSBAR_ICON_KEY = "permanent-notification-hide-statusbar-icon";
	public static boolean PERMANENT_NOTIFICATION_HIDE_STATUSBAR_ICON_DEFAULT = false;
	
	public static final String ACTIVE_TAB_KEY = "active-tab";
	public static final String ACTIVE_TAB_LAST_ACTIVE_TAB = "last-active-tab";
	public static final String ACTIVE_TAB_DEVICE_EVENTS = "device-events";
	public static final String ACTIVE_TAB_USAGE_STATS = "usage-stats";
	/**
	 * ACTIVE_TAB_VALUES and ACTIVE_TABS_DESCRIPTIONS are parallel arrays: the description at index
	 * i belongs to the value at index i.
	 */
	public static String[] ACTIVE_TAB_VALUES = null;
	public static String[] ACTIVE_TABS_DESCRIPTIONS = null;
	public static String ACTIVE_TAB_DEFAULT = null;	
	public static final String HIDDEN_APPS_FROM_APPS_USAGE_STATS_LIST_KEY = "hidden-apps-from-apps-usage-stats-list";
	
	public static final String AUTOMATICALLY_REMOVE_EVENTS_TIMEOUT_KEY = "automatically-remove-events-timeout";
	/**
	 * Milliseconds once initializeConstants has run: a resource value of 7 days becomes 7 ×
	 * 86,400,000 = 604,800,000.
	 */
	public static long AUTOMATICALLY_REMOVE_EVENTS_TIMEOUT_DEFAULT = 0;
	public static final String DEBUG_MODE_KEY = "debug-mode";
	
	public static final String MONITORIZE_PHONE_CALLS_EVENTS_KEY = "monitorize-phone-calls-events";
	public static boolean MONITORIZE_PHONE_CALLS_EVENTS_DEFAULT = false;
	public static final String MONITORIZE_BACKGROUND_SERVICE_EVENTS_KEY = "monitorize-background-service-events";
	public static boolean MONITORIZE_BACKGROUND_SERVICE_EVENTS_DEFAULT = false;
	public static final String MONITORIZE_DEVICE_EVENTS_KEY = "monitorize-device-events";
	public static boolean MONITORIZE_DEVICE_EVENTS_DEFAULT = false;
	public static final String MONITORIZE_SCREEN_EVENTS_KEY = "monitorize-screen-events";
	public static boolean MONITORIZE_SCREEN_EVENTS_DEFAULT = false;
	public static final String MONITORIZE_USER_PRESENT_EVENTS_KEY = "monitorize-user-present-events";
	public static boolean MONITORIZE_USER_PRESENT_EVENTS_DEFAULT = false;
	public static final String MONITORIZE_PLUG_EVENTS_KEY = "monitorize-plug-events";
	public static boolean MONITORIZE_PLUG_EVENTS_DEFAULT = false;
	public static final String MONITORIZE_BATTERY_LEVEL_EVENTS_KEY = "monitorize-battery-level-events";
	public static boolean MONITORIZE_BATTERY_LEVEL_EVENTS_DEFAULT = false;
	public static final String MONITORIZE_WIFI_EVENTS_KEY = "monitorize-wifi-events";
	public static boolean MONITORIZE_WIFI_EVENTS_DEFAULT = false;
	public static final String MONITORIZE_AIRPLANE_MODE_EVENTS_KEY = "monitorize-airplane-mode-events";
	public static boolean MONITORIZE_AIRPLANE_MODE_EVENTS_DEFAULT = false;
	public static final String MONITORIZE_APPS_UPDATED_EVENTS_KEY = "monitorize-apps-updated-events";
	public static boolean MONITORIZE_APPS_UPDATED_EVENTS_DEFAULT = false;
	
	public static final String APP_FIRST_EXECUTION_TIME_KEY = "first-execution-time";
	
	public static final String SORT_APPS_USAGE_STATS_MODE_KEY = "sort-apps-usage-stats-mode";
	public static final String SORT_APPS_USAGE_STATS_BY_FOREGROUND_TIME = "by-foreground-time";
	public static final String SORT_APPS_USAGE_STATS_BY_LAST_USAGE = "by-last-usage";
	public static String SORT_APPS_USAGE_STATS_MODE_DEFAULT = null;
	public static String[] SORT_APPS_USAGE_STATS_MODE_VALUES = null;
	public static String[] SORT_APPS_USAGE_STATS_MODE_DESCRIPTIONS = null;	
	public static String[] SORT_APPS_USAGE_STATS_MODE_LARGE_DESCRIPTIONS = null;
	public static final String QUERY_USAGE_STATS_INCLUDES_INFORMATION_ABOUT_NOT_FOREGROUND_RUNNING_APPS_KEY = "query-usage-stats-includes-information-about-not-foreground-running-apps";
	public static boolean QUERY_USAGE_STATS_INCLUDES_INFORMATION_ABOUT_NOT_FOREGROUND_RUNNING_APPS_DEFAULT = false;
	public static final String QUERY_USAGE_STATS_INCLUDES_INFORMATION_ABOUT_SYSTEM_APPS_KEY = "query-usage-stats-includes-information-about-system-apps";
	public static boolean QUERY_USAGE_STATS_INCLUDES_INFORMATION_ABOUT_SYSTEM_APPS_DEFAULT = false;
	
	/**
	 * Boolean.parseBoolean gives true only for the text "true" in any case, so any other resource
	 * text gives false; Long.parseLong throws NumberFormatException on non-numeric text.
	 */
	private static void initializeConstants(Context context) {
		PERMANENT_NOTIFICATION_DEFAULT = Boolean.parseBoolean(context.getString(R.string.permanent_notification_default)); 
		PERMANENT_NOTIFICATION_HIDE_STATUSBAR_ICON_DEFAULT = Boolean.parseBoolean(context.getString(R.string.permanent_notification_hide_statusbar_icon_default));
		ACTIVE_TAB_VALUES = new String[] { ACTIVE_TAB_USAGE_STATS, ACTIVE_TAB_DEVICE_EVENTS, ACTIVE_TAB_LAST_ACTIVE_TAB };
		ACTIVE_TABS_DESCRIPTIONS = new String[] { context.getString(R.string.active_tab_usage_stats), context.getString(R.string.active_tab_device_events), context.getString(R.string.active_tab_last_active_tab) };
		ACTIVE_TAB_DEFAULT = context.getString(R.string.active_tab_default);
		// the resource value is given in days
		AUTOMATICALLY_REMOVE_EVENTS_TIMEOUT_DEFAULT = Long.parseLong(context.getString(R.string.automatically_remove_events_timeout_default))*DateUtils.DAY_IN_MILLIS; 
		MONITORIZE_BACKGROUND_SERVICE_EVENTS_DEFAULT = Boolean.parseBoolean(context.getString(R.string.monitorize_background_service_events_default));
		MONITORIZE_DEVICE_EVENTS_DEFAULT = Boolean.parseBoolean(context.getString(R.string.monitorize_device_events_default));
		MONITORIZE_SCREEN_EVENTS_DEFAULT = Boolean.parseBoolean(context.getString(R.string.monitorize_screen_events_default));
		MONITORIZE_USER_PRESENT_EVENTS_DEFAULT = Boolean.parseBoolean(context.getString(R.string.monitorize_user_present_events_default));
		MONITORIZE_PLUG_EVENTS_DEFAULT = Boolean.parseBoolean(context.getString(R.string.monitorize_plug_events_default));
		MONITORIZE_BATTERY_LEVEL_EVENTS_DEFAULT = Boolean.parseBoolean(context.getString(R.string.monitorize_battery_level_events_default));
		MONITORIZE_WIFI_EVENTS_DEFAULT = Boolean.parseBoolean(context.getString(R.string.monitorize_wifi_events_default));
		MONITORIZE_AIRPLANE_MODE_EVENTS_DEFAULT = Boolean.parseBoolean(context.getString(R.string.monitorize_airplane_mode_events_default));
		MONITORIZE_PHONE_CALLS_EVENTS_DEFAULT = Boolean.parseBoolean(context.getString(R.string.monitorize_phone_calls_events_default));
		MONITORIZE_APPS_UPDATED_EVENTS_DEFAULT = Boolean.parseBoolean(context.getString(R.string.monitorize_apps_updated_events_default));
		SORT_APPS_USAGE_STATS_MODE_DEFAULT = context.getString(R.string.sort_apps_usage_stats_mode_default);
		// Index 0 is foreground time and index 1 is last usage, matching the order of both
		// description arrays below.
		SORT_APPS_USAGE_STATS_MODE_VALUES = new String[] { SORT_APPS_USAGE_STATS_BY_FOREGROUND_TIME, SORT_APPS_USAGE_STATS_BY_LAST_USAGE } ;
		SORT_APPS_USAGE_STATS_MODE_DESCRIPTIONS = new String[] { context.getString(R.string.sort_apps_usage_stats_by_foreground_time), context.getString(R.string.sort_apps_usage_stats_by_last_usage_data) } ;
		SORT_APPS_USAGE_STATS_MODE_LARGE_DESCRIPTIONS = new String[] { context.getString(R.string.sort_apps_usage_stats_by_foreground_time_description), context.getString(R.string.sort_apps_usage_stats_by_last_usage_data_description) } ;
		QUERY_USAGE_STATS_INCLUDES_INFORMATION_ABOUT_NOT_FOREGROUND_RUNNING_APPS_DEFAULT = Boolean.parseBoolean(context.getString(R.string.query_usage_stats_includes_information_about_not_foreground_running_apps_default)); 
		QUERY_USAGE_STATS_INCLUDES_INFORMATION_ABOUT_SYSTEM_APPS_DEFAULT = Boolean.parseBoolean(context.getString(R.string.query_usage_stats_includes_information_about_system_apps_default));
	}
}
