/*
 * Sends boot, shutdown, screen-off and own-package-replaced broadcasts and checks the event rows
 * that BackgroundService stores. The helpers from BackgroundServiceTest run the started service
 * and read rows back as type codes. Before each test, setUp clears the service's static handler
 * and sets app-can-be-executed. The last test follows startServiceDelayed through an alarm instead
 * of a direct start: it advances the clock and fires the alarm's PendingIntent by hand.
 */
package com.briravex.phoneusagemonitor;

import static com.briravex.phoneusagemonitor.BackgroundServiceTest.battery;
import static com.briravex.phoneusagemonitor.BackgroundServiceTest.idle;
import static com.briravex.phoneusagemonitor.BackgroundServiceTest.rows;
import static com.briravex.phoneusagemonitor.BackgroundServiceTest.runStartedService;
import static com.briravex.phoneusagemonitor.BackgroundServiceTest.typesOf;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;

import com.briravex.phoneusagemonitor.DatabaseReadableEvents.DatabaseEvent;
import com.briravex.phoneusagemonitor.DatabaseReadableEvents.Event;
import com.briravex.phoneusagemonitor.DatabaseReadableEvents.PackageUpdatedEvent;
import com.briravex.phoneusagemonitor.DatabaseReadableEvents.ServiceStartedEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.List;

/** Job 4: boot, shutdown and own-update broadcasts, and the post-boot deferral through the alarm. */
@RunWith(RobolectricTestRunner.class)
public class SystemBroadcastsTest {
	private Application app;

	@Before
	public void setUp() {
		// Resets the static handler to null so each test begins without one.
		ReflectionHelpers.setStaticField(BackgroundService.class, "iHandler", null);
		app = RuntimeEnvironment.getApplication();
		ApplicationPreferences.putBoolean("app-can-be-executed", true);
	}

	@Test
	public void bootStoresABootEventAndStartsTheServiceAndShutdownStoresAShutdownEvent() throws Exception {
		// Sent as sticky and before the boot broadcast, so the boot row can read level 64 and the
		// USB plug source.
		app.sendStickyBroadcast(battery(64, BatteryManager.BATTERY_PLUGGED_USB));
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
		ServiceController<BackgroundService> service = runStartedService(app);
		app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		idle();
		// Nothing more is stored once the shutdown has begun.
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		idle();
		service.destroy();
		idle();

		List<Event> events = rows(app);
		// Rows compare as type codes in stored order: boot, service start, shutdown. The
		// screen-off broadcast and the later destroy add none.
		assertArrayEquals(new int[] { 21, 11, 22 }, typesOf(events));
		DatabaseEvent boot = (DatabaseEvent) events.get(0);
		assertEquals(64, boot.batteryLevel);
		assertEquals(BatteryManager.BATTERY_PLUGGED_USB, boot.plugSource);
		assertTrue(boot.screenOn);
		// The service-start row reuses the boot time rather than its own clock reading.
		assertEquals("the service start carries the boot time", boot.time, ((DatabaseEvent) events.get(1)).time);
		assertEquals(64, ((DatabaseEvent) events.get(2)).batteryLevel);
	}

	@Test
	public void ownUpdateIsLoggedOnlyWhenTheServiceRanBefore() throws Exception {
		// Sent before the service has ever run, so it adds no row.
		app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
		idle();
		runStartedService(app).destroy();
		idle();
		app.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
		idle();
		runStartedService(app);

		List<Event> events = rows(app);
		// Four rows: the first start, a code 12 row, the update logged by the second broadcast,
		// and the next start.
		assertArrayEquals(new int[] { 11, 12, 112, 11 }, typesOf(events));
		assertTrue("first run ever", ((ServiceStartedEvent) events.get(0)).updated);
		assertEquals(app.getPackageName(), ((PackageUpdatedEvent) events.get(2)).packageName);
		assertTrue(((ServiceStartedEvent) events.get(3)).updated);
	}

	@Test
	public void startWithinTenMinutesOfBootIsDeferredThroughTheAlarm() throws Exception {
		// This guards the premise that less than ten minutes have passed since boot, which is what
		// makes the start deferred.
		assertTrue(SystemClock.elapsedRealtime() < 10 * 60 * 1000);
		BackgroundService.startServiceDelayed(app);
		assertNull(shadowOf(app).getNextStartedService());
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
		// The trigger lies ten minutes ahead: 10 * 60 * 1000 = 600000 ms added to elapsedRealtime.
		assertEquals(SystemClock.elapsedRealtime() + 10 * 60 * 1000, alarm.triggerAtTime);

		// After the clock moves ten minutes, the test sends the alarm's PendingIntent itself, and
		// that is what starts the service.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
		alarm.operation.send();
		idle();
		runStartedService(app);
		// Exactly one row of code 11 means the deferred path started the service once.
		assertArrayEquals(new int[] { 11 }, typesOf(rows(app, 11)));
	}
}
