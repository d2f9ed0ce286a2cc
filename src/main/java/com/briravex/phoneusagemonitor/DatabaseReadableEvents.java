package com.briravex.phoneusagemonitor;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.graphics.drawable.Drawable;

import com.briravex.utilities.PackageManagerUtilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads stored events and wraps each row in the class that matches its type.
 */
public class DatabaseReadableEvents {
	public static class Event {
		public final int type;
		protected final long beginTime, endTime;
		
    	Event(int type, long beginTime, long endTime) { this.type = type; this.beginTime = beginTime; this.endTime = endTime; }
    	/**
    	 * An instantaneous event has equal begin and end times.
    	 */
    	Event(int type, long moment) { this(type, moment, moment); }
    }

	public static class DatabaseEvent extends Event {
    	public final long id, time;
    	public final boolean screenOn;
    	public final int batteryLevel;
    	public final boolean pluggedOn;
    	public final int plugSource;
    	
		/**
		 * Column layout: 0 id, 1 type, 2 begin, 3 end, 4 type-specific text, 7 screen flag, 8
		 * battery level, 9 plug source.
		 */
		public DatabaseEvent(Cursor cursor) {
			super(cursor.getInt(1), cursor.getLong(2), cursor.getLong(3));
			id = cursor.getLong(0);
			time = beginTime;
			screenOn = cursor.getInt(7) != 0;
			batteryLevel = cursor.getInt(8);
			// Integer.MIN_VALUE in column 9 means not plugged. plugSource keeps the raw value, so
			// it holds MIN_VALUE in that case.
			pluggedOn = cursor.getInt(9) != Integer.MIN_VALUE;
			plugSource = cursor.getInt(9);
		}
    }
	
	public static class ServiceStartedEvent extends DatabaseEvent {
    	public final boolean updated;
    	public final boolean airplaneMode;
    	public final boolean wifiEnabled;
    	public final String connectedWifiNetwork;
    	
		ServiceStartedEvent(Cursor cursor) {
			super(cursor);
			updated = cursor.getInt(10) != 0;
			airplaneMode = cursor.getInt(11) != 0;
			wifiEnabled = cursor.getInt(12) != 0;
			connectedWifiNetwork = cursor.getString(4);
		}
	}
	
	public static class WifiConnectedEvent extends DatabaseEvent {
    	public final String network;
    	
		WifiConnectedEvent(Cursor cursor) {
			super(cursor);
			network = cursor.getString(4);
		}
	}
	
	public static class IncomingCallEvent extends DatabaseEvent {
    	public final String number;
    	
		IncomingCallEvent(Cursor cursor) {
			super(cursor);
			number = cursor.getString(4);
		}
	}
	
	public static class PackageUpdatedEvent extends DatabaseEvent {
    	public final String packageName;
    	
    	private ApplicationInfo iApplicationInfo;
    	private boolean iApplicationInfoLoaded = false;
    	private String iLabel;
    	private boolean iLabelLoaded = false;
    	private Drawable iIcon;
    	private boolean iIconLoaded = false;
    	
		PackageUpdatedEvent(Cursor cursor) {
			super(cursor);
			packageName = cursor.getString(4);
		}

		/**
		 * The loaded flag caches a null result too, so each lookup runs at most once per instance.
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
	
	public static class UsageStatsEvent extends Event {
    	public final long firstTimeStamp, lastTimeStamp, lastUsage, foregroundTime;
    	public final String packageName;
    	
    	private ApplicationInfo iApplicationInfo;
    	private boolean iApplicationInfoLoaded = false;
    	private String iLabel;
    	private boolean iLabelLoaded = false;
    	private Drawable iIcon;
    	private boolean iIconLoaded = false;
    	
		/**
		 * Usage-stats rows reuse the columns differently: 2 and 3 are the first and last
		 * timestamps, 7 is last usage and 8 is foreground time. There is no id.
		 */
		UsageStatsEvent(Cursor cursor) {
			super(cursor.getInt(1), cursor.getLong(2), cursor.getLong(3));
			packageName = cursor.getString(4);
			firstTimeStamp = beginTime;
			lastTimeStamp = endTime;
			lastUsage = cursor.getLong(7);
			foregroundTime = cursor.getLong(8);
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
	 * cursor is obtained. Despite its name, discard being true means the row is kept.
	 */
	public static List<Event> get(ApplicationDatabaseDriver databaseDriver, long firstTime, long lastTime, int[] eventTypes) throws Exception {
    	Cursor cursor = databaseDriver.Events.get(firstTime, lastTime, String.format("%s ASC", "_id"));
    	if (cursor != null) {
    		try {
    			boolean discard;
    			int eventType;
    			List<Event> events = new ArrayList<Event>();
    			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
    				discard = false;
    				eventType = cursor.getInt(1);
    				// A null eventTypes keeps every row. An empty array keeps none.
    				if (eventTypes == null) discard = true;
    				else {
    					// The scan stops at the first matching type.
    					for (int i=0; (discard == false) && (i < eventTypes.length); i++) discard = eventTypes[i] == eventType;
    				}
    				// events of type 101 are never returned
    				discard &= (eventType != 101);
    				if (discard) {
    					// build the event class that matches the stored type
    					if (eventType == 11) events.add(new ServiceStartedEvent(cursor));
    					else if (eventType == 73) events.add(new WifiConnectedEvent(cursor));
    					else if (eventType == 92) events.add(new IncomingCallEvent(cursor));
    					else if ((eventType == 111) || (eventType == 112) || (eventType == 113)) events.add(new PackageUpdatedEvent(cursor));
    					else if (eventType == 1001) events.add(new UsageStatsEvent(cursor));
    					else events.add(new DatabaseEvent(cursor));
    				}
    			}
    			return(events);
    		} finally {
    			// The cursor is closed even when building an event throws.
    			cursor.close();
    		}    		
    	} else return(null);
	}

    /**
     * Opens a private driver and always closes it afterwards. Returns null when the database
     * cannot be opened, which looks the same to callers as a null cursor.
     */
    public static List<Event> get(Context context, long firstTime, long lastTime, int[] eventTypes) throws Exception {
    	ApplicationDatabaseDriver databaseDriver = new ApplicationDatabaseDriver(context);
    	if (databaseDriver.open(false)) {
    		try {
    			return(get(databaseDriver, firstTime, lastTime, eventTypes));
    		} finally {
    			databaseDriver.close();
    		}
    	} else return(null); 
    }
}
