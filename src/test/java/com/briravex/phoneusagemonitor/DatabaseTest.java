package com.briravex.phoneusagemonitor;

import static com.briravex.phoneusagemonitor.BackgroundServiceTest.rows;
import static com.briravex.phoneusagemonitor.BackgroundServiceTest.typesOf;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.os.BatteryManager;

import com.briravex.phoneusagemonitor.DatabaseReadableEvents.Event;
import com.briravex.phoneusagemonitor.DatabaseWriteableEvents.DatabaseEvent;
import com.briravex.phoneusagemonitor.DatabaseWriteableEvents.IncomingCallEvent;
import com.briravex.phoneusagemonitor.DatabaseWriteableEvents.PackageUpdatedEvent;
import com.briravex.phoneusagemonitor.DatabaseWriteableEvents.ServiceStartedEvent;
import com.briravex.phoneusagemonitor.DatabaseWriteableEvents.UsageStatsEvent;
import com.briravex.phoneusagemonitor.DatabaseWriteableEvents.WifiConnectedEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.List;

/** The events table: ApplicationDatabaseDriver's queries and how each event kind is written and read back. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void driverSelectsOverlappingRowsAndDeletesByTypeTimeAndStrings() throws Exception {
		ApplicationDatabaseDriver driver = new ApplicationDatabaseDriver(app);
		assertTrue(driver.open(true));
		try {
			driver.Events.add(1001, 50, 150, new String[] { "a" }, new long[] { 7 });
			driver.Events.add(1001, 50, 100, new String[] { "b" }, null);
			driver.Events.add(31, 200, 300, null, null);
			driver.Events.add(31, 120, null, null);
			driver.Events.add(1001, 180, 250, new String[] { "a", "x" }, null);

			// Rows overlapping 100..200; touching either bound is not overlapping.
			Cursor cursor = driver.Events.get(100, 200, "_id ASC");
			try {
				assertEquals(3, cursor.getCount());
				cursor.moveToFirst();
				assertEquals(1, cursor.getLong(ApplicationDatabaseDriver._ID_ORDER));
				assertEquals("a", cursor.getString(ApplicationDatabaseDriver.STRING1_ORDER));
				assertNull(cursor.getString(ApplicationDatabaseDriver.STRING2_ORDER));
				assertEquals(7, cursor.getLong(ApplicationDatabaseDriver.NUMBER1_ORDER));
				assertEquals("numbers not given read -1", -1, cursor.getLong(ApplicationDatabaseDriver.NUMBER2_ORDER));
				cursor.moveToNext();
				assertEquals(4, cursor.getLong(ApplicationDatabaseDriver._ID_ORDER));
				cursor.moveToNext();
				assertEquals(5, cursor.getLong(ApplicationDatabaseDriver._ID_ORDER));
			} finally {
				cursor.close();
			}
			assertEquals(3, driver.Events.count(100, 200));

			assertEquals("type, begin time and string1", 1, driver.Events.delete(1001, 50, 0, new String[] { "a" }));
			assertEquals("a null string is no condition", 1, driver.Events.delete(1001, 0, 0, new String[] { null, "x" }));
			assertEquals("end time strictly inside", 2, driver.Events.delete(100, 301));
			assertEquals(1, driver.Events.count(0, Long.MAX_VALUE));
			assertEquals(1, driver.Events.delete(2));
			assertEquals(0, driver.Events.count(0, Long.MAX_VALUE));
		} finally {
			driver.close();
		}
	}

	@Test
	public void eachEventKindReadsBackWhatWasWritten() throws Exception {
		BackgroundServiceTest.install(app, "com.example.notes", "Notes", "/data/app/com.example.notes/base.apk");
		long time = System.currentTimeMillis() - 60000;
		store(new ServiceStartedEvent(true, false, 42, BatteryManager.BATTERY_PLUGGED_WIRELESS, true, true, "Home", time));
		store(new IncomingCallEvent("600123456", true, 41, Integer.MIN_VALUE));
		store(new WifiConnectedEvent("Cafe", true, 40, BatteryManager.BATTERY_PLUGGED_AC));
		store(new PackageUpdatedEvent(app, 111, "com.example.notes", false, 39, Integer.MIN_VALUE));
		store(new UsageStatsEvent(ShadowUsageStatsManager.UsageStatsBuilder.newBuilder().setPackageName("com.example.notes")
				.setFirstTimeStamp(time).setLastTimeStamp(time + 5000).setLastTimeUsed(time + 4000).setTotalTimeInForeground(3000).build()));
		store(new DatabaseEvent(101, true, 38, Integer.MIN_VALUE));
		store(new DatabaseEvent(51, false, 37, BatteryManager.BATTERY_PLUGGED_USB));

		List<Event> events = rows(app);
		assertArrayEquals("type 101 is never read", new int[] { 11, 92, 73, 111, 1001, 51 }, typesOf(events));
		DatabaseReadableEvents.ServiceStartedEvent started = (DatabaseReadableEvents.ServiceStartedEvent) events.get(0);
		assertEquals(time, started.time);
		assertTrue(started.updated && started.airplaneMode && started.wifiEnabled);
		assertFalse(started.screenOn);
		assertEquals(42, started.batteryLevel);
		assertEquals(BatteryManager.BATTERY_PLUGGED_WIRELESS, started.plugSource);
		assertEquals("Home", started.connectedWifiNetwork);
		DatabaseReadableEvents.IncomingCallEvent call = (DatabaseReadableEvents.IncomingCallEvent) events.get(1);
		assertEquals("600123456", call.number);
		assertTrue(call.screenOn);
		assertFalse(call.pluggedOn);
		assertEquals("Cafe", ((DatabaseReadableEvents.WifiConnectedEvent) events.get(2)).network);
		DatabaseReadableEvents.PackageUpdatedEvent installed = (DatabaseReadableEvents.PackageUpdatedEvent) events.get(3);
		assertEquals("com.example.notes", installed.packageName);
		assertEquals("Notes", installed.getLabel());
		assertEquals(39, installed.batteryLevel);
		DatabaseReadableEvents.UsageStatsEvent usage = (DatabaseReadableEvents.UsageStatsEvent) events.get(4);
		assertEquals("com.example.notes", usage.packageName);
		assertEquals(time, usage.firstTimeStamp);
		assertEquals(time + 5000, usage.lastTimeStamp);
		assertEquals(time + 4000, usage.lastUsage);
		assertEquals(3000, usage.foregroundTime);
		DatabaseReadableEvents.DatabaseEvent plug = (DatabaseReadableEvents.DatabaseEvent) events.get(5);
		assertTrue(plug.pluggedOn);
		assertEquals(BatteryManager.BATTERY_PLUGGED_USB, plug.plugSource);
		assertEquals(37, plug.batteryLevel);

		assertArrayEquals(new int[] { 73, 51 }, typesOf(rows(app, 51, 73)));
		assertEquals(0, DatabaseReadableEvents.get(app, 0, Long.MAX_VALUE, new int[0]).size());
	}

	private void store(DatabaseWriteableEvents.Event event) {
		assertTrue(DatabaseWriteableEvents.store(app, event));
	}
}
