/*
 * Records device and app happenings as rows through ApplicationDatabaseDriver's Events table. Each
 * event subclass holds its own values and, in its public add, packs them into text values and tag
 * values. Those arrays go with the event's type code and begin and end times to
 * database.Events.add. Subclasses of DatabaseEvent put screen state, battery level and plug source
 * ahead of any tags they give. store either writes through a driver the caller already holds, or
 * opens one from a Context, writes, closes it and reports success as a boolean.
 */
package com.briravex.phoneusagemonitor;

import android.annotation.SuppressLint;
import android.app.usage.UsageStats;
import android.content.Context;

import com.briravex.utilities.LogUtilities;

public class DatabaseWriteableEvents {
	/**
	 * Base event holding a type code and a time span; the protected add overloads pass null for
	 * whichever of the text or tag arrays is not given, and each subclass's public add picks which
	 * values to pass.
	 */
	public static abstract class Event {
		protected final int type;
		protected final long beginTime, endTime;
		
		Event(int type, long beginTime, long endTime) {
			this.type = type;
			this.beginTime = beginTime;
			this.endTime = endTime;
		}
		
		/**
		 * A point-in-time event uses the same value as both begin and end time.
		 */
		Event(int type, long time) { this(type, time, time); }
		protected boolean add(ApplicationDatabaseDriver database, String[] textValues, long[] tagValues) throws Exception { return database.Events.add(type, beginTime, endTime, textValues, tagValues); }
		protected boolean add(ApplicationDatabaseDriver database, String[] textValues) throws Exception { return add(database, textValues, null); }
		protected boolean add(ApplicationDatabaseDriver database, long[] tagValues) throws Exception { return add(database, null, tagValues); }
		public abstract boolean add(ApplicationDatabaseDriver database) throws Exception;
	}
	
	public static class DatabaseEvent extends Event {
		protected final boolean screenOn;
		protected final int batteryLevel, plugSource;
		
		DatabaseEvent(int type, boolean screenOn, int batteryLevel, int plugSource, long time) {
			super(type, time);
			this.screenOn = screenOn;
			this.batteryLevel = batteryLevel;
			this.plugSource = plugSource;
		}

		/**
		 * Without an explicit time, the event is stamped with the current wall-clock time in
		 * milliseconds at construction, not at write.
		 */
		DatabaseEvent(int type, boolean screenOn, int batteryLevel, int plugSource) { this(type, screenOn, batteryLevel, plugSource, System.currentTimeMillis()); }
		/**
		 * Builds the tags as screenOn (1 or 0), batteryLevel and plugSource, followed by the
		 * caller's tags in order; for example screen on, level 80 and source 2 with tags {1,0,1}
		 * gives {1,80,2,1,0,1}. A null tag array gives just the three leading values. The
		 * inherited text-only overload also calls this method, so every add path on a
		 * DatabaseEvent gets the prefix.
		 */
		@Override
		protected boolean add(ApplicationDatabaseDriver database, String[] textValues, long[] tagValues) throws Exception {
			long[] values = new long[(tagValues == null ? 0 : tagValues.length) + 3];
			values[0] = screenOn ? 1 : 0;
			values[1] = batteryLevel;
			values[2] = plugSource;
			int counter = 3;
			if (tagValues != null) for (long value : tagValues) values[counter++] = value;
			return super.add(database, textValues, values);
		}
		@Override
		protected boolean add(ApplicationDatabaseDriver database, long[] tagValues) throws Exception { return add(database, null, tagValues); }
		/**
		 * With nothing extra, the stored row has only the three device-state tags and no text.
		 */
		@Override
		public boolean add(ApplicationDatabaseDriver database) throws Exception { return add(database, null, null); }
	}
	
	public static class ServiceStartedEvent extends DatabaseEvent {
		private final boolean updated, airplaneMode, wifiEnabled;
		private final String connectedWifiNetwork;
		ServiceStartedEvent(boolean updated, boolean screenOn, int batteryLevel, int plugSource, boolean airplaneMode, boolean wifiEnabled, String connectedWifiNetwork, long time) {
			super(SERVICE_STARTED_EVENT, screenOn, batteryLevel, plugSource, time);
			this.updated = updated;
			this.airplaneMode = airplaneMode;
			this.wifiEnabled = wifiEnabled;
			this.connectedWifiNetwork = connectedWifiNetwork;
		}

		/**
		 * The stored tag order is screenOn, batteryLevel, plugSource, updated, airplaneMode,
		 * wifiEnabled, and the connected network name is the only text value.
		 */
		@Override
		public boolean add(ApplicationDatabaseDriver database) throws Exception { return add(database, new String[]{ connectedWifiNetwork }, new long[]{ updated ? 1 : 0, airplaneMode ? 1 : 0, wifiEnabled ? 1 : 0 }); }
	}

