/*
 * Application class that sets up promo-code registration, preferences, the database, the purchase
 * observer, logging and the notification channel when the process starts. It answers licence
 * questions by combining PromoCodeVerifier, which checks an RSA-encrypted key stored in
 * preferences, with InAppPurchaseObserver. checkRunnable gates each activity: it shows the cookie
 * consent dialog and, on a new version, the changelog, and finishes activities after termination.
 * getInstance exposes the instance stored in onCreate.
 */
package com.briravex.phoneusagemonitor;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;

import com.briravex.dialogs.HtmlViewerDialog;
import com.briravex.dialogs.ShowMessageDialog;
import com.briravex.utilities.AdsUtilities;
import com.briravex.utilities.EnhancedDatabase;
import com.briravex.utilities.LogUtilities;
import com.briravex.utilities.PermissionUtilities;
import com.briravex.utilities.RSA;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Main extends Application {
	private static final String TAG = "PhoneUsageMonitor";

	public static final String BACKGROUND_SERVICE_NOTIFICATION_CHANNEL = "background-service";
	/**
	 * Base64 X.509 public key that InAppPurchaseObserver uses to verify purchase signatures.
	 */
	public static final String BASE64_PUBLIC_KEY = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAn8V9OvNgVNIqN+dLsDkSuf73YPhFTIj43Kp3YgJOSf/8HFoJbI0nHK2rCoRcUMff73nPJV2NziPoeNl3UOZBhuKOhaT4cJ8Ar7smApeR9G5D7oFAZqm5oWulBh2JaX2qvlKG6hrcHIjicDMZTAQmMJ2om1QNFcFVMuRvXfcJc1UKYQYl4/7BvEmOkZdsRFo1CDSV3MKp+u+69HnLwLbiU+fOqOw8bVZGnznwatRejVwP44bRcHVj/Bvx1ZC8lfLAt6j6qemTKrMlnDWOhOmmlcwe/cHTPeqSv9RcmvETk+/6VPTScUFGS+oi4KuzbtD5qHQXbXpvK6d6YihRIda2PwIDAQAB";

	/**
	 * Preference holding the app version whose changelog was last shown.
	 */
	private static final String LAST_SHOWED_CHANGELOG_KEY = "last-showed-changelog";
	private static Main iInstance = null;
	private static String iCurrentProcessName = null;
	
	private PromoCodeVerifier iPromoCodeVerifier;
	private InAppPurchaseObserver iInAppPurchaseObserver;
	/**
	 * iRunnableChecked turns true once checkRunnable has passed consent and changelog; after
	 * iTerminated is set, every checkRunnable call finishes its activity.
	 */
	private boolean iRunnableChecked = false, iPermissionsRequested = false, iTerminated = false;
	
    @Override
    public void onCreate() {
    	super.onCreate();
    	iInstance = this;
		LogUtilities.setTag(TAG);
		iPromoCodeVerifier = new PromoCodeVerifier();
		iPromoCodeVerifier.loadAccountsData();
		// Preferences are initialized before the observer is built, because its billing callbacks
		// read and write the verification timestamp there.
		ApplicationPreferences.initialize(this);
		EnhancedDatabase.initialize(this);
		iInAppPurchaseObserver = new InAppPurchaseObserver(this);
		LogUtilities.show(this, String.format("Application started (app version is %s, sdk version is %d)", getString(R.string.app_version), Build.VERSION.SDK_INT));
		initializeLog();
		createNotificationsChannels();
		PreferencesActivity.setMonitorizedDeviceEventsAccordingToReceivedPermissions(this);
    }
    
    public void initializeLog() {
    	// Logcat is on when the debug preference is set or the version name ends in "-debug".
    	boolean enableLogcat = ApplicationPreferences.getBoolean(ApplicationPreferences.DEBUG_MODE_KEY, false) | isDebugRelease(this);
    	// Without storage write permission logcat stays off in every case.
    	if (PermissionUtilities.permissionGranted(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == false) enableLogcat = false;
    	LogUtilities.initialize(this, enableLogcat ? 99 : 1, enableLogcat);
    }

    private void createNotificationsChannels() {
        // Notification channels exist only from API 26; earlier versions skip this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // Low importance, with sound, vibration and lights off, for the background service
            // notification.
            NotificationChannel channel = new NotificationChannel(BACKGROUND_SERVICE_NOTIFICATION_CHANNEL, getString(R.string.background_service_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(getString(R.string.background_service_notification_channel));
            channel.setSound(null, null);
            channel.setVibrationPattern(null);
            channel.enableVibration(false);
            channel.enableLights(false);
            notificationManager.createNotificationChannel(channel);
        }
    }

    public void showPremiumFeatureDialog(final Activity activity, String message, DialogInterface.OnDismissListener listener) {
    	ShowMessageDialog dialog = new ShowMessageDialog(activity, message);
		dialog.setTitle(R.string.information);
		// The positive button starts the purchase flow for the same activity through the observer.
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.buy_it), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				buyProVersion(activity);
			}
		});
		if (listener != null) dialog.setOnDismissListener(listener);
		dialog.show();
    }
    
    public void showPremiumFeatureDialog(final Activity activity, String message) {
    	showPremiumFeatureDialog(activity, message, null);
    }
    
    public void showPremiumFeatureDialog(final Activity activity, DialogInterface.OnDismissListener listener) {
    	showPremiumFeatureDialog(activity, getString(R.string.is_a_pro_feature), listener);
    }
    
    public void showPremiumFeatureDialog(final Activity activity) {
    	showPremiumFeatureDialog(activity, (DialogInterface.OnDismissListener) null);
    }
    
    private void showChangelog(Activity activity) {
    	// The version is stored before showing, so this changelog is not offered again for it.
    	ApplicationPreferences.putString(LAST_SHOWED_CHANGELOG_KEY, getString(R.string.app_version));
	    // Resolves a localized file when one exists, such as "changelog/changelog-es.html".
	    HtmlViewerDialog helpDialog = new HtmlViewerDialog(activity, "file:///android_asset/" + getInstance().getLocalizedAsset("changelog", "html"));
	    helpDialog.setTitle(R.string.changelog);
	    helpDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.accept_button), (DialogInterface.OnClickListener) null);
    	helpDialog.show();
    }
    
    public boolean checkRunnable(Activity activity) {
    	// After termination the activity is finished, the process is killed and false is returned.
    	if (iTerminated) {
    		activity.finish();
			terminate(true);
			return false;
    	} else if (! iRunnableChecked) {
    		// While the consent dialog is shown, false is returned and the check repeats on the
    		// next call.
    		if (AdsUtilities.showCookiesConsentDialogIfNeeded(activity)) return false;
    		String lastShowedChangelog = ApplicationPreferences.getString(LAST_SHOWED_CHANGELOG_KEY, null);
    		// Shown when the stored version differs, e.g. stored "1.0" and current "1.1", or when
    		// none is stored.
    		if ((lastShowedChangelog == null) || (! lastShowedChangelog.equals(getString(R.string.app_version)))) showChangelog(activity);
	        iRunnableChecked = true;
        }
	    // After the first pass every later call returns true without checking again.
	    return iRunnableChecked;
    }
    
    public boolean isRunnableChecked() {
    	return iRunnableChecked;
    }
    
    private void terminate(boolean killProcess) {
    	try {
    		if (killProcess) {
	    		try {
	    			android.os.Process.killProcess(android.os.Process.myPid());
	    		} catch (Exception exception) {
	    			LogUtilities.show(this, exception);
	    		}
    		}
    	} finally {
    		// Set in finally, so termination is recorded whatever the kill attempt does.
    		iTerminated = true;
    	}
    }

    /**
     * Only marks the app terminated; the next checkRunnable call finishes its activity and kills
     * the process.
     */
    public void terminate() {
		terminate(false);
	}
    
    public boolean terminated() {
    	return iTerminated;
    }
    
    // Ad and in app purchase registration and management 
    
    public boolean hasPayedFor() {
    	// Full promo registration short-circuits the observer; otherwise the observer's cached
    	// state is used, which may start a re-query.
    	return iPromoCodeVerifier.isFullRegistered() || iInAppPurchaseObserver.hasPayedFor();
    }

    public boolean isShowingAds() {
    	return ! hasPayedFor();
    }

    /**
     * Small registration unlocks pro features but does not count as paid, so ads stay on.
     */
    public boolean canUseProFeatures() {
    	if (hasPayedFor()) return true;
    	if (iPromoCodeVerifier.isSmallRegistered()) return true;
    	return false;
    }

    public void clearRegistrationData() {
    	iPromoCodeVerifier.clear();
    }
    
    public String[] getRegistrationAvailableAccounts() {
    	return iPromoCodeVerifier.getAccounts();
    }

    public boolean isRegistrationKeyValid() {
    	// Clearing reloads accounts and drops cached results, so a key saved just before is
    	// decrypted and checked again.
    	iPromoCodeVerifier.clear();
    	if (iPromoCodeVerifier.isFullRegistered()) return true;
    	if (iPromoCodeVerifier.isSmallRegistered()) return true;
    	return false;
    }
    
    public boolean canBuyProVersion() {
    	return iInAppPurchaseObserver.isBillingSupported();
    }
    
    public void buyProVersion(Activity activity) {
    	iInAppPurchaseObserver.buyProVersion(activity);
    }
    
    public String getLocalizedAsset(String baseName, String extension) {
		try {
			String localizedFileName = String.format("%s-%s.%s", baseName, getString(R.string.app_language), extension);
			// Example: baseName "changelog", language "es", extension "html" returns
			// "changelog/changelog-es.html" if that file is listed; otherwise, or on error,
			// "changelog/changelog.html".
			if (Arrays.asList(getAssets().list(baseName)).contains(localizedFileName)) return String.format("%s/%s", baseName, localizedFileName);
		} catch (Exception exception) {
			LogUtilities.show(this, exception);
		}
		return String.format("%s/%s.%s", baseName, baseName, extension);
	}
    
    public static void onNotNotifiedAlarm(Context context, String id, long millis) {
    	LogUtilities.show(Main.class, String.format("Received event '%s'", id));
		// Only the id equal to the BackgroundService class name starts the service; other ids are
		// just logged.
		if (BackgroundService.class.getName().equals(id)) BackgroundService.startService(context);
    }

	public static boolean isDebugRelease(Context context) {
		// Debug builds are recognised only by the "-debug" suffix of the version name.
		return context.getString(R.string.app_version).endsWith("-debug");
	}
	
    public static Main getInstance() {
    	return iInstance;
    }

	/**
	 * Checks the registration key stored as "pro-key", which is RSA-decrypted to
	 * "package,account,expiry". Full registration needs the account saved as "pro-account" to be
	 * one of the device's Google accounts and named in the key. Small registration accepts a key
	 * naming account "*". Both results are cached until clear().
	 */
	private class PromoCodeVerifier {
		private static final String ACCEPT_ALL_ACCOUNTS_MODIFIER = "*";
		private static final String ACCEPT_ALL_PACKAGES_MODIFIER = "*";
		public static final String ACCOUNT_TYPE_GOOGLE = "com.google";
		
		private final List<String> iAccounts = new ArrayList<String>();
		private boolean iFullRegistered, iSmallRegistered;
		private boolean iFullRegistrationVerified = false, iSmallRegistrationVerified = false;

		private void loadAccountsData() {
			Account[] accounts;
			try {
				// If the account lookup throws, the previous list stays as it was.
				accounts = AccountManager.get(getBaseContext()).getAccounts();
				iAccounts.clear();
				for (Account account : accounts) if (account.type.equals(ACCOUNT_TYPE_GOOGLE)) iAccounts.add(account.name);
			} catch (Exception exception) {
				LogUtilities.show(this, exception);
			}
		}
		
		private void loadAccountsDataIfNotReadBefore() {
			// An empty list is re-read on each call, since emptiness is the only sign that nothing
			// has been loaded.
			if (iAccounts.isEmpty()) loadAccountsData();
		}
		
		private String decodeKey(String registrationKey) {
			String result = null;
			// A null key or any decryption failure gives null; whitespace is trimmed before
			// decrypting.
			if (registrationKey != null) try {
				result = RSA.rsaDecrypt(RSA.readPrivateKeyFromFile(getResources().openRawResource(R.raw.promo_codes_key)), registrationKey.trim());
			} catch (Exception exception) {
				LogUtilities.show(this, exception);
    		}
		    return result;
		}
		
		/**
		 * Returns the first given account named in the key's account field. The package field must
		 * be this package or "*", and the expiry must be 0 (no expiry) or a future millisecond
		 * time. For example, with package "p", the key "p,*,0" matches accounts {"*"} for good.
		 */
		protected String isRegistered(String[] accounts) {
			String registrationKey = ApplicationPreferences.getString("pro-key", null);
			if (registrationKey != null) {
				registrationKey = decodeKey(registrationKey);
				if (registrationKey != null) {
					String[] data = registrationKey.split(",");
					// Decoded text without exactly three comma-separated fields is rejected.
					if (data.length == 3) {
						if ((data[0].equals(getPackageName()) || data[0].equals(ACCEPT_ALL_PACKAGES_MODIFIER))) {
							for (String account : accounts) {
								if (data[1].equals(account)) {
									long expiry_time = Long.parseLong(data[2]);
									if ((expiry_time == 0) || (expiry_time > System.currentTimeMillis())) return account;
								}
							}
						}
					}
				}
			}
			return null;
		}
		
		public boolean isFullRegistered() {
			if (! iFullRegistrationVerified) {
		    	iFullRegistrationVerified = true;
				iFullRegistered = false;
				String key = ApplicationPreferences.getString("pro-account", "");
				// Both checks must pass: the saved account is on the device and the key names it.
				if ((key != null) && iAccounts.contains(key)) iFullRegistered = (isRegistered(new String[] { key }) != null);
			}
	    	return iFullRegistered;
		}
		
		public boolean isSmallRegistered() {
			if (! iSmallRegistrationVerified) {
		    	iSmallRegistrationVerified = true;
				iSmallRegistered = false;
				String code = ApplicationPreferences.getString("pro-key", null);
				// A stored key equal to this fixed phrase counts as small registration without
				// decryption.
				if ("I love Sample Studio Apps!".equals(code)) iSmallRegistered = true;
				// Otherwise the key must name the wildcard account "*".
				if (! iSmallRegistered) iSmallRegistered = (isRegistered(new String[] { ACCEPT_ALL_ACCOUNTS_MODIFIER }) != null);
			}
	    	return iSmallRegistered;
		}
		
		public void clear() {
			// Reloads accounts and clears both cached flags, so the next checks decrypt the stored
			// key again.
			loadAccountsData();
			iFullRegistrationVerified = false;
			iSmallRegistrationVerified = false;
		}
		
		public String[] getAccounts() {
			// Returns a new array of the account names.
			return (String[]) iAccounts.toArray(new String[iAccounts.size()]);
		}

	}

}
