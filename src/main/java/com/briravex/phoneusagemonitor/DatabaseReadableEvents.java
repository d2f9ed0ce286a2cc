/*
 * Reads stored event rows back from the application database and turns each into a typed event
 * object. The get overloads walk a cursor over a time window and keep rows whose type is in the
 * requested list, or all types when the list is null, but never received-SMS rows. They pick a
 * subclass by the stored type, and unrecognised types become a plain DatabaseEvent. Column
 * positions come from ApplicationDatabaseDriver's *_ORDER constants, so all subclasses depend on
 * the same row layout. Package and usage events resolve their label, icon and ApplicationInfo
 * lazily, using ApplicationPreferences' caches for labels and icons.
 */
package com.briravex.phoneusagemonitor;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;

import com.briravex.utilities.PackageManagerUtilities;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReadableEvents {
	public static class Event {
		public final int type;
		/**
		 * For single-moment events both times hold the same value.
		 */
		protected final long beginTime, endTime;
		
    	Event(int type, long beginTime, long endTime) { this.type = type; this.beginTime = beginTime; this.endTime = endTime; }
    	Event(int type, long moment) { this(type, moment, moment); }
    }

	public static class DatabaseEvent extends Event {
    	public final long id, time;
    	public final boolean screenOn;
    	public final int batteryLevel;
    	public final boolean pluggedOn;
    	public final int plugSource;
    	
		public DatabaseEvent(Cursor cursor) {
			super(cursor.getInt(ApplicationDatabaseDriver.TYPE_ORDER), cursor.getLong(ApplicationDatabaseDriver.BEGIN_TIME_ORDER), cursor.getLong(ApplicationDatabaseDriver.END_TIME_ORDER));
			id = cursor.getLong(ApplicationDatabaseDriver._ID_ORDER);
			// An alias of beginTime for callers that treat the event as one moment.
			time = beginTime;
			// Any nonzero stored value counts as screen on.
			screenOn = cursor.getInt(ApplicationDatabaseDriver.NUMBER1_ORDER) != 0;
			batteryLevel = cursor.getInt(ApplicationDatabaseDriver.NUMBER2_ORDER);
			// One column serves as both flag and value: Integer.MIN_VALUE marks unplugged, giving
			// pluggedOn false and plugSource Integer.MIN_VALUE; any other value means plugged,
			// with that value as the source.
			pluggedOn = cursor.getInt(ApplicationDatabaseDriver.NUMBER3_ORDER) != Integer.MIN_VALUE;
			plugSource = cursor.getInt(ApplicationDatabaseDriver.NUMBER3_ORDER);
		}
    }
	
	public static class ServiceStartedEvent extends DatabaseEvent {
    	public final boolean updated;
    	public final boolean airplaneMode;
    	public final boolean wifiEnabled;
    	public final String connectedWifiNetwork;
    	
		ServiceStartedEvent(Cursor cursor) {
			super(cursor);
			updated = cursor.getInt(ApplicationDatabaseDriver.NUMBER4_ORDER) != 0;
			airplaneMode = cursor.getInt(ApplicationDatabaseDriver.NUMBER5_ORDER) != 0;
			wifiEnabled = cursor.getInt(ApplicationDatabaseDriver.NUMBER6_ORDER) != 0;
			connectedWifiNetwork = cursor.getString(ApplicationDatabaseDriver.STRING1_ORDER);
		}
	}
	
	public static class WifiConnectedEvent extends DatabaseEvent {
    	public final String network;
    	
		WifiConnectedEvent(Cursor cursor) {
			super(cursor);
			network = cursor.getString(ApplicationDatabaseDriver.STRING1_ORDER);
		}
	}
	
	public static class IncomingCallEvent extends DatabaseEvent {
    	public final String number;
    	
		IncomingCallEvent(Cursor cursor) {
			super(cursor);
			number = cursor.getString(ApplicationDatabaseDriver.STRING1_ORDER);
		}
	}
	
	public static class PackageUpdatedEvent extends DatabaseEvent {
    	public final String packageName;
    	
    	private ApplicationInfo iApplicationInfo;
    	/**
    	 * The loaded flags let a null result be remembered, so each lookup runs at most once per
    	 * event object even when it finds nothing.
    	 */
    	private boolean iApplicationInfoLoaded = false;
    	private String iLabel;
    	private boolean iLabelLoaded = false;
    	private Drawable iIcon;
    	private boolean iIconLoaded = false;
    	
		PackageUpdatedEvent(Cursor cursor) {
			super(cursor);
			packageName = cursor.getString(ApplicationDatabaseDriver.STRING1_ORDER);
		}

		/**
		 * The context of the first call decides the cached value; contexts passed later are
		 * ignored.
		 */
		public ApplicationInfo getApplicationInfo(Context context) {
			if (!iApplicationInfoLoaded) {
				iApplicationInfo = PackageManagerUtilities.getApplicationInfo(context, packageName);
				iApplicationInfoLoaded = true;
			}
			return(iApplicationInfo);
		}

		public String getLabel() {
			if (!iLabelLoaded) {
				// Goes through ApplicationPreferences, so ApplicationPreferences.initialize must
				// have run first.
				iLabel = ApplicationPreferences.getApplicationLabel(packageName);
				iLabelLoaded = true;
			}
			return(iLabel);
		}

		public Drawable getIcon() {
			if (!iIconLoaded) {
				iIcon = ApplicationPreferences.getApplicationIcon(packageName);
				iIconLoaded = true;
			}
			return(iIcon);
		}
	}
	
	/**
	 * Extends Event directly, so it has no id, screen, battery or plug fields; its first and last
	 * timestamps reuse the begin and end columns.
	 */
	public static class UsageStatsEvent extends Event {
    	public final long firstTimeStamp, lastTimeStamp, lastUsage, foregroundTime;
    	public final String packageName;
    	
    	private ApplicationInfo iApplicationInfo;
    	private boolean iApplicationInfoLoaded = false;
    	private String iLabel;
    	private boolean iLabelLoaded = false;
    	private Drawable iIcon;
    	private boolean iIconLoaded = false;
    	
		UsageStatsEvent(Cursor cursor) {
			super(cursor.getInt(ApplicationDatabaseDriver.TYPE_ORDER), cursor.getLong(ApplicationDatabaseDriver.BEGIN_TIME_ORDER), cursor.getLong(ApplicationDatabaseDriver.END_TIME_ORDER));
			packageName = cursor.getString(ApplicationDatabaseDriver.STRING1_ORDER);
			firstTimeStamp = beginTime;
			lastTimeStamp = endTime;
			// For this type NUMBER1 holds the last usage and NUMBER2 the foreground time.
			lastUsage = cursor.getLong(ApplicationDatabaseDriver.NUMBER1_ORDER);
			foregroundTime = cursor.getLong(ApplicationDatabaseDriver.NUMBER2_ORDER);
		}

		public ApplicationInfo getApplicationInfo(Context context) {
			if (!iApplicationInfoLoaded) {
				iApplicationInfo = PackageManagerUtilities.getApplicationInfo(context, packageName);
				iApplicationInfoLoaded = true;
			}
			return(iApplicationInfo);
		}

		public String getLabel() {
			if (!iLabelLoaded) {
				iLabel = ApplicationPreferences.getApplicationLabel(packageName);
				iLabelLoaded = true;
			}
			return(iLabel);
		}

		public Drawable getIcon() {
			if (!iIconLoaded) {
				iIcon = ApplicationPreferences.getApplicationIcon(packageName);
				iIconLoaded = true;
			}
			return(iIcon);
		}
	}
    
	/**
	 * Returns the rows between firstTime and lastTime in ascending _id order, or null when no
	 * cursor is obtained.
	 */
	public static List<Event> get(ApplicationDatabaseDriver databaseDriver, long firstTime, long lastTime, int[] eventTypes) throws Exception {
    	Cursor cursor = databaseDriver.Events.get(firstTime, lastTime, String.format("%s ASC", ApplicationDatabaseDriver._ID));
    	if (cursor != null) {
    		try {
    			boolean keep;
    			int eventType;
    			List<Event> events = new ArrayList<Event>();
    			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
    				keep = false;
    				eventType = cursor.getInt(ApplicationDatabaseDriver.TYPE_ORDER);
    				if (eventTypes == null) keep = true;
    				else {
    					// Stops at the first match; an empty array keeps no rows.
    					for (int i=0; (keep == false) && (i < eventTypes.length); i++) keep = eventTypes[i] == eventType;
    				}
    				// Applied after the type match, so listing RECEIVED_SMS_EVENT in eventTypes
    				// still drops those rows.
    				keep &= (eventType != DatabaseWriteableEvents.RECEIVED_SMS_EVENT);
    				if (keep) {
    					// build the event class that matches the stored type
    					if (eventType == DatabaseWriteableEvents.SERVICE_STARTED_EVENT) events.add(new ServiceStartedEvent(cursor));
    					else if (eventType == DatabaseWriteableEvents.WIFI_CONNECTED_EVENT) events.add(new WifiConnectedEvent(cursor));
    					else if (eventType == DatabaseWriteableEvents.INCOMING_CALL_RECEIVED_EVENT) events.add(new IncomingCallEvent(cursor));
    					else if ((eventType == DatabaseWriteableEvents.PACKAGE_ADDED_EVENT) || (eventType == DatabaseWriteableEvents.PACKAGE_REPLACED_EVENT) || (eventType == DatabaseWriteableEvents.PACKAGE_REMOVED_EVENT)) events.add(new PackageUpdatedEvent(cursor));
    					else if (eventType == DatabaseWriteableEvents.PACKAGE_USAGE_EVENT) events.add(new UsageStatsEvent(cursor));
    					else events.add(new DatabaseEvent(cursor));
    				}
    			}
    			return(events);
    		} finally {
    			// Runs on normal return and on exceptions; the events copy their values in their
    			// constructors, so closing the cursor leaves them intact.
    			cursor.close();
    		}    		
    	} else return(null);
	}

    public static List<Event> get(Context context, long firstTime, long lastTime, int[] eventTypes) throws Exception {
    	ApplicationDatabaseDriver databaseDriver = new ApplicationDatabaseDriver(context);
    	// A failed open returns null just like a missing cursor, so callers must handle null as
    	// well as an empty list.
    	if (databaseDriver.open(false)) {
    		try {
    			return(get(databaseDriver, firstTime, lastTime, eventTypes));
    		} finally {
    			// Closed after the inner get returns, by which time that method has already closed
    			// its cursor.
    			databaseDriver.close();
    		}
    	} else return(null); 
    }
}
