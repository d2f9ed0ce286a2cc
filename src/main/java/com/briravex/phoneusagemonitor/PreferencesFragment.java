/*
 * Builds the settings screen from an XML preference resource, wires itself as click and change
 * listener for its entries, and keeps each entry's summary in step with the values stored through
 * ApplicationPreferences. Clicks open selection, HTML or store screens, and each selection
 * dialog's accept button writes the new value and then refreshes that entry's summary. Turning on
 * a monitoring toggle is gated on runtime permissions: the change is vetoed, permissions are
 * requested, and onRequestPermissionsResult later stores true and checks the box. onResume
 * refreshes the summaries that can change while the user is on another screen.
 */
package com.briravex.phoneusagemonitor;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.text.format.DateUtils;

import com.briravex.dialogs.HtmlViewerDialog;
import com.briravex.dialogs.ListSelectionDialog;
import com.briravex.dialogs.RangedIntegerSelectionDialog;
import com.briravex.utilities.AdsUtilities;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.PermissionUtilities;

import java.util.Set;

public class PreferencesFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {
	/**
	 * Tap count on the version entry that triggers promo-code entry; every multiple of this count
	 * qualifies.
	 */
	private static final int REQUIRED_APP_VERSION_KEY_CLICKS = 7;
	
	/**
	 * Key of the category holding the background-service options, which are pruned on newer
	 * Android versions.
	 */
	private static final String BACKGROUND_SERVICE_PREFERENCES_KEY = "background-service";

	private static final String BUY_IT_KEY = "buy-it";
	private static final String MORE_BY_RYO_SOFTWARE_KEY = "more-by-ryo-software";
	
	private static final String USER_DATA_POLICY_KEY = "user-data-policy";
	private static final String CHANGELOG_KEY = "changelog";
	private static final String FREE_SOFTWARE_LICENSES_KEY = "free-software-licenses";
	private static final String APP_VERSION_KEY = "app-version";
	
	/**
	 * Inclusive day bounds offered by the auto-remove timeout dialog.
	 */
	private static final int AUTOMATICALLY_REMOVE_EVENTS_TIMEOUT_MIN_DAYS = 2;
	private static final int AUTOMATICALLY_REMOVE_EVENTS_TIMEOUT_MAX_DAYS = 12;
	
	/**
	 * Counts version-entry taps for this fragment instance only; it is not persisted, so a
	 * recreated fragment starts again at zero.
	 */
	private int iAppVersionKeyClicks = 0;
	private AdsUtilities.AdInterstitial iInterstitialAd = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initializePreferences looks entries up by key, so the XML hierarchy must be inflated
		// before it runs.
		addPreferencesFromResource(R.xml.main_preferences);
		initializePreferences();
		iInterstitialAd = AdsUtilities.loadInterstitialAd(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();
		// Refreshed on every resume, so coming back from the hidden-apps management screen shows
		// the current count and log state.
		setHiddenAppsFromAppsUsageStatsListSummary();
		setDebugModeSummary();
	}
	