	public static class IncomingCallEvent extends DatabaseEvent {
		private final String number;
		IncomingCallEvent(String number, boolean screenOn, int batteryLevel, int plugSource) {
			super(INCOMING_CALL_RECEIVED_EVENT, screenOn, batteryLevel, plugSource);
			this.number = number;
		}

		/**
		 * The number is the only text value; the tags are just the three device-state values.
		 */
		@Override
		public boolean add(ApplicationDatabaseDriver database) throws Exception { return add(database, new String[]{ number }); }
	}
	
	public static class WifiConnectedEvent extends DatabaseEvent {
		private final String network;
		WifiConnectedEvent(String network, boolean screenOn, int batteryLevel, int plugSource) {
			super(WIFI_CONNECTED_EVENT, screenOn, batteryLevel, plugSource);
			this.network = network;
		}

		/**
		 * The network name is the only text value, after the usual device-state tags.
		 */
		@Override
		public boolean add(ApplicationDatabaseDriver database) throws Exception { return add(database, new String[]{ network }); }
	}
	
	public static class PackageUpdatedEvent extends DatabaseEvent {
		private final String packageName;
	    /**
	     * The type comes from the caller's action, so one class serves any package code. Building
	     * the event already stores the package's label and icon in preferences, before and whether
	     * or not the row is written.
	     */
	    PackageUpdatedEvent(Context context, int action, String packageName, boolean screenOn, int batteryLevel, int plugSource) {
	    	super(action, screenOn, batteryLevel, plugSource);
	    	this.packageName = packageName;
	    	ApplicationPreferences.putApplicationLabelAndIcon(packageName);
	    }

	    @Override
	    public boolean add(ApplicationDatabaseDriver database) throws Exception { return add(database, new String[]{ packageName }); }
	}
	
	/**
	 * Extends Event directly, so its rows carry no screen, battery or plug tags; the begin and end
	 * times are the first and last timestamps of the stats window.
	 */
	public static class UsageStatsEvent extends Event {
		private final String packageName;
		private final long lastUsage, foregroundTime;
		@SuppressLint("NewApi")
		UsageStatsEvent(UsageStats stats) {
			super(PACKAGE_USAGE_EVENT, stats.getFirstTimeStamp(), stats.getLastTimeStamp());
			packageName = stats.getPackageName();
			lastUsage = stats.getLastTimeUsed();
			foregroundTime = stats.getTotalTimeInForeground();
		}

		@Override
		public boolean add(ApplicationDatabaseDriver database) throws Exception { return add(database, new String[]{ packageName }, new long[]{ lastUsage, foregroundTime }); }
	}
	
	/**
	 * Type codes written with each row; only some have a dedicated class here, and the rest can be
	 * written through DatabaseEvent with the code as its type.
	 */
	public static final int
    	SERVICE_STARTED_EVENT =                    11,
    	SERVICE_STOPPED_EVENT =                    12,
    	DEVICE_BOOT_EVENT =                        21,
    	DEVICE_SHUTDOWN_EVENT =                    22,
    	SCREEN_EVENT =                             31,
    	USER_PRESENT_EVENT =                       41,
    	WIFI_DISCONNECTED_EVENT =                  44,
    	PLUG_EVENT =                               51,
    	BATTERY_LEVEL_EVENT =                      61,
		WIFI_ENABLED_EVENT =                       71,
    	WIFI_DISABLED_EVENT =                      72,
		WIFI_CONNECTED_EVENT =                     73,
		AIRPLANE_MODE_ON_EVENT =                   81,
		AIRPLANE_MODE_OFF_EVENT =                  82,
    	OUTGOING_CALL_MADE_EVENT =                 91,
    	INCOMING_CALL_RECEIVED_EVENT =             92,
    	PHONE_IS_IDLE_EVENT =                      93,
    	RECEIVED_SMS_EVENT =                      101,
		PACKAGE_ADDED_EVENT =                     111,
    	PACKAGE_REPLACED_EVENT =                  112,
		PACKAGE_REMOVED_EVENT =                   113,
		PACKAGE_USAGE_EVENT =                     1001;
    
    /**
     * The boolean from event.add is dropped, exceptions reach the caller, and opening and closing
     * the driver stay with the caller.
     */
    public static void store(ApplicationDatabaseDriver database, Event event) throws Exception { event.add(database); }
    
    /**
     * Returns true once open(true) succeeds and the write does not throw, even if add itself
     * returned false. A false from open returns false with nothing logged, and any exception from
     * construction, open, write or close is logged and gives false. The finally closes the driver
     * even when the write throws.
     */
    public static boolean store(Context context, Event event) {
    	try {
        	ApplicationDatabaseDriver database = new ApplicationDatabaseDriver(context);
        	if (database.open(true)) {
        		try { store(database, event); } finally { database.close(); }
                return true;
            }
        } catch (Exception e) { LogUtilities.show(DatabaseWriteableEvents.class, e); }
		return false;
    }
}
