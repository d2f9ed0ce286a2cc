/*
 * Robolectric tests of the settings screen. PreferencesFragment entries store choices in
 * ApplicationPreferences and show them as summaries, monitor switches wait for runtime permission
 * answers, and the removal period dialog maps a seek bar onto whole days. They also cover the
 * hidden apps manager and its effect on the main screen's list. The helpers find fragments by
 * their class-name tag, click entries as the preference list does, search dialog view trees for a
 * widget type, and answer permission requests by granting them on the shadow application before
 * calling onRequestPermissionsResult.
 */
package com.briravex.phoneusagemonitor;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.briravex.dialogs.HtmlViewerDialog;
import com.briravex.utilities.DateTimeUtilities;
import com.briravex.utilities.LogUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

/** Job 9: the settings screen, and the rules its entries rest on. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
	private static final String TIMEOUT = "automatically-remove-events-timeout", HIDDEN = "hidden-apps-from-apps-usage-stats-list";

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static PreferencesActivity openSettings(Intent intent) {
		return Robolectric.buildActivity(PreferencesActivity.class, intent).setup().get();
	}

	static PreferenceFragment fragment(Activity activity, Class<?> type) {
		// Idling first lets the pending fragment transaction commit, so the lookup by class-name
		// tag finds the fragment.
		idle();
		return (PreferenceFragment) activity.getFragmentManager().findFragmentByTag(type.getName());
	}

	/** Clicks the entry as the preference list does; returns the latest dialog. */
	static AlertDialog click(PreferenceFragment fragment, String key) {
		// When a click opens no dialog, this returns whatever dialog was shown before, and the
		// cast can fail if that one is not an AlertDialog.
		fragment.findPreference(key).performClick(fragment.getPreferenceScreen());
		idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	@SuppressWarnings("unchecked")
	static <T extends View> T find(View view, Class<T> type) {
		// Depth-first search that returns the first view of the type, the given view included, or
		// null when there is none.
		if (type.isInstance(view)) return (T) view;
		if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) return found;
		}
		return null;
	}

	static <T extends View> T find(AlertDialog dialog, Class<T> type) {
		return find(dialog.getWindow().getDecorView(), type);
	}

	static void answer(Activity activity, PermissionsRequest request, boolean grant) {
		// Granting on the shadow application makes later permission checks pass. Every requested
		// permission gets the same result before the callback runs.
		if (grant) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
		int[] results = new int[request.requestedPermissions.length];
		Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
		idle();
	}

	@Test
	public void settingsStoreChoicesOpenPagesAndLeave() {
		PreferencesActivity activity = openSettings(null);
		PreferenceFragment settings = fragment(activity, PreferencesFragment.class);

		// The first item in the tab list is the usage tab, stored as "usage-stats" and summarised
		// by its label.
		AlertDialog dialog = click(settings, "active-tab");
		shadowOf(find(dialog, ListView.class)).performItemClick(0);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("usage-stats", ApplicationPreferences.getString("active-tab", null));
		assertEquals(activity.getString(R.string.active_tab_usage_stats), settings.findPreference("active-tab").getSummary());

		dialog = click(settings, TIMEOUT);
		SeekBar bar = find(dialog, SeekBar.class);
		// The seek bar's maximum is 12 days, stored as 12 × 86400000 = 1036800000 ms.
		bar.setProgress(bar.getMax());
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(12 * 86400000L, ApplicationPreferences.getLong(TIMEOUT, 0));
		assertEquals("Events are kept for 12 days", settings.findPreference(TIMEOUT).getSummary());

		dialog = click(settings, "sort-apps-usage-stats-mode");
		shadowOf(find(dialog, ListView.class)).performItemClick(1);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals("by-last-usage", ApplicationPreferences.getString("sort-apps-usage-stats-mode", null));
		assertEquals(activity.getString(R.string.sort_apps_usage_stats_by_last_usage_data_description), settings.findPreference("sort-apps-usage-stats-mode").getSummary());

		// The background service switch is shown on but cannot be changed. The permanent
		// notification entries are absent at this API level, and the hidden apps entry is disabled
		// while it holds none.
		CheckBoxPreference serviceEvents = box(settings, "monitorize-background-service-events");
		assertTrue(serviceEvents.isChecked());
		assertFalse(serviceEvents.isEnabled());
		assertNull("no permanent notification entries from Android 8", settings.findPreference("permanent-notification"));
		assertNull(settings.findPreference("background-service"));
		assertEquals("0 hidden apps", settings.findPreference(HIDDEN).getSummary());
		assertFalse(settings.findPreference(HIDDEN).isEnabled());
		assertEquals("1.0", settings.findPreference("app-version").getSummary());

		// Turning on debug mode asks for storage write access and stays off until it is granted;
		// its summary then names the log file, which gets written as soon as settings open again.
		CheckBoxPreference debug = box(settings, "debug-mode");
		click(settings, "debug-mode");
		assertFalse(debug.isChecked());
		PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, request.requestedPermissions);
		answer(activity, request, true);
		assertTrue(debug.isChecked());
		String logFile = LogUtilities.getLogFilename(activity);
		assertEquals(activity.getString(R.string.debug_mode_summary_on, logFile), debug.getSummary());
		openSettings(null);
		assertTrue("reopening settings logged to the named file", new File(logFile).length() > 0);

		// The developer link opens a view intent; each of the three pages opens in an
		// HtmlViewerDialog loaded with its URL.
		click(settings, "more-by-ryo-software");
		Intent store = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(Uri.parse("https://play.google.com/store/apps/developer?id=Example+Developer"), store.getData());
		String[][] pages = { { "user-data-policy", "https://privacy.example/android-apps-privacy.html#user-data-policy" },
				{ "changelog", "file:///android_asset/changelog/changelog.html" }, { "free-software-licenses", "file:///android_asset/licenses/licenses.html" } };
		for (String[] page : pages) {
			dialog = click(settings, page[0]);
			assertTrue(dialog instanceof HtmlViewerDialog);
			assertEquals(page[1], shadowOf(find(dialog, WebView.class)).getLastLoadedUrl());
			press(dialog, DialogInterface.BUTTON_POSITIVE);
		}

		// Both up and back finish the screen, back also after the activity has been recreated.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertTrue("up leaves", activity.isFinishing());
		PreferencesActivity again = Robolectric.buildActivity(PreferencesActivity.class).setup().recreate().get();
		again.onBackPressed();
		assertTrue("back leaves, after a recreate too", again.isFinishing());
	}

	private static CheckBoxPreference box(PreferenceFragment settings, String key) {
		return (CheckBoxPreference) settings.findPreference(key);
	}

	@Test
	public void monitorSwitchesTurnOnOnlyWithTheirPermissions() {
		// A stored "on" without the wifi permissions is cleared when settings open, both in the
		// check box and in the stored value.
		ApplicationPreferences.putBoolean("monitorize-wifi-events", true);
		PreferencesActivity activity = openSettings(null);
		PreferenceFragment settings = fragment(activity, PreferencesFragment.class);
		assertFalse("cleared without its permissions", box(settings, "monitorize-wifi-events").isChecked());
		assertFalse(ApplicationPreferences.getBoolean("monitorize-wifi-events", true));

		click(settings, "monitorize-wifi-events");
		PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(new String[] { Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE }, request.requestedPermissions);
		// A refused request leaves the switch off; a granted one turns it on and stores it.
		answer(activity, request, false);
		assertFalse("refused: stays off", box(settings, "monitorize-wifi-events").isChecked());
		click(settings, "monitorize-wifi-events");
		request = shadowOf(activity).getLastRequestedPermission();
		answer(activity, request, true);
		assertTrue(box(settings, "monitorize-wifi-events").isChecked());
		assertTrue(ApplicationPreferences.getBoolean("monitorize-wifi-events", false));
		// Switching off records no new request: the last request stays the same object, and it
		// stays the same when the airplane mode switch is turned on.
		click(settings, "monitorize-wifi-events");
		assertFalse(ApplicationPreferences.getBoolean("monitorize-wifi-events", true));
		click(settings, "monitorize-airplane-mode-events");
		assertSame("switching off, or on with the permission held, asks nothing", request, shadowOf(activity).getLastRequestedPermission());
		assertTrue(ApplicationPreferences.getBoolean("monitorize-airplane-mode-events", false));

		// The phone call switch asks for phone state access and only turns on once that is
		// granted.
		click(settings, "monitorize-phone-calls-events");
		request = shadowOf(activity).getLastRequestedPermission();
		assertArrayEquals(new String[] { Manifest.permission.READ_PHONE_STATE }, request.requestedPermissions);
		assertFalse(box(settings, "monitorize-phone-calls-events").isChecked());
		answer(activity, request, true);
		assertTrue(box(settings, "monitorize-phone-calls-events").isChecked());
		assertTrue(ApplicationPreferences.getBoolean("monitorize-phone-calls-events", false));
	}

	@Test
	public void removalPeriodIsShownInDaysAndStoredInMilliseconds() {
		// 3 days 5 hours shows as 3 days. The seek bar runs from 0 to 10 for 2 to 12 days, so 3
		// days is progress 1 and progress 0 stores 2 × 86400000 ms; cancel leaves the stored value
		// as it was.
		ApplicationPreferences.putLong(TIMEOUT, 3 * 86400000L + 5 * 3600000L);
		PreferenceFragment settings = fragment(openSettings(null), PreferencesFragment.class);
		assertEquals("whole days", "Events are kept for 3 days", settings.findPreference(TIMEOUT).getSummary());
		AlertDialog dialog = click(settings, TIMEOUT);
		SeekBar bar = find(dialog, SeekBar.class);
		assertEquals("2 to 12 days", 10, bar.getMax());
		assertEquals("starts at the stored 3 days", 1, bar.getProgress());
		bar.setProgress(0);
		press(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(2 * 86400000L, ApplicationPreferences.getLong(TIMEOUT, 0));
		assertEquals("Events are kept for 2 days", settings.findPreference(TIMEOUT).getSummary());
		dialog = click(settings, TIMEOUT);
		find(dialog, SeekBar.class).setProgress(5);
		press(dialog, DialogInterface.BUTTON_NEGATIVE);
		assertEquals("cancel keeps it", 2 * 86400000L, ApplicationPreferences.getLong(TIMEOUT, 0));
	}

	/** Past the consent page and the changelog, loading data on the calling thread. */
	static ActivityController<MainActivity> startMain() {
		// Sets what MainActivityTest's setUp sets, so the main screen opens on its list with loads
		// finishing inline.
		ApplicationPreferences.putBoolean("cookies-consent-obtained", true);
		ApplicationPreferences.putString("last-showed-changelog", RuntimeEnvironment.getApplication().getString(R.string.app_version));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return controller;
	}

	static String mainScreenText(MainActivity main) {
		ListView list = main.findViewById(R.id.contents).findViewById(R.id.list);
		StringBuilder text = new StringBuilder();
		// Visible texts are joined in view order with a newline after each, so a row reads as its
		// label then its package name, for example "Game\ncom.example.game".
		for (int i = 0; i < list.getAdapter().getCount(); i++) appendText(list.getAdapter().getView(i, null, list), text);
		return text.toString();
	}

	private static void appendText(View view, StringBuilder text) {
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) text.append(((TextView) view).getText()).append('\n');
		if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) appendText(((ViewGroup) view).getChildAt(i), text);
	}

	private static void installAppUsedToday(String packageName, String label, long foreground, long lastUsed) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		long now = System.currentTimeMillis();
		// Each usage record spans today's midnight to now, so it counts as today's data on the
		// usage tab.
		DatabaseWriteableEvents.store(RuntimeEnvironment.getApplication(), new DatabaseWriteableEvents.UsageStatsEvent(ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
				.setPackageName(packageName).setFirstTimeStamp(DateTimeUtilities.toMidnightTime(now)).setLastTimeStamp(now).setLastTimeUsed(lastUsed).setTotalTimeInForeground(foreground).build()));
	}

	@Test
	public void hiddenAppsManagerUnhidesAppsAfterTheNotice() throws Exception {
		// Game was used just now for 1 min and Chat a minute earlier for 2 min; both start out
		// hidden.
		installAppUsedToday("com.example.game", "Game", 60000, System.currentTimeMillis());
		installAppUsedToday("com.example.chat", "Chat", 120000, System.currentTimeMillis() - 60000);
		ApplicationPreferences.putStrings(HIDDEN, new HashSet<>(Arrays.asList("com.example.game", "com.example.chat")));
		ApplicationPreferences.putString("active-tab", "usage-stats");
		ActivityController<MainActivity> main = startMain();
		assertFalse(mainScreenText(main.get()).contains("com.example.game"));

		// The menu key opens the drawer, whose settings entry starts the settings screen for a
		// result; that same intent builds the settings activity while the main screen is paused.
		main.get().onKeyUp(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		main.get().findViewById(R.id.settings).performClick();
		idle();
		main.pause();
		PreferencesActivity activity = openSettings(shadowOf(main.get()).getNextStartedActivityForResult().intent);
		PreferenceFragment settings = fragment(activity, PreferencesFragment.class);
		assertEquals("2 hidden apps", settings.findPreference(HIDDEN).getSummary());
		click(settings, HIDDEN);
		PreferenceFragment manager = fragment(activity, HiddenAppsFromAppsUsageStatsListManagementFragment.class);
		Preference game = manager.findPreference("com.example.game"), chat = manager.findPreference("com.example.chat");
		assertEquals("Game", game.getTitle());
		assertEquals("com.example.game", game.getSummary());
		assertEquals("Chat", chat.getTitle());

		// Unhiding first shows a notice, and cancelling keeps both the row and the stored set.
		// Accepting with "don't show again" ticked removes the row, and the next unhide then shows
		// no new dialog.
		deleteRow(manager, game);
		AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.you_can_hide_app_again_from_the_apps_usage_stats_list), ((TextView) notice.findViewById(R.id.description)).getText());
		press(notice, DialogInterface.BUTTON_NEGATIVE);
		assertSame("cancel keeps it hidden", game, manager.findPreference("com.example.game"));
		assertEquals(2, ApplicationPreferences.getStrings(HIDDEN, null).size());
		deleteRow(manager, game);
		notice = (AlertDialog) ShadowDialog.getLatestDialog();
		((CheckBox) notice.findViewById(androidx.appcompat.R.id.checkbox)).setChecked(true);
		press(notice, DialogInterface.BUTTON_POSITIVE);
		assertNull(manager.findPreference("com.example.game"));
		assertEquals(Collections.singleton("com.example.chat"), ApplicationPreferences.getStrings(HIDDEN, null));
		deleteRow(manager, chat);
		assertSame("no notice after \"don't show again\"", notice, ShadowDialog.getLatestDialog());
		assertEquals(0, manager.getPreferenceScreen().getPreferenceCount());
		assertTrue(ApplicationPreferences.getStrings(HIDDEN, null).isEmpty());
		// Stored hidden names would be written as string entries, so none may remain in the XML
		// file on disk.
		File stored = new File(activity.getDataDir(), "shared_prefs/" + PreferenceManager.getDefaultSharedPreferencesName(activity) + ".xml");
		assertFalse("unhidden on disk too, as a restarted app reads it", new String(Files.readAllBytes(stored.toPath()), "UTF-8").contains("<string>com.example"));

		// Back from the manager returns to the resumed settings fragment with a fresh count, and a
		// sort change by last use is made before leaving.
		activity.onBackPressed();
		settings = fragment(activity, PreferencesFragment.class);
		assertTrue(settings.isResumed());
		assertEquals("0 hidden apps", settings.findPreference(HIDDEN).getSummary());
		AlertDialog sort = click(settings, "sort-apps-usage-stats-mode");
		shadowOf(find(sort, ListView.class)).performItemClick(1);
		press(sort, DialogInterface.BUTTON_POSITIVE);
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
		// The canceled result plus resume makes the main screen reload: both apps are listed
		// again, with Game first because it was used more recently.
		shadowOf(main.get()).receiveResult(new Intent(main.get(), PreferencesActivity.class), Activity.RESULT_CANCELED, null);
		main.resume();
		idle();
		String text = mainScreenText(main.get());
		assertTrue(text, text.contains("Game\ncom.example.game") && text.contains("Chat\ncom.example.chat"));
		assertTrue("reloaded, by last use now", text.indexOf("Game") < text.indexOf("Chat"));
	}

	private static void deleteRow(PreferenceFragment manager, Preference row) {
		// The entry's view is bound against the manager's list view so that its delete image can
		// be clicked as on screen.
		row.getView(null, manager.getListView()).findViewById(R.id.delete_image).performClick();
		idle();
	}
}