	private void initializePreferences() {
	    findPreference(ApplicationPreferences.ACTIVE_TAB_KEY).setOnPreferenceClickListener(this);
	    findPreference(ApplicationPreferences.AUTOMATICALLY_REMOVE_EVENTS_TIMEOUT_KEY).setOnPreferenceClickListener(this);
	    // On Android 8.0 and later the two permanent-notification options are removed, and the
	    // category too if that empties it, so no empty header remains.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			PreferenceCategory preferenceCategory = (PreferenceCategory) findPreference(BACKGROUND_SERVICE_PREFERENCES_KEY);
			preferenceCategory.removePreference(findPreference(ApplicationPreferences.PERMANENT_NOTIFICATION_KEY));
			preferenceCategory.removePreference(findPreference(ApplicationPreferences.PERMANENT_NOTIFICATION_HIDE_STATUSBAR_ICON_KEY));
			if (preferenceCategory.getPreferenceCount() == 0) getPreferenceScreen().removePreference(preferenceCategory);
		} 
		// Background-service event monitoring is forced on and locked; the user cannot change it
		// here.
		findPreference(ApplicationPreferences.MONITORIZE_BACKGROUND_SERVICE_EVENTS_KEY).setEnabled(false);
		((CheckBoxPreference) findPreference(ApplicationPreferences.MONITORIZE_BACKGROUND_SERVICE_EVENTS_KEY)).setChecked(true);
		findPreference(ApplicationPreferences.MONITORIZE_WIFI_EVENTS_KEY).setOnPreferenceChangeListener(this);
		findPreference(ApplicationPreferences.MONITORIZE_AIRPLANE_MODE_EVENTS_KEY).setOnPreferenceChangeListener(this);
		findPreference(ApplicationPreferences.MONITORIZE_PHONE_CALLS_EVENTS_KEY).setOnPreferenceChangeListener(this);
		// A monitoring option whose permission is missing is stored as false and unchecked: Wi-Fi
		// needs both Wi-Fi and network state, airplane mode needs network state, calls need phone
		// state.
		if (!PermissionUtilities.permissionGranted(getActivity(), Manifest.permission.ACCESS_WIFI_STATE)) {
			ApplicationPreferences.putBoolean(ApplicationPreferences.MONITORIZE_WIFI_EVENTS_KEY, false);
			((CheckBoxPreference) findPreference(ApplicationPreferences.MONITORIZE_WIFI_EVENTS_KEY)).setChecked(false);
		}
		if (!PermissionUtilities.permissionGranted(getActivity(), Manifest.permission.ACCESS_NETWORK_STATE)) {
			ApplicationPreferences.putBoolean(ApplicationPreferences.MONITORIZE_WIFI_EVENTS_KEY, false);
			((CheckBoxPreference) findPreference(ApplicationPreferences.MONITORIZE_WIFI_EVENTS_KEY)).setChecked(false);
			ApplicationPreferences.putBoolean(ApplicationPreferences.MONITORIZE_AIRPLANE_MODE_EVENTS_KEY, false);
			((CheckBoxPreference) findPreference(ApplicationPreferences.MONITORIZE_AIRPLANE_MODE_EVENTS_KEY)).setChecked(false);
		}
		if (!PermissionUtilities.permissionGranted(getActivity(), Manifest.permission.READ_PHONE_STATE)) {
			ApplicationPreferences.putBoolean(ApplicationPreferences.MONITORIZE_PHONE_CALLS_EVENTS_KEY, false);
			((CheckBoxPreference) findPreference(ApplicationPreferences.MONITORIZE_PHONE_CALLS_EVENTS_KEY)).setChecked(false);
		}
	    findPreference(ApplicationPreferences.SORT_APPS_USAGE_STATS_MODE_KEY).setOnPreferenceClickListener(this);
	    findPreference(ApplicationPreferences.HIDDEN_APPS_FROM_APPS_USAGE_STATS_LIST_KEY).setOnPreferenceClickListener(this);
	    // The box mirrors whether file logging is actually active, not only the stored flag.
	    findPreference(ApplicationPreferences.DEBUG_MODE_KEY).setOnPreferenceChangeListener(this);
	    ((CheckBoxPreference)findPreference(ApplicationPreferences.DEBUG_MODE_KEY)).setChecked(LogUtilities.isLoggingToFile());
	    // In a debug release that already holds storage permission, the debug checkbox is locked.
	    if (Main.isDebugRelease(getActivity()) && PermissionUtilities.permissionGranted(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) findPreference(ApplicationPreferences.DEBUG_MODE_KEY).setEnabled(false);
	    findPreference(BUY_IT_KEY).setOnPreferenceClickListener(this);
	    // The buy entry is usable only when Main reports the pro version can be bought.
	    findPreference(BUY_IT_KEY).setEnabled(Main.getInstance().canBuyProVersion());
	    findPreference(MORE_BY_RYO_SOFTWARE_KEY).setOnPreferenceClickListener(this);
	    findPreference(USER_DATA_POLICY_KEY).setOnPreferenceClickListener(this);
	    findPreference(CHANGELOG_KEY).setOnPreferenceClickListener(this);
	    findPreference(FREE_SOFTWARE_LICENSES_KEY).setOnPreferenceClickListener(this);
	    // Appends the pro label to the summary defined in XML.
	    if (Main.getInstance().canUseProFeatures()) findPreference(APP_VERSION_KEY).setSummary(findPreference(APP_VERSION_KEY).getSummary() + " " + getString(R.string.pro));
	    findPreference(APP_VERSION_KEY).setOnPreferenceClickListener(this);
	    // Summaries are filled once here; the dialogs' accept handlers refresh them after each
	    // change.
	    setActiveTabSummary();
	    setAutomaticallyRemovedEventsTimeoutSummary();
	    setSortAppsUsageStatsModeSummary();
	}
	
