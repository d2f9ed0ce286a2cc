/*
 * Shows one day of recorded data in a list, either per-app usage statistics or device events, with
 * a side drawer to switch between the two tabs and floating buttons to step a day back, step a day
 * forward or reload. Each load runs in MainActivityDataLoader, which reads the database in the
 * background for the window from iLoadedDataBegin to one day later. It builds a summary row, a
 * header row and one row per event, swaps them into iContentsListAdapter, and then onDataLoaded
 * refreshes the title, the drawer and the menu. Row visibility is decided when rows are drawn,
 * from the iShowUsageStats and iShowDeviceEvents maps, the hidden-apps set and the usage-access
 * flag, so filter changes only need a redraw rather than a reload. The active tab lives in the
 * LAST_ACTIVE_TAB_KEY preference, which each loader's constructor writes and getActiveTab reads
 * back.
 */
package com.briravex.phoneusagemonitor;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;

import com.briravex.dialogs.ListSelectionDialog;
import com.briravex.dialogs.ProgressDialogViewer;
import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.utilities.AdsUtilities;
import com.briravex.utilities.AsyncTaskUtilities;
import com.briravex.utilities.ColorUtilities;
import com.briravex.utilities.DateTimeUtilities;
import com.briravex.utilities.DisplayMetricsUtilities;
import com.briravex.utilities.EnhancedArrayAdapter;
import com.briravex.utilities.EnhancedBroadcastReceiver;
import com.briravex.utilities.EnhancedListItem;
import com.briravex.utilities.FabButtonManager;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.SideBarEventsCapturer;
import com.briravex.utilities.StatusBarUtilities;
import com.briravex.utilities.StringUtilities;
import com.briravex.utilities.UsageStatsUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MainActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener, SideBarEventsCapturer.OnSideBarStateChangedListener, FabButtonManager.OnFabButtonEvent {
    /**
     * Request code for the settings screen; onActivityResult reloads the current tab and window
     * when a result with this code comes back.
     */
    private static final int GLOBAL_SETTINGS_ACTIVITY = 102;
    /**
     * Request code used when the no-permission row opens the usage-access settings.
     * onActivityResult does not act on it; the permission flag is rechecked in initialize on the
     * next resume instead.
     */
    private static final int SHOW_USAGE_STATS_SETTINGS_ACTIVITY = 101;
    /**
     * Preference key holding the tab being shown. getActiveTab reads it and each
     * MainActivityDataLoader constructor overwrites it, so it changes as soon as a load is
     * started, before that load's data arrives.
     */
    private static final String LAST_ACTIVE_TAB_KEY = "last-active-tab";
    /**
     * The SHOW_* keys serve at once as preference names, as keys of the two filter maps, and as
     * the item keys of the filter dialogs, so each string must match in all three places.
     */
    private static final String SHOW_USAGE_STATS_FOR_SYSTEM_APPS_KEY = "show-usage-stats-for-system-apps";
    private static final String SHOW_USAGE_STATS_FOR_APPS_RUNNING_IN_BACKGROUND_KEY = "show-usage-stats-for-apps-running-in-background";
    private static final String SHOW_USAGE_STATS_FOR_UNINSTALLED_APPS_KEY = "show-usage-stats-for-uninstalled-apps";
    private static final String SHOW_BACKGROUND_SERVICE_EVENTS_KEY = "show-background-service-events";
    private static final String SHOW_DEVICE_EVENTS_KEY = "show-device-events";
    private static final String SHOW_SCREEN_EVENTS_KEY = "show-screen-events";
    private static final String SHOW_USER_PRESENT_EVENTS_KEY = "show-user-present-events";
    private static final String SHOW_PLUG_EVENTS_KEY = "show-plug-events";
    private static final String SHOW_BATTERY_LEVEL_EVENTS_KEY = "show-battery-level-events";
    private static final String SHOW_WIFI_EVENTS_KEY = "show-wifi-events";
    private static final String SHOW_PHONE_CALLS_EVENTS_KEY = "show-phone-calls-events";
    private static final String SHOW_AIRPLANE_MODE_EVENTS_KEY = "show-airplane-mode-events";
    private static final String SHOW_APPS_UPDATED_EVENTS_KEY = "show-apps-updated-events";
    /**
     * Sort direction for device events, read by DeviceEventsComparator and by the menu icon; both
     * default to newest first when the preference is missing.
     */
    private static final String SHOW_LAST_DEVICE_EVENTS_FIRST_KEY = "show-last-device-events-first";
    /**
     * Stored as true once the user ticks the checkbox on the deletion warning and accepts;
     * deleteEvent then skips straight to the deletion.
     */
    private static final String BYPASS_EVENT_DELETION_CANNOT_BE_UNDONE_NOTICE_KEY = "bypass-event-deletion-cannot-be-undone-advertisement";
    /**
     * Stored as true once the user ticks the checkbox on the hidden-apps notice and accepts; the
     * notice is then no longer shown after hiding an app.
     */
    private static final String BYPASS_HIDDEN_APPS_CAN_BE_MANAGED_FROM_SETTINGS_NOTICE_KEY = "bypass-hidden-apps-can-be-managed-from-settings-advertisement";

    private SideBarEventsCapturer iLeftPanelEventsCapturer = null;
    private EnhancedArrayAdapter iLeftPanelListAdapter = null;
    /**
     * Adapter of the main list. Each finished load replaces its whole item set through reload,
     * while filter and permission changes only call notifyDataSetChanged so that rows re-run
     * isVisible.
     */
    private EnhancedArrayAdapter iContentsListAdapter = null;

    /**
     * Cached result of UsageStatsUtilities.isAllowed, refreshed on each resume; the usage rows,
     * the no-permission row and the empty view read it through isUsageStatsPermissionGranted.
     */
    private boolean iUsageStatsPermissionGranted;
    private boolean iInitialized = false;
    private boolean iFirstDataLoaded = false;
    /**
     * Row whose options button opened the context menu. showContextMenu sets it, and the menu
     * callbacks and deleteEvent read it to know which app or event the chosen action applies to.
     */
    private EnhancedListItem iContextMenuOwner;
    /**
     * Package names hidden from the usage list, reread from preferences on each resume and
     * replaced after a hide. It may be null (the default passed to getStrings), which
     * UsageStatsAppListItem.isVisible treats as no hidden apps.
     */
    private Set<String> iHiddenAppsFromAppsUsageStatsList;
    /**
     * Start of the loaded one-day window in milliseconds. It is set on the first resume and moved
     * by whole days by the previous and next buttons; each load covers this value up to this value
     * plus DateUtils.DAY_IN_MILLIS.
     */
    private long iLoadedDataBegin;
    /**
     * Whether earlier data exists, as computed by the last load whose result was applied; the
     * previous-day button checks it instead of querying the database.
     */
    private boolean iPreviousItemsExists;
    /**
     * Current filter choices keyed by SHOW_* key. onCreate fills them from preferences and the
     * filter dialogs update them; the isShowing methods return false for a key not present.
     */
    Map<String,Boolean> iShowUsageStats = new HashMap<>(), iShowDeviceEvents = new HashMap<>();

    /**
     * Receiver for pro-version state changes; it is enabled in initialize and disabled in onPause.
     */
    private MainActivityBroadcastReceiver iReceiver;
    private FabButtonManager iFabButtonManager;
    /**
     * Load in progress, or null. Starting a new load cancels it, and onDataLoaded acts only for
     * the loader still stored here, so a superseded load never changes the title or the menu.
     */
    private MainActivityDataLoader iDataLoader = null;
    private AdsUtilities.AdInterstitial iInterstitialAd = null;
    private AdsUtilities.AdLoadedListener iAdLoadedListener;
    
    @Override
    protected void onCreate(Bundle inSavedInstanceState) {
        super.onCreate(inSavedInstanceState);
        setContentView(R.layout.main_activity);
        
    	// Floating button that expands into the previous-day, next-day and reload buttons. Their
    	// clicks arrive in onClick, and its enable or disable reports arrive in onFabButtonEvent.
    	iFabButtonManager = new FabButtonManager(
    			this, findViewById(R.id.show_actions),
                new View[] { findViewById(R.id.show_previous_events), findViewById(R.id.show_next_events), findViewById(R.id.reload_events) },
                findViewById(R.id.buttons_background), findViewById(R.id.toolbar), this);
    	iFabButtonManager.setOnFabButtonEventListener(this);
    	
        // Drawer listener and toggle for the left panel; its open and close changes come back
        // through onSideBarStateChanged.
        iLeftPanelEventsCapturer = new SideBarEventsCapturer(this, findViewById(R.id.drawer_layout), R.string.app_name, R.string.app_name, this, Gravity.LEFT);
        ((DrawerLayout) findViewById(R.id.drawer_layout)).addDrawerListener(iLeftPanelEventsCapturer);
        
        // The panel items are added in a fixed order, usage stats first and device events second.
        // onItemClick maps positions by this order, so adding or moving an item here requires
        // changing the mapping there.
        iLeftPanelListAdapter = new EnhancedArrayAdapter(this, new int[] { R.layout.main_activity_left_panel_list_item });
        iLeftPanelListAdapter.add(new LeftPanelItem(iLeftPanelListAdapter, R.drawable.ic_active_tab_usage_stats, R.string.active_tab_usage_stats, R.string.active_tab_usage_stats_description, ApplicationPreferences.ACTIVE_TAB_USAGE_STATS));
        iLeftPanelListAdapter.add(new LeftPanelItem(iLeftPanelListAdapter, R.drawable.ic_active_tab_device_events, R.string.active_tab_device_events, R.string.active_tab_device_events_description, ApplicationPreferences.ACTIVE_TAB_DEVICE_EVENTS));
        ((ListView) findViewById(R.id.left_panel).findViewById(R.id.list)).setAdapter(iLeftPanelListAdapter);
        ((ListView) findViewById(R.id.left_panel).findViewById(R.id.list)).setOnItemClickListener(this);
        ((ImageView) findViewById(R.id.settings).findViewById(R.id.icon)).setImageResource(R.drawable.ic_settings);
        ((TextView) findViewById(R.id.settings).findViewById(R.id.title)).setText(R.string.settings);
        ((TextView) findViewById(R.id.settings).findViewById(R.id.title)).setAllCaps(true);
        // The settings and buy entries reuse the panel item layout but hide its description line.
        findViewById(R.id.settings).findViewById(R.id.description).setVisibility(View.GONE);
        findViewById(R.id.settings).setOnClickListener(this);
        ((ImageView) findViewById(R.id.buy_pro_version).findViewById(R.id.icon)).setImageResource(R.drawable.ic_play_store);
        ((TextView) findViewById(R.id.buy_pro_version).findViewById(R.id.title)).setText(R.string.buy_it);
        ((TextView) findViewById(R.id.buy_pro_version).findViewById(R.id.title)).setAllCaps(true);
        findViewById(R.id.buy_pro_version).findViewById(R.id.description).setVisibility(View.GONE);
        // The buy entry is visible only when Main reports that the pro version can be bought.
        findViewById(R.id.buy_pro_version).setVisibility(Main.getInstance().canBuyProVersion() ? View.VISIBLE : View.GONE);
        findViewById(R.id.buy_pro_version).setOnClickListener(this);
        // Button on the empty-list view that opens usage-access settings; onPostExecute makes it
        // visible only on the usage tab while permission is missing.
        findViewById(R.id.allow_access_usage_stats).setOnClickListener(this);
        ((ListView) findViewById(R.id.contents).findViewById(R.id.list)).setAdapter(iContentsListAdapter = new EnhancedArrayAdapter(
                this, new int[] {
                    R.layout.main_activity_statistics_summary, R.layout.main_activity_database_event_data, R.layout.main_activity_service_started_event_data,
                    R.layout.main_activity_list_header, R.layout.main_activity_usage_stats_no_permission, R.layout.main_activity_usage_stats_app_data }));
        ((ListView) findViewById(R.id.contents).findViewById(R.id.list)).setFastScrollEnabled(true);
        
        // Usage filter defaults show system apps and hide background-only and uninstalled apps;
        // every device event category defaults to shown.
        iShowUsageStats.put(SHOW_USAGE_STATS_FOR_SYSTEM_APPS_KEY, ApplicationPreferences.getBoolean(SHOW_USAGE_STATS_FOR_SYSTEM_APPS_KEY, true));
        iShowUsageStats.put(SHOW_USAGE_STATS_FOR_APPS_RUNNING_IN_BACKGROUND_KEY, ApplicationPreferences.getBoolean(SHOW_USAGE_STATS_FOR_APPS_RUNNING_IN_BACKGROUND_KEY, false));
        iShowUsageStats.put(SHOW_USAGE_STATS_FOR_UNINSTALLED_APPS_KEY, ApplicationPreferences.getBoolean(SHOW_USAGE_STATS_FOR_UNINSTALLED_APPS_KEY, false));
        iShowDeviceEvents.put(SHOW_BACKGROUND_SERVICE_EVENTS_KEY, ApplicationPreferences.getBoolean(SHOW_BACKGROUND_SERVICE_EVENTS_KEY, true));
        iShowDeviceEvents.put(SHOW_DEVICE_EVENTS_KEY, ApplicationPreferences.getBoolean(SHOW_DEVICE_EVENTS_KEY, true));
        iShowDeviceEvents.put(SHOW_SCREEN_EVENTS_KEY, ApplicationPreferences.getBoolean(SHOW_SCREEN_EVENTS_KEY, true));
        iShowDeviceEvents.put(SHOW_USER_PRESENT_EVENTS_KEY, ApplicationPreferences.getBoolean(SHOW_USER_PRESENT_EVENTS_KEY, true));
        iShowDeviceEvents.put(SHOW_PLUG_EVENTS_KEY, ApplicationPreferences.getBoolean(SHOW_PLUG_EVENTS_KEY, true));
        iShowDeviceEvents.put(SHOW_BATTERY_LEVEL_EVENTS_KEY, ApplicationPreferences.getBoolean(SHOW_BATTERY_LEVEL_EVENTS_KEY, true));
        iShowDeviceEvents.put(SHOW_WIFI_EVENTS_KEY, ApplicationPreferences.getBoolean(SHOW_WIFI_EVENTS_KEY, true));
        iShowDeviceEvents.put(SHOW_AIRPLANE_MODE_EVENTS_KEY, ApplicationPreferences.getBoolean(SHOW_AIRPLANE_MODE_EVENTS_KEY, true));
        iShowDeviceEvents.put(SHOW_PHONE_CALLS_EVENTS_KEY, ApplicationPreferences.getBoolean(SHOW_PHONE_CALLS_EVENTS_KEY, true));
        iShowDeviceEvents.put(SHOW_APPS_UPDATED_EVENTS_KEY, ApplicationPreferences.getBoolean(SHOW_APPS_UPDATED_EVENTS_KEY, true));
        
        // Created here but listening only between initialize and onPause.
        iReceiver = new MainActivityBroadcastReceiver(this);
        StatusBarUtilities.setColor(this, ColorUtilities.getColorFromResource(this, R.color.primary));
        // The interstitial is loaded now so that openGlobalSettings has it ready to show before
        // the settings screen opens.
        iInterstitialAd = AdsUtilities.loadInterstitialAd(this);
        iAdLoadedListener = new AdsUtilities.AdLoadedListener(this);
        // The toolbar becomes the action bar, and its home button acts as the drawer toggle, whose
        // taps onOptionsItemSelected passes to the drawer capturer first.
        setSupportActionBar(findViewById(R.id.toolbar));
    	getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    	getSupportActionBar().setHomeButtonEnabled(true);
    	String type = ApplicationPreferences.getString(ApplicationPreferences.ACTIVE_TAB_KEY, ApplicationPreferences.ACTIVE_TAB_DEFAULT);
    	// When the ApplicationPreferences.ACTIVE_TAB_KEY setting holds the last-active-tab key itself, the remembered tab
    	// is kept. Otherwise the configured tab overwrites it, so a fixed tab choice wins at every
    	// start.
    	ApplicationPreferences.putString(LAST_ACTIVE_TAB_KEY, (ApplicationPreferences.ACTIVE_TAB_LAST_ACTIVE_TAB.equals(type) ? ApplicationPreferences.getString(LAST_ACTIVE_TAB_KEY, ApplicationPreferences.ACTIVE_TAB_DEFAULT) : type));
    }

    @Override
    protected synchronized void onDestroy() {
        ((DrawerLayout) findViewById(R.id.drawer_layout)).removeDrawerListener(iLeftPanelEventsCapturer);
        AdsUtilities.destroyAds(this);
        super.onDestroy();
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Syncs the drawer toggle icon with the drawer state after onCreate and any state restore
        // have finished.
        iLeftPanelEventsCapturer.syncState();
    }

    @Override
    protected void onResume() {
    	super.onResume();
        // Per-resume setup lives in initialize, which also covers the first resume after onCreate.
        initialize();
    }
    
    @Override
    protected void onPause() {
    	// Stops reacting to pro-version broadcasts while paused; initialize enables the receiver
    	// again on resume.
    	iReceiver.disable();
        AdsUtilities.pauseAds(this);
    	super.onPause();
    }

    /**
     * Runs on each resume. The first pass anchors the window and loads the remembered tab. Later
     * passes only redraw, so the refreshed permission flag and hidden-apps set take effect without
     * a database read, and the loaded day and tab are kept.
     */
    private void initialize() {
        // When Main refuses to run the app, nothing below happens: the receiver stays disabled and
        // no data is loaded.
        if (Main.getInstance().checkRunnable(this)) {
            ApplicationPreferences.putBoolean(ApplicationPreferences.APP_CAN_BE_EXECUTED_KEY, true);
            BackgroundService.startServiceDelayed(this);
            checkIfUsageStatsPermissionGranted();
            iHiddenAppsFromAppsUsageStatsList = ApplicationPreferences.getStrings(ApplicationPreferences.HIDDEN_APPS_FROM_APPS_USAGE_STATS_LIST_KEY, null);

            iReceiver.enable();
            if (!iInitialized) {
            	iInitialized = true;
            	// The first window starts at the value toMidnightTime returns for now; loadData
            	// adds one day to it for the end.
            	iLoadedDataBegin = DateTimeUtilities.toMidnightTime(System.currentTimeMillis());
                AdsUtilities.setAdsVisibility(this, iAdLoadedListener);
                loadData(ApplicationPreferences.getString(LAST_ACTIVE_TAB_KEY, ApplicationPreferences.ACTIVE_TAB_DEFAULT));
            } else {
                AdsUtilities.resumeAds(this);
                iContentsListAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * iContextMenuOwner is set before showContextMenu because onCreateContextMenu, run while the
     * menu is built, reads it to pick the menu. The anchor is registered just for this one call
     * and then unregistered, so the options button does not keep a long-press menu.
     */
    private void showContextMenu(EnhancedListItem inOwner, View inAnchor) {
        iContextMenuOwner = inOwner;
        registerForContextMenu(inAnchor);
        inAnchor.showContextMenu();
        unregisterForContextMenu(inAnchor);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The menu depends on the owner's type: an app row gets the hide-app menu titled with the
        // app label, and an event row gets the delete menu with a fixed title.
        if (iContextMenuOwner instanceof UsageStatsAppListItem) {
            getMenuInflater().inflate(R.menu.apps_usage_stats_context_menu, menu);
            menu.setHeaderTitle(ApplicationPreferences.getApplicationLabel(((UsageStatsAppListItem) iContextMenuOwner).getEvent().packageName));
        } else if (iContextMenuOwner instanceof DatabaseEventListItem) {
            getMenuInflater().inflate(R.menu.device_event_context_menu, menu);
            menu.setHeaderTitle(R.string.device_event_options);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem inItem) {
        if (iContextMenuOwner instanceof UsageStatsAppListItem) {
            if (inItem.getItemId() == R.id.do_not_display_usage_stats_from_this_app) {
                // Hiding an app is a paid feature; without payment the premium dialog appears and
                // nothing is stored.
                if (!Main.getInstance().hasPayedFor()) Main.getInstance().showPremiumFeatureDialog(this);
                else {
                    Set<String> list = ApplicationPreferences.getStrings(ApplicationPreferences.HIDDEN_APPS_FROM_APPS_USAGE_STATS_LIST_KEY, null);
                    // The stored set is copied into a new HashSet before the package is added, and
                    // the copy is what gets stored and kept in the field. A null set starts empty.
                    list = (list == null) ? new HashSet<>() : new HashSet<>(list);
                    list.add(((UsageStatsAppListItem) iContextMenuOwner).getEvent().packageName);
                    ApplicationPreferences.putStrings(ApplicationPreferences.HIDDEN_APPS_FROM_APPS_USAGE_STATS_LIST_KEY, list);
                    iHiddenAppsFromAppsUsageStatsList = list;
                    // The redraw makes the hidden app's row disappear at once, since
                    // UsageStatsAppListItem.isVisible checks the updated field.
                    iContentsListAdapter.notifyDataSetChanged();
                    showHiddenAppsCanBeManagedFromSettingsNoticeDialog();
                }
            }
        } else if (iContextMenuOwner instanceof DatabaseEventListItem) {
            // Deletion starts unconfirmed so that the irreversible-action warning can come first.
            if (inItem.getItemId() == R.id.delete_event) deleteEvent(false);
        }
        return true;
    }

    /**
     * Shown after each hide until the user ticks the checkbox and accepts; the checkbox state is
     * read only on the accept button.
     */
    private void showHiddenAppsCanBeManagedFromSettingsNoticeDialog() {
        if (ApplicationPreferences.getBoolean(BYPASS_HIDDEN_APPS_CAN_BE_MANAGED_FROM_SETTINGS_NOTICE_KEY, false) == false) {
            ShowMessageDialog dialog = new ShowMessageDialog(this, getString(R.string.hidden_apps_can_be_managed_from_settings), false);
            dialog.setTitle(R.string.information);
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface inDialog, int inWhich) {
	        	    if (((ShowMessageDialog) inDialog).isNotShowAnymoreChecked()) ApplicationPreferences.putBoolean(BYPASS_HIDDEN_APPS_CAN_BE_MANAGED_FROM_SETTINGS_NOTICE_KEY, true);
				}
			});
            dialog.show();
        }
    }

    /**
     * Works in two phases. Unconfirmed, it shows the warning, or goes straight to phase two when
     * the user opted out of it; accepting calls it again with true, and cancelling changes
     * nothing. Confirmed, it deletes the event from the database and removes its row from the list
     * without a reload.
     */
    private void deleteEvent(boolean confirmed) {
        if (!confirmed) {
            if (ApplicationPreferences.getBoolean(BYPASS_EVENT_DELETION_CANNOT_BE_UNDONE_NOTICE_KEY, false) == false) {
                ShowMessageDialog dialog = new ShowMessageDialog(this, getString(R.string.this_action_cannot_be_undone_confirmation), false);
                dialog.setTitle(R.string.warning);
                dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface inDialog, int inWhich) {
                        if (((ShowMessageDialog) inDialog).isNotShowAnymoreChecked()) ApplicationPreferences.putBoolean(BYPASS_EVENT_DELETION_CANNOT_BE_UNDONE_NOTICE_KEY, true);
                        deleteEvent(true);
                    }
                });
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
                dialog.show();
            } else {
                deleteEvent(true);
            }
        } else {
        	try {
        		ApplicationDatabaseDriver db = new ApplicationDatabaseDriver(this);
        		// When open returns false nothing is deleted and the row stays.
        		if (db.open(true)) {
        			try { 
        				// The cast holds because the delete item exists only in the menu built for
        				// DatabaseEventListItem owners. The delete uses the event's database id.
        				db.Events.delete(((DatabaseEventListItem) iContextMenuOwner).getEvent().id);
        				// The header counts its own list of the loaded events, so the row leaves it too.
        				for (int i = 0; i < iContentsListAdapter.getCount(); i++)
        					if (iContentsListAdapter.getItem(i) instanceof HeaderListItem) ((HeaderListItem) iContentsListAdapter.getItem(i)).iItems.remove(iContextMenuOwner);
        				iContentsListAdapter.remove(iContextMenuOwner);
        			} finally {
        				// Closed in finally so the database is released even when the delete or
        				// the row removal throws; the exception is then logged and the row stays.
        				db.close();
        			}
        		}
        	} catch (Exception e) { LogUtilities.show(this, e); }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu inMenu) {
    	if (iLeftPanelEventsCapturer.isOpened()) return false;
    	getMenuInflater().inflate(R.menu.main_activity, inMenu);
        inMenu.findItem(R.id.usage_stats_filter).setVisible(iContentsListAdapter.getTotalCount() > 0);
        inMenu.findItem(R.id.show_latest_events_first).setVisible(
            iContentsListAdapter.getTotalCount() > 0 && ApplicationPreferences.ACTIVE_TAB_DEVICE_EVENTS.equals(getActiveTab()));
        // The icon and check mark follow the stored direction, newest first by default.
        inMenu.findItem(R.id.show_latest_events_first).setIcon(ApplicationPreferences.getBoolean(SHOW_LAST_DEVICE_EVENTS_FIRST_KEY, true) ?
            R.drawable.ic_actionbar_sort_descending : R.drawable.ic_actionbar_sort_ascending);
        inMenu.findItem(R.id.show_latest_events_first).setChecked(ApplicationPreferences.getBoolean(SHOW_LAST_DEVICE_EVENTS_FIRST_KEY, true));
    	return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem inItem) {
        // The drawer capturer handles the item first, which covers the home toggle; anything it
        // declines is handled per active tab. Both tabs use the usage_stats_filter item id for
        // their own filter dialog.
        if (!iLeftPanelEventsCapturer.onOptionsItemSelected(inItem)) {
            if (ApplicationPreferences.ACTIVE_TAB_USAGE_STATS.equals(getActiveTab())) {
                if (inItem.getItemId() == R.id.usage_stats_filter) {
                    // values and keys are parallel arrays: the label at index i toggles the key at
                    // index i. The preselection is built from the current map.
                    String[] values = new String[] { getString(R.string.system_apps), getString(R.string.apps_running_in_background), getString(R.string.uninstalled_apps) };
                    String[] keys = new String[] { SHOW_USAGE_STATS_FOR_SYSTEM_APPS_KEY, SHOW_USAGE_STATS_FOR_APPS_RUNNING_IN_BACKGROUND_KEY, SHOW_USAGE_STATS_FOR_UNINSTALLED_APPS_KEY };
                    List<String> selected = new ArrayList<>();
                    if (iShowUsageStats.get(SHOW_USAGE_STATS_FOR_SYSTEM_APPS_KEY)) selected.add(SHOW_USAGE_STATS_FOR_SYSTEM_APPS_KEY);
                    if (iShowUsageStats.get(SHOW_USAGE_STATS_FOR_APPS_RUNNING_IN_BACKGROUND_KEY)) selected.add(SHOW_USAGE_STATS_FOR_APPS_RUNNING_IN_BACKGROUND_KEY);
                    if (iShowUsageStats.get(SHOW_USAGE_STATS_FOR_UNINSTALLED_APPS_KEY)) selected.add(SHOW_USAGE_STATS_FOR_UNINSTALLED_APPS_KEY);
                    ListSelectionDialog dialog = new ListSelectionDialog(
                        this, getString(R.string.usage_stats_filter), values, keys, selected.toArray(new String[selected.size()]), null);
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface inDialog, int inWhich) {
                                // Each key is written both to preferences, for the next start, and
                                // to the map, which isVisible reads, so the redraw below applies
                                // the filter without touching the database.
                                List<String> selected = ((ListSelectionDialog) inDialog).getSelection();
                                ApplicationPreferences.putBoolean(SHOW_USAGE_STATS_FOR_SYSTEM_APPS_KEY, selected.contains(SHOW_USAGE_STATS_FOR_SYSTEM_APPS_KEY));
                                iShowUsageStats.put(SHOW_USAGE_STATS_FOR_SYSTEM_APPS_KEY, selected.contains(SHOW_USAGE_STATS_FOR_SYSTEM_APPS_KEY));
                                ApplicationPreferences.putBoolean(SHOW_USAGE_STATS_FOR_APPS_RUNNING_IN_BACKGROUND_KEY, selected.contains(SHOW_USAGE_STATS_FOR_APPS_RUNNING_IN_BACKGROUND_KEY));
                                iShowUsageStats.put(SHOW_USAGE_STATS_FOR_APPS_RUNNING_IN_BACKGROUND_KEY, selected.contains(SHOW_USAGE_STATS_FOR_APPS_RUNNING_IN_BACKGROUND_KEY));
                                ApplicationPreferences.putBoolean(SHOW_USAGE_STATS_FOR_UNINSTALLED_APPS_KEY, selected.contains(SHOW_USAGE_STATS_FOR_UNINSTALLED_APPS_KEY));
                                iShowUsageStats.put(SHOW_USAGE_STATS_FOR_UNINSTALLED_APPS_KEY, selected.contains(SHOW_USAGE_STATS_FOR_UNINSTALLED_APPS_KEY));
                                // The dialog can be accepted after the activity is gone, so the
                                // redraw is skipped once it is destroyed.
                                if (!isDestroyed()) iContentsListAdapter.notifyDataSetChanged();
                            }
                        });
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
                    // An empty selection stores false for all three categories, which leaves
                    // visible only installed non-system apps with nonzero foreground time.
                    dialog.setAcceptEmptySelection(true);
                    dialog.show();
                }
            } else {
                if (inItem.getItemId() == R.id.usage_stats_filter) {
                    // Ten labels and ten keys, parallel by index, one pair per device event
                    // category used in DatabaseEventListItem.isVisible.
                    final String[] values = new String[] {
                        getString(R.string.show_background_service_events), getString(R.string.show_device_events),
                        getString(R.string.show_screen_events), getString(R.string.show_user_present_events),
                        getString(R.string.show_plug_events), getString(R.string.show_battery_level_events),
                        getString(R.string.show_wifi_events), getString(R.string.show_airplane_mode_events),
                        getString(R.string.show_phone_calls_events), getString(R.string.show_apps_updated_events) };
                    final String[] keys = new String[] {
                        SHOW_BACKGROUND_SERVICE_EVENTS_KEY, SHOW_DEVICE_EVENTS_KEY,
                        SHOW_SCREEN_EVENTS_KEY, SHOW_USER_PRESENT_EVENTS_KEY, SHOW_PLUG_EVENTS_KEY, SHOW_BATTERY_LEVEL_EVENTS_KEY,
                        SHOW_WIFI_EVENTS_KEY, SHOW_AIRPLANE_MODE_EVENTS_KEY, SHOW_PHONE_CALLS_EVENTS_KEY, SHOW_APPS_UPDATED_EVENTS_KEY };
                    List<String> selected = new ArrayList<>();
                    if (iShowDeviceEvents.get(SHOW_BACKGROUND_SERVICE_EVENTS_KEY)) selected.add(SHOW_BACKGROUND_SERVICE_EVENTS_KEY);
                    if (iShowDeviceEvents.get(SHOW_DEVICE_EVENTS_KEY)) selected.add(SHOW_DEVICE_EVENTS_KEY);
                    if (iShowDeviceEvents.get(SHOW_SCREEN_EVENTS_KEY)) selected.add(SHOW_SCREEN_EVENTS_KEY);
                    if (iShowDeviceEvents.get(SHOW_USER_PRESENT_EVENTS_KEY)) selected.add(SHOW_USER_PRESENT_EVENTS_KEY);
                    if (iShowDeviceEvents.get(SHOW_PLUG_EVENTS_KEY)) selected.add(SHOW_PLUG_EVENTS_KEY);
                    if (iShowDeviceEvents.get(SHOW_BATTERY_LEVEL_EVENTS_KEY)) selected.add(SHOW_BATTERY_LEVEL_EVENTS_KEY);
                    if (iShowDeviceEvents.get(SHOW_WIFI_EVENTS_KEY)) selected.add(SHOW_WIFI_EVENTS_KEY);
                    if (iShowDeviceEvents.get(SHOW_AIRPLANE_MODE_EVENTS_KEY)) selected.add(SHOW_AIRPLANE_MODE_EVENTS_KEY);
                    if (iShowDeviceEvents.get(SHOW_PHONE_CALLS_EVENTS_KEY)) selected.add(SHOW_PHONE_CALLS_EVENTS_KEY);
                    if (iShowDeviceEvents.get(SHOW_APPS_UPDATED_EVENTS_KEY)) selected.add(SHOW_APPS_UPDATED_EVENTS_KEY);
                    // A category whose monitoring preference is off is passed to the dialog as
                    // disabled and is removed from the preselection.
                    List<String> disabled = new ArrayList<>();
                    if (!ApplicationPreferences.getBoolean(ApplicationPreferences.MONITORIZE_BACKGROUND_SERVICE_EVENTS_KEY,
                            ApplicationPreferences.MONITORIZE_BACKGROUND_SERVICE_EVENTS_DEFAULT)) disabled.add(SHOW_BACKGROUND_SERVICE_EVENTS_KEY);
                    if (!ApplicationPreferences.getBoolean(ApplicationPreferences.MONITORIZE_BACKGROUND_SERVICE_EVENTS_KEY,
                            ApplicationPreferences.MONITORIZE_BACKGROUND_SERVICE_EVENTS_DEFAULT)) {
                        disabled.add(SHOW_BACKGROUND_SERVICE_EVENTS_KEY);
                        selected.remove(SHOW_BACKGROUND_SERVICE_EVENTS_KEY);
                    }
                    if (!ApplicationPreferences.getBoolean(ApplicationPreferences.MONITORIZE_DEVICE_EVENTS_KEY,
                            ApplicationPreferences.MONITORIZE_DEVICE_EVENTS_DEFAULT)) {
                        disabled.add(SHOW_DEVICE_EVENTS_KEY);
                        selected.remove(SHOW_DEVICE_EVENTS_KEY);
                    }
                    if (!ApplicationPreferences.getBoolean(ApplicationPreferences.MONITORIZE_SCREEN_EVENTS_KEY,
                            ApplicationPreferences.MONITORIZE_SCREEN_EVENTS_DEFAULT)) {
                        disabled.add(SHOW_SCREEN_EVENTS_KEY);
                        selected.remove(SHOW_SCREEN_EVENTS_KEY);
                    }
                    if (!ApplicationPreferences.getBoolean(ApplicationPreferences.MONITORIZE_USER_PRESENT_EVENTS_KEY,
                            ApplicationPreferences.MONITORIZE_USER_PRESENT_EVENTS_DEFAULT)) {
                        disabled.add(SHOW_USER_PRESENT_EVENTS_KEY);
                        selected.remove(SHOW_USER_PRESENT_EVENTS_KEY);
                    }
                    if (!ApplicationPreferences.getBoolean(ApplicationPreferences.MONITORIZE_PLUG_EVENTS_KEY,
                            ApplicationPreferences.MONITORIZE_PLUG_EVENTS_DEFAULT)) {
                        disabled.add(SHOW_PLUG_EVENTS_KEY);
                        selected.remove(SHOW_PLUG_EVENTS_KEY);
                    }
                    if (!ApplicationPreferences.getBoolean(ApplicationPreferences.MONITORIZE_BATTERY_LEVEL_EVENTS_KEY,
                            ApplicationPreferences.MONITORIZE_BATTERY_LEVEL_EVENTS_DEFAULT)) {
                        disabled.add(SHOW_BATTERY_LEVEL_EVENTS_KEY);
                        selected.remove(SHOW_BATTERY_LEVEL_EVENTS_KEY);
                    }
                    if (!ApplicationPreferences.getBoolean(ApplicationPreferences.MONITORIZE_WIFI_EVENTS_KEY,
                            ApplicationPreferences.MONITORIZE_WIFI_EVENTS_DEFAULT)) {
                        disabled.add(SHOW_WIFI_EVENTS_KEY);
                        selected.remove(SHOW_WIFI_EVENTS_KEY);
                    }
                    if (!ApplicationPreferences.getBoolean(ApplicationPreferences.MONITORIZE_AIRPLANE_MODE_EVENTS_KEY,
                            ApplicationPreferences.MONITORIZE_AIRPLANE_MODE_EVENTS_DEFAULT)) {
                        disabled.add(SHOW_AIRPLANE_MODE_EVENTS_KEY);
                        selected.remove(SHOW_AIRPLANE_MODE_EVENTS_KEY);
                    }
                    if (!ApplicationPreferences.getBoolean(ApplicationPreferences.MONITORIZE_PHONE_CALLS_EVENTS_KEY,
                            ApplicationPreferences.MONITORIZE_PHONE_CALLS_EVENTS_DEFAULT)) {
                        disabled.add(SHOW_PHONE_CALLS_EVENTS_KEY);
                        selected.remove(SHOW_PHONE_CALLS_EVENTS_KEY);
                    }
                    if (!ApplicationPreferences.getBoolean(ApplicationPreferences.MONITORIZE_APPS_UPDATED_EVENTS_KEY,
                            ApplicationPreferences.MONITORIZE_APPS_UPDATED_EVENTS_DEFAULT)) {
                        disabled.add(SHOW_APPS_UPDATED_EVENTS_KEY);
                        selected.remove(SHOW_APPS_UPDATED_EVENTS_KEY);
                    }
                    ListSelectionDialog dialog = new ListSelectionDialog(
                        this, getString(R.string.usage_stats_filter), values, keys,
                        selected.toArray(new String[selected.size()]), disabled.toArray(new String[disabled.size()]));
                    dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface inDialog, int inWhich) {
                                // Same write-through as the usage dialog: preferences for later
                                // starts, the map for the immediate redraw.
                                List<String> selected = ((ListSelectionDialog) inDialog).getSelection();
                                ApplicationPreferences.putBoolean(SHOW_BACKGROUND_SERVICE_EVENTS_KEY, selected.contains(SHOW_BACKGROUND_SERVICE_EVENTS_KEY));
                                iShowDeviceEvents.put(SHOW_BACKGROUND_SERVICE_EVENTS_KEY, selected.contains(SHOW_BACKGROUND_SERVICE_EVENTS_KEY));
                                ApplicationPreferences.putBoolean(SHOW_DEVICE_EVENTS_KEY, selected.contains(SHOW_DEVICE_EVENTS_KEY));
                                iShowDeviceEvents.put(SHOW_DEVICE_EVENTS_KEY, selected.contains(SHOW_DEVICE_EVENTS_KEY));
                                ApplicationPreferences.putBoolean(SHOW_SCREEN_EVENTS_KEY, selected.contains(SHOW_SCREEN_EVENTS_KEY));
                                iShowDeviceEvents.put(SHOW_SCREEN_EVENTS_KEY, selected.contains(SHOW_SCREEN_EVENTS_KEY));
                                ApplicationPreferences.putBoolean(SHOW_USER_PRESENT_EVENTS_KEY, selected.contains(SHOW_USER_PRESENT_EVENTS_KEY));
                                iShowDeviceEvents.put(SHOW_USER_PRESENT_EVENTS_KEY, selected.contains(SHOW_USER_PRESENT_EVENTS_KEY));
                                ApplicationPreferences.putBoolean(SHOW_PLUG_EVENTS_KEY, selected.contains(SHOW_PLUG_EVENTS_KEY));
                                iShowDeviceEvents.put(SHOW_PLUG_EVENTS_KEY, selected.contains(SHOW_PLUG_EVENTS_KEY));
                                ApplicationPreferences.putBoolean(SHOW_BATTERY_LEVEL_EVENTS_KEY, selected.contains(SHOW_BATTERY_LEVEL_EVENTS_KEY));
                                iShowDeviceEvents.put(SHOW_BATTERY_LEVEL_EVENTS_KEY, selected.contains(SHOW_BATTERY_LEVEL_EVENTS_KEY));
                                ApplicationPreferences.putBoolean(SHOW_WIFI_EVENTS_KEY, selected.contains(SHOW_WIFI_EVENTS_KEY));
                                iShowDeviceEvents.put(SHOW_WIFI_EVENTS_KEY, selected.contains(SHOW_WIFI_EVENTS_KEY));
                                ApplicationPreferences.putBoolean(SHOW_AIRPLANE_MODE_EVENTS_KEY, selected.contains(SHOW_AIRPLANE_MODE_EVENTS_KEY));
                                iShowDeviceEvents.put(SHOW_AIRPLANE_MODE_EVENTS_KEY, selected.contains(SHOW_AIRPLANE_MODE_EVENTS_KEY));
                                ApplicationPreferences.putBoolean(SHOW_PHONE_CALLS_EVENTS_KEY, selected.contains(SHOW_PHONE_CALLS_EVENTS_KEY));
                                iShowDeviceEvents.put(SHOW_PHONE_CALLS_EVENTS_KEY, selected.contains(SHOW_PHONE_CALLS_EVENTS_KEY));
                                ApplicationPreferences.putBoolean(SHOW_APPS_UPDATED_EVENTS_KEY, selected.contains(SHOW_APPS_UPDATED_EVENTS_KEY));
                                iShowDeviceEvents.put(SHOW_APPS_UPDATED_EVENTS_KEY, selected.contains(SHOW_APPS_UPDATED_EVENTS_KEY));
                                if (!isDestroyed()) iContentsListAdapter.notifyDataSetChanged();
                            }
                        });
                    dialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_button), (DialogInterface.OnClickListener) null);
                    dialog.setAcceptEmptySelection(true);
                    dialog.show();
                } else if (inItem.getItemId() == R.id.show_latest_events_first) {
                    ApplicationPreferences.putBoolean(SHOW_LAST_DEVICE_EVENTS_FIRST_KEY,
                        !ApplicationPreferences.getBoolean(SHOW_LAST_DEVICE_EVENTS_FIRST_KEY, true));
                    loadData();
                }
            }
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        if (iLeftPanelEventsCapturer.isOpened()) iLeftPanelEventsCapturer.hide();
        else if (iFabButtonManager.isOpened()) iFabButtonManager.close();
        else super.onBackPressed();
    }

    /**
     * For the menu key, every action other than ACTION_UP returns true so nothing else handles it,
     * and ACTION_UP goes to onKeyUp, which toggles the drawer.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The toolbar's action bar would consume the menu key before onKeyUp is reached.
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) return (event.getAction() != KeyEvent.ACTION_UP) || onKeyUp(event.getKeyCode(), event);
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The menu key opens the drawer when closed and closes it when open.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (iLeftPanelEventsCapturer.isOpened()) iLeftPanelEventsCapturer.hide();
            else iLeftPanelEventsCapturer.show();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onClick(View inView) {
    	// Each click closes the drawer first; the floating-button clicks also collapse the
    	// floating menu before acting.
    	iLeftPanelEventsCapturer.hide();
        if (inView.getId() == R.id.settings) openGlobalSettings();
        else if (inView.getId() == R.id.buy_pro_version) Main.getInstance().buyProVersion(this);
    	else if (inView.getId() == R.id.reload_events) {
    		iFabButtonManager.close();
    		loadData();
    	} else if (inView.getId() == R.id.show_previous_events) {
    		iFabButtonManager.close();
    		if (iPreviousItemsExists == true) {
    			// Moves the window back one day. This is gated on the flag set by the last finished
    			// load, not on a fresh database check.
    			iLoadedDataBegin -= DateUtils.DAY_IN_MILLIS;
        		loadData();
    		} else Toast.makeText(this, R.string.no_previous_data_is_available, Toast.LENGTH_LONG).show();
    	} else if (inView.getId() == R.id.show_next_events) {
    		iFabButtonManager.close();
    		// The next day is allowed while the next window would start before now. Example in
    		// hours: with the window at 24 and now at 60, 48 is less than 60, so the window moves
    		// to 48; on the next press 72 is not less than 60, so the toast appears.
    		if (iLoadedDataBegin+DateUtils.DAY_IN_MILLIS < System.currentTimeMillis()) {
    			iLoadedDataBegin += DateUtils.DAY_IN_MILLIS;
        		loadData();
    		} else Toast.makeText(this, R.string.no_more_data_is_available, Toast.LENGTH_LONG).show();
    	} else if (inView.getId() == R.id.allow_access_usage_stats) UsageStatsUtilities.showSettings(this);
    }

    @Override
    public void onItemClick(AdapterView<?> inAdapterView, View inView, int inPosition, long inId) {
    	// A panel tap loads even when the chosen tab is the one already shown, so it doubles as a
    	// reload of the current window.
    	iLeftPanelEventsCapturer.hide();
    	// Position 0 is usage stats and any other position is device events, matching the order
    	// items are added in onCreate.
    	loadData(inPosition == 0 ? ApplicationPreferences.ACTIVE_TAB_USAGE_STATS : ApplicationPreferences.ACTIVE_TAB_DEVICE_EVENTS);
    }

    /**
     * Finds the active tab in ACTIVE_TAB_VALUES and shows the description at the same index; a tab
     * that matches no entry leaves the title unchanged.
     */
    private void setTitle(){
    	String tab = getActiveTab();
    	for (int i=0; i<ApplicationPreferences.ACTIVE_TAB_VALUES.length; i++) {
    		if (ApplicationPreferences.ACTIVE_TAB_VALUES[i].equals(tab)) {
    	    	setTitle(ApplicationPreferences.ACTIVE_TABS_DESCRIPTIONS[i]);
    	    	break;
    		}
    	}    	
    }
    
    @Override
    public void onSideBarStateChanged(boolean inOpened) {
        if (inOpened) {
        	setTitle(R.string.app_name);
        	iFabButtonManager.close();
        	
        } else {
        	setTitle();
        }
	    invalidateOptionsMenu();
    }

	@Override
	public void onFabButtonEvent(boolean disabled) {
		if (disabled) iLeftPanelEventsCapturer.disable();
		else iLeftPanelEventsCapturer.enable();
		
	}
	
    private boolean isUsageStatsPermissionGranted() { return iUsageStatsPermissionGranted; }
    
    /**
     * Redraws only when the flag actually changes: the XOR is true for false and true or for true
     * and false. The no-permission row and every usage row read this flag in isVisible, so the
     * redraw shows or hides them.
     */
    private void checkIfUsageStatsPermissionGranted() {
        boolean granted = UsageStatsUtilities.isAllowed(this);
        if (iUsageStatsPermissionGranted ^ granted) {
            iUsageStatsPermissionGranted = granted;
            iContentsListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * A key missing from a map gives false instead of a null unboxing error.
     */
    public boolean isShowingUsageStats(String inSection) { return (iShowUsageStats.containsKey(inSection) ? iShowUsageStats.get(inSection) : false); }
    public boolean isShowingDeviceEvents(String inSection) { return (iShowDeviceEvents.containsKey(inSection) ? iShowDeviceEvents.get(inSection) : false); }

    /**
     * Reads the preference rather than a field, so it reports the tab of the most recently started
     * load even while that load is still running or after it was cancelled.
     */
    public String getActiveTab() { return ApplicationPreferences.getString(LAST_ACTIVE_TAB_KEY, ApplicationPreferences.ACTIVE_TAB_DEFAULT); }

    /**
     * Cancels any running loader and starts a new one for the window from iLoadedDataBegin to one
     * day later. It is synchronized with onDataLoaded, so replacing iDataLoader here and the
     * identity check there do not interleave. Nothing starts once the activity is destroyed.
     */
    private synchronized void loadData(String type){
        if (!isDestroyed()) {
        	if (iDataLoader != null) iDataLoader.cancel(true);
        	AsyncTaskUtilities.execute(iDataLoader = new MainActivityDataLoader(type, iLoadedDataBegin, iLoadedDataBegin+DateUtils.DAY_IN_MILLIS));
        }
    }

    private void loadData(){ loadData(getActiveTab()); }

    /**
     * Set by onPostExecute from the loader whose result was applied.
     */
    private void setLoadPreviousItemsAvailability(boolean flag) {iPreviousItemsExists = flag; }
    
    /**
     * Incoming-call row: the base getText returns null for this type, so this supplies the text,
     * using the unknown-caller wording when the stored number is null or empty.
     */
    private class IncomingCallEventListItem extends DatabaseEventListItem {
        IncomingCallEventListItem(EnhancedArrayAdapter inAdapter, DatabaseReadableEvents.IncomingCallEvent inEvent) { super(inAdapter, inEvent); }
        
        @Override
        protected String getText() {
            return getString(
                ((DatabaseReadableEvents.IncomingCallEvent) iEvent).number == null || ((DatabaseReadableEvents.IncomingCallEvent) iEvent).number.isEmpty() ?
                    R.string.incoming_call_received_from_unknown_time : R.string.incoming_call_received_time,
                DateTimeUtilities.getStringDateTime(getBaseContext(), R.string.date_time, iEvent.time, true),
                ((DatabaseReadableEvents.IncomingCallEvent) iEvent).number);
        }
    }

    /**
     * Wi-Fi connected row: the base getText returns null for this type, so this supplies the text
     * with the network name.
     */
    private class WifiConnectedEventListItem extends DatabaseEventListItem {
        WifiConnectedEventListItem(EnhancedArrayAdapter inAdapter, DatabaseReadableEvents.WifiConnectedEvent inEvent) {
            super(inAdapter, inEvent);
        }
        
        @Override
        protected String getText() {
        	return getString(R.string.wifi_connected_time,
        		DateTimeUtilities.getStringDateTime(getBaseContext(), R.string.date_time, iEvent.time, true),
                ((DatabaseReadableEvents.WifiConnectedEvent) iEvent).network);
        }
    }

    /**
     * Package rows: the added code gets the installed wording, the replaced code the replaced
     * wording, and any other code the removed wording, each with the app label.
     */
    private class PackageUpdatedEventListItem extends DatabaseEventListItem {
        PackageUpdatedEventListItem(EnhancedArrayAdapter inAdapter, DatabaseReadableEvents.PackageUpdatedEvent inEvent) {
            super(inAdapter, inEvent);
        }
        
        @Override
        protected String getText() {
        	return getString((iEvent.type == DatabaseWriteableEvents.PACKAGE_ADDED_EVENT ? R.string.app_installed_on_time :
        		(iEvent.type == DatabaseWriteableEvents.PACKAGE_REPLACED_EVENT ? R.string.app_replaced_on_time : R.string.app_removed_on_time)),
                DateTimeUtilities.getStringDateTime(getBaseContext(), R.string.date_time, iEvent.time, true),
                ((DatabaseReadableEvents.PackageUpdatedEvent) iEvent).getLabel());
        }

        /**
         * The base getIcon returns 0 for package codes, so the base view sets no icon or
         * background. This shows the app's own icon, or the default app icon when none is
         * available, and clears the background.
         */
        @Override
        public void initializeView(Context inContext, View inView, int inNum) {
            super.initializeView(inContext, inView, inNum);
            Drawable icon = ((DatabaseReadableEvents.PackageUpdatedEvent) iEvent).getIcon();
            if (icon == null) ((ImageView) inView.findViewById(R.id.icon)).setImageResource(R.drawable.sym_def_app_icon);
            else ((ImageView) inView.findViewById(R.id.icon)).setImageDrawable(icon);
            inView.findViewById(R.id.icon).setBackground(null);
        }
    }

    /**
     * Service-start row with its own layout, which adds the airplane-mode and Wi-Fi state stored
     * with the event to the base fields.
     */
    private class ServiceStartedEventListItem extends DatabaseEventListItem {
    	ServiceStartedEventListItem(EnhancedArrayAdapter inAdapter, DatabaseReadableEvents.ServiceStartedEvent inEvent) {
            super(inAdapter, inEvent);
        }
        
        @Override
        public void initializeView(Context inContext, View inView, int inNum) {
            super.initializeView(inContext, inView, inNum);
            ((ImageView) inView.findViewById(R.id.airplane_mode_state_icon)).setImageResource(
                    (((DatabaseReadableEvents.ServiceStartedEvent) iEvent).airplaneMode ? R.drawable.ic_airplane_mode_on : R.drawable.ic_airplane_mode_off));
            ((TextView) inView.findViewById(R.id.airplane_mode_state_text)).setText(
                    (((DatabaseReadableEvents.ServiceStartedEvent) iEvent).airplaneMode ? R.string.airplane_mode_is_on : R.string.airplane_mode_is_off));
            ((ImageView) inView.findViewById(R.id.wifi_state_icon)).setImageResource((
                    ((DatabaseReadableEvents.ServiceStartedEvent) iEvent).wifiEnabled ? R.drawable.ic_wifi_on : R.drawable.ic_wifi_off));
            // A null network name gives the plain enabled or disabled text; an empty name gives
            // the unnamed-network wording; any other name is shown in the connected wording.
            if (((DatabaseReadableEvents.ServiceStartedEvent) iEvent).connectedWifiNetwork == null)
                ((TextView) inView.findViewById(R.id.wifi_state_text)).setText(
                        (((DatabaseReadableEvents.ServiceStartedEvent) iEvent).wifiEnabled ? R.string.wifi_is_enabled : R.string.wifi_is_disabled));
            else ((TextView) inView.findViewById(R.id.wifi_state_text)).setText(getString(
                    (((DatabaseReadableEvents.ServiceStartedEvent) iEvent).connectedWifiNetwork.isEmpty() ? R.string.wifi_is_connected_to_nonamed_ssid : R.string.wifi_is_connected),
                ((DatabaseReadableEvents.ServiceStartedEvent) iEvent).connectedWifiNetwork));
        }

        @Override
        public int getLayout() { return R.layout.main_activity_service_started_event_data; }
    }

    /**
     * Row for one stored device event. getIcon, getIconBackground and getText switch on the type
     * code, and subclasses supply the text for codes where the base getText returns null.
     * isVisible maps each code to a filter key; a code missing there falls to the default and is
     * never shown.
     */
    private class DatabaseEventListItem extends EnhancedListItem implements View.OnClickListener {
    	protected final DatabaseReadableEvents.DatabaseEvent iEvent;
    	
    	DatabaseEventListItem(EnhancedArrayAdapter inAdapter, DatabaseReadableEvents.DatabaseEvent inEvent) {
    		super(inAdapter);
    		iEvent = inEvent;
    	}
    	
    	/**
    	 * Returns 0 for codes without an icon, such as the package codes; initializeView then sets
    	 * zero padding and sets no image or background.
    	 */
    	private int getIcon() {
        	switch (iEvent.type) {
        	case DatabaseWriteableEvents.SERVICE_STARTED_EVENT:
        	case DatabaseWriteableEvents.SERVICE_STOPPED_EVENT:
        		return R.drawable.ic_service_event;
        	case DatabaseWriteableEvents.DEVICE_BOOT_EVENT:
        	case DatabaseWriteableEvents.DEVICE_SHUTDOWN_EVENT:
        		return R.drawable.ic_device_event;
        	case DatabaseWriteableEvents.PHONE_IS_IDLE_EVENT:
        		return R.drawable.ic_phone_idle_event;
        	case DatabaseWriteableEvents.OUTGOING_CALL_MADE_EVENT:
        		return R.drawable.ic_phone_outgoing_call_event;
        	case DatabaseWriteableEvents.INCOMING_CALL_RECEIVED_EVENT:
        		return R.drawable.ic_phone_incoming_call_event;
        	case DatabaseWriteableEvents.USER_PRESENT_EVENT:
        		return R.drawable.ic_user_present_event;
        	case DatabaseWriteableEvents.SCREEN_EVENT:
        		return R.drawable.ic_screen_event;
        	case DatabaseWriteableEvents.PLUG_EVENT:
        		return (iEvent.pluggedOn ? R.drawable.ic_plug_on_event : R.drawable.ic_plug_off_event);
        	case DatabaseWriteableEvents.BATTERY_LEVEL_EVENT:
        		return R.drawable.ic_battery;
        	case DatabaseWriteableEvents.WIFI_CONNECTED_EVENT:
        	case DatabaseWriteableEvents.WIFI_ENABLED_EVENT:
        		return R.drawable.ic_wifi_on_event;
        	case DatabaseWriteableEvents.WIFI_DISCONNECTED_EVENT:
        		return R.drawable.ic_wifi_off_event;
        	case DatabaseWriteableEvents.WIFI_DISABLED_EVENT:
        		return R.drawable.ic_wifi_off_event;
        	case DatabaseWriteableEvents.AIRPLANE_MODE_ON_EVENT:
        		return R.drawable.ic_airplane_mode_on_event;
        	case DatabaseWriteableEvents.AIRPLANE_MODE_OFF_EVENT:
        		return R.drawable.ic_airplane_mode_off_event;
        	default: return 0;
        	}
    	}
    	
        /**
         * Codes are grouped into green, red, blue and orange circle backgrounds; screen and plug
         * events pick green or red from their on flags. 0 is returned for codes that have no icon.
         */
        private int getIconBackground() {
        	switch (iEvent.type) {
        	case DatabaseWriteableEvents.SERVICE_STARTED_EVENT:
        	case DatabaseWriteableEvents.DEVICE_BOOT_EVENT:
        	case DatabaseWriteableEvents.WIFI_ENABLED_EVENT:
        	case DatabaseWriteableEvents.AIRPLANE_MODE_OFF_EVENT:
        		return R.drawable.circle_green;
        	case DatabaseWriteableEvents.SERVICE_STOPPED_EVENT:
        	case DatabaseWriteableEvents.DEVICE_SHUTDOWN_EVENT:
        	case DatabaseWriteableEvents.WIFI_DISABLED_EVENT:
        	case DatabaseWriteableEvents.AIRPLANE_MODE_ON_EVENT:
        	case DatabaseWriteableEvents.INCOMING_CALL_RECEIVED_EVENT:
        		return R.drawable.circle_red;
        	case DatabaseWriteableEvents.SCREEN_EVENT:
        		return (iEvent.screenOn ? R.drawable.circle_green : R.drawable.circle_red);
        	case DatabaseWriteableEvents.PLUG_EVENT:
        		return (iEvent.pluggedOn ? R.drawable.circle_green : R.drawable.circle_red);
        	case DatabaseWriteableEvents.USER_PRESENT_EVENT:
        	case DatabaseWriteableEvents.WIFI_CONNECTED_EVENT:
        	case DatabaseWriteableEvents.PHONE_IS_IDLE_EVENT:
        		return R.drawable.circle_blue;
        	case DatabaseWriteableEvents.WIFI_DISCONNECTED_EVENT:
        	case DatabaseWriteableEvents.BATTERY_LEVEL_EVENT:
        	case DatabaseWriteableEvents.OUTGOING_CALL_MADE_EVENT:
        		return R.drawable.circle_orange;
        	default: return 0;
        	}
        }
    	
    	/**
    	 * Returns null for codes that subclasses describe themselves (Wi-Fi connected, incoming
    	 * call and the package events).
    	 */
    	protected String getText(){
    		int id;
        	switch (iEvent.type) {
        	case DatabaseWriteableEvents.SERVICE_STARTED_EVENT: id = R.string.service_started_time; break;
        	case DatabaseWriteableEvents.SERVICE_STOPPED_EVENT: id = R.string.service_stopped_time; break;
        	case DatabaseWriteableEvents.DEVICE_BOOT_EVENT: id = R.string.device_started_time; break;
        	case DatabaseWriteableEvents.DEVICE_SHUTDOWN_EVENT: id = R.string.device_stopped_time; break;
        	case DatabaseWriteableEvents.PHONE_IS_IDLE_EVENT: id = R.string.phone_idle_time; break;
        	case DatabaseWriteableEvents.OUTGOING_CALL_MADE_EVENT: id = R.string.outgoing_call_made_time; break;
        	case DatabaseWriteableEvents.USER_PRESENT_EVENT: id = R.string.user_present_time; break;
        	case DatabaseWriteableEvents.SCREEN_EVENT: id = (iEvent.screenOn ? R.string.screen_on_time : R.string.screen_off_time); break;
        	case DatabaseWriteableEvents.PLUG_EVENT: id = (iEvent.pluggedOn ? R.string.plug_on_time : R.string.plug_off_time); break;
        	case DatabaseWriteableEvents.BATTERY_LEVEL_EVENT: id = R.string.battery_charge_changed_time; break; 
        	case DatabaseWriteableEvents.WIFI_DISCONNECTED_EVENT: id = R.string.wifi_disconnected_time; break;
        	case DatabaseWriteableEvents.WIFI_ENABLED_EVENT: id = R.string.wifi_enabled_time; break;
        	case DatabaseWriteableEvents.WIFI_DISABLED_EVENT: id = R.string.wifi_disabled_time; break;
        	case DatabaseWriteableEvents.AIRPLANE_MODE_ON_EVENT: id = R.string.airplane_mode_on_time; break;
        	case DatabaseWriteableEvents.AIRPLANE_MODE_OFF_EVENT: id = R.string.airplane_mode_off_time; break;
        	default: return null;
        	}
    		return DateTimeUtilities.getStringDateTime(getBaseContext(), id, iEvent.time, true);
    	}
    	
    	/**
    	 * A plugSource of Integer.MIN_VALUE selects the unplugged icons, wireless charging its own
    	 * set, and any other source the charging set. Each set steps by ten: level 45 gives the 50
    	 * icon, 10 or below (negatives included) the 10 icon, and above 100 the unknown icon.
    	 */
    	private int getBatteryLevelIcon() {
        	if (iEvent.plugSource == Integer.MIN_VALUE) {
            	if (iEvent.batteryLevel <= 10) return R.drawable.ic_battery_10;
            	else if (iEvent.batteryLevel <= 20) return R.drawable.ic_battery_20;
            	else if (iEvent.batteryLevel <= 30) return R.drawable.ic_battery_30;
            	else if (iEvent.batteryLevel <= 40) return R.drawable.ic_battery_40;
            	else if (iEvent.batteryLevel <= 50) return R.drawable.ic_battery_50;
            	else if (iEvent.batteryLevel <= 60) return R.drawable.ic_battery_60;
            	else if (iEvent.batteryLevel <= 70) return R.drawable.ic_battery_70;
            	else if (iEvent.batteryLevel <= 80) return R.drawable.ic_battery_80;
            	else if (iEvent.batteryLevel <= 90) return R.drawable.ic_battery_90;
            	else if (iEvent.batteryLevel <= 100) return R.drawable.ic_battery_100;
            	else return R.drawable.ic_battery_unknown;
        	} else if (iEvent.plugSource == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
        		if (iEvent.batteryLevel <= 10) return R.drawable.ic_battery_10_charging_wireless;
            	else if (iEvent.batteryLevel <= 20) return R.drawable.ic_battery_20_charging_wireless;
            	else if (iEvent.batteryLevel <= 30) return R.drawable.ic_battery_30_charging_wireless;
            	else if (iEvent.batteryLevel <= 40) return R.drawable.ic_battery_40_charging_wireless;
            	else if (iEvent.batteryLevel <= 50) return R.drawable.ic_battery_50_charging_wireless;
            	else if (iEvent.batteryLevel <= 60) return R.drawable.ic_battery_60_charging_wireless;
            	else if (iEvent.batteryLevel <= 70) return R.drawable.ic_battery_70_charging_wireless;
            	else if (iEvent.batteryLevel <= 80) return R.drawable.ic_battery_80_charging_wireless;
            	else if (iEvent.batteryLevel <= 90) return R.drawable.ic_battery_90_charging_wireless;
            	else if (iEvent.batteryLevel <= 100) return R.drawable.ic_battery_100_charging_wireless;
            	else return R.drawable.ic_battery_unknown_charging_wireless;
        	} else {
        		if (iEvent.batteryLevel <= 10) return R.drawable.ic_battery_10_charging;
            	else if (iEvent.batteryLevel <= 20) return R.drawable.ic_battery_20_charging;
            	else if (iEvent.batteryLevel <= 30) return R.drawable.ic_battery_30_charging;
            	else if (iEvent.batteryLevel <= 40) return R.drawable.ic_battery_40_charging;
            	else if (iEvent.batteryLevel <= 50) return R.drawable.ic_battery_50_charging;
            	else if (iEvent.batteryLevel <= 60) return R.drawable.ic_battery_60_charging;
            	else if (iEvent.batteryLevel <= 70) return R.drawable.ic_battery_70_charging;
            	else if (iEvent.batteryLevel <= 80) return R.drawable.ic_battery_80_charging;
            	else if (iEvent.batteryLevel <= 90) return R.drawable.ic_battery_90_charging;
            	else if (iEvent.batteryLevel <= 100) return R.drawable.ic_battery_100_charging;
            	else return R.drawable.ic_battery_unknown_charging;
        	}
    	}
        
        /**
         * The same three plug cases as the icon; negative levels use the unknown wording, and the
         * level is still passed as the format argument.
         */
        private String getBatteryLevelText() {
        	if (iEvent.plugSource == Integer.MIN_VALUE) return getString((iEvent.batteryLevel >= 0 ? R.string.battery_charge : R.string.battery_charge_unknown), iEvent.batteryLevel);
        	else if (iEvent.plugSource == BatteryManager.BATTERY_PLUGGED_WIRELESS) return getString(
        			(iEvent.batteryLevel >= 0 ? R.string.battery_charging_wireless_charge : R.string.battery_charging_wireless_charge_unknown), iEvent.batteryLevel);
        	else return getString((iEvent.batteryLevel >= 0 ? R.string.battery_charging_charge : R.string.battery_charging_charge_unknown), iEvent.batteryLevel);
        }
        
    	private int getScreenStateIcon() { return (iEvent.screenOn ? R.drawable.ic_screen_on : R.drawable.ic_screen_off); }
    	private String getScreenStateText() { return getString(iEvent.screenOn ? R.string.screen_is_on : R.string.screen_is_off); }

    	@Override public boolean isVisible() {
    		switch (iEvent.type) {
    		case DatabaseWriteableEvents.SERVICE_STARTED_EVENT:
    		case DatabaseWriteableEvents.SERVICE_STOPPED_EVENT:
    			return MainActivity.this.isShowingDeviceEvents(SHOW_BACKGROUND_SERVICE_EVENTS_KEY);
        	case DatabaseWriteableEvents.DEVICE_BOOT_EVENT:
        	case DatabaseWriteableEvents.DEVICE_SHUTDOWN_EVENT:
        		return MainActivity.this.isShowingDeviceEvents(SHOW_DEVICE_EVENTS_KEY);
        	case DatabaseWriteableEvents.OUTGOING_CALL_MADE_EVENT:
        	case DatabaseWriteableEvents.INCOMING_CALL_RECEIVED_EVENT:
        	case DatabaseWriteableEvents.PHONE_IS_IDLE_EVENT:
        		return MainActivity.this.isShowingDeviceEvents(SHOW_PHONE_CALLS_EVENTS_KEY);
        	case DatabaseWriteableEvents.USER_PRESENT_EVENT:
        		return MainActivity.this.isShowingDeviceEvents(SHOW_USER_PRESENT_EVENTS_KEY);
        	case DatabaseWriteableEvents.SCREEN_EVENT:
        		return MainActivity.this.isShowingDeviceEvents(SHOW_SCREEN_EVENTS_KEY);
        	case DatabaseWriteableEvents.PLUG_EVENT:
        		return MainActivity.this.isShowingDeviceEvents(SHOW_PLUG_EVENTS_KEY);
        	case DatabaseWriteableEvents.BATTERY_LEVEL_EVENT:
        		return MainActivity.this.isShowingDeviceEvents(SHOW_BATTERY_LEVEL_EVENTS_KEY);
        	case DatabaseWriteableEvents.WIFI_DISCONNECTED_EVENT:
        	case DatabaseWriteableEvents.WIFI_ENABLED_EVENT:
        	case DatabaseWriteableEvents.WIFI_DISABLED_EVENT:
        	case DatabaseWriteableEvents.WIFI_CONNECTED_EVENT:
        		return MainActivity.this.isShowingDeviceEvents(SHOW_WIFI_EVENTS_KEY);
        	case DatabaseWriteableEvents.AIRPLANE_MODE_ON_EVENT:
        	case DatabaseWriteableEvents.AIRPLANE_MODE_OFF_EVENT:
        		return MainActivity.this.isShowingDeviceEvents(SHOW_AIRPLANE_MODE_EVENTS_KEY);
        	case DatabaseWriteableEvents.PACKAGE_ADDED_EVENT:
        	case DatabaseWriteableEvents.PACKAGE_REPLACED_EVENT:
        	case DatabaseWriteableEvents.PACKAGE_REMOVED_EVENT:
        		return MainActivity.this.isShowingDeviceEvents(SHOW_APPS_UPDATED_EVENTS_KEY);
        	default: return false;
        	}
    	}

        @Override
        public void initializeView(Context inContext, View inView, int inNum) {
        	// Fills the whole shared event layout, including the battery and screen fields of the
        	// event itself, on each bind. Icons get 10 dp of padding inside their circle
        	// background; codes without an icon get zero padding instead.
        	int icon = getIcon();
        	int padding = DisplayMetricsUtilities.getPixelsFromDpi(getBaseContext(), 10);
        	if (icon == 0) inView.findViewById(R.id.icon).setPadding(0, 0, 0, 0);
        	else {
        		((ImageView) inView.findViewById(R.id.icon)).setImageResource(icon);
            	inView.findViewById(R.id.icon).setBackgroundResource(getIconBackground());
            	inView.findViewById(R.id.icon).setPadding(padding, padding, padding, padding);
        	}
            ((TextView) inView.findViewById(R.id.text)).setText(getText());
            ((ImageView) inView.findViewById(R.id.battery_level_icon)).setImageResource(getBatteryLevelIcon());
            ((TextView) inView.findViewById(R.id.battery_level_text)).setText(getBatteryLevelText());
            ((ImageView) inView.findViewById(R.id.screen_state_icon)).setImageResource(getScreenStateIcon());
            // Screen events already tell the screen state, so it is not repeated for them
            inView.findViewById(R.id.screen_state_icon).setVisibility((iEvent.type == DatabaseWriteableEvents.SCREEN_EVENT ? View.GONE : View.VISIBLE));
            ((TextView) inView.findViewById(R.id.screen_state_text)).setText(getScreenStateText());
            inView.findViewById(R.id.screen_state_text).setVisibility((iEvent.type == DatabaseWriteableEvents.SCREEN_EVENT ? View.GONE : View.VISIBLE));
            // The options button opens the delete menu for this row through showContextMenu.
            inView.findViewById(R.id.options).setOnClickListener(this);
        }

        @Override
        public void onClick(View inView) {
            if (inView.getId() == R.id.options) showContextMenu(this, inView);
        }
        
        public DatabaseReadableEvents.DatabaseEvent getEvent() { return iEvent; }
        
        @Override public int getLayout() { return R.layout.main_activity_database_event_data; }
    }

    /**
     * Placeholder row added only on the usage tab; it is visible while usage access is missing and
     * disappears on the redraw that follows a granted permission.
     */
    private class UsageStatsNoPermissionListItem extends EnhancedListItem implements View.OnClickListener {
        UsageStatsNoPermissionListItem(EnhancedArrayAdapter inAdapter) { super(inAdapter); }

        @Override public boolean isVisible() { return !isUsageStatsPermissionGranted(); }

        @Override
        public void initializeView(Context inContext, View inView, int inNum) {
            inView.findViewById(R.id.allow_access_usage_stats).setOnClickListener(this);
        }

        @Override
        public void onClick(View inView) {
            // Opens usage-access settings with a request code; the permission is rechecked in
            // initialize on resume, not in onActivityResult.
            if (inView.getId() == R.id.allow_access_usage_stats) UsageStatsUtilities.showSettings(getActivity(), SHOW_USAGE_STATS_SETTINGS_ACTIVITY);
        }

        @Override
        public int getLayout() { return R.layout.main_activity_usage_stats_no_permission; }
    }

    /**
     * Row for one app's usage in the loaded window, with its first and last time stamps, last use
     * and foreground time; its options button opens the hide-app menu.
     */
    private class UsageStatsAppListItem extends EnhancedListItem implements View.OnClickListener {
        private DatabaseReadableEvents.UsageStatsEvent iEvent;

        UsageStatsAppListItem(EnhancedArrayAdapter inAdapter, DatabaseReadableEvents.UsageStatsEvent inEvent) {
            super(inAdapter);
            iEvent = inEvent;
        }

        /**
         * Checks run in order: permission, then the hidden set, then the filters, and each filter
         * can only turn visibility off. Example: an app with zero foreground time and no
         * application info needs both the background and the uninstalled switches on. The
         * system-app switch is consulted only when application info was found.
         */
        @Override
        public boolean isVisible() {
            if (!isUsageStatsPermissionGranted()) return false;
            else if (iHiddenAppsFromAppsUsageStatsList != null && iHiddenAppsFromAppsUsageStatsList.contains(iEvent.packageName)) return false;
            boolean visible = true;
            if (iEvent.foregroundTime == 0) visible &= isShowingUsageStats(SHOW_USAGE_STATS_FOR_APPS_RUNNING_IN_BACKGROUND_KEY);
            ApplicationInfo info = iEvent.getApplicationInfo(getBaseContext());
            if (info == null) visible &= isShowingUsageStats(SHOW_USAGE_STATS_FOR_UNINSTALLED_APPS_KEY);
            return ((info != null && (info.flags & ApplicationInfo.FLAG_SYSTEM) == 1) ? visible & isShowingUsageStats(SHOW_USAGE_STATS_FOR_SYSTEM_APPS_KEY) : visible);
        }

        @Override
        public void initializeView(Context inContext, View inView, int inNum) {
            // Falls back to the default app icon when the event has none. The package name line is
            // hidden when it is equal to the label, so the name is not shown twice.
            Drawable icon = iEvent.getIcon();
            if (icon == null) ((ImageView) inView.findViewById(R.id.icon)).setImageResource(R.drawable.sym_def_app_icon);
            else ((ImageView) inView.findViewById(R.id.icon)).setImageDrawable(icon);
            String label = iEvent.getLabel();
            ((TextView) inView.findViewById(R.id.package_label)).setText(label);
            ((TextView) inView.findViewById(R.id.package_name)).setText(iEvent.packageName);
            inView.findViewById(R.id.package_name).setVisibility(iEvent.packageName.equals(label) ? View.GONE : View.VISIBLE);
            ((TextView) inView.findViewById(R.id.first_time)).setText(DateTimeUtilities.getStringDateTime(getBaseContext(), R.string.first_app_time, iEvent.firstTimeStamp, true));
            ((TextView) inView.findViewById(R.id.last_time)).setText(DateTimeUtilities.getStringDateTime(getBaseContext(), R.string.last_app_time, iEvent.lastTimeStamp, true));
            ((TextView) inView.findViewById(R.id.last_usage_time)).setText(DateTimeUtilities.getStringDateTime(getBaseContext(), R.string.last_app_usage_date_time, iEvent.lastUsage, true));
            ((TextView) inView.findViewById(R.id.foreground_time)).setText((iEvent.foregroundTime == 0 ? getString(R.string.app_foreground_zero) :
                    getString(R.string.app_foreground_time, Utilities.getTimeString(getBaseContext(), iEvent.foregroundTime, 0, 0, false, true, true))));
            inView.findViewById(R.id.options).setOnClickListener(this);
        }

        @Override
        public void onClick(View inView) {
            if (inView.getId() == R.id.options) showContextMenu(this, inView);
        }

        public DatabaseReadableEvents.UsageStatsEvent getEvent() { return iEvent; }

        @Override
        public int getLayout() { return R.layout.main_activity_usage_stats_app_data; }
    }

    /**
     * Header row showing how many loaded rows are currently visible. Its list is the same object
     * held by the summary row, and deleteEvent removes the deleted row from it.
     */
    private class HeaderListItem extends EnhancedListItem {
        private final String iActiveTab;
        private final List<EnhancedListItem> iItems;

        HeaderListItem(EnhancedArrayAdapter inAdapter, String inActiveTab, List<EnhancedListItem> inItems) {
            super(inAdapter);
            iActiveTab = inActiveTab;
            iItems = inItems;
        }

        @Override
        public void initializeView(Context inContext, View inView, int inNum) {
            // Recounted on each bind, so filter, hide and permission changes update the number
            // without rebuilding the header.
            int count = 0;
            for (EnhancedListItem item : iItems)
                if (item.isVisible()) count++;
            ((TextView) inView.findViewById(R.id.text)).setText(getResources().getQuantityString(
            		ApplicationPreferences.ACTIVE_TAB_USAGE_STATS.equals(iActiveTab) ? R.plurals.apps_usage_statistics_listed : R.plurals.device_events_listed,
                    count, count));
        }

        @Override
        public int getLayout() { return R.layout.main_activity_list_header; }
    }

    /**
     * Collapsible summary row showing the time range of the loaded events and, on the usage tab,
     * the summed foreground time.
     */
    private class SummaryListItem extends EnhancedListItem implements View.OnClickListener {
        private final long iNow;
        private final String iActiveTab;
        private final long iBegin;
        private final long iEnd;
        private final List<EnhancedListItem> iItems;
        /**
         * Starts expanded and is kept per item; since each load builds a new summary, a reload
         * shows it expanded again.
         */
        private boolean iContracted = false;

        /**
         * iNow is fixed when the item is built, so the same-day checks below compare against load
         * time, not drawing time.
         */
        SummaryListItem(EnhancedArrayAdapter inAdapter, String inActiveTab, long inBegin, long inEnd, List<EnhancedListItem> inItems) {
            super(inAdapter);
            iActiveTab = inActiveTab;
            iNow = System.currentTimeMillis();
            iBegin = inBegin;
            iEnd = inEnd;
            iItems = inItems;
        }

        @Override
        public void initializeView(Context inContext, View inView, int inNum) {
        	// Only the usage tab adds up foreground time; on the device events tab usage stays 0,
        	// which hides the foreground-time block.
        	long usage = 0;
            // While contracted, the date and usage texts are not rebound; the information block is
            // hidden at the end of this method instead.
            if (!iContracted) {
            	if (ApplicationPreferences.ACTIVE_TAB_DEVICE_EVENTS.equals(iActiveTab)) {
            		// When both ends are zero days away from iNow, only times are shown, with the
            		// midnight wording if the start is exactly toMidnightTime(iNow); otherwise
            		// full dates and times are shown. The range is that of the events found, not
            		// the requested window.
            		if (DateTimeUtilities.getDays(iBegin, iNow) == 0 && DateTimeUtilities.getDays(iEnd, iNow) == 0)
                    	((TextView) inView.findViewById(R.id.dates)).setText(getString(
                    		(iBegin == DateTimeUtilities.toMidnightTime(iNow) ? R.string.summary_dates_for_device_events_from_latest_midnight : R.string.summary_dates_for_device_events_today),
                            DateTimeUtilities.getStringTime(getBaseContext(), iBegin, true),
                            DateTimeUtilities.getStringTime(getBaseContext(), iEnd, true)));
                    else ((TextView) inView.findViewById(R.id.dates)).setText(getString(R.string.summary_dates_for_device_events,
                            DateTimeUtilities.getStringDateTime(getBaseContext(), R.string.date_time, iBegin, true),
                            DateTimeUtilities.getStringDateTime(getBaseContext(), R.string.date_time, iEnd, true)));
            	} else {
            		if (DateTimeUtilities.getDays(iBegin, iNow) == 0 && DateTimeUtilities.getDays(iEnd, iNow) == 0)
                    	((TextView) inView.findViewById(R.id.dates)).setText(getString(
                    		(iBegin == DateTimeUtilities.toMidnightTime(iNow) ? R.string.summary_dates_for_apps_usage_from_latest_midnight : R.string.summary_dates_for_apps_usage_today),
                            DateTimeUtilities.getStringTime(getBaseContext(), iBegin, true),
                            DateTimeUtilities.getStringTime(getBaseContext(), iEnd, true)));
                    else ((TextView) inView.findViewById(R.id.dates)).setText(getString(R.string.summary_dates_for_apps_usage,
                            DateTimeUtilities.getStringDateTime(getBaseContext(), R.string.date_time, iBegin, true),
                            DateTimeUtilities.getStringDateTime(getBaseContext(), R.string.date_time, iEnd, true)));
	                // Every item can be cast here because the usage tab queries only package usage
	                // events, and getItems turns each of those into a UsageStatsAppListItem.
	                // Hidden and filtered rows are included in the total.
	                for (EnhancedListItem item : iItems) usage += ((UsageStatsAppListItem) item).getEvent().foregroundTime;
	                ((TextView) inView.findViewById(R.id.foreground_time)).setText(getString(R.string.listed_app_usage_statistics_time, Utilities.getTimeString(getBaseContext(),
	                	usage, 0, 0, false, true, true )));
            	}
                inView.findViewById(R.id.foreground_time_layout).setVisibility(usage == 0 ? View.GONE : View.VISIBLE);
            }
            ((ImageView) inView.findViewById(R.id.chevron)).setImageResource((iContracted ? R.drawable.ic_chevron_up : R.drawable.ic_chevron_down));
            inView.findViewById(R.id.chevron).setOnClickListener(this);
            ((TextView) inView.findViewById(R.id.header).findViewById(R.id.text)).setText(R.string.summary);
            inView.findViewById(R.id.header).setOnClickListener(this);
            // Contracted hides the information block; the chevron and header stay and toggle it
            // back.
            inView.findViewById(R.id.information).setVisibility(iContracted ? View.GONE : View.VISIBLE);
        }

        @Override
        public void onClick(View inView) {
            if (inView.getId() == R.id.chevron || inView.getId() == R.id.header) {
                // Flips the flag and redraws through the adapter so initializeView runs with the
                // new state.
                iContracted ^= true;
                getAdapter().notifyDataSetChanged();
            }
        }

        @Override
        public int getLayout() { return R.layout.main_activity_statistics_summary; }
    }
    
    /**
     * Orders apps by firstTimeStamp ascending, then by the chosen key descending. Example with
     * foreground sorting: A (first 100, foreground 5) and B (first 100, foreground 9) give B
     * before A, and C (first 50, foreground 1) comes before both.
     */
    private class AppUsageStatsComparator implements Comparator<EnhancedListItem> {
        private static final int SORT_BY_FOREGROUND_TIME = 1;
        private static final int SORT_BY_LAST_USAGE = 2;

        private final int iSortMode;

        AppUsageStatsComparator() {
            String mode = ApplicationPreferences.getString(
                ApplicationPreferences.SORT_APPS_USAGE_STATS_MODE_KEY, ApplicationPreferences.SORT_APPS_USAGE_STATS_MODE_DEFAULT);
            // Any stored mode other than ApplicationPreferences.SORT_APPS_USAGE_STATS_BY_FOREGROUND_TIME, including an unknown value, sorts
            // by last usage.
            if (ApplicationPreferences.SORT_APPS_USAGE_STATS_BY_FOREGROUND_TIME.equals(mode)) iSortMode = SORT_BY_FOREGROUND_TIME;
            else iSortMode = SORT_BY_LAST_USAGE;
        }
        
        @Override
        public int compare(EnhancedListItem inItem1, EnhancedListItem inItem2) {
            DatabaseReadableEvents.UsageStatsEvent event1 = ((UsageStatsAppListItem) inItem1).getEvent(), event2 = ((UsageStatsAppListItem) inItem2).getEvent();
            if (event1.firstTimeStamp < event2.firstTimeStamp) return -1;
            if (event1.firstTimeStamp > event2.firstTimeStamp) return 1;
            if (iSortMode == SORT_BY_FOREGROUND_TIME) {
                if (event1.foregroundTime < event2.foregroundTime) return 1;
                if (event1.foregroundTime > event2.foregroundTime) return -1;
            } else {
                if (event1.lastUsage < event2.lastUsage) return 1;
                if (event1.lastUsage > event2.lastUsage) return -1;
            }
            return 0;
        }
    }
    
    /**
     * Sorts by event time in the stored direction: with newest first, times 10 and 20 give 20 then
     * 10, otherwise 10 then 20. Equal times compare as 0, and since Collections.sort is stable
     * they keep their query order.
     */
    private class DeviceEventsComparator implements Comparator<EnhancedListItem> {
        private final boolean iShowLastEventsFirst;

        DeviceEventsComparator() {
            iShowLastEventsFirst = ApplicationPreferences.getBoolean(SHOW_LAST_DEVICE_EVENTS_FIRST_KEY, true);
        }
        
        @Override
        public int compare(EnhancedListItem inItem1, EnhancedListItem inItem2) {
            long time1 = ((DatabaseEventListItem) inItem1).getEvent().time, time2 = ((DatabaseEventListItem) inItem2).getEvent().time;
            if (time1 == time2) return 0;
            return (time1 < time2 ? (iShowLastEventsFirst ? 1 : -1) : (iShowLastEventsFirst ? -1 : 1));
        }
    }
    
    /**
     * One load. The constructor records the new tab, onPreExecute shows the progress dialog,
     * doInBackground reads the rows and the earlier-data flag, and onPostExecute swaps them into
     * the list. The post-execute and cancel paths both end in onFinished, which hides the dialog
     * and reports to onDataLoaded.
     */
    private class MainActivityDataLoader extends AsyncTask<Void,Void,Boolean> {
    	private final String iNewActiveTab;
        /**
         * This initializer runs before the constructor body, so it captures the tab that was
         * active before the constructor stores the new one. onPostExecute compares the two values to
         * tell a tab switch from a reload of the same tab.
         */
        private final String iPreviousActiveTab = getActiveTab();
        private final long iBegin;
        private final long iEnd;
    	private List<EnhancedListItem> iItems;
    	private boolean iExistsPreviousItems;
    	
    	/**
    	 * Runs where loadData builds the loader. Writing the tab here makes getActiveTab, the
    	 * title and the drawer highlight report the new tab even if this load is later cancelled.
    	 */
    	MainActivityDataLoader(String newActiveTab, long begin, long end) {
    		super();
    		iNewActiveTab = newActiveTab;
    		ApplicationPreferences.putString(LAST_ACTIVE_TAB_KEY, newActiveTab);
    		iBegin = begin;
    		iEnd = end;
    	}
    	
    	@Override
        protected void onPreExecute() { ProgressDialogViewer.show(getActivity()); }
    	
	    /**
	     * Returns null when the query yields nothing, and an empty list when every event was
	     * skipped. Otherwise it returns the summary, the header, on the usage tab the
	     * no-permission row, then the sorted event rows. begin and end track the earliest and
	     * latest times of the kept events; events at 08:10 and 21:40 give a summary range of 08:10
	     * to 21:40.
	     */
	    private List<EnhancedListItem> getItems(ApplicationDatabaseDriver db) throws Exception {
	        int[] types = (ApplicationPreferences.ACTIVE_TAB_USAGE_STATS.equals(iNewActiveTab) ?
	        		new int[] { DatabaseWriteableEvents.PACKAGE_USAGE_EVENT } :
	        		new int[] {
	        		    DatabaseWriteableEvents.SERVICE_STARTED_EVENT, DatabaseWriteableEvents.SERVICE_STOPPED_EVENT, DatabaseWriteableEvents.DEVICE_BOOT_EVENT, DatabaseWriteableEvents.DEVICE_SHUTDOWN_EVENT,
	        		    DatabaseWriteableEvents.SCREEN_EVENT, DatabaseWriteableEvents.USER_PRESENT_EVENT, DatabaseWriteableEvents.PLUG_EVENT, DatabaseWriteableEvents.BATTERY_LEVEL_EVENT,
	        		    DatabaseWriteableEvents.WIFI_ENABLED_EVENT, DatabaseWriteableEvents.WIFI_DISABLED_EVENT, DatabaseWriteableEvents.WIFI_CONNECTED_EVENT, DatabaseWriteableEvents.WIFI_DISCONNECTED_EVENT,
	        		    DatabaseWriteableEvents.AIRPLANE_MODE_ON_EVENT, DatabaseWriteableEvents.AIRPLANE_MODE_OFF_EVENT, DatabaseWriteableEvents.INCOMING_CALL_RECEIVED_EVENT, DatabaseWriteableEvents.OUTGOING_CALL_MADE_EVENT,
	        		    DatabaseWriteableEvents.PHONE_IS_IDLE_EVENT, DatabaseWriteableEvents.PACKAGE_ADDED_EVENT, DatabaseWriteableEvents.PACKAGE_REPLACED_EVENT, DatabaseWriteableEvents.PACKAGE_REMOVED_EVENT });
	        // types limits the query to the active tab's codes: the single package usage code, or
	        // the twenty device event codes.
	        List<DatabaseReadableEvents.Event> events = DatabaseReadableEvents.get(db, iBegin, iEnd, types);
	        if ((events != null) && !events.isEmpty()) {
	            List<EnhancedListItem> items = new ArrayList<EnhancedListItem>();
	            List<EnhancedListItem> events_items = new ArrayList<EnhancedListItem>();
	            long begin = Long.MAX_VALUE, end = Long.MIN_VALUE;
	            for (DatabaseReadableEvents.Event event : events) {
	            	EnhancedListItem event_item;
	                if (event.type == DatabaseWriteableEvents.PACKAGE_USAGE_EVENT) {
	                	DatabaseReadableEvents.UsageStatsEvent usageStatsEvent = (DatabaseReadableEvents.UsageStatsEvent) event;
	                	event_item = new UsageStatsAppListItem(iContentsListAdapter, usageStatsEvent);
	                    // Usage events widen the range by their own first and last time stamps
	                    // rather than by one time.
	                    begin = Math.min(begin, usageStatsEvent.firstTimeStamp);
	                    end = Math.max(end, usageStatsEvent.lastTimeStamp);
	                } else {
	                    // Service-start events flagged as updated are dropped entirely. If every event
	                    // is such a row, events_items stays empty and an empty list (not null) is
	                    // returned.
	                    if (event.type == DatabaseWriteableEvents.SERVICE_STARTED_EVENT && ((DatabaseReadableEvents.ServiceStartedEvent) event).updated) continue;
	                	DatabaseReadableEvents.DatabaseEvent databaseEvent = (DatabaseReadableEvents.DatabaseEvent) event;
	                    // Service start, Wi-Fi connected, incoming call and the three package
	                    // codes get their own row classes; every other code uses the base event
	                    // row.
	                    if (databaseEvent.type == DatabaseWriteableEvents.SERVICE_STARTED_EVENT)
	                    	event_item = new ServiceStartedEventListItem(iContentsListAdapter, (DatabaseReadableEvents.ServiceStartedEvent) databaseEvent);
	                    else if (databaseEvent.type == DatabaseWriteableEvents.WIFI_CONNECTED_EVENT)
	                    	event_item = new WifiConnectedEventListItem(iContentsListAdapter, (DatabaseReadableEvents.WifiConnectedEvent) databaseEvent);
	                    else if (databaseEvent.type == DatabaseWriteableEvents.INCOMING_CALL_RECEIVED_EVENT)
	                    	event_item = new IncomingCallEventListItem(iContentsListAdapter, (DatabaseReadableEvents.IncomingCallEvent) databaseEvent);
	                    else if (
	                    		(databaseEvent.type == DatabaseWriteableEvents.PACKAGE_ADDED_EVENT) ||
	                    		(databaseEvent.type == DatabaseWriteableEvents.PACKAGE_REPLACED_EVENT) ||
	                    		(databaseEvent.type == DatabaseWriteableEvents.PACKAGE_REMOVED_EVENT))
	                    	event_item = new PackageUpdatedEventListItem(iContentsListAdapter, (DatabaseReadableEvents.PackageUpdatedEvent) databaseEvent);
	                    else
	                    	event_item = new DatabaseEventListItem(iContentsListAdapter, databaseEvent);
	                    // Device events widen the range by their single time.
	                    begin = Math.min(begin, databaseEvent.time);
	                    end = Math.max(end, databaseEvent.time);
	                }
	                events_items.add(event_item);
	            }
	            if (!events_items.isEmpty()) {
	                items.add(new SummaryListItem(iContentsListAdapter, iNewActiveTab, begin, end, events_items));
	                items.add(new HeaderListItem(iContentsListAdapter, iNewActiveTab, events_items));
	                if (iNewActiveTab.equals(ApplicationPreferences.ACTIVE_TAB_USAGE_STATS)) {
	                	items.add(new UsageStatsNoPermissionListItem(iContentsListAdapter));
		                // Sorting after the summary and header were built still reaches them,
		                // since both hold this same list object.
		                Collections.sort(events_items, new AppUsageStatsComparator());
	                } else Collections.sort(events_items, new DeviceEventsComparator());
	                items.addAll(events_items);
	            }
	            return items;
	        } else
	            return null;
	    }

        /**
         * Opens the database with open(false), builds the items and decides whether earlier data
         * exists. Returns true only when the database opened and both reads finished; an exception
         * is logged and gives false, and a failed open also gives false without logging.
         */
        protected boolean doInBackground() {
            try {
                ApplicationDatabaseDriver dbDriver = new ApplicationDatabaseDriver(getBaseContext());
                if (dbDriver.open(false)) {
                	try {
                		iItems = getItems(dbDriver);
                		// Earlier data needs the window start at or after the stored first-run
                		// time and a nonzero event count from 0 to the window start. Example: a
                		// window starting one day before the first-run time fails the first test,
                		// so the previous button reports no data.
                		iExistsPreviousItems = ((iBegin >= ApplicationPreferences.getLong(ApplicationPreferences.APP_FIRST_EXECUTION_TIME_KEY, 0)) && (dbDriver.Events.count(0, iBegin) != 0));
                	} finally { dbDriver.close(); }
                	return true;
                }
            } catch (Exception e) { LogUtilities.show(this, e); }
            return false;
        }
    	
    	@Override
	    protected Boolean doInBackground(Void... params) {
	    	// Times the load with elapsedRealtime, which wall-clock changes do not affect, and
	    	// logs the duration in milliseconds.
	    	long begin = SystemClock.elapsedRealtime();
	    	LogUtilities.show(this, "Data load started");
	    	boolean chain = doInBackground();
	    	LogUtilities.show(this, String.format("Data loaded in %d ms", SystemClock.elapsedRealtime()-begin));
			return chain;
	    }
	    
    	private void onFinished(boolean cancelled) {
    		ProgressDialogViewer.hide(getActivity());
    		onDataLoaded(this, cancelled);
    	}
    	
        /**
         * AsyncTask runs this instead of onPostExecute after cancellation, so the list keeps its
         * old rows; the dialog is still hidden and onDataLoaded still informed.
         */
        protected void onCancelled(Boolean result) { onFinished(true); }

		@Override
		protected void onPostExecute(Boolean result) {
            // Results are applied when the load succeeded, or when it failed but switched tabs. A
            // failed reload of the same tab leaves the list as it was; a failed tab switch still
            // replaces the rows with whatever iItems holds.
            if (!isDestroyed() && (result || !StringUtilities.equals(iPreviousActiveTab, iNewActiveTab))) {
                ListView list = findViewById(R.id.contents).findViewById(R.id.list);
                // The scroll position is kept for a reload of the same tab and reset to the top
                // after a tab switch.
                int index = list.getFirstVisiblePosition();
                iContentsListAdapter.reload(iItems);
                // The empty view explains an empty list: missing usage access on the usage tab,
                // with the button to grant it, or otherwise not enough data collected yet.
                boolean needsUsageStatsPermissionToBeShown =
                    ApplicationPreferences.ACTIVE_TAB_USAGE_STATS.equals(iNewActiveTab) && !isUsageStatsPermissionGranted();
                ((TextView) findViewById(R.id.no_data_found_text)).setText(
                    needsUsageStatsPermissionToBeShown ? R.string.apps_usage_no_permission : R.string.we_need_to_collect_more_data);
                findViewById(R.id.allow_access_usage_stats).setVisibility(needsUsageStatsPermissionToBeShown ? View.VISIBLE : View.GONE);
                list.setEmptyView(findViewById(R.id.no_data_found));
                list.setSelection(iNewActiveTab.equals(iPreviousActiveTab) ? index : 0);
                // The previous-day flag is updated only here, so a failed same-tab reload keeps
                // the old value.
                setLoadPreviousItemsAvailability(iExistsPreviousItems);
            }
			// Reached whether or not the results were applied, so the dialog is hidden and
			// onDataLoaded is told in each case.
			onFinished(false);
		}
    }
    
    /**
     * Drawer row for a tab. Its background marks it when its identifier equals getActiveTab;
     * because that preference changes when a load starts, onDataLoaded redraws the panel to move
     * the mark.
     */
    private class LeftPanelItem extends EnhancedListItem {
        private final int iIcon;
        private final String iTitle, iDescription, iTabIdentifier;

        /**
         * Resolves the title and description string ids through the activity, then delegates to
         * the String constructor.
         */
        LeftPanelItem(EnhancedArrayAdapter inAdapter, int inIcon, int inTitle, int inDescription, String inTabIdentifier) {
            this(inAdapter, inIcon, MainActivity.this.getString(inTitle), MainActivity.this.getString(inDescription), inTabIdentifier);
        }

        LeftPanelItem(EnhancedArrayAdapter inAdapter, int inIcon, String inTitle, String inDescription, String inTabIdentifier) {
            super(inAdapter);
            iIcon = inIcon;
            iTitle = inTitle;
            iDescription = inDescription;
            iTabIdentifier = inTabIdentifier;
        }

        @Override
        public void initializeView(Context inContext, View inView, int inNum) {
            ((ImageView) inView.findViewById(R.id.icon)).setImageResource(iIcon);
            ((TextView) inView.findViewById(R.id.title)).setText(iTitle);
            ((TextView) inView.findViewById(R.id.description)).setText(iDescription);
            // A null description hides its line.
            inView.findViewById(R.id.description).setVisibility(iDescription == null ? View.GONE : View.VISIBLE);
            inView.findViewById(R.id.main_layout).setBackgroundResource((iTabIdentifier != null && iTabIdentifier.equals(getActiveTab()) ?
                    R.drawable.grid_selector_super_light_gray_by_default : R.drawable.grid_selector));
        }

        @Override
        public int getLayout() { return R.layout.main_activity_left_panel_list_item; }
    }

    /**
     * Reapplies ad visibility when the pro-version state changes; broadcasts that arrive while the
     * receiver is disabled are logged and ignored.
     */
    private class MainActivityBroadcastReceiver extends EnhancedBroadcastReceiver {
        MainActivityBroadcastReceiver(Context inContext) { super(inContext); }

        @Override
        public void onReceive(Context inContext, Intent inIntent) {
            String event = inIntent.getAction();
            LogUtilities.show(this, String.format("Received event '%s'", event));
            if (InAppPurchaseObserver.ACTION_PRO_VERSION_STATE_CHANGED.equals(event) && isEnabled()) AdsUtilities.setAdsVisibility(getActivity(), iAdLoadedListener);
        }

        /**
         * Registers for the pro-version state change action only.
         */
        public void enable() { enable(new String[] { InAppPurchaseObserver.ACTION_PRO_VERSION_STATE_CHANGED }); }
    }

    /**
     * The settings screen is started from the interstitial's dismissal callback, and its result
     * returns in onActivityResult with GLOBAL_SETTINGS_ACTIVITY.
     */
    private void openGlobalSettings() { AdsUtilities.showInterstitialAd(this, iInterstitialAd, new AdsUtilities.AdInterstitial.OnInterstitialDismissed() {
            @Override public void onAdClosed() { startActivityForResult(new Intent(getBaseContext(), PreferencesActivity.class), GLOBAL_SETTINGS_ACTIVITY); }
    } ); }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any return from settings reloads the current tab and window, whatever the result code,
        // so preferences read during a load, such as the usage sort mode, take effect.
        if (requestCode == GLOBAL_SETTINGS_ACTIVITY) {
            if (!isDestroyed()) loadData();
        }
    }

    /**
     * Acts only for the loader still stored in iDataLoader; a superseded loader finds a different
     * one and changes nothing. The current loader's reference is cleared even when it was
     * cancelled, but the drawer, title and menu are refreshed only for a finish that was not
     * cancelled.
     */
    private synchronized void onDataLoaded(MainActivityDataLoader loader, boolean canceled) {
        if (iDataLoader == loader) {
            iDataLoader = null;
            if (!isDestroyed() && !canceled) {
            	iLeftPanelListAdapter.notifyDataSetChanged();
            	setTitle();
            	invalidateOptionsMenu();
            	iFirstDataLoaded = true;
            }
        }
    }

    /**
     * Gives inner classes and listeners the activity itself, where this would refer to the inner
     * object.
     */
    private MainActivity getActivity() { return this; }
}
