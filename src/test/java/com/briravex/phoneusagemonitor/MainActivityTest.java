/*
 * Robolectric tests drive the main activity over rows stored through DatabaseWriteableEvents and
 * state kept in ApplicationPreferences. setUp pins today's midnight and the startup preferences so
 * the activity opens straight onto its list, and makes AsyncTask work run on the calling thread.
 * start picks the tab, builds the activity and drains the main looper, so data has loaded by the
 * time it returns. The helpers read the list by binding every adapter position to a fresh view,
 * and they act as a user would: toolbar menu, row option menus, the action buttons, the filter
 * dialog, the drawer and the back key.
 */
package com.briravex.phoneusagemonitor;

import static com.briravex.phoneusagemonitor.DatabaseWriteableEvents.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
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
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.*;
import android.widget.*;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;

import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.utilities.DateTimeUtilities;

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

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** Jobs 6, 7 and 8: the main screen's two tabs and its drawer, on rows the app stored. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Milliseconds: MINUTE is 60 × 1000, HOUR is 60 MINUTE and DAY is 24 HOUR. OWN is the label
	 * the rows are expected to show for the app's own package.
	 */
	private static final long MINUTE = 60000, HOUR = 3600000, DAY = 86400000;
	private static final String OWN = "Phone Usage Monitor";
	private Application iApp;
	/**
	 * Midnight of the current day. Every stored time is an offset from it, so a time such as
	 * iMidnight + 2 * HOUR falls inside the "today" window the activity shows first.
	 */
	private long iMidnight;

	@Before
	public void setUp() {
		// Runs AsyncTask bodies inline, so a load finishes within the call that starts it; without
		// this the list can still be empty when the assertions read it.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		iApp = RuntimeEnvironment.getApplication();
		iMidnight = DateTimeUtilities.toMidnightTime(System.currentTimeMillis());
		// With consent given and the changelog marked as already shown for this version, no
		// startup page or dialog covers the list.
		ApplicationPreferences.putBoolean("cookies-consent-obtained", true);
		ApplicationPreferences.putString("last-showed-changelog", iApp.getString(R.string.app_version));
		// A first run three days back leaves earlier days to step to; one test moves this value to
		// check where "previous" stops.
		ApplicationPreferences.putLong("first-execution-time", iMidnight - 3 * DAY);
	}

	/**
	 * Runs the tasks now due on the paused main looper, such as posted load results and dialog
	 * callbacks.
	 */
	private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	private static ActivityController<MainActivity> start(String tab) {
		// The tab is written before the build so that onCreate opens on it; setup() then runs the
		// lifecycle up to resumed, and idle drains what it posted.
		ApplicationPreferences.putString("active-tab", tab);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return controller;
	}

	private void event(int type, boolean screenOn, int level, int plugSource, long time) { store(iApp, new DatabaseEvent(type, screenOn, level, plugSource, time)); }

	/**
	 * Each usage record spans midnight to midnight + 5 hours, which is why the usage rows and
	 * summary show those two times as first and last.
	 */
	private void usage(String pkg, long lastUsed, long foreground) {
		store(iApp, new UsageStatsEvent(UsageStatsBuilder.newBuilder().setPackageName(pkg).setFirstTimeStamp(iMidnight)
			.setLastTimeStamp(iMidnight + 5 * HOUR).setLastTimeUsed(lastUsed).setTotalTimeInForeground(foreground).build()));
	}

	private void install(String pkg, String label, boolean system) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		// FLAG_SYSTEM marks an app as a system one, which the system-apps filter acts on. Packages
		// never installed here, such as com.example.gone, show their package name as the label.
		info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
		shadowOf(iApp.getPackageManager()).installPackage(info);
	}

	private static ListView list(MainActivity a) { return a.findViewById(R.id.contents).findViewById(R.id.list); }

	/** The views of the listed rows, as the list binds them. */
	private static List<View> rows(MainActivity a) {
		// A null convertView makes the adapter build a new view for each position, so rows that
		// are scrolled off screen are read as well. Position 0 is the summary and position 1 the
		// count header.
		List<View> rows = new ArrayList<>();
		for (int i = 0; i < list(a).getAdapter().getCount(); i++) rows.add(list(a).getAdapter().getView(i, null, list(a)));
		return rows;
	}

	private static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

	/**
	 * Row 1 is the header whose text counts the listed items, for example "5 events listed".
	 */
	private static String header(MainActivity a) { return text(rows(a).get(1), R.id.text); }

	/** Position of the listed row whose view `id` reads `text`, or -1. */
	private static int find(MainActivity a, int id, String text) {
		List<View> rows = rows(a);
		// Rows that lack the view id, such as the summary or a notice, are skipped rather than
		// cast, so a search for a label does not throw on them.
		for (int i = 0; i < rows.size(); i++) if (rows.get(i).findViewById(id) != null && text.equals(text(rows.get(i), id))) return i;
		return -1;
	}

	/**
	 * Gives the resource id Robolectric recorded when the drawable was inflated, so the test can
	 * compare it with R.drawable values.
	 */
	private static int image(View v, int id) { return shadowOf(((ImageView) v.findViewById(id)).getDrawable()).getCreatedFromResId(); }

	private static int background(View v, int id) { return shadowOf(v.findViewById(id).getBackground()).getCreatedFromResId(); }

	private static void menu(MainActivity a, int id) {
		MenuItem item = ((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(id);
		// Asserting visibility first makes a hidden item fail the test, because
		// onOptionsItemSelected is called directly and would otherwise act on it anyway.
		assertTrue(item.isVisible());
		a.onOptionsItemSelected(item);
		idle();
	}

	/** Taps the options button of the listed row, then the only item of its context menu. */
	private static void rowMenu(MainActivity a, int position) {
		// The options button is clicked on a real child view, so the row is first scrolled into
		// view and 100 ms of looper time let the layout pass run. ListView keeps only visible
		// children, so the child index is the position minus the first visible position.
		list(a).setSelection(position);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		list(a).getChildAt(position - list(a).getFirstVisiblePosition()).findViewById(R.id.options).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
		idle();
	}

	private static void fab(MainActivity a, int button) {
		// The action buttons appear only after show_actions is tapped; the final assertion checks
		// that the chosen button is hidden again once it has acted.
		a.findViewById(R.id.show_actions).performClick();
		a.findViewById(button).performClick();
		idle();
		assertEquals(View.GONE, a.findViewById(button).getVisibility());
	}

	/** Opens the filter dialog, taps the given positions and accepts. */
	private static ListView filter(MainActivity a, int... taps) {
		menu(a, R.id.usage_stats_filter);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The option list is read from the dialog's private iListView field. Each tap toggles one
		// option, so tapping the same position on a later call undoes it.
		ListView options = ReflectionHelpers.getField(dialog, "iListView");
		for (int tap : taps) options.performItemClick(null, tap, tap);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		return options;
	}

	/** Checks the latest message dialog's text, ticks "don't show again" and accepts. */
	private static void acceptNotAgain(String message) {
		ShowMessageDialog dialog = (ShowMessageDialog) ShadowDialog.getLatestDialog();
		// Compares against the text the dialog really shows; the tick below is what stops later
		// actions from asking again.
		assertEquals(message, text(dialog.getWindow().getDecorView(), R.id.description));
		((CheckBox) dialog.findViewById(androidx.appcompat.R.id.checkbox)).setChecked(true);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** A menu key press, down then up, sent through the activity's window. */
	private static boolean menuKey(MainActivity a) {
		// Sending both halves through the decor view goes through the activity's normal key
		// handling. The result is whether the drawer is open once it has settled.
		a.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		a.getWindow().getDecorView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		return settle(a);
	}

	/** Robolectric draws no frames, so the drawer's slide is stepped here as frames would do. */
	private static boolean settle(MainActivity a) {
		DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
		// 40 steps of 20 ms give 800 ms of simulated time. computeScroll advances the drawer's
		// drag helper one step each time, which is what moves the slide toward fully open or
		// closed.
		for (int i = 0; i < 40; i++) {
			drawer.computeScroll();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
		return drawer.isDrawerOpen(Gravity.LEFT);
	}

	/** Opens Settings from the drawer, then returns from it after `change`. */
	private static void settings(MainActivity a, Runnable change) {
		a.findViewById(R.id.settings).performClick();
		// The settings screen must not start on the click itself: it starts only after the looper
		// runs, once the interstitial step is done.
		assertNull("not before the interstitial", shadowOf(a).getNextStartedActivity());
		idle();
		Intent intent = shadowOf(a).getNextStartedActivity();
		assertEquals(PreferencesActivity.class.getName(), intent.getComponent().getClassName());
		// The change runs while the main screen is away, and the RESULT_OK result delivered below
		// makes the activity reload on return.
		change.run();
		shadowOf(a).receiveResult(intent, Activity.RESULT_OK, null);
		idle();
	}

	private static List<String> labels(MainActivity a, boolean sorted) {
		List<String> labels = new ArrayList<>();
		// Only item rows have package_label, so the summary, header and notice rows drop out.
		// Sorting makes the comparison ignore list order.
		for (View row : rows(a)) if (row.findViewById(R.id.package_label) != null) labels.add(text(row, R.id.package_label));
		if (sorted) Collections.sort(labels);
		return labels;
	}

	private static List<Integer> listedTypes(MainActivity a) {
		List<Integer> types = new ArrayList<>();
		for (int i = 0; i < list(a).getAdapter().getCount(); i++) {
			Object item = list(a).getAdapter().getItem(i);
			// Event items are told apart by class name, and the event type comes from their
			// private iEvent field. The sorted result compares which types are listed, counting
			// duplicates, in any order.
			if (item.getClass().getSimpleName().endsWith("EventListItem")) types.add(((DatabaseReadableEvents.Event) ReflectionHelpers.getField(item, "iEvent")).type);
		}
		Collections.sort(types);
		return types;
	}

	/**
	 * Formats times the same way the rows are expected to show them, so the string comparisons
	 * hold in any locale.
	 */
	private String dateTime(int format, long time) { return DateTimeUtilities.getStringDateTime(iApp, format, time, true); }

	private String time(long time) { return DateTimeUtilities.getStringTime(iApp, time, true); }

	@Test
	public void deviceEventsTabListsTheDayAndSortsFiltersAndDeletes() throws Exception {
		// Today this stores a service start at 1 h, a screen-off at 2 h, a plug-in at 3 h and two
		// package events; the boot at −1 h falls on the day before. That gives 5 events, plus
		// summary and header: 7 rows.
		store(iApp, new ServiceStartedEvent(false, true, 80, Integer.MIN_VALUE, false, true, "HomeNet", iMidnight + HOUR));
		event(SCREEN_EVENT, false, 45, Integer.MIN_VALUE, iMidnight + 2 * HOUR);
		event(PLUG_EVENT, true, 50, BatteryManager.BATTERY_PLUGGED_AC, iMidnight + 3 * HOUR);
		Drawable icon = new BitmapDrawable(iApp.getResources(), Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
		shadowOf(iApp.getPackageManager()).setApplicationIcon(iApp.getPackageName(), icon);
		store(iApp, new PackageUpdatedEvent(iApp, PACKAGE_ADDED_EVENT, iApp.getPackageName(), true, 60, Integer.MIN_VALUE));
		store(iApp, new PackageUpdatedEvent(iApp, PACKAGE_REMOVED_EVENT, "com.example.gone", true, 60, Integer.MIN_VALUE));
		event(DEVICE_BOOT_EVENT, true, 90, Integer.MIN_VALUE, iMidnight - HOUR);
		MainActivity a = start("device-events").get();
		List<View> rows = rows(a);
		assertEquals("summary, header and today's events", 7, rows.size());
		assertTrue(text(rows.get(0), R.id.dates).startsWith("Events today from "));
		assertEquals(View.GONE, rows.get(0).findViewById(R.id.foreground_time_layout).getVisibility());
		// The chevron collapses the summary's information and a tap on its header opens it again;
		// rows are bound afresh after each click.
		rows.get(0).findViewById(R.id.chevron).performClick();
		assertEquals(View.GONE, rows(a).get(0).findViewById(R.id.information).getVisibility());
		rows(a).get(0).findViewById(R.id.header).performClick();
		assertEquals(View.VISIBLE, rows(a).get(0).findViewById(R.id.information).getVisibility());
		assertEquals("5 events listed", header(a));

		// The expected texts come from the same string resources and times, so they match the
		// formatting the rows use.
		String started = dateTime(R.string.service_started_time, iMidnight + HOUR), screen = dateTime(R.string.screen_off_time, iMidnight + 2 * HOUR),
			plug = dateTime(R.string.plug_on_time, iMidnight + 3 * HOUR);
		View row = rows.get(find(a, R.id.text, started));
		assertEquals(asList(R.drawable.ic_service_event, R.drawable.circle_green, R.drawable.ic_battery_80),
			asList(image(row, R.id.icon), background(row, R.id.icon), image(row, R.id.battery_level_icon)));
		assertEquals(asList("Battery 80%", "Screen on", "Airplane mode off", "Wi-Fi connected to HomeNet"), asList(text(row, R.id.battery_level_text),
			text(row, R.id.screen_state_text), text(row, R.id.airplane_mode_state_text), text(row, R.id.wifi_state_text)));
		row = rows.get(find(a, R.id.text, screen));
		assertEquals(R.drawable.circle_red, background(row, R.id.icon));
		assertEquals(View.GONE, row.findViewById(R.id.screen_state_text).getVisibility());
		row = rows.get(find(a, R.id.text, plug));
		assertEquals(asList(R.drawable.ic_plug_on_event, R.drawable.ic_battery_50_charging), asList(image(row, R.id.icon), image(row, R.id.battery_level_icon)));
		assertEquals("Charging, 50%", text(row, R.id.battery_level_text));
		int apps = 0;
		for (View v : rows) {
			// The installed package row must carry the icon set on the package manager, and the
			// removed one the default app icon.
			if (text(v, R.id.text).startsWith(OWN + " installed (") && ((ImageView) v.findViewById(R.id.icon)).getDrawable() == icon) apps++;
			if (text(v, R.id.text).startsWith("com.example.gone removed (") && image(v, R.id.icon) == R.drawable.sym_def_app_icon) apps++;
		}
		assertEquals("app rows show the label and the app's or the default icon", 2, apps);

		// Lists open newest first; the menu item toggles the order and is left unchecked after the
		// change.
		assertTrue("newest first", find(a, R.id.text, plug) < find(a, R.id.text, screen) && find(a, R.id.text, screen) < find(a, R.id.text, started));
		menu(a, R.id.show_latest_events_first);
		assertTrue("oldest first", find(a, R.id.text, started) < find(a, R.id.text, screen) && find(a, R.id.text, screen) < find(a, R.id.text, plug));
		assertFalse(((Toolbar) a.findViewById(R.id.toolbar)).getMenu().findItem(R.id.show_latest_events_first).isChecked());

		// Filter position 2 hides screen events, which drops the listed count from 5 to 4. The
		// dialog offers ten options, and the phone-calls one is disabled because that monitoring
		// is off here.
		ListView options = filter(a, 2);
		assertEquals(10, options.getCount());
		assertFalse("phone calls are not monitored", options.getAdapter().isEnabled(8));
		assertTrue(options.getAdapter().isEnabled(2));
		assertEquals(-1, find(a, R.id.text, screen));
		assertEquals("4 events listed", header(a));

		// The first delete asks for confirmation; because "don't show again" is ticked, the second
		// delete shows only the context menu.
		rowMenu(a, find(a, R.id.text, plug));
		acceptNotAgain(a.getString(R.string.this_action_cannot_be_undone_confirmation));
		assertEquals(-1, find(a, R.id.text, plug));
		assertEquals("3 events listed", header(a));
		int dialogs = ShadowDialog.getShownDialogs().size();
		rowMenu(a, find(a, R.id.text, started));
		assertEquals("only the context menu was shown", dialogs + 1, ShadowDialog.getShownDialogs().size());
		assertEquals(-1, find(a, R.id.text, started));
		assertEquals("2 events listed", header(a));
		List<Integer> stored = new ArrayList<>();
		// The database then holds only the screen event and the two package events. The filter hid
		// the screen event without deleting it, and the deletes removed the plug and service rows.
		for (DatabaseReadableEvents.Event e : DatabaseReadableEvents.get(iApp, iMidnight, iMidnight + DAY, null)) stored.add(e.type);
		assertEquals(asList(SCREEN_EVENT, PACKAGE_ADDED_EVENT, PACKAGE_REMOVED_EVENT), stored);
	}

	@Test
	public void appUsageTabListsOneRowPerAppWithFilterAndHidesAppsForPaidUsersOnly() throws Exception {
		String own = iApp.getPackageName();
		install("com.example.system", "System tool", true);
		install("com.example.background", "Background tool", false);
		// Foreground times are own 65 min, system 10 min, background 0 and the uninstalled package
		// 1 min. By default only installed apps with foreground time are listed, so 2 apps and 4
		// rows. The total still counts the uninstalled package: 65 + 10 + 0 + 1 = 76 min, shown as
		// 1 hour and 16 minutes.
		usage(own, iMidnight + 4 * HOUR, 65 * MINUTE);
		usage("com.example.system", iMidnight + 3 * HOUR, 10 * MINUTE);
		usage("com.example.background", iMidnight + 2 * HOUR, 0);
		usage("com.example.gone", iMidnight + HOUR, MINUTE);
		MainActivity a = start("usage-stats").get();
		assertEquals(a.getString(R.string.active_tab_usage_stats), a.getTitle());
		List<View> rows = rows(a);
		assertEquals("summary, header and the installed apps used in foreground", 4, rows.size());
		assertEquals(a.getString(R.string.summary_dates_for_apps_usage_from_latest_midnight, time(iMidnight), time(iMidnight + 5 * HOUR)), text(rows.get(0), R.id.dates));
		assertEquals("Total foreground time: 1 hour and 16 minutes", text(rows.get(0), R.id.foreground_time));
		assertEquals("2 apps listed", header(a));
		View row = rows.get(2);
		assertEquals(asList(OWN, own, dateTime(R.string.first_app_time, iMidnight), dateTime(R.string.last_app_time, iMidnight + 5 * HOUR),
			dateTime(R.string.last_app_usage_date_time, iMidnight + 4 * HOUR), "In foreground for 1 hour and 5 minutes"),
			asList(text(row, R.id.package_label), text(row, R.id.package_name), text(row, R.id.first_time), text(row, R.id.last_time),
			text(row, R.id.last_usage_time), text(row, R.id.foreground_time)));
		assertEquals("System tool", text(rows.get(3), R.id.package_label));

		// Option 1 adds apps with no foreground time and option 2 adds uninstalled packages, which
		// brings the count to 4. For an uninstalled package the label is its name, so the name
		// line is hidden and the default icon is shown.
		filter(a, 1, 2);
		assertEquals("4 apps listed", header(a));
		assertEquals(a.getString(R.string.app_foreground_zero), text(rows(a).get(find(a, R.id.package_label, "Background tool")), R.id.foreground_time));
		row = rows(a).get(find(a, R.id.package_label, "com.example.gone"));
		assertEquals("package name hidden when it is the label", View.GONE, row.findViewById(R.id.package_name).getVisibility());
		assertEquals(R.drawable.sym_def_app_icon, image(row, R.id.icon));

		// With billing supported but nothing bought, hiding an app shows the pro notice; "Buy"
		// hands this activity to the purchase observer, and nothing is hidden.
		Object purchases = ReflectionHelpers.getField(Main.getInstance(), "iInAppPurchaseObserver");
		ReflectionHelpers.setField(purchases, "iBillingSupported", true);
		rowMenu(a, find(a, R.id.package_label, OWN));
		ShowMessageDialog premium = (ShowMessageDialog) ShadowDialog.getLatestDialog();
		assertEquals(a.getString(R.string.is_a_pro_feature), text(premium.getWindow().getDecorView(), R.id.description));
		premium.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertSame("Buy it starts the purchase flow", a, ReflectionHelpers.getField(purchases, "iActivity"));
		assertNotEquals(-1, find(a, R.id.package_label, OWN));
		assertNull(ApplicationPreferences.getStrings("hidden-apps-from-apps-usage-stats-list", null));

		// Once marked as paid, with a recent license check, hiding removes the row at once and
		// stores the package in the hidden set. The notice comes after it, and with its box ticked
		// the next hide shows no notice.
		ReflectionHelpers.setField(purchases, "iHasPayedFor", true);
		ApplicationPreferences.putTimestamp("last-license-verification-time", System.currentTimeMillis());
		rowMenu(a, find(a, R.id.package_label, OWN));
		assertEquals(-1, find(a, R.id.package_label, OWN));
		assertEquals("3 apps listed", header(a));
		assertEquals(new HashSet<>(asList(own)), ApplicationPreferences.getStrings("hidden-apps-from-apps-usage-stats-list", null));
		acceptNotAgain(a.getString(R.string.hidden_apps_can_be_managed_from_settings));
		int dialogs = ShadowDialog.getShownDialogs().size();
		rowMenu(a, find(a, R.id.package_label, "System tool"));
		assertEquals("only the context menu was shown", dialogs + 1, ShadowDialog.getShownDialogs().size());
		// The shared preferences XML is read from disk to check that the second hidden package was
		// written there and not only kept in memory.
		File stored = new File(a.getDataDir(), "shared_prefs/" + PreferenceManager.getDefaultSharedPreferencesName(a) + ".xml");
		assertTrue("the second hidden app reaches the disk", new String(Files.readAllBytes(stored.toPath()), "UTF-8").contains("com.example.system"));
		assertEquals(asList("Background tool", "com.example.gone"), labels(a, true));
	}

	@Test
	public void withoutUsageAccessTheAppUsageTabSaysSoAndOpensTheSettings() {
		// Without usage access the list is empty and the no-data view offers a button to the usage
		// access settings.
		SetupActivityTest.setUsageAccess(iApp, false);
		ActivityController<MainActivity> controller = start("usage-stats");
		MainActivity a = controller.get();
		assertEquals(0, list(a).getAdapter().getCount());
		assertEquals(View.VISIBLE, a.findViewById(R.id.no_data_found).getVisibility());
		assertEquals(a.getString(R.string.apps_usage_no_permission), text(a.findViewById(R.id.no_data_found), R.id.no_data_found_text));
		a.findViewById(R.id.allow_access_usage_stats).performClick();
		assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());

		// A reload while access is still missing shows a notice row in place of apps; that row's
		// button opens the settings for a result.
		usage(iApp.getPackageName(), iMidnight + HOUR, MINUTE);
		fab(a, R.id.reload_events);
		assertEquals("summary, header and the notice", 3, rows(a).size());
		assertEquals("0 apps listed", header(a));
		rows(a).get(2).findViewById(R.id.allow_access_usage_stats).performClick();
		assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(a).getNextStartedActivityForResult().intent.getAction());

		// Pausing and resuming after access is granted reloads the list, and the stored usage row
		// now appears.
		SetupActivityTest.setUsageAccess(iApp, true);
		controller.pause().resume();
		assertEquals("1 app listed", header(a));
		assertEquals(asList(OWN), labels(a, false));
	}

	@Test
	public void drawerSwitchesTabsOpensSettingsAndBackClosesItThenTheButtonsThenLeaves() {
		// One event and one usage record give both tabs something to list.
		event(SCREEN_EVENT, true, 70, Integer.MIN_VALUE, iMidnight + HOUR);
		usage(iApp.getPackageName(), iMidnight + HOUR, MINUTE);
		MainActivity a = start("device-events").get();
		ListView tabs = a.findViewById(R.id.left_panel).findViewById(R.id.list);
		assertEquals(2, tabs.getAdapter().getCount());
		// Position 0 is the usage tab and position 1 the device events tab; the entry for the
		// active tab gets the light gray background.
		assertEquals(asList(R.drawable.grid_selector, R.drawable.grid_selector_super_light_gray_by_default),
			asList(background(tabs.getAdapter().getView(0, null, tabs), R.id.main_layout), background(tabs.getAdapter().getView(1, null, tabs), R.id.main_layout)));
		assertEquals("billing is not supported here", View.GONE, a.findViewById(R.id.buy_pro_version).getVisibility());

		// The menu key opens the drawer, and the title reads the app name while it is open.
		// Picking a tab closes the drawer and switches the list; the menu key then toggles the
		// drawer open and closed.
		assertTrue(menuKey(a));
		assertEquals(a.getString(R.string.app_name), a.getTitle());
		tabs.performItemClick(null, 0, 0);
		assertFalse(settle(a));
		assertEquals(a.getString(R.string.active_tab_usage_stats), a.getTitle());
		assertEquals(asList(OWN), labels(a, false));
		assertEquals(R.drawable.grid_selector_super_light_gray_by_default, background(tabs.getAdapter().getView(0, null, tabs), R.id.main_layout));
		assertTrue(menuKey(a));
		assertFalse(menuKey(a));

		install("com.example.other", "Other app", false);
		// Going to settings counts one interstitial, and the usage stored while away is listed
		// after the RESULT_OK return.
		settings(a, () -> usage("com.example.other", iMidnight + HOUR, MINUTE));
		assertEquals(1, ApplicationPreferences.getInteger("number-of-interstitial-ads-showed", 0));
		assertEquals("reloaded on return", asList("Other app", OWN), labels(a, true));

		// Back first closes the drawer. While the action buttons are out, the drawer is locked
		// closed; back then hides the buttons and unlocks it, and only a further back finishes the
		// activity.
		assertTrue(menuKey(a));
		a.onBackPressed();
		assertFalse(settle(a));
		a.findViewById(R.id.show_actions).performClick();
		assertEquals(View.VISIBLE, a.findViewById(R.id.show_previous_events).getVisibility());
		assertEquals("locked", DrawerLayout.LOCK_MODE_LOCKED_CLOSED, ((DrawerLayout) a.findViewById(R.id.drawer_layout)).getDrawerLockMode(Gravity.LEFT));
		a.onBackPressed();
		assertEquals(View.GONE, a.findViewById(R.id.show_previous_events).getVisibility());
		assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED, ((DrawerLayout) a.findViewById(R.id.drawer_layout)).getDrawerLockMode(Gravity.LEFT));
		assertFalse(a.isFinishing());
		a.onBackPressed();
		assertTrue(a.isFinishing());

		// A new activity built after billing is marked supported shows the buy button, and tapping
		// it starts the purchase flow with that activity.
		Object purchases = ReflectionHelpers.getField(Main.getInstance(), "iInAppPurchaseObserver");
		ReflectionHelpers.setField(purchases, "iBillingSupported", true);
		MainActivity b = start("device-events").get();
		assertEquals(View.VISIBLE, b.findViewById(R.id.buy_pro_version).getVisibility());
		b.findViewById(R.id.buy_pro_version).performClick();
		assertSame(b, ReflectionHelpers.getField(purchases, "iActivity"));
	}

	@Test
	public void eachDeviceEventFilterHidesItsOwnCategories() {
		// Each group lists the stored types that the filter at the same position should hide. The
		// 20 types are stored, each with its own event class where the code needs one.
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
		// A text message event is stored too but is never listed. The wifi, airplane mode and
		// phone call categories are listed because their monitoring is switched on.
		event(RECEIVED_SMS_EVENT, true, 80, Integer.MIN_VALUE, iMidnight + HOUR);
		for (String monitor : new String[] { "wifi", "airplane-mode", "phone-calls" }) ApplicationPreferences.putBoolean("monitorize-" + monitor + "-events", true);
		MainActivity a = start("device-events").get();
		assertEquals("every category but text messages", all, listedTypes(a));
		// The 20 event rows follow the summary and header; none may read empty or contain "null",
		// for example for the service start stored with no network name.
		for (View row : rows(a).subList(2, 22)) assertFalse(text(row, R.id.text), text(row, R.id.text).isEmpty() || text(row, R.id.text).contains("null"));
		for (int i = 0; i < groups.length; i++) {
			// Each filter is switched on, checked to hide exactly its group, and switched off
			// again, so every round starts from the full list.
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
		install("com.example.system", "System tool", true);
		install("com.example.systembg", "System service", true);
		install("com.example.background", "Background tool", false);
		// Three apps have foreground time and three have none; one of each is a system app and one
		// of each is uninstalled. The calls trace how the toggles combine: option 0 hides system
		// apps, option 1 adds apps with no foreground time, and option 2 adds uninstalled
		// packages.
		for (String pkg : new String[] { iApp.getPackageName(), "com.example.system", "com.example.gone" }) usage(pkg, iMidnight + HOUR, MINUTE);
		for (String pkg : new String[] { "com.example.systembg", "com.example.background", "com.example.gonebg" }) usage(pkg, iMidnight + HOUR, 0);
		ActivityController<MainActivity> controller = start("usage-stats");
		MainActivity a = controller.get();
		assertEquals(asList(OWN, "System tool"), labels(a, true));
		filter(a, 0);
		assertEquals(asList(OWN), labels(a, true));
		filter(a, 1);
		assertEquals(asList("Background tool", OWN), labels(a, true));
		filter(a, 0);
		assertEquals(asList("Background tool", OWN, "System service", "System tool"), labels(a, true));
		filter(a, 0, 1, 2);
		assertEquals(asList(OWN, "com.example.gone"), labels(a, true));
		filter(a, 1);
		assertEquals(asList("Background tool", OWN, "com.example.gone", "com.example.gonebg"), labels(a, true));
		// Hidden packages stay out after the reload that pause and resume trigger, whatever
		// filters are on.
		ApplicationPreferences.putStrings("hidden-apps-from-apps-usage-stats-list", new HashSet<>(asList(iApp.getPackageName(), "com.example.gone")));
		controller.pause().resume();
		assertEquals(asList("Background tool", "com.example.gonebg"), labels(a, true));
	}

	@Test
	public void appUsageRowsFollowTheSortModeChosenInSettings() {
		for (String name : new String[] { "Alpha", "Beta", "Gamma" }) install("com.example." + name, name, false);
		// By foreground time the order runs from 20 to 10 to 5 min (Alpha, Gamma, Beta); by last
		// use from 3 h to 2 h to 1 h (Beta, Gamma, Alpha). Both are largest first.
		usage("com.example.Alpha", iMidnight + HOUR, 20 * MINUTE);
		usage("com.example.Beta", iMidnight + 3 * HOUR, 5 * MINUTE);
		usage("com.example.Gamma", iMidnight + 2 * HOUR, 10 * MINUTE);
		ApplicationPreferences.putString("sort-apps-usage-stats-mode", "by-foreground-time");
		MainActivity a = start("usage-stats").get();
		assertEquals(asList("Alpha", "Gamma", "Beta"), labels(a, false));
		settings(a, () -> ApplicationPreferences.putString("sort-apps-usage-stats-mode", "by-last-usage"));
		assertEquals(asList("Beta", "Gamma", "Alpha"), labels(a, false));
	}

	@Test
	public void theDayWindowIsOneCalendarDayAndPreviousStopsAtTheFirstExecution() {
		// Events sit one millisecond inside the edges of yesterday and of today, and one more sits
		// at the next midnight. Only the two at iMidnight + 1 and iMidnight + DAY − 1 are listed,
		// so the window includes its start and excludes the next midnight.
		event(SCREEN_EVENT, true, 70, Integer.MIN_VALUE, iMidnight - DAY + 1);
		event(SCREEN_EVENT, false, 70, Integer.MIN_VALUE, iMidnight - 1);
		for (long time : new long[] { iMidnight + 1, iMidnight + DAY - 1, iMidnight + DAY }) event(USER_PRESENT_EVENT, true, 70, Integer.MIN_VALUE, time);
		// A first run after today's midnight means "previous" has no earlier day to show and
		// answers with a toast.
		ApplicationPreferences.putLong("first-execution-time", iMidnight + MINUTE);
		MainActivity a = start("device-events").get();
		String today = a.getString(R.string.summary_dates_for_device_events_today, time(iMidnight + 1), time(iMidnight + DAY - 1));
		assertEquals("2 events listed", header(a));
		assertEquals(today, text(rows(a).get(0), R.id.dates));
		fab(a, R.id.show_next_events);
		assertEquals(a.getString(R.string.no_more_data_is_available), ShadowToast.getTextOfLatestToast());
		fab(a, R.id.show_previous_events);
		assertEquals("the service first ran today", a.getString(R.string.no_previous_data_is_available), ShadowToast.getTextOfLatestToast());

		// Moving the first run back a day makes yesterday's two screen events reachable. One step
		// further back again only shows a toast, and "next" returns to today.
		ApplicationPreferences.putLong("first-execution-time", iMidnight - DAY);
		fab(a, R.id.reload_events);
		fab(a, R.id.show_previous_events);
		assertEquals(asList(SCREEN_EVENT, SCREEN_EVENT), listedTypes(a));
		assertEquals(a.getString(R.string.summary_dates_for_device_events, dateTime(R.string.date_time, iMidnight - DAY + 1), dateTime(R.string.date_time, iMidnight - 1)),
			text(rows(a).get(0), R.id.dates));
		int toasts = ShadowToast.shownToastCount();
		fab(a, R.id.show_previous_events);
		assertEquals(toasts + 1, ShadowToast.shownToastCount());
		assertEquals(a.getString(R.string.no_previous_data_is_available), ShadowToast.getTextOfLatestToast());
		fab(a, R.id.show_next_events);
		assertEquals(today, text(rows(a).get(0), R.id.dates));
	}
}