	private void setActiveTabSummary() {
		// ACTIVE_TAB_VALUES and ACTIVE_TABS_DESCRIPTIONS are parallel arrays: the description at
		// the matching index becomes the summary, and if no value matches the summary is left
		// unchanged.
		String activeTab = ApplicationPreferences.getString(ApplicationPreferences.ACTIVE_TAB_KEY, ApplicationPreferences.ACTIVE_TAB_DEFAULT);
		for (int i=0, size=ApplicationPreferences.ACTIVE_TAB_VALUES.length; i<size; i++) if (ApplicationPreferences.ACTIVE_TAB_VALUES[i].equals(activeTab)) {
		    findPreference(ApplicationPreferences.ACTIVE_TAB_KEY).setSummary(ApplicationPreferences.ACTIVE_TABS_DESCRIPTIONS[i]);
		    break;
		}
	}
	
	private void setAutomaticallyRemovedEventsTimeoutSummary() {
		// Stored in milliseconds, shown in whole days: 604800000 / 86400000 = 7, giving the plural
		// form for 7; integer division drops partial days.
		long timeout = ApplicationPreferences.getLong(ApplicationPreferences.AUTOMATICALLY_REMOVE_EVENTS_TIMEOUT_KEY,
				                                      ApplicationPreferences.AUTOMATICALLY_REMOVE_EVENTS_TIMEOUT_DEFAULT) / DateUtils.DAY_IN_MILLIS;
		findPreference(ApplicationPreferences.AUTOMATICALLY_REMOVE_EVENTS_TIMEOUT_KEY).setSummary(getString(R.string.automatically_remove_events_timeout_summary,
				   																   getResources().getQuantityString(R.plurals.days_value, (int) timeout, timeout)));
	}
	
	private void setSortAppsUsageStatsModeSummary() {
		// Same parallel-array lookup as the active tab, but the summary uses the long descriptions
		// while the dialog lists the short ones.
		String sortAppsUsageStatsMode = ApplicationPreferences.getString(ApplicationPreferences.SORT_APPS_USAGE_STATS_MODE_KEY,
						                                                 ApplicationPreferences.SORT_APPS_USAGE_STATS_MODE_DEFAULT);
		for (int i=0, size=ApplicationPreferences.SORT_APPS_USAGE_STATS_MODE_VALUES.length; i<size; i++) {
			if (ApplicationPreferences.SORT_APPS_USAGE_STATS_MODE_VALUES[i].equals(sortAppsUsageStatsMode)) {
				findPreference(ApplicationPreferences.SORT_APPS_USAGE_STATS_MODE_KEY).setSummary(ApplicationPreferences.SORT_APPS_USAGE_STATS_MODE_LARGE_DESCRIPTIONS[i]);
				break;
			}
		}
	}
	
	private void setHiddenAppsFromAppsUsageStatsListSummary() {
		// Null means nothing is stored and is shown as a zero count; the entry is enabled only
		// when at least one app is hidden, so the management screen opens only with something to
		// list.
		Set<String> hiddenAppsFromAppsUsageStatsList = ApplicationPreferences.getStrings(ApplicationPreferences.HIDDEN_APPS_FROM_APPS_USAGE_STATS_LIST_KEY, null);
		String summary = (hiddenAppsFromAppsUsageStatsList == null) ?
				         getResources().getQuantityString(R.plurals.hidden_apps_from_apps_usage_stats_list, 0, 0) :
				         getResources().getQuantityString(R.plurals.hidden_apps_from_apps_usage_stats_list,
				        		                          hiddenAppsFromAppsUsageStatsList.size(),
				        		                          hiddenAppsFromAppsUsageStatsList.size());
		findPreference(ApplicationPreferences.HIDDEN_APPS_FROM_APPS_USAGE_STATS_LIST_KEY).setSummary(summary);
		findPreference(ApplicationPreferences.HIDDEN_APPS_FROM_APPS_USAGE_STATS_LIST_KEY).setEnabled(
									(hiddenAppsFromAppsUsageStatsList != null) && (!hiddenAppsFromAppsUsageStatsList.isEmpty()));
	}
	
