package com.briravex.phoneusagemonitor;

import static com.briravex.phoneusagemonitor.DatabaseWriteableEvents.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.briravex.dialogs.ListSelectionDialog;
import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.utilities.DateTimeUtilities;
import com.briravex.utilities.EnhancedListItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** Jobs 6, 7 and 8: the main screen's two tabs and its drawer, on rows the app stored. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private static final long MINUTE = 60000, HOUR = 3600000, DAY = 86400000;
	private Application iApp;
	private long iMidnight;

	@Before
	public void setUp() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		iApp = RuntimeEnvironment.getApplication();
		iMidnight = DateTimeUtilities.toMidnightTime(System.currentTimeMillis());
		ApplicationPreferences.putBoolean("cookies-consent-obtained", true);
		ApplicationPreferences.putString("last-showed-changelog", iApp.getString(R.string.app_version));
		ApplicationPreferences.putLong("first-execution-time", iMidnight - 3 * DAY);
	}

	private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	private static ActivityController<MainActivity> start(String tab) {
		ApplicationPreferences.putString("active-tab", tab);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return controller;
	}

	private void event(int type, boolean screenOn, int level, int plugSource, long time) {
		store(iApp, new DatabaseEvent(type, screenOn, level, plugSource, time));
	}

	private void usage(String pkg, long first, long lastUsed, long foreground) {
		store(iApp, new UsageStatsEvent(UsageStatsBuilder.newBuilder().setPackageName(pkg).setFirstTimeStamp(first)
			.setLastTimeStamp(first + 5 * HOUR).setLastTimeUsed(lastUsed).setTotalTimeInForeground(foreground).build()));
	}

	private void install(String pkg, String label, boolean system) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
		shadowOf(iApp.getPackageManager()).installPackage(info);
	}

	private static ListView list(MainActivity a) { return a.findViewById(R.id.contents).findViewById(R.id.list); }

	/** The views of the listed rows, as the list binds them. */
	private static List<View> rows(MainActivity a) {
		ListView list = list(a);
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) rows.add(list.getAdapter().getView(i, null, list));
		return rows;
	}

	private static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

	/** Position of the listed row whose view `id` reads `text`, or -1. */
	private static int find(MainActivity a, int id, String text) {
		List<View> rows = rows(a);
		for (int i = 0; i < rows.size(); i++) if (rows.get(i).findViewById(id) != null && text.equals(text(rows.get(i), id))) return i;
		return -1;
	}

	private static int image(View v, int id) { return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId(); }

	private static int background(View v, int id) { return shadowOf(v.findViewById(id).getBackground()).getCreatedFromResId(); }

	private static void menu(MainActivity a, int id) {
		MenuItem item = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(id);
		assertTrue(item.isVisible());
		a.onOptionsItemSelected(item);
		idle();
	}

	/** Taps the options button of the listed row, then the only item of its context menu. */
	private static void rowMenu(MainActivity a, int position) {
		ListView list = list(a);
		list.setSelection(position);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.options).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		idle();
	}

	private static void fab(MainActivity a, int button) {
		a.findViewById(R.id.show_actions).performClick();
		assertEquals(View.VISIBLE, a.findViewById(button).getVisibility());
		a.findViewById(button).performClick();
		idle();
		assertEquals(View.GONE, a.findViewById(button).getVisibility());
	}

	/** Accepts the list dialog after tapping the given positions. */
	private static void filter(MainActivity a, int... taps) {
		menu(a, R.id.usage_stats_filter);
		ListSelectionDialog dialog = (ListSelectionDialog) ShadowDialog.getLatestDialog();
		ListView options = ReflectionHelpers.getField(dialog, "iListView");
		for (int tap : taps) options.performItemClick(null, tap, tap);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Ticks "don't show again" on the latest message dialog and accepts it. */
	private static void acceptNotAgain(String message) {
		ShowMessageDialog dialog = (ShowMessageDialog) ShadowDialog.getLatestDialog();
		assertEquals(message, text(dialog.getWindow().getDecorView(), R.id.description));
		((CheckBox) dialog.findViewById(androidx.appcompat.R.id.checkbox)).setChecked(true);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Robolectric draws no frames, so the drawer's slide is stepped here as frames would do. */
	private static boolean menuKey(MainActivity a) {
		a.onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		return settle(a);
	}

	private static boolean settle(MainActivity a) {
		DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
		for (int i = 0; i < 40; i++) {
			drawer.computeScroll();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		return drawer.isDrawerOpen(Gravity.LEFT);
	}

	/** Opens Settings from the drawer and returns the intent that started it. */
	private static Intent settings(MainActivity a) {
		a.findViewById(R.id.settings).performClick();
		assertNull("not before the interstitial", shadowOf(a).getNextStartedActivity());
		idle();
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(PreferencesActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private static List<String> labels(MainActivity a, boolean sorted) {
		List<String> labels = new ArrayList<>();
		for (View row : rows(a)) if (row.findViewById(R.id.package_label) != null) labels.add(text(row, R.id.package_label));
		if (sorted) Collections.sort(labels);
		return labels;
	}

	private static List<Integer> listedTypes(MainActivity a) {
		List<Integer> types = new ArrayList<>();
		for (int i = 0; i < list(a).getAdapter().getCount(); i++) {
			Object item = list(a).getAdapter().getItem(i);
			if (item.getClass().getSimpleName().endsWith("EventListItem")) types.add(((DatabaseReadableEvents.Event) ReflectionHelpers.getField(item, "iEvent")).type);
		}
		Collections.sort(types);
		return types;
	}

	private String dateTime(int format, long time) { return DateTimeUtilities.getStringDateTime(iApp, format, time, true); }

	@Test
	public void deviceEventsTabListsTheDayAndFiltersSortsStepsDaysAndDeletes() throws Exception {
		store(iApp, new ServiceStartedEvent(false, true, 80, Integer.MIN_VALUE, false, true, "HomeNet", iMidnight + HOUR));
		event(SCREEN_EVENT, false, 45, Integer.MIN_VALUE, iMidnight + 2 * HOUR);
		event(PLUG_EVENT, true, 50, BatteryManager.BATTERY_PLUGGED_AC, iMidnight + 3 * HOUR);
		Drawable icon = new BitmapDrawable(iApp.getResources(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		shadowOf(iApp.getPackageManager()).setApplicationIcon(iApp.getPackageName(), icon);
		store(iApp, new PackageUpdatedEvent(iApp, PACKAGE_ADDED_EVENT, iApp.getPackageName(), true, 60, Integer.MIN_VALUE));
		store(iApp, new PackageUpdatedEvent(iApp, PACKAGE_REMOVED_EVENT, "com.example.gone", true, 60, Integer.MIN_VALUE));
		event(DEVICE_BOOT_EVENT, true, 90, Integer.MIN_VALUE, iMidnight - HOUR);
		MainActivity a = start("device-events").get();
		assertEquals(a.getString(R.string.active_tab_device_events), a.getTitle());
		List<View> rows = rows(a);
		assertEquals(7, rows.size());
		assertTrue(text(rows.get(0), R.id.dates).startsWith("Events today from "));
		assertEquals(View.GONE, rows.get(0).findViewById(R.id.foreground_time_layout).getVisibility());
		rows.get(0).findViewById(R.id.chevron).performClick();
		assertEquals(View.GONE, rows(a).get(0).findViewById(R.id.information).getVisibility());
		rows(a).get(0).findViewById(R.id.header).performClick();
		assertEquals(View.VISIBLE, rows(a).get(0).findViewById(R.id.information).getVisibility());
		assertEquals("5 events listed", text(rows.get(1), R.id.text));

		String started = dateTime(R.string.service_started_time, iMidnight + HOUR), screen = dateTime(R.string.screen_off_time, iMidnight + 2 * HOUR),
			plug = dateTime(R.string.plug_on_time, iMidnight + 3 * HOUR);
		View row = rows.get(find(a, R.id.text, started));
		assertEquals(R.drawable.ic_service_event, image(row, R.id.icon));
		assertEquals(R.drawable.circle_green, background(row, R.id.icon));
		assertEquals("Battery 80%", text(row, R.id.battery_level_text));
		assertEquals(R.drawable.ic_battery_80, image(row, R.id.battery_level_icon));
		assertEquals("Screen on", text(row, R.id.screen_state_text));
		assertEquals(a.getString(R.string.airplane_mode_is_off), text(row, R.id.airplane_mode_state_text));
		assertEquals("Wi-Fi connected to HomeNet", text(row, R.id.wifi_state_text));
		row = rows.get(find(a, R.id.text, screen));
		assertEquals(R.drawable.circle_red, background(row, R.id.icon));
		assertEquals(View.GONE, row.findViewById(R.id.screen_state_text).getVisibility());
		row = rows.get(find(a, R.id.text, plug));
		assertEquals(R.drawable.ic_plug_on_event, image(row, R.id.icon));
		assertEquals(R.drawable.ic_battery_50_charging, image(row, R.id.battery_level_icon));
		assertEquals("Charging, 50%", text(row, R.id.battery_level_text));
		int apps = 0;
		for (View v : rows.subList(2, 7)) {
			if (text(v, R.id.text).startsWith("Phone Usage Monitor installed (") && ((ImageView) v.findViewById(R.id.icon)).getDrawable() == icon) apps++;
			if (text(v, R.id.text).startsWith("com.example.gone removed (") && image(v, R.id.icon) == R.drawable.sym_def_app_icon) apps++;
		}
		assertEquals("app rows show the label and the app's or the default icon", 2, apps);
		assertTrue("newest first", find(a, R.id.text, plug) < find(a, R.id.text, screen) && find(a, R.id.text, screen) < find(a, R.id.text, started));
		menu(a, R.id.show_latest_events_first);
		assertTrue("oldest first", find(a, R.id.text, started) < find(a, R.id.text, screen) && find(a, R.id.text, screen) < find(a, R.id.text, plug));
		assertFalse(((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.show_latest_events_first).isChecked());

		menu(a, R.id.usage_stats_filter);
		ListView options = ReflectionHelpers.getField(ShadowDialog.getLatestDialog(), "iListView");
		assertEquals(10, options.getCount());
		assertFalse("phone calls are not monitored", options.getAdapter().isEnabled(8));
		assertTrue(options.getAdapter().isEnabled(2) && options.isItemChecked(2));
		ShadowDialog.getLatestDialog().dismiss();
		filter(a, 2);
		assertEquals(-1, find(a, R.id.text, screen));
		assertEquals("4 events listed", text(rows(a).get(1), R.id.text));

		DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
		a.findViewById(R.id.show_actions).performClick();
		assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.LEFT));
		a.findViewById(R.id.show_actions).performClick();
		assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, drawer.getDrawerLockMode(Gravity.LEFT));
		fab(a, R.id.show_next_events);
		assertEquals(a.getString(R.string.no_more_data_is_available), ShadowToast.getTextOfLatestToast());
		fab(a, R.id.show_previous_events);
		assertEquals("1 event listed", text(rows(a).get(1), R.id.text));
		assertEquals(dateTime(R.string.device_started_time, iMidnight - HOUR), text(rows(a).get(2), R.id.text));
		fab(a, R.id.show_previous_events);
		assertEquals(a.getString(R.string.no_previous_data_is_available), ShadowToast.getTextOfLatestToast());
		fab(a, R.id.show_next_events);
		assertEquals("4 events listed", text(rows(a).get(1), R.id.text));

		rowMenu(a, find(a, R.id.text, plug));
		acceptNotAgain(a.getString(R.string.this_action_cannot_be_undone_confirmation));
		assertEquals(-1, find(a, R.id.text, plug));
		int dialogs = ShadowDialog.getShownDialogs().size();
		rowMenu(a, find(a, R.id.text, started));
		assertEquals("only the context menu was shown", dialogs + 1, ShadowDialog.getShownDialogs().size());
		assertEquals(-1, find(a, R.id.text, started));
		assertEquals(3, DatabaseReadableEvents.get(iApp, iMidnight, iMidnight + DAY, null).size());
		assertEquals(1, DatabaseReadableEvents.get(iApp, iMidnight, iMidnight + DAY, new int[] { SCREEN_EVENT }).size());
	}

	@Test
	public void appUsageTabListsOneRowPerAppWithFilterAndHidesAppsForPaidUsersOnly() {
		String own = iApp.getPackageName();
		install("com.example.system", "System tool", true);
		install("com.example.background", "Background tool", false);
		usage(own, iMidnight, iMidnight + 4 * HOUR, 65 * MINUTE);
		usage("com.example.system", iMidnight, iMidnight + 3 * HOUR, 10 * MINUTE);
		usage("com.example.background", iMidnight, iMidnight + 2 * HOUR, 0);
		usage("com.example.gone", iMidnight, iMidnight + HOUR, MINUTE);
		MainActivity a = start("usage-stats").get();
		assertEquals(a.getString(R.string.active_tab_usage_stats), a.getTitle());
		List<View> rows = rows(a);
		assertEquals("summary, header and the installed apps used in foreground", 4, rows.size());
		assertEquals(a.getString(R.string.summary_dates_for_apps_usage_from_latest_midnight, DateTimeUtilities.getStringTime(iApp, iMidnight, true),
			DateTimeUtilities.getStringTime(iApp, iMidnight + 5 * HOUR, true)), text(rows.get(0), R.id.dates));
		assertEquals("Total foreground time: 1 hour and 16 minutes", text(rows.get(0), R.id.foreground_time));
		assertEquals("2 apps listed", text(rows.get(1), R.id.text));
		View row = rows.get(2);
		assertEquals("Phone Usage Monitor", text(row, R.id.package_label));
		assertEquals(own, text(row, R.id.package_name));
		assertEquals(dateTime(R.string.first_app_time, iMidnight), text(row, R.id.first_time));
		assertEquals(dateTime(R.string.last_app_time, iMidnight + 5 * HOUR), text(row, R.id.last_time));
		assertEquals(dateTime(R.string.last_app_usage_date_time, iMidnight + 4 * HOUR), text(row, R.id.last_usage_time));
		assertEquals("In foreground for 1 hour and 5 minutes", text(row, R.id.foreground_time));
		assertEquals("System tool", text(rows.get(3), R.id.package_label));

		filter(a, 1, 2);
		assertEquals("4 apps listed", text(rows(a).get(1), R.id.text));
		row = rows(a).get(find(a, R.id.package_label, "Background tool"));
		assertEquals(a.getString(R.string.app_foreground_zero), text(row, R.id.foreground_time));
		row = rows(a).get(find(a, R.id.package_label, "com.example.gone"));
		assertEquals("package name hidden when it is the label", View.GONE, row.findViewById(R.id.package_name).getVisibility());
		assertEquals(R.drawable.sym_def_app_icon, image(row, R.id.icon));
		filter(a, 0);
		assertEquals(-1, find(a, R.id.package_label, "System tool"));

		Object purchases = ReflectionHelpers.getField(Main.getInstance(), "iInAppPurchaseObserver");
		ReflectionHelpers.setField(purchases, "iBillingSupported", true);
		rowMenu(a, find(a, R.id.package_label, "Phone Usage Monitor"));
		ShowMessageDialog premium = (ShowMessageDialog) ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.is_a_pro_feature), text(premium.getWindow().getDecorView(), R.id.description));
		premium.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertSame("Buy it starts the purchase flow", a, ReflectionHelpers.getField(purchases, "iActivity"));
		assertNotEquals(-1, find(a, R.id.package_label, "Phone Usage Monitor"));
		assertNull(ApplicationPreferences.getStrings("hidden-apps-from-apps-usage-stats-list", null));

		ReflectionHelpers.setField(purchases, "iHasPayedFor", true);
		ApplicationPreferences.putTimestamp("last-license-verification-time", System.currentTimeMillis());
		rowMenu(a, find(a, R.id.package_label, "Phone Usage Monitor"));
		assertEquals(-1, find(a, R.id.package_label, "Phone Usage Monitor"));
		assertEquals("2 apps listed", text(rows(a).get(1), R.id.text));
		assertEquals(Arrays.asList(own), new ArrayList<>(ApplicationPreferences.getStrings("hidden-apps-from-apps-usage-stats-list", null)));
		acceptNotAgain(a.getString(R.string.hidden_apps_can_be_managed_from_settings));
		assertTrue(ApplicationPreferences.getBoolean("bypass-hidden-apps-can-be-managed-from-settings-advertisement", false));
	}

	@Test
	public void withoutUsageAccessTheAppUsageTabSaysSoAndOpensTheSettings() {
		SetupActivityTest.setUsageAccess(iApp, false);
		ActivityController<MainActivity> controller = start("usage-stats");
		MainActivity a = controller.get();
		assertEquals(0, list(a).getAdapter().getCount());
		assertEquals(View.VISIBLE, a.findViewById(R.id.no_data_found).getVisibility());
		assertEquals(a.getString(R.string.apps_usage_no_permission), text(a.findViewById(R.id.no_data_found), R.id.no_data_found_text));
		a.findViewById(R.id.allow_access_usage_stats).performClick();
		assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());

		usage(iApp.getPackageName(), iMidnight, iMidnight + HOUR, MINUTE);
		fab(a, R.id.reload_events);
		List<View> rows = rows(a);
		assertEquals("summary, header and the notice", 3, rows.size());
		assertEquals("0 apps listed", text(rows.get(1), R.id.text));
		rows.get(2).findViewById(R.id.allow_access_usage_stats).performClick();
		assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(a).getNextStartedActivityForResult().intent.getAction());

		SetupActivityTest.setUsageAccess(iApp, true);
		controller.pause().resume();
		assertEquals("1 app listed", text(rows(a).get(1), R.id.text));
		assertEquals("Phone Usage Monitor", text(rows(a).get(2), R.id.package_label));
	}

	@Test
	public void drawerSwitchesTabsOpensSettingsAndBackClosesItThenTheButtonsThenLeaves() {
		event(SCREEN_EVENT, true, 70, Integer.MIN_VALUE, iMidnight + HOUR);
		usage(iApp.getPackageName(), iMidnight, iMidnight + HOUR, MINUTE);
		MainActivity a = start("device-events").get();
		ListView tabs = a.findViewById(R.id.left_panel).findViewById(R.id.list);
		assertEquals(2, tabs.getAdapter().getCount());
		assertEquals(R.drawable.grid_selector, background(tabs.getAdapter().getView(0, null, tabs), R.id.main_layout));
		assertEquals(R.drawable.grid_selector_super_light_gray_by_default, background(tabs.getAdapter().getView(1, null, tabs), R.id.main_layout));
		assertEquals("billing is not supported here", View.GONE, a.findViewById(R.id.buy_pro_version).getVisibility());

		assertTrue(menuKey(a));
		assertEquals(a.getString(R.string.app_name), a.getTitle());
		tabs.performItemClick(null, 0, 0);
		assertFalse(settle(a));
		assertEquals(a.getString(R.string.active_tab_usage_stats), a.getTitle());
		assertEquals("1 app listed", text(rows(a).get(1), R.id.text));
		assertEquals(R.drawable.grid_selector_super_light_gray_by_default, background(tabs.getAdapter().getView(0, null, tabs), R.id.main_layout));
		assertTrue(menuKey(a));
		assertFalse(menuKey(a));

		Intent settings = settings(a);
		assertEquals(1, ApplicationPreferences.getInteger("number-of-interstitial-ads-showed", 0));
		install("com.example.other", "Other app", false);
		usage("com.example.other", iMidnight, iMidnight + HOUR, MINUTE);
		shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
		idle();
		assertEquals("reloaded on return", "2 apps listed", text(rows(a).get(1), R.id.text));

		assertTrue(menuKey(a));
		a.onBackPressed();
		assertFalse(settle(a));
		a.findViewById(R.id.show_actions).performClick();
		assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, ((DrawerLayout) a.findViewById(R.id.drawer_layout)).getDrawerLockMode(Gravity.LEFT));
		a.onBackPressed();
		assertEquals(View.GONE, a.findViewById(R.id.reload_events).getVisibility());
		assertFalse(a.isFinishing());
		a.onBackPressed();
		assertTrue(a.isFinishing());

		Object purchases = ReflectionHelpers.getField(Main.getInstance(), "iInAppPurchaseObserver");
		ReflectionHelpers.setField(purchases, "iBillingSupported", true);
		MainActivity b = start("device-events").get();
		assertEquals(View.VISIBLE, b.findViewById(R.id.buy_pro_version).getVisibility());
		b.findViewById(R.id.buy_pro_version).performClick();
		assertSame(b, ReflectionHelpers.getField(purchases, "iActivity"));
	}

	@Test
	public void eachDeviceEventFilterHidesItsOwnCategories() {
		int[][] groups = { { 11, 12 }, { 21, 22 }, { 31 }, { 41 }, { 51 }, { 61 }, { 44, 71, 72, 73 }, { 81, 82 }, { 91, 92, 93 }, { 111, 112, 113 } };
		List<Integer> all = new ArrayList<>();
		for (int[] group : groups) for (int type : group) {
			all.add(type);
			if (type == SERVICE_STARTED_EVENT) store(iApp, new ServiceStartedEvent(false, true, 80, Integer.MIN_VALUE, false, true, null, iMidnight + MINUTE));
			else if (type == WIFI_CONNECTED_EVENT) store(iApp, new WifiConnectedEvent("HomeNet", true, 80, Integer.MIN_VALUE));
			else if (type == INCOMING_CALL_RECEIVED_EVENT) store(iApp, new IncomingCallEvent("555", true, 80, Integer.MIN_VALUE));
			else if (type > 100) store(iApp, new PackageUpdatedEvent(iApp, type, "com.example.gone", true, 80, Integer.MIN_VALUE));
			else event(type, true, 80, Integer.MIN_VALUE, iMidnight + type * MINUTE);
		}
		Collections.sort(all);
		event(RECEIVED_SMS_EVENT, true, 80, Integer.MIN_VALUE, iMidnight + HOUR);
		for (String monitor : new String[] { "wifi", "airplane-mode", "phone-calls" }) ApplicationPreferences.putBoolean("monitorize-" + monitor + "-events", true);
		MainActivity a = start("device-events").get();
		assertEquals("every category but text messages", all, listedTypes(a));
		for (int i = 0; i < groups.length; i++) {
			filter(a, i);
			List<Integer> shown = new ArrayList<>(all);
			for (int type : groups[i]) shown.remove(Integer.valueOf(type));
			assertEquals("filter " + i, shown, listedTypes(a));
			filter(a, i);
		}
		assertEquals(all, listedTypes(a));
	}

	@Test
	public void appUsageFiltersCombineAndHiddenAppsStayHidden() {
		String own = iApp.getPackageName();
		install("com.example.system", "System tool", true);
		install("com.example.systembg", "System service", true);
		install("com.example.background", "Background tool", false);
		usage(own, iMidnight, iMidnight + HOUR, MINUTE);
		usage("com.example.system", iMidnight, iMidnight + HOUR, MINUTE);
		usage("com.example.systembg", iMidnight, iMidnight + HOUR, 0);
		usage("com.example.background", iMidnight, iMidnight + HOUR, 0);
		usage("com.example.gone", iMidnight, iMidnight + HOUR, MINUTE);
		usage("com.example.gonebg", iMidnight, iMidnight + HOUR, 0);
		ActivityController<MainActivity> controller = start("usage-stats");
		MainActivity a = controller.get();
		assertEquals(Arrays.asList("Phone Usage Monitor", "System tool"), labels(a, true));
		filter(a, 0);
		assertEquals(Arrays.asList("Phone Usage Monitor"), labels(a, true));
		filter(a, 1);
		assertEquals(Arrays.asList("Background tool", "Phone Usage Monitor"), labels(a, true));
		filter(a, 0);
		assertEquals(Arrays.asList("Background tool", "Phone Usage Monitor", "System service", "System tool"), labels(a, true));
		filter(a, 0, 1, 2);
		assertEquals(Arrays.asList("Phone Usage Monitor", "com.example.gone"), labels(a, true));
		filter(a, 1);
		assertEquals(Arrays.asList("Background tool", "Phone Usage Monitor", "com.example.gone", "com.example.gonebg"), labels(a, true));
		ApplicationPreferences.putStrings("hidden-apps-from-apps-usage-stats-list", new HashSet<>(Arrays.asList(own, "com.example.gone")));
		controller.pause().resume();
		assertEquals(Arrays.asList("Background tool", "com.example.gonebg"), labels(a, true));
	}

	@Test
	public void appUsageRowsFollowTheSortModeChosenInSettings() {
		install("com.example.alpha", "Alpha", false);
		install("com.example.beta", "Beta", false);
		install("com.example.gamma", "Gamma", false);
		usage("com.example.alpha", iMidnight, iMidnight + HOUR, 20 * MINUTE);
		usage("com.example.beta", iMidnight, iMidnight + 3 * HOUR, 5 * MINUTE);
		usage("com.example.gamma", iMidnight, iMidnight + 2 * HOUR, 10 * MINUTE);
		ApplicationPreferences.putString("sort-apps-usage-stats-mode", "by-foreground-time");
		MainActivity a = start("usage-stats").get();
		assertEquals(Arrays.asList("Alpha", "Gamma", "Beta"), labels(a, false));
		Intent settings = settings(a);
		ApplicationPreferences.putString("sort-apps-usage-stats-mode", "by-last-usage");
		shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
		idle();
		assertEquals(Arrays.asList("Beta", "Gamma", "Alpha"), labels(a, false));
	}

	@Test
	public void theDayWindowIsOneCalendarDayAndPreviousStopsAtTheFirstExecution() {
		event(SCREEN_EVENT, true, 70, Integer.MIN_VALUE, iMidnight - DAY + 1);
		event(SCREEN_EVENT, false, 70, Integer.MIN_VALUE, iMidnight - 1);
		event(USER_PRESENT_EVENT, true, 70, Integer.MIN_VALUE, iMidnight + 1);
		event(USER_PRESENT_EVENT, true, 70, Integer.MIN_VALUE, iMidnight + DAY - 1);
		event(USER_PRESENT_EVENT, true, 70, Integer.MIN_VALUE, iMidnight + DAY);
		ApplicationPreferences.putLong("first-execution-time", iMidnight + MINUTE);
		MainActivity a = start("device-events").get();
		assertEquals("2 events listed", text(rows(a).get(1), R.id.text));
		assertEquals(a.getString(R.string.summary_dates_for_device_events_today, DateTimeUtilities.getStringTime(iApp, iMidnight + 1, true),
			DateTimeUtilities.getStringTime(iApp, iMidnight + DAY - 1, true)), text(rows(a).get(0), R.id.dates));
		fab(a, R.id.show_previous_events);
		assertEquals("the service first ran today", a.getString(R.string.no_previous_data_is_available), ShadowToast.getTextOfLatestToast());

		ApplicationPreferences.putLong("first-execution-time", iMidnight - DAY);
		fab(a, R.id.reload_events);
		fab(a, R.id.show_previous_events);
		assertEquals("2 events listed", text(rows(a).get(1), R.id.text));
		assertEquals(a.getString(R.string.summary_dates_for_device_events, dateTime(R.string.date_time, iMidnight - DAY + 1), dateTime(R.string.date_time, iMidnight - 1)),
			text(rows(a).get(0), R.id.dates));
		int toasts = ShadowToast.shownToastCount();
		fab(a, R.id.show_previous_events);
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals(a.getString(R.string.no_previous_data_is_available), ShadowToast.getTextOfLatestToast());
		fab(a, R.id.show_next_events);
		assertEquals(a.getString(R.string.summary_dates_for_device_events_today, DateTimeUtilities.getStringTime(iApp, iMidnight + 1, true),
			DateTimeUtilities.getStringTime(iApp, iMidnight + DAY - 1, true)), text(rows(a).get(0), R.id.dates));
		fab(a, R.id.show_next_events);
		assertEquals(a.getString(R.string.no_more_data_is_available), ShadowToast.getTextOfLatestToast());
	}
}
