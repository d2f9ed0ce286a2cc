package com.briravex.phoneusagemonitor;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageStats;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.TelephonyManager;

import androidx.core.app.NotificationCompat;

import com.briravex.phoneusagemonitor.DatabaseWriteableEvents.DatabaseEvent;
import com.briravex.phoneusagemonitor.DatabaseWriteableEvents.Event;
import com.briravex.phoneusagemonitor.DatabaseWriteableEvents.IncomingCallEvent;
import com.briravex.phoneusagemonitor.DatabaseWriteableEvents.PackageUpdatedEvent;
import com.briravex.phoneusagemonitor.DatabaseWriteableEvents.ServiceStartedEvent;
import com.briravex.phoneusagemonitor.DatabaseWriteableEvents.UsageStatsEvent;
import com.briravex.phoneusagemonitor.DatabaseWriteableEvents.WifiConnectedEvent;
import com.briravex.utilities.AirplaneModeUtilities;
import com.briravex.utilities.DateTimeUtilities;
import com.briravex.utilities.EnhancedAlarmsReceiver;
import com.briravex.utilities.EnhancedBroadcastReceiver;
import com.briravex.utilities.EnhancedHandler;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.PackageManagerUtilities;
import com.briravex.utilities.PowerUtilities;
import com.briravex.utilities.ScreenUtilities;
import com.briravex.utilities.ServiceUtilities;
import com.briravex.utilities.StringUtilities;
import com.briravex.utilities.UsageStatsUtilities;
import com.briravex.utilities.WifiUtilities;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BackgroundService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener{
    private static final int BACKGROUND_SERVICE_NOTIFICATION_ID = 101;
    private static final long DELAY_BEFORE_START_SERVICE = 10*60*1000l;

    private static final String EXTRA_APP_UPDATED = "app-updated";
    private static final String EXTRA_START_TIME = "start-time";

    public static final String EXTRA_TIME = "time";

    public static final String ACTION_ON_EVENT_REGISTERED = BackgroundService.class.getName() + ".ON_EVENT_REGISTERED";

    private static EventsProcessorHandler iHandler = null;
    private EventsProcessorBroadcastReceiver iReceiver;
    private boolean iForegroundService = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // The handler is static and reused across service instances; only its owner is replaced on
        // each create.
        if (iHandler == null) iHandler = new EventsProcessorHandler();
        iHandler.setOwner(this);
        iReceiver = new EventsProcessorBroadcastReceiver(this);
        // This runs in onCreate, so a service launched with startForegroundService on API 26+
        // calls startForeground without waiting for a start command.
        setForegroundServiceStatus();
        ApplicationPreferences.getPreferences().registerOnSharedPreferenceChangeListener(this);
        LogUtilities.show(this, "Service started");
    }

    @Override
    public void onDestroy() {
        // The receiver is disabled before the handler owner is unset, so the stop event queued by
        // disable() is posted first.
        iReceiver.disable(this);
        ApplicationPreferences.getPreferences().unregisterOnSharedPreferenceChangeListener(this);
        iHandler.unsetOwner(this);
        super.onDestroy();
        LogUtilities.show(this, "Service destroyed");
    }

    @Override
    @SuppressWarnings("deprecation")
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        // Setup runs only while the receiver is disabled, so repeated start commands to a running
        // instance do not reset the tracked state or log a second service start.
        if (! iReceiver.isEnabled()) {
            // START_STICKY restarts can deliver a null intent, so a missing intent counts as not
            // updated and starts now.
            boolean appUpdated = ((intent != null) && intent.hasExtra(EXTRA_APP_UPDATED))?intent.getBooleanExtra(EXTRA_APP_UPDATED, false):false;
            // This must be read before first-execution-time is written just below; otherwise
            // firstExecution would always be false.
            boolean firstExecution = ! ApplicationPreferences.hasKey(ApplicationPreferences.APP_FIRST_EXECUTION_TIME_KEY);
            long startTime = ((intent != null) && intent.hasExtra(EXTRA_START_TIME))?intent.getLongExtra(EXTRA_START_TIME, System.currentTimeMillis()):System.currentTimeMillis();
            if (! ApplicationPreferences.hasKey(ApplicationPreferences.APP_FIRST_EXECUTION_TIME_KEY))
                ApplicationPreferences.putLong(ApplicationPreferences.APP_FIRST_EXECUTION_TIME_KEY, startTime);
            // startTime is the boot time when started from onBootCompleted, so the start event
            // lines up with the boot event stored there.
            iReceiver.enable(this, appUpdated, firstExecution, startTime);
        }
        // The system recreates the service after it is killed, then calls onStartCommand with a
        // null intent.
        return Service.START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private Notification getBackgroundServiceNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, Main.BACKGROUND_SERVICE_NOTIFICATION_CHANNEL);
        builder.setContentTitle(getString(R.string.app_name));
        builder.setContentText(getString(R.string.running_into_background_to_monitorize_your_actions));
        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.running_into_background_to_monitorize_your_actions)));
        builder.setSmallIcon(R.drawable.ic_stat_background_service);
        builder.setWhen(System.currentTimeMillis());
        builder.setShowWhen(true);
        builder.setContentIntent(PendingIntent.getActivity(this, BACKGROUND_SERVICE_NOTIFICATION_ID, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        // On API 26+ the priority is always PRIORITY_MIN whatever the preference says; below that,
        // the hide-icon preference decides.
        builder.setPriority((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ||
                ApplicationPreferences.getBoolean(ApplicationPreferences.PERMANENT_NOTIFICATION_HIDE_STATUSBAR_ICON_KEY, ApplicationPreferences.PERMANENT_NOTIFICATION_HIDE_STATUSBAR_ICON_DEFAULT)?
                NotificationCompat.PRIORITY_MIN:NotificationCompat.PRIORITY_DEFAULT);
        return builder.build();
    }

    private void setForegroundServiceStatus() {
        // On API 26+ the service is always foreground. Below that, the permanent-notification
        // preference decides.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ||
                ApplicationPreferences.getBoolean(ApplicationPreferences.PERMANENT_NOTIFICATION_KEY, ApplicationPreferences.PERMANENT_NOTIFICATION_DEFAULT)) {
            // The iForegroundService flag keeps a permanent-notification change from reposting the
            // notification or stopping an already stopped foreground state.
            if (! iForegroundService) {
                startForeground(BACKGROUND_SERVICE_NOTIFICATION_ID, getBackgroundServiceNotification());
                iForegroundService = true;
            }
        } else {
            if (iForegroundService) {
                // Passing true also removes the notification.
                stopForeground(true);
                iForegroundService = false;
            }
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (ApplicationPreferences.PERMANENT_NOTIFICATION_KEY.equals(key) ||
                ApplicationPreferences.PERMANENT_NOTIFICATION_HIDE_STATUSBAR_ICON_KEY.equals(key))
            setForegroundServiceStatus();
        // Posting the notification again gives it the priority the hide-icon preference now asks.
        if (ApplicationPreferences.PERMANENT_NOTIFICATION_HIDE_STATUSBAR_ICON_KEY.equals(key) && iForegroundService)
            startForeground(BACKGROUND_SERVICE_NOTIFICATION_ID, getBackgroundServiceNotification());
    }

    private static Intent getBasicIntent(Context context) {
        return (new Intent(context, BackgroundService.class));
    }

    /**
     * The service is started only after app-can-be-executed is set and only when not already
     * running. In that case onStartCommand never sees these extras.
     */
    private static synchronized void startService(Context context, boolean clearServiceStarted, long startTime) {
        if (ApplicationPreferences.getBoolean(ApplicationPreferences.APP_CAN_BE_EXECUTED_KEY, false) &&
                (! ServiceUtilities.isRunning(context, BackgroundService.class))) {
            Intent intent = getBasicIntent(context);
            intent.putExtra(EXTRA_APP_UPDATED, clearServiceStarted);
            intent.putExtra(EXTRA_START_TIME, startTime);
            // API 26+ requires startForegroundService for a background start, matched by the
            // startForeground call in onCreate.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                context.startService(intent);
            } else {
                context.startForegroundService(intent);
            }
        }
    }

    public static void startService(Context context) {
        startService(context, false, System.currentTimeMillis());
    }

    public static void startServiceDelayed(Context context) {
        // Within 600,000 ms (10 minutes) of a reboot, the start is deferred by that same 10
        // minutes through an alarm; otherwise it starts at once.
        if (BootCompletedReceiver.hasRebootRecently(DELAY_BEFORE_START_SERVICE))
            EnhancedAlarmsReceiver.schedule(context, BackgroundService.class.getName(), null, DELAY_BEFORE_START_SERVICE);
        else startService(context);
    }

    public static void onBootCompleted(Context context) {
        long now = System.currentTimeMillis();
        if (ApplicationPreferences.getBoolean(ApplicationPreferences.MONITORIZE_DEVICE_EVENTS_KEY, ApplicationPreferences.MONITORIZE_DEVICE_EVENTS_DEFAULT)) {
            Intent batteryIntent = PowerUtilities.getBatteryIntent(context);
            // Without a battery intent, the level is stored as -1 and the plug source as
            // Integer.MIN_VALUE, the same "no source" value used on power disconnect.
            DatabaseWriteableEvents.store(context, new DatabaseEvent(DatabaseWriteableEvents.DEVICE_BOOT_EVENT,
                    ScreenUtilities.isScreenOn(context),
                    (batteryIntent == null)?-1:PowerUtilities.getBatteryChargeLevel(batteryIntent),
                    (batteryIntent == null)?Integer.MIN_VALUE:PowerUtilities.getPluggedSource(batteryIntent),
                    now));
        }
        // The same now is passed on so the service start event carries the boot event's time.
        startService(context, false, now);
    }

    public static void onShutdownStarted(Context context) {
        if (ApplicationPreferences.getBoolean(ApplicationPreferences.MONITORIZE_DEVICE_EVENTS_KEY, ApplicationPreferences.MONITORIZE_DEVICE_EVENTS_DEFAULT)) {
            Intent batteryIntent = PowerUtilities.getBatteryIntent(context);
            DatabaseWriteableEvents.store(context, new DatabaseEvent(DatabaseWriteableEvents.DEVICE_SHUTDOWN_EVENT,
                    ScreenUtilities.isScreenOn(context),
                    (batteryIntent == null)?-1:PowerUtilities.getBatteryChargeLevel(batteryIntent),
                    (batteryIntent == null)?Integer.MIN_VALUE:PowerUtilities.getPluggedSource(batteryIntent)));
        }
        // The handler is static, so it may exist even when no service instance is running, and it
        // may still be null before the first create.
        if (iHandler != null) iHandler.disable();
    }

    public static void onPackageReplaced(Context context) {
        // true is delivered as EXTRA_APP_UPDATED, which makes enable() log this app's own update.
        startService(context, true, System.currentTimeMillis());
    }

    public static void reloadUsageStats(Context context) {
        if (iHandler != null) iHandler.onReloadUsageStatsNeeded();
    }

    private class EventsProcessorHandler extends EnhancedHandler {
        private static final int RELOAD_USAGE_STATS = 1;
        private static final int PROCESS_EVENT = 2;
        private static final String LAST_COMPUTED_USAGE_STATS_KEY = "last-compuled-usage-stats";
        private static final long MAX_INTERVAL_NEEDED_BEFORE_FORCE_USAGE_STATS_RELOAD_ON_HANDLE_MESSAGE = 30*60*1000l;

        EventsProcessorHandler() {
            super(true);
        }

        private void deleteOlderEvents(ApplicationDatabaseDriver driver) throws Exception {
            long now = System.currentTimeMillis();
            // The cutoff is now minus the configured timeout. For example, with a timeout of
            // 86,400,000 ms it is one day before now, before toMidnightTime is applied.
            long maxTimeStamp = now - ApplicationPreferences.getLong(ApplicationPreferences.AUTOMATICALLY_REMOVE_EVENTS_TIMEOUT_KEY, ApplicationPreferences.AUTOMATICALLY_REMOVE_EVENTS_TIMEOUT_DEFAULT);
            // Everything from timestamp 0 up to the rounded cutoff is deleted.
            driver.Events.delete(0l, DateTimeUtilities.toMidnightTime(maxTimeStamp));
        }

        private void queryUsageStats(ApplicationDatabaseDriver driver) {
            long now = System.currentTimeMillis();
            // Without a watermark, the query starts at first-execution-time passed through
            // toMidnightTime, or at now if that key is also absent.
            long lastProcessedTimeStamp = ApplicationPreferences.getLong(LAST_COMPUTED_USAGE_STATS_KEY,
                    DateTimeUtilities.toMidnightTime(ApplicationPreferences.getLong(ApplicationPreferences.APP_FIRST_EXECUTION_TIME_KEY, now)));
            List<UsageStats> usageStats = UsageStatsUtilities.get(getBaseContext(), lastProcessedTimeStamp, now);
            if ((usageStats != null) && (! usageStats.isEmpty())) {
                for (UsageStats stats : usageStats) {
                    try {
                        // Matching usage rows for this package are removed before re-adding, so a
                        // window queried more than once replaces its rows instead of duplicating
                        // them.
                        driver.Events.delete(DatabaseWriteableEvents.PACKAGE_USAGE_EVENT, stats.getFirstTimeStamp(), 0l, new String[]{ stats.getPackageName() });
                        (new UsageStatsEvent(stats)).add(driver);
                    } catch (Exception e) {
                        LogUtilities.show(this, e);
                    }
                }
                // The watermark advances only when stats came back, so a null or empty result is
                // retried from the same start. Per-package failures inside the loop still advance
                // it.
                ApplicationPreferences.putLong(LAST_COMPUTED_USAGE_STATS_KEY, now);
            }
        }

        private void onReloadUsageStatsNeeded(Context context) {
            try {
                ApplicationDatabaseDriver driver = new ApplicationDatabaseDriver(context);
                if (driver.open(true)) {
                    try {
                        queryUsageStats(driver);
                        deleteOlderEvents(driver);
                    } finally {
                        driver.close();
                        // Sent from finally, so listeners are notified even when the query or
                        // cleanup throws, as long as open() succeeded.
                        context.sendBroadcast(new Intent(ACTION_ON_EVENT_REGISTERED).putExtra(EXTRA_TIME, System.currentTimeMillis()));
                    }
                }
            } catch (Exception e) {
                LogUtilities.show(this, e);
            }
        }

        private void onEvent(Context context, Event event) {
            try {
                ApplicationDatabaseDriver driver = new ApplicationDatabaseDriver(context);
                if (driver.open(true)) {
                    try {
                        DatabaseWriteableEvents.store(driver, event);
                        deleteOlderEvents(driver);
                        // Usage stats are refreshed on an event only when the last refresh is more
                        // than 1,800,000 ms (30 minutes) old. The 0 default makes the first event
                        // after a cleared watermark always refresh.
                        if (ApplicationPreferences.getLong(LAST_COMPUTED_USAGE_STATS_KEY, 0l) +
                                MAX_INTERVAL_NEEDED_BEFORE_FORCE_USAGE_STATS_RELOAD_ON_HANDLE_MESSAGE < System.currentTimeMillis())
                            queryUsageStats(driver);
                    } finally {
                        driver.close();
                        // The broadcast carries the event's own beginTime, not the processing
                        // time. Being in finally, it is sent even when storing fails, but only if
                        // the database opened.
                        context.sendBroadcast(new Intent(ACTION_ON_EVENT_REGISTERED).putExtra(EXTRA_TIME, event.beginTime));
                    }
                }
            } catch (Exception e) {
                LogUtilities.show(this, e);
            }
        }

        @Override
        protected void onHandleMessage(Message message, Object callerToken) {
            // Any other message code is ignored.
            switch (message.what) {
                case RELOAD_USAGE_STATS:
                    onReloadUsageStatsNeeded(getApplicationContext());
                    break;
                case PROCESS_EVENT:
                    onEvent(getApplicationContext(), (Event) message.obj);
                    break;
            }
        }

        /**
         * Only a message is posted here; the database work runs later in onHandleMessage.
         */
        public synchronized void onReloadUsageStatsNeeded() {
            sendMessage(obtainMessage(RELOAD_USAGE_STATS));
        }

        public synchronized void onEvent(Event event) {
            sendMessage(obtainMessage(PROCESS_EVENT, event));
        }

    }

    private class EventsProcessorBroadcastReceiver extends EnhancedBroadcastReceiver implements SharedPreferences.OnSharedPreferenceChangeListener {
        private static final long TIME_TO_DISABLE_LAST_PACKAGE_UPDATED_COMPARISON = 3*1000l;

        /**
         * Every key read with get() must have been put by enable() first, because the Boolean is
         * unboxed; a missing key would throw.
         */
        Map<String, Boolean> iMonitorizedDeviceEvents = new HashMap<String, Boolean>();
        private boolean iScreenOn, iAirplaneModeActive, iPlugged;
        private int iPluggedSource;
        private int iBatteryChargeLevel;
        private boolean iWifiEnabled, iBypassWifiNetworkNameChangeIfPreviouslyConnectedButNoName;
        private String iWifiNetworkName;
        private String iLastPackageUpdated = null;
        private long iLastPackageUpdatedTime = 0;

        public EventsProcessorBroadcastReceiver(Context context) {
            super(context);
        }

        /**
         * Each event snapshots the current screen, battery level and plug source fields, so those
         * must be updated before calling this.
         */
        private void handleEvent(int type) {
            iHandler.onEvent(new DatabaseEvent(type, iScreenOn, iBatteryChargeLevel, iPluggedSource));
        }

        private void onScreenOn() {
            if (! iScreenOn) {
                iScreenOn = true;
                // Screen on and off share one code. The direction is carried by iScreenOn, which
                // is already updated, and repeated broadcasts without a change log nothing.
                if (iMonitorizedDeviceEvents.get(ApplicationPreferences.MONITORIZE_SCREEN_EVENTS_KEY)) handleEvent(DatabaseWriteableEvents.SCREEN_EVENT);
            }
        }

        private void onScreenOff() {
            if (iScreenOn) {
                iScreenOn = false;
                if (iMonitorizedDeviceEvents.get(ApplicationPreferences.MONITORIZE_SCREEN_EVENTS_KEY)) handleEvent(DatabaseWriteableEvents.SCREEN_EVENT);
            }
        }

        private void onUserPresent() {
            if (iMonitorizedDeviceEvents.get(ApplicationPreferences.MONITORIZE_USER_PRESENT_EVENTS_KEY)) handleEvent(DatabaseWriteableEvents.USER_PRESENT_EVENT);
        }

        private void onPowerConnected(Context context) {
            if (! iPlugged) {
                iPlugged = true;
                iPluggedSource = PowerUtilities.getPluggedSource(context);
                if (iMonitorizedDeviceEvents.get(ApplicationPreferences.MONITORIZE_PLUG_EVENTS_KEY)) handleEvent(DatabaseWriteableEvents.PLUG_EVENT);
            }
        }

        private void onPowerDisconnected() {
            if (iPlugged) {
                iPlugged = false;
                // Integer.MIN_VALUE marks "not plugged", the same value used when no battery
                // intent is available.
                iPluggedSource = Integer.MIN_VALUE;
                if (iMonitorizedDeviceEvents.get(ApplicationPreferences.MONITORIZE_PLUG_EVENTS_KEY)) handleEvent(DatabaseWriteableEvents.PLUG_EVENT);
            }
        }

        private void onBatteryLevelChanged(Intent intent) {
            // Battery broadcasts refresh plug state silently; only a change in charge level
            // produces an event.
            iPlugged = PowerUtilities.isPlugged(intent);
            iPluggedSource = PowerUtilities.getPluggedSource(intent);
            int batteryChargeLevel = PowerUtilities.getBatteryChargeLevel(intent);
            if (iBatteryChargeLevel != batteryChargeLevel) {
                iBatteryChargeLevel = batteryChargeLevel;
                if (iMonitorizedDeviceEvents.get(ApplicationPreferences.MONITORIZE_BATTERY_LEVEL_EVENTS_KEY)) handleEvent(DatabaseWriteableEvents.BATTERY_LEVEL_EVENT);
            }
        }

        private void onNetworkStateChanged(Context context, Intent intent) {
            String oldNetworkName = iWifiNetworkName;
            iWifiNetworkName = WifiUtilities.getWifiConnectedNetworkName(context, intent);
            if (iMonitorizedDeviceEvents.get(ApplicationPreferences.MONITORIZE_WIFI_EVENTS_KEY) && (! StringUtilities.equals(iWifiNetworkName, oldNetworkName))) {
                // A disconnect is always reported when wifi events are monitored and never clears
                // the bypass flag.
                if (iWifiNetworkName == null) {
                    // No longer connected to any network
                    handleEvent(DatabaseWriteableEvents.WIFI_DISCONNECTED_EVENT);
                } else if ((! iBypassWifiNetworkNameChangeIfPreviouslyConnectedButNoName) || (oldNetworkName == null) || (! oldNetworkName.isEmpty())) {
                    iBypassWifiNetworkNameChangeIfPreviouslyConnectedButNoName = false;
                    iHandler.onEvent(new WifiConnectedEvent(iWifiNetworkName, iScreenOn, iBatteryChargeLevel, iPluggedSource));
                }
            }
        }

        private void onWifiStateChanged(Intent intent) {
            // XOR is true only when the broadcast state differs from the tracked one, so repeated
            // broadcasts log nothing.
            if (iWifiEnabled ^ WifiUtilities.isWifiEnabled(intent)) {
                iWifiEnabled = ! iWifiEnabled;
                if (iMonitorizedDeviceEvents.get(ApplicationPreferences.MONITORIZE_WIFI_EVENTS_KEY)) handleEvent(iWifiEnabled?DatabaseWriteableEvents.WIFI_ENABLED_EVENT:DatabaseWriteableEvents.WIFI_DISABLED_EVENT);
            }
        }

        private void onAirplaneModeChanged(Intent intent) {
            if (iAirplaneModeActive ^ AirplaneModeUtilities.isAirplaneModeOn(intent)) {
                iAirplaneModeActive = ! iAirplaneModeActive;
                if (iMonitorizedDeviceEvents.get(ApplicationPreferences.MONITORIZE_AIRPLANE_MODE_EVENTS_KEY)) handleEvent(iAirplaneModeActive?DatabaseWriteableEvents.AIRPLANE_MODE_ON_EVENT:DatabaseWriteableEvents.AIRPLANE_MODE_OFF_EVENT);
            }
        }

        private void onPhoneStateChanged(Intent intent) {
            if (iMonitorizedDeviceEvents.get(ApplicationPreferences.MONITORIZE_PHONE_CALLS_EVENTS_KEY)) {
                String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                if (TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
                    iHandler.onEvent(new IncomingCallEvent(intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER), iScreenOn, iBatteryChargeLevel, iPluggedSource));
                } else if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {
                    handleEvent(DatabaseWriteableEvents.OUTGOING_CALL_MADE_EVENT);
                } else if (TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
                    handleEvent(DatabaseWriteableEvents.PHONE_IS_IDLE_EVENT);
                }
            }
        }

        private void onPackageUpdated(Context context, Intent intent) {
            if (iMonitorizedDeviceEvents.get(ApplicationPreferences.MONITORIZE_APPS_UPDATED_EVENTS_KEY)) {
                String packageName = PackageManagerUtilities.getPackageNameByUri(intent.getData());
                String installLocation = PackageManagerUtilities.getPackageInstalledLocation(context, packageName);
                // A null install location, as for a removed package, is treated as not under
                // /system/, so removals are still logged.
                if ((installLocation == null) || (! installLocation.startsWith("/system/"))) {
                    String action = intent.getAction();
                    // A fresh install is ADDED without EXTRA_REPLACING. An update delivers ADDED
                    // with EXTRA_REPLACING as well as REPLACED, so both go to the replaced branch and
                    // the second one is suppressed.
                    if (Intent.ACTION_PACKAGE_ADDED.equals(action) && (! intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)))
                        iHandler.onEvent(new PackageUpdatedEvent(getBaseContext(), DatabaseWriteableEvents.PACKAGE_ADDED_EVENT, packageName, iScreenOn, iBatteryChargeLevel, iPluggedSource));
                    else if ((Intent.ACTION_PACKAGE_ADDED.equals(action) || Intent.ACTION_PACKAGE_REPLACED.equals(action)) && (! StringUtilities.equals(iLastPackageUpdated, packageName) ||
                            (iLastPackageUpdatedTime + TIME_TO_DISABLE_LAST_PACKAGE_UPDATED_COMPARISON < SystemClock.elapsedRealtime()))) {
                        iHandler.onEvent(new PackageUpdatedEvent(getBaseContext(), DatabaseWriteableEvents.PACKAGE_REPLACED_EVENT, packageName, iScreenOn, iBatteryChargeLevel, iPluggedSource));
                        iLastPackageUpdated = packageName;
                        iLastPackageUpdatedTime = SystemClock.elapsedRealtime();
                    } else if (Intent.ACTION_PACKAGE_FULLY_REMOVED.equals(action))
                        iHandler.onEvent(new PackageUpdatedEvent(getBaseContext(), DatabaseWriteableEvents.PACKAGE_REMOVED_EVENT, packageName, iScreenOn, iBatteryChargeLevel, iPluggedSource));
                }
            }
        }

        private void onServiceStarted(boolean serviceRebooted, long startTime) {
            if (iMonitorizedDeviceEvents.get(ApplicationPreferences.MONITORIZE_BACKGROUND_SERVICE_EVENTS_KEY))
                iHandler.onEvent(new ServiceStartedEvent(serviceRebooted, iScreenOn, iBatteryChargeLevel, iPluggedSource, iAirplaneModeActive, iWifiEnabled, iWifiEnabled?iWifiNetworkName:null, startTime));
        }

        private void onServiceStopped(Context context) {
            // No stop event is logged when the receiver was never enabled.
            if (isEnabled() && iMonitorizedDeviceEvents.get(ApplicationPreferences.MONITORIZE_BACKGROUND_SERVICE_EVENTS_KEY)) handleEvent(DatabaseWriteableEvents.SERVICE_STOPPED_EVENT);
        }

        @Override
        public synchronized void onReceive(Context context, Intent intent) {
            try {
                String action = intent.getAction();
                LogUtilities.show(this, String.format("Received event '%s'", action));
                if (Intent.ACTION_SCREEN_ON.equals(action)) {
                    onScreenOn();
                } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                    onScreenOff();
                } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                    onUserPresent();
                } else if (Intent.ACTION_POWER_CONNECTED.equals(action)) {
                    onPowerConnected(context);
                } else if (Intent.ACTION_POWER_DISCONNECTED.equals(action)) {
                    onPowerDisconnected();
                } else if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                    onBatteryLevelChanged(intent);
                } else if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action)) {
                    onNetworkStateChanged(context, intent);
                } else if (WifiManager.WIFI_STATE_CHANGED_ACTION.equals(action)) {
                    onWifiStateChanged(intent);
                } else if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(action)) {
                    onAirplaneModeChanged(intent);
                } else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
                    onPhoneStateChanged(intent);
                } else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                    onPackageUpdated(context, intent);
                } else if (Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
                    onPackageUpdated(context, intent);
                } else if (Intent.ACTION_PACKAGE_FULLY_REMOVED.equals(action)) {
                    onPackageUpdated(context, intent);
                }
            } catch (Exception e) {
                LogUtilities.show(this, e);
            }
        }

        public void enable(Context context, boolean serviceReboot, boolean firstExecution, long startTime) {
            iMonitorizedDeviceEvents.put(ApplicationPreferences.MONITORIZE_BACKGROUND_SERVICE_EVENTS_KEY,
                    ApplicationPreferences.getBoolean(ApplicationPreferences.MONITORIZE_BACKGROUND_SERVICE_EVENTS_KEY, ApplicationPreferences.MONITORIZE_BACKGROUND_SERVICE_EVENTS_DEFAULT));
            iMonitorizedDeviceEvents.put(ApplicationPreferences.MONITORIZE_DEVICE_EVENTS_KEY,
                    ApplicationPreferences.getBoolean(ApplicationPreferences.MONITORIZE_DEVICE_EVENTS_KEY, ApplicationPreferences.MONITORIZE_DEVICE_EVENTS_DEFAULT));
            iMonitorizedDeviceEvents.put(ApplicationPreferences.MONITORIZE_SCREEN_EVENTS_KEY,
                    ApplicationPreferences.getBoolean(ApplicationPreferences.MONITORIZE_SCREEN_EVENTS_KEY, ApplicationPreferences.MONITORIZE_SCREEN_EVENTS_DEFAULT));
            iMonitorizedDeviceEvents.put(ApplicationPreferences.MONITORIZE_USER_PRESENT_EVENTS_KEY,
                    ApplicationPreferences.getBoolean(ApplicationPreferences.MONITORIZE_USER_PRESENT_EVENTS_KEY, ApplicationPreferences.MONITORIZE_USER_PRESENT_EVENTS_DEFAULT));
            iMonitorizedDeviceEvents.put(ApplicationPreferences.MONITORIZE_PLUG_EVENTS_KEY,
                    ApplicationPreferences.getBoolean(ApplicationPreferences.MONITORIZE_PLUG_EVENTS_KEY, ApplicationPreferences.MONITORIZE_PLUG_EVENTS_DEFAULT));
            iMonitorizedDeviceEvents.put(ApplicationPreferences.MONITORIZE_BATTERY_LEVEL_EVENTS_KEY,
                    ApplicationPreferences.getBoolean(ApplicationPreferences.MONITORIZE_BATTERY_LEVEL_EVENTS_KEY, ApplicationPreferences.MONITORIZE_BATTERY_LEVEL_EVENTS_DEFAULT));
            iMonitorizedDeviceEvents.put(ApplicationPreferences.MONITORIZE_WIFI_EVENTS_KEY,
                    ApplicationPreferences.getBoolean(ApplicationPreferences.MONITORIZE_WIFI_EVENTS_KEY, ApplicationPreferences.MONITORIZE_WIFI_EVENTS_DEFAULT));
            iMonitorizedDeviceEvents.put(ApplicationPreferences.MONITORIZE_AIRPLANE_MODE_EVENTS_KEY,
                    ApplicationPreferences.getBoolean(ApplicationPreferences.MONITORIZE_AIRPLANE_MODE_EVENTS_KEY, ApplicationPreferences.MONITORIZE_AIRPLANE_MODE_EVENTS_DEFAULT));
            iMonitorizedDeviceEvents.put(ApplicationPreferences.MONITORIZE_PHONE_CALLS_EVENTS_KEY,
                    ApplicationPreferences.getBoolean(ApplicationPreferences.MONITORIZE_PHONE_CALLS_EVENTS_KEY, ApplicationPreferences.MONITORIZE_PHONE_CALLS_EVENTS_DEFAULT));
            iMonitorizedDeviceEvents.put(ApplicationPreferences.MONITORIZE_APPS_UPDATED_EVENTS_KEY,
                    ApplicationPreferences.getBoolean(ApplicationPreferences.MONITORIZE_APPS_UPDATED_EVENTS_KEY, ApplicationPreferences.MONITORIZE_APPS_UPDATED_EVENTS_DEFAULT));
            ApplicationPreferences.getPreferences().registerOnSharedPreferenceChangeListener(this);
            // The device state is captured before the receivers are registered, so the first
            // broadcasts are compared against this snapshot.
            iScreenOn = ScreenUtilities.isScreenOn(getBaseContext());
            iPlugged = PowerUtilities.isPlugged(getBaseContext());
            iPluggedSource = PowerUtilities.getPluggedSource(getBaseContext());
            iBatteryChargeLevel = PowerUtilities.getBatteryChargeLevel(getBaseContext());
            iWifiEnabled = WifiUtilities.isWifiEnabled(getBaseContext());
            iWifiNetworkName = WifiUtilities.getWifiConnectedNetworkName(getBaseContext());
            // The bypass applies only when the name read at startup is exactly "", not when it is
            // null.
            iBypassWifiNetworkNameChangeIfPreviouslyConnectedButNoName = StringUtilities.equals(iWifiNetworkName, "");
            iAirplaneModeActive = AirplaneModeUtilities.isAirplaneModeOn(getBaseContext());
            // This app's own update is logged only after a previous run has set
            // first-execution-time.
            if (serviceReboot && (! firstExecution) && iMonitorizedDeviceEvents.get(ApplicationPreferences.MONITORIZE_APPS_UPDATED_EVENTS_KEY)) {
                iHandler.onEvent(new PackageUpdatedEvent(getBaseContext(), DatabaseWriteableEvents.PACKAGE_REPLACED_EVENT, getPackageName(), iScreenOn, iBatteryChargeLevel, iPluggedSource));
            }
            // A service start after an app update, or on the first run ever, is flagged as
            // rebooted.
            onServiceStarted(serviceReboot || firstExecution, startTime);

            super.enable(Intent.ACTION_SCREEN_ON, Intent.ACTION_SCREEN_OFF, Intent.ACTION_USER_PRESENT, Intent.ACTION_POWER_CONNECTED, Intent.ACTION_POWER_DISCONNECTED,
                    Intent.ACTION_BATTERY_CHANGED, WifiManager.NETWORK_STATE_CHANGED_ACTION, WifiManager.WIFI_STATE_CHANGED_ACTION, Intent.ACTION_AIRPLANE_MODE_CHANGED,
                    TelephonyManager.ACTION_PHONE_STATE_CHANGED,
                    getIntentFilter(new String[]{ Intent.ACTION_PACKAGE_ADDED, Intent.ACTION_PACKAGE_REPLACED, Intent.ACTION_PACKAGE_FULLY_REMOVED }, "package"));
        }

        public void disable(Context context) {
            // The stop event is queued while isEnabled() is still true; after super.disable() it
            // would be skipped.
            onServiceStopped(context);
            ApplicationPreferences.getPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.disable();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Each change refreshes only its own key, so every key that enable() filled stays
            // present.
            if (ApplicationPreferences.MONITORIZE_BACKGROUND_SERVICE_EVENTS_KEY.equals(key)) iMonitorizedDeviceEvents.put(ApplicationPreferences.MONITORIZE_BACKGROUND_SERVICE_EVENTS_KEY,
                    ApplicationPreferences.getBoolean(ApplicationPreferences.MONITORIZE_BACKGROUND_SERVICE_EVENTS_KEY, ApplicationPreferences.MONITORIZE_BACKGROUND_SERVICE_EVENTS_DEFAULT));
            else if (ApplicationPreferences.MONITORIZE_DEVICE_EVENTS_KEY.equals(key)) iMonitorizedDeviceEvents.put(ApplicationPreferences.MONITORIZE_DEVICE_EVENTS_KEY,
                    ApplicationPreferences.getBoolean(ApplicationPreferences.MONITORIZE_DEVICE_EVENTS_KEY, ApplicationPreferences.MONITORIZE_DEVICE_EVENTS_DEFAULT));
            else if (ApplicationPreferences.MONITORIZE_SCREEN_EVENTS_KEY.equals(key)) iMonitorizedDeviceEvents.put(ApplicationPreferences.MONITORIZE_SCREEN_EVENTS_KEY,
                    ApplicationPreferences.getBoolean(ApplicationPreferences.MONITORIZE_SCREEN_EVENTS_KEY, ApplicationPreferences.MONITORIZE_SCREEN_EVENTS_DEFAULT));
            else if (ApplicationPreferences.MONITORIZE_USER_PRESENT_EVENTS_KEY.equals(key)) iMonitorizedDeviceEvents.put(ApplicationPreferences.MONITORIZE_USER_PRESENT_EVENTS_KEY,
                    ApplicationPreferences.getBoolean(ApplicationPreferences.MONITORIZE_USER_PRESENT_EVENTS_KEY, ApplicationPreferences.MONITORIZE_USER_PRESENT_EVENTS_DEFAULT));
            else if (ApplicationPreferences.MONITORIZE_PLUG_EVENTS_KEY.equals(key)) iMonitorizedDeviceEvents.put(ApplicationPreferences.MONITORIZE_PLUG_EVENTS_KEY,
                    ApplicationPreferences.getBoolean(ApplicationPreferences.MONITORIZE_PLUG_EVENTS_KEY, ApplicationPreferences.MONITORIZE_PLUG_EVENTS_DEFAULT));
            else if (ApplicationPreferences.MONITORIZE_BATTERY_LEVEL_EVENTS_KEY.equals(key)) iMonitorizedDeviceEvents.put(ApplicationPreferences.MONITORIZE_BATTERY_LEVEL_EVENTS_KEY,
                    ApplicationPreferences.getBoolean(ApplicationPreferences.MONITORIZE_BATTERY_LEVEL_EVENTS_KEY, ApplicationPreferences.MONITORIZE_BATTERY_LEVEL_EVENTS_DEFAULT));
            else if (ApplicationPreferences.MONITORIZE_WIFI_EVENTS_KEY.equals(key)) iMonitorizedDeviceEvents.put(ApplicationPreferences.MONITORIZE_WIFI_EVENTS_KEY,
                    ApplicationPreferences.getBoolean(ApplicationPreferences.MONITORIZE_WIFI_EVENTS_KEY, ApplicationPreferences.MONITORIZE_WIFI_EVENTS_DEFAULT));
            else if (ApplicationPreferences.MONITORIZE_AIRPLANE_MODE_EVENTS_KEY.equals(key)) iMonitorizedDeviceEvents.put(ApplicationPreferences.MONITORIZE_AIRPLANE_MODE_EVENTS_KEY,
                    ApplicationPreferences.getBoolean(ApplicationPreferences.MONITORIZE_AIRPLANE_MODE_EVENTS_KEY, ApplicationPreferences.MONITORIZE_AIRPLANE_MODE_EVENTS_DEFAULT));
            else if (ApplicationPreferences.MONITORIZE_PHONE_CALLS_EVENTS_KEY.equals(key)) iMonitorizedDeviceEvents.put(ApplicationPreferences.MONITORIZE_PHONE_CALLS_EVENTS_KEY,
                    ApplicationPreferences.getBoolean(ApplicationPreferences.MONITORIZE_PHONE_CALLS_EVENTS_KEY, ApplicationPreferences.MONITORIZE_PHONE_CALLS_EVENTS_DEFAULT));
            else if (ApplicationPreferences.MONITORIZE_APPS_UPDATED_EVENTS_KEY.equals(key)) iMonitorizedDeviceEvents.put(ApplicationPreferences.MONITORIZE_APPS_UPDATED_EVENTS_KEY,
                    ApplicationPreferences.getBoolean(ApplicationPreferences.MONITORIZE_APPS_UPDATED_EVENTS_KEY, ApplicationPreferences.MONITORIZE_APPS_UPDATED_EVENTS_DEFAULT));
        }
    }

}