	private void setDebugModeSummary() {
		String summary;
		// When logging to file, the summary names the log file; otherwise a fixed off text is
		// shown.
		if (LogUtilities.isLoggingToFile()) summary = getString(R.string.debug_mode_summary_on, LogUtilities.getLogFilename(getActivity()));
		else summary = getString(R.string.debug_mode_summary_off);
		findPreference(ApplicationPreferences.DEBUG_MODE_KEY).setSummary(summary);
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
   	    // The list starts on the stored tab; accept stores the selected value and refreshes the
   	    // summary, cancel only closes.
   	    if (ApplicationPreferences.ACTIVE_TAB_KEY.equals(preference.getKey())) {
   	    	ListSelectionDialog dialog = new ListSelectionDialog(getActivity(), preference.getTitle().toString(),
				                                                 ApplicationPreferences.ACTIVE_TABS_DESCRIPTIONS, ApplicationPreferences.ACTIVE_TAB_VALUES,
				                                                 ApplicationPreferences.getString(ApplicationPreferences.ACTIVE_TAB_KEY, ApplicationPreferences.ACTIVE_TAB_DEFAULT),
				                                                 null);
   	    	dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button),
   	    			         new DialogInterface.OnClickListener() {
   	    				        @Override
   	    				        public void onClick(DialogInterface dialog, int which) {
   	    				        	ApplicationPreferences.putString(ApplicationPreferences.ACTIVE_TAB_KEY, ((ListSelectionDialog) dialog).getSelected());
   	    				        	setActiveTabSummary();
   	    				        }
   	    	                 });
   	    	dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
   	    	dialog.show();
   	    } else if (ApplicationPreferences.AUTOMATICALLY_REMOVE_EVENTS_TIMEOUT_KEY.equals(preference.getKey())) {
   	    	// The picker runs from 2 to 12 days and starts at the stored timeout converted from
   	    	// milliseconds to days.
   	    	RangedIntegerSelectionDialog dialog = new RangedIntegerSelectionDialog(getActivity(), preference.getTitle().toString(),
   	    			                                                               getString(R.string.automatically_remove_events_timeout_description),
						                                                           AUTOMATICALLY_REMOVE_EVENTS_TIMEOUT_MIN_DAYS,
						                                                           (int)
						                                                           (ApplicationPreferences.getLong(ApplicationPreferences.AUTOMATICALLY_REMOVE_EVENTS_TIMEOUT_KEY,
						        		                                                                           ApplicationPreferences.AUTOMATICALLY_REMOVE_EVENTS_TIMEOUT_DEFAULT) / DateUtils.DAY_IN_MILLIS),
						                                                           AUTOMATICALLY_REMOVE_EVENTS_TIMEOUT_MAX_DAYS,
						                                                           1, R.plurals.days_value);
   	    	dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button),
	    			         new DialogInterface.OnClickListener() {
				                 @Override
				                 public void onClick(DialogInterface dialog, int which) {
				                     // Converts days back to milliseconds, e.g. 5 becomes
				                     // 432000000; DAY_IN_MILLIS is a long, so the product is
				                     // computed in long arithmetic.
				                     ApplicationPreferences.putLong(ApplicationPreferences.AUTOMATICALLY_REMOVE_EVENTS_TIMEOUT_KEY, ((RangedIntegerSelectionDialog) dialog).getProgress() * DateUtils.DAY_IN_MILLIS);
				                     setAutomaticallyRemovedEventsTimeoutSummary();
				                 }
	    	                 });
	    	dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
	    	dialog.show();
   	    } else if (ApplicationPreferences.SORT_APPS_USAGE_STATS_MODE_KEY.equals(preference.getKey())) {
   	    	ListSelectionDialog dialog = new ListSelectionDialog(getActivity(), preference.getTitle().toString(),
                    ApplicationPreferences.SORT_APPS_USAGE_STATS_MODE_DESCRIPTIONS, ApplicationPreferences.SORT_APPS_USAGE_STATS_MODE_VALUES,
                    ApplicationPreferences.getString(ApplicationPreferences.SORT_APPS_USAGE_STATS_MODE_KEY, ApplicationPreferences.SORT_APPS_USAGE_STATS_MODE_DEFAULT),
                    null);
   	    	dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button),
   	    			         new DialogInterface.OnClickListener() {
   	    				        @Override
   	    				        public void onClick(DialogInterface dialog, int which) {
   	    				        	ApplicationPreferences.putString(ApplicationPreferences.SORT_APPS_USAGE_STATS_MODE_KEY, ((ListSelectionDialog) dialog).getSelected());
   	    				        	setSortAppsUsageStatsModeSummary();
   	    				        }
   	    	                 });
   	    	dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
   	    	dialog.show();
   	    } else if (ApplicationPreferences.HIDDEN_APPS_FROM_APPS_USAGE_STATS_LIST_KEY.equals(preference.getKey())) {
		    // Replaces the R.id.list container with the management fragment and adds it to the
		    // back stack under its class name, so Back returns here and onResume updates the
		    // hidden-apps summary.
		    HiddenAppsFromAppsUsageStatsListManagementFragment hiddenAppsFromAppsUsageStatsListManagementFragment = new HiddenAppsFromAppsUsageStatsListManagementFragment();
	        getFragmentManager().beginTransaction().replace(R.id.list, hiddenAppsFromAppsUsageStatsListManagementFragment, hiddenAppsFromAppsUsageStatsListManagementFragment.getClass().getName()).
			                     addToBackStack(hiddenAppsFromAppsUsageStatsListManagementFragment.getClass().getName()).commit();
   	    } else if (BUY_IT_KEY.equals(preference.getKey())) {
   	    	Main.getInstance().buyProVersion(getActivity());
	    } else if (MORE_BY_RYO_SOFTWARE_KEY.equals(preference.getKey())) {
	    	// Opens the developer's store listing in a new task through an external view intent.
	    	Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer"));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(intent);
	    } else if (USER_DATA_POLICY_KEY.equals(preference.getKey())) {
	   	    // The three HTML dialogs differ only in their source: a remote policy page, the
	   	    // localized changelog asset, and the bundled licenses asset.
	   	    HtmlViewerDialog dialog = new HtmlViewerDialog(getActivity(), "https://privacy.example/android-apps-privacy.html#user-data-policy");
		    dialog.setTitle(preference.getTitle());
		    dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), (DialogInterface.OnClickListener) null);
		    dialog.show();
	    } else if (CHANGELOG_KEY.equals(preference.getKey())) {
	   	    HtmlViewerDialog dialog = new HtmlViewerDialog(getActivity(), "file:///android_asset/" + Main.getInstance().getLocalizedAsset("changelog", "html"));
		    dialog.setTitle(preference.getTitle());
		    dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), (DialogInterface.OnClickListener) null);
		    dialog.show();
	    } else if (preference.getKey().equals(FREE_SOFTWARE_LICENSES_KEY)) {
	   	    HtmlViewerDialog dialog = new HtmlViewerDialog(getActivity(), "file:///android_asset/licenses/licenses.html");
		    dialog.setTitle(preference.getTitle());
		    dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), (DialogInterface.OnClickListener) null);
		    dialog.show();
   	    } else if (APP_VERSION_KEY.equals(preference.getKey())) {
   		    // Pre-increment counts this tap first, so taps 7, 14, 21 and so on open promo-code
   		    // entry, and only while hasPayedFor is false.
   		    if ((++iAppVersionKeyClicks % REQUIRED_APP_VERSION_KEY_CLICKS == 0) && (!Main.getInstance().hasPayedFor()))
   		    	PreferencesActivity.onPromoCodeEnterRequired(getActivity(), false);
   	    }
	    return(false);
    }
	
	/**
	 * Request codes tell onRequestPermissionsResult which toggle asked, so it can switch on that
	 * one.
	 */
	private static final int REQUESTING_PERMISSIONS_NEEDED_TO_MONITORIZE_WIFI_EVENTS = 103;
	private static final int REQUESTING_PERMISSIONS_NEEDED_TO_MONITORIZE_AIRPLANE_MODE_EVENTS = 104;
	private static final int REQUESTING_PERMISSIONS_NEEDED_TO_MONITORIZE_PHONE_CALLS_EVENTS = 105;
	private static final int REQUESTING_PERMISSIONS_NEEDED_TO_DEBUG_APP = 106;
	
	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		if (ApplicationPreferences.MONITORIZE_WIFI_EVENTS_KEY.equals(preference.getKey())) {
			if (((Boolean) newValue) && ((!PermissionUtilities.permissionGranted(getActivity(), Manifest.permission.ACCESS_WIFI_STATE)) ||
				                        (!PermissionUtilities.permissionGranted(getActivity(), Manifest.permission.ACCESS_NETWORK_STATE)))) {
				PermissionUtilities.requestPermissions(getActivity(), new String[]{ Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE },
						           REQUESTING_PERMISSIONS_NEEDED_TO_MONITORIZE_WIFI_EVENTS);
				return(false);
			}
		} else if (ApplicationPreferences.MONITORIZE_AIRPLANE_MODE_EVENTS_KEY.equals(preference.getKey())) {
			if (((Boolean) newValue) && (!PermissionUtilities.permissionGranted(getActivity(), Manifest.permission.ACCESS_NETWORK_STATE))) {
				PermissionUtilities.requestPermissions(getActivity(), new String[]{ Manifest.permission.ACCESS_NETWORK_STATE },
						           REQUESTING_PERMISSIONS_NEEDED_TO_MONITORIZE_AIRPLANE_MODE_EVENTS);
				return(false);
			}
		} else if (ApplicationPreferences.MONITORIZE_PHONE_CALLS_EVENTS_KEY.equals(preference.getKey())) {
			if (((Boolean) newValue) && (!PermissionUtilities.permissionGranted(getActivity(), Manifest.permission.READ_PHONE_STATE))) {
				PermissionUtilities.requestPermissions(getActivity(), new String[]{ Manifest.permission.READ_PHONE_STATE }, REQUESTING_PERMISSIONS_NEEDED_TO_MONITORIZE_PHONE_CALLS_EVENTS);
				return(false);
			}
		} else if (ApplicationPreferences.DEBUG_MODE_KEY.equals(preference.getKey())) {
			// When allowed, the flag is stored and logging reinitialized before returning, so file
			// logging and the summary follow the box at once.
			Boolean debugMode = (Boolean) newValue;
			if (debugMode && (!PermissionUtilities.permissionGranted(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE))) {
				PermissionUtilities.requestPermissions(getActivity(), new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUESTING_PERMISSIONS_NEEDED_TO_DEBUG_APP);
				return(false);
			} else {
				ApplicationPreferences.putBoolean(ApplicationPreferences.DEBUG_MODE_KEY, debugMode);
				Main.getInstance().initializeLog();
				setDebugModeSummary();
			}
		}
		return(true);
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (PermissionUtilities.permissionsGranted(permissions, grantResults)) {
			if (requestCode == REQUESTING_PERMISSIONS_NEEDED_TO_MONITORIZE_WIFI_EVENTS) {
				ApplicationPreferences.putBoolean(ApplicationPreferences.MONITORIZE_WIFI_EVENTS_KEY, true);
				// The preference is stored even if the fragment is detached; the checkbox is
				// touched only while attached.
				if (isAdded()) ((CheckBoxPreference) findPreference(ApplicationPreferences.MONITORIZE_WIFI_EVENTS_KEY)).setChecked(true);
			} else if (requestCode == REQUESTING_PERMISSIONS_NEEDED_TO_MONITORIZE_AIRPLANE_MODE_EVENTS) {
				ApplicationPreferences.putBoolean(ApplicationPreferences.MONITORIZE_AIRPLANE_MODE_EVENTS_KEY, true);
				if (isAdded()) ((CheckBoxPreference) findPreference(ApplicationPreferences.MONITORIZE_AIRPLANE_MODE_EVENTS_KEY)).setChecked(true);
			} else if (requestCode == REQUESTING_PERMISSIONS_NEEDED_TO_MONITORIZE_PHONE_CALLS_EVENTS) {
				ApplicationPreferences.putBoolean(ApplicationPreferences.MONITORIZE_PHONE_CALLS_EVENTS_KEY, true);
				if (isAdded()) ((CheckBoxPreference) findPreference(ApplicationPreferences.MONITORIZE_PHONE_CALLS_EVENTS_KEY)).setChecked(true);
			} else if (requestCode == REQUESTING_PERMISSIONS_NEEDED_TO_DEBUG_APP) {
				((CheckBoxPreference) findPreference(ApplicationPreferences.DEBUG_MODE_KEY)).setChecked(true);
				// Replays the change with true, which now finds storage permission granted and
				// stores the flag, reinitializes logging and updates the summary.
				onPreferenceChange(findPreference(ApplicationPreferences.DEBUG_MODE_KEY), true);
			}
		}
	}
}
