package com.briravex.phoneusagemonitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.briravex.phoneusagemonitor.DatabaseReadableEvents.Event;
import com.briravex.utilities.BitmapUtilities;
import com.briravex.utilities.DateTimeUtilities;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/** Jobs 3 and 5: background monitoring and app usage collection, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {
	private Application app;

	@Before
	public void setUp() {
		// The events handler is static in the service and would keep a previous test's context.
		ReflectionHelpers.setStaticField(BackgroundService.class, "iHandler", null);
		app = RuntimeEnvironment.getApplication();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts the service as MainActivity does, past the post-boot deferral. */
	static ServiceController<BackgroundService> startService(Application app) {
		ApplicationPreferences.putBoolean("app-can-be-executed", true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
		BackgroundService.startServiceDelayed(app);
		return runStartedService(app);
	}

	static ServiceController<BackgroundService> runStartedService(Application app) {
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(BackgroundService.class.getName(), started.getComponent().getClassName());
		ServiceController<BackgroundService> service = Robolectric.buildService(BackgroundService.class, started).create().startCommand(0, 1);
		idle();
		return service;
	}

	static List<Event> rows(Context context, int... types) throws Exception {
		return DatabaseReadableEvents.get(context, 0, Long.MAX_VALUE, types.length == 0 ? null : types);
	}

	static int[] typesOf(List<Event> events) {
		int[] types = new int[events.size()];
		for (int i = 0; i < types.length; i++) types[i] = events.get(i).type;
		return types;
	}

	static Intent battery(int level, int plugged) {
		return new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_SCALE, 100).putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
	}

	private void send(Intent... intents) {
		for (Intent intent : intents) app.sendBroadcast(intent);
		idle();
	}

	private static Intent wifiState(int state) {
		return new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, state);
	}

	private static Intent network(String ssid) {
		NetworkInfo info = ShadowNetworkInfo.newInstance(ssid == null ? NetworkInfo.DetailedState.DISCONNECTED : NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, ssid == null ? NetworkInfo.State.DISCONNECTED : NetworkInfo.State.CONNECTED);
		Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO, info);
		if (ssid != null) {
			WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
			shadowOf(wifiInfo).setSSID(ssid);
			intent.putExtra(WifiManager.EXTRA_WIFI_INFO, wifiInfo);
		}
		return intent;
	}

	private static Intent airplane(boolean on) {
		return new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED).putExtra("state", on);
	}

	private static Intent phone(String state, String number) {
		return new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state)
				.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
	}

	static Intent pkg(String action, String packageName) {
		return new Intent(action, Uri.parse("package:" + packageName));
	}

	static void install(Context context, String packageName, String label, String sourceDir) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.sourceDir = sourceDir;
		shadowOf(context.getPackageManager()).installPackage(info);
		shadowOf(context.getPackageManager()).setApplicationIcon(packageName,
				new BitmapDrawable(context.getResources(), Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888)));
	}

	private void allowAllMonitors() {
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_PHONE_STATE);
		// Main.onCreate switched these off while the permissions were missing; the user turns them on again.
		for (String key : new String[] { "monitorize-wifi-events", "monitorize-airplane-mode-events", "monitorize-phone-calls-events" })
			ApplicationPreferences.putBoolean(key, true);
	}

	@Test
	public void serviceRunsInForegroundAndStoresEachDeviceEvent() throws Exception {
		allowAllMonitors();
		install(app, "com.example.notes", "Notes", "/data/app/com.example.notes/base.apk");
		app.sendStickyBroadcast(battery(80, 0));
		ServiceController<BackgroundService> service = startService(app);

		Notification notification = shadowOf(service.get()).getLastForegroundNotification();
		assertEquals(Main.BACKGROUND_SERVICE_NOTIFICATION_CHANNEL, notification.getChannelId());
		assertTrue(shadowOf(notification.contentIntent).isActivity());
		assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

		send(new Intent(Intent.ACTION_SCREEN_OFF), new Intent(Intent.ACTION_SCREEN_ON), new Intent(Intent.ACTION_USER_PRESENT));
		// The system sends the plug broadcast and updates the sticky battery state.
		app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		app.sendStickyBroadcast(battery(81, BatteryManager.BATTERY_PLUGGED_AC));
		send(wifiState(WifiManager.WIFI_STATE_DISABLED), network(null), wifiState(WifiManager.WIFI_STATE_ENABLED), network("Home"),
				airplane(true), airplane(false),
				phone(TelephonyManager.EXTRA_STATE_RINGING, "0600123456"), phone(TelephonyManager.EXTRA_STATE_OFFHOOK, null), phone(TelephonyManager.EXTRA_STATE_IDLE, null),
				pkg(Intent.ACTION_PACKAGE_ADDED, "com.example.notes"));
		// An update comes as ADDED with EXTRA_REPLACING and then REPLACED; a removal as FULLY_REMOVED.
		send(pkg(Intent.ACTION_PACKAGE_ADDED, "com.example.notes").putExtra(Intent.EXTRA_REPLACING, true), pkg(Intent.ACTION_PACKAGE_REPLACED, "com.example.notes"));
		shadowOf(app.getPackageManager()).removePackage("com.example.notes");
		send(pkg(Intent.ACTION_PACKAGE_FULLY_REMOVED, "com.example.notes"));
		service.destroy();
		idle();

		List<Event> events = rows(app);
		assertArrayEquals(new int[] { 11, 31, 31, 41, 51, 61, 72, 44, 71, 73, 81, 82, 92, 91, 93, 111, 112, 113, 12 }, typesOf(events));
		DatabaseReadableEvents.DatabaseEvent screenOff = (DatabaseReadableEvents.DatabaseEvent) events.get(1);
		assertFalse(screenOff.screenOn);
		assertEquals(80, screenOff.batteryLevel);
		assertFalse(screenOff.pluggedOn);
		assertTrue(((DatabaseReadableEvents.DatabaseEvent) events.get(2)).screenOn);
		DatabaseReadableEvents.DatabaseEvent plug = (DatabaseReadableEvents.DatabaseEvent) events.get(4);
		assertEquals(BatteryManager.BATTERY_PLUGGED_AC, plug.plugSource);
		assertEquals(81, ((DatabaseReadableEvents.DatabaseEvent) events.get(5)).batteryLevel);
		assertEquals("Home", ((DatabaseReadableEvents.WifiConnectedEvent) events.get(9)).network);
		assertEquals("stored as text", "0600123456", ((DatabaseReadableEvents.IncomingCallEvent) events.get(12)).number);
		DatabaseReadableEvents.PackageUpdatedEvent removed = (DatabaseReadableEvents.PackageUpdatedEvent) events.get(17);
		assertEquals("com.example.notes", removed.packageName);
		assertEquals("the label is kept after the app is gone", "Notes", removed.getLabel());
		assertTrue("the icon is kept", new File(app.getFilesDir(), "icons/com.example.notes").exists());
		// As after a restart: the in-memory caches are gone, so the stored label and icon are read back.
		((Map<?, ?>) ReflectionHelpers.getStaticField(ApplicationPreferences.class, "iPackageLabelsCache")).clear();
		((Map<?, ?>) ReflectionHelpers.getStaticField(ApplicationPreferences.class, "iPackageIconsCache")).clear();
		removed = (DatabaseReadableEvents.PackageUpdatedEvent) rows(app).get(17);
		assertEquals("Notes", removed.getLabel());
		assertTrue(removed.getIcon() instanceof BitmapDrawable);
	}

	@Test
	public void anIconThatCannotBeWrittenIsNotReportedSaved() {
		assertFalse("disk full", BitmapUtilities.save(Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888), new File("/dev/full")));
	}

	@Test
	public void usageStatsAreStoredOneRowPerAppAndReplacedWhenReadAgain() throws Exception {
		long now = System.currentTimeMillis(), midnight = DateTimeUtilities.toMidnightTime(now);
		ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE));
		usage.addUsageStats(UsageStatsManager.INTERVAL_DAILY, stats("com.example.mail", midnight, now, now - 5000, 60000));
		usage.addUsageStats(UsageStatsManager.INTERVAL_DAILY, stats("com.example.maps", midnight, now, now - 9000, 30000));
		startService(app);

		List<Event> events = rows(app, 1001);
		assertEquals(2, events.size());
		DatabaseReadableEvents.UsageStatsEvent mail = usageOf(events, "com.example.mail");
		assertEquals(midnight, mail.firstTimeStamp);
		assertEquals(now, mail.lastTimeStamp);
		assertEquals(now - 5000, mail.lastUsage);
		assertEquals(60000, mail.foregroundTime);

		// Later the same daily bucket has grown; reading it again replaces the app's row.
		ShadowUsageStatsManager.reset();
		long later = System.currentTimeMillis() + 1;
		usage.addUsageStats(UsageStatsManager.INTERVAL_DAILY, stats("com.example.mail", midnight, later, later, 90000));
		BackgroundService.reloadUsageStats(app);
		idle();
		events = rows(app, 1001);
		assertEquals(2, events.size());
		assertEquals(90000, usageOf(events, "com.example.mail").foregroundTime);
		assertEquals(30000, usageOf(events, "com.example.maps").foregroundTime);
	}

	private static DatabaseReadableEvents.UsageStatsEvent usageOf(List<Event> events, String packageName) {
		for (Event event : events) if (packageName.equals(((DatabaseReadableEvents.UsageStatsEvent) event).packageName)) return (DatabaseReadableEvents.UsageStatsEvent) event;
		throw new AssertionError("no row for " + packageName);
	}

	private static android.app.usage.UsageStats stats(String packageName, long first, long last, long lastUsed, long foreground) {
		return ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName(packageName).setFirstTimeStamp(first)
				.setLastTimeStamp(last).setLastTimeUsed(lastUsed).setTotalTimeInForeground(foreground).build();
	}

	@Test
	public void repeatedBroadcastsAndSystemAppsAreNotStored() throws Exception {
		allowAllMonitors();
		install(app, "com.example.camera", "Camera", "/system/app/Camera/Camera.apk");
		app.sendStickyBroadcast(battery(50, 0));
		startService(app);
		send(new Intent(Intent.ACTION_SCREEN_OFF), new Intent(Intent.ACTION_SCREEN_OFF),
				new Intent(Intent.ACTION_POWER_CONNECTED), new Intent(Intent.ACTION_POWER_CONNECTED),
				// Started on a network whose name was unknown: the name that becomes readable is no new connection.
				battery(50, BatteryManager.BATTERY_PLUGGED_AC), wifiState(WifiManager.WIFI_STATE_ENABLED), network("Office"), network(null), network("Office"), network("Office"),
				airplane(false), pkg(Intent.ACTION_PACKAGE_ADDED, "com.example.camera"),
				new Intent(Intent.ACTION_POWER_DISCONNECTED), new Intent(Intent.ACTION_POWER_DISCONNECTED));
		assertArrayEquals(new int[] { 11, 31, 51, 44, 73, 51 }, typesOf(rows(app)));
	}

	@Test
	public void monitorSettingsDecideWhatIsStoredAndTakeEffectAtOnce() throws Exception {
		ApplicationPreferences.putBoolean("monitorize-background-service-events", false);
		ApplicationPreferences.putBoolean("monitorize-screen-events", false);
		ServiceController<BackgroundService> service = startService(app);
		send(new Intent(Intent.ACTION_SCREEN_OFF), new Intent(Intent.ACTION_USER_PRESENT));
		assertArrayEquals(new int[] { 41 }, typesOf(rows(app)));

		ApplicationPreferences.putBoolean("monitorize-screen-events", true);
		ApplicationPreferences.putBoolean("monitorize-user-present-events", false);
		send(new Intent(Intent.ACTION_SCREEN_ON), new Intent(Intent.ACTION_USER_PRESENT));
		service.destroy();
		idle();
		assertArrayEquals(new int[] { 41, 31 }, typesOf(rows(app)));
	}

	@Test
	public void eventsOlderThanTheRemovalPeriodAreDeleted() throws Exception {
		long day = 86400000L, now = System.currentTimeMillis();
		for (long age : new long[] { 9 * day, 4 * day }) DatabaseWriteableEvents.store(app, new DatabaseWriteableEvents.DatabaseEvent(31, true, 50, Integer.MIN_VALUE, now - age));
		ServiceController<BackgroundService> service = startService(app);
		List<Event> events = rows(app);
		assertEquals("the 7-day default keeps the 4-day-old event", 2, events.size());
		assertEquals(now - 4 * day, ((DatabaseReadableEvents.DatabaseEvent) events.get(0)).time);

		ApplicationPreferences.putLong("automatically-remove-events-timeout", 2 * day);
		send(new Intent(Intent.ACTION_SCREEN_OFF));
		assertArrayEquals(new int[] { 11, 31 }, typesOf(rows(app)));
		service.destroy();
	}
}
