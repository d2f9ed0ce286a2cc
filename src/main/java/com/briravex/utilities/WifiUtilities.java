/*
 * Reports the connected Wi-Fi network name and whether Wi-Fi is on, reading either live
 * WifiManager state or the extras of a broadcast Intent. Both name lookups pass the raw SSID
 * through standarizeConnectedNetworkName. That method maps placeholder values to an empty string
 * and strips surrounding quotes. Exceptions are logged and become null or false.
 */
package com.briravex.utilities;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WifiUtilities {
	public static String standarizeConnectedNetworkName(String ssid) {
		if (ssid == null) return null;
		String s = ssid.toLowerCase();
		// The match ignores case, so "<UNKNOWN SSID>" also yields "". An empty string then means
		// no usable name, while null means no input.
		for (String value : new String[]{ "0x", "<unknown_ssid>", "<unknown ssid>" }) if (s.equals(value)) return "";
		// For example, "\"HomeNet\"" becomes HomeNet. A value not wrapped in quotes on both ends
		// is returned unchanged, in its original case.
		return ((ssid.startsWith("\"") && ssid.endsWith("\""))?ssid.substring(1,ssid.length()-1): ssid);
	}
	
	public static String getWifiConnectedNetworkName(Context context) {
		try {
			WifiInfo info = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
			if (info != null) return standarizeConnectedNetworkName(info.getSSID());
		} catch (Exception e) { LogUtilities.show(WifiUtilities.class, e); }
		return null;
	}

	public static String getWifiConnectedNetworkName(Context context,Intent event) {
		try {
			NetworkInfo networkInfo = event.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			// Any state other than CONNECTED, or a missing extra, gives null.
			if ((networkInfo != null) && (networkInfo.getState() == NetworkInfo.State.CONNECTED)) {
				WifiInfo info = event.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
				// If the broadcast carries no Wi-Fi info, the current connection info is used
				// instead.
				if (info == null) info = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
				if (info != null) return standarizeConnectedNetworkName(info.getSSID());
			}
		} catch (Exception e) { LogUtilities.show(WifiUtilities.class, e); }
		return null;
	}

	public static boolean isWifiEnabled(Intent intent) {
		try {
			// A missing extra defaults to UNKNOWN, so it reads as false, as do the enabling and
			// disabling states.
			return (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE,WifiManager.WIFI_STATE_UNKNOWN) == WifiManager.WIFI_STATE_ENABLED);
		} catch (Exception e) { LogUtilities.show(WifiUtilities.class, e); }
		return false;
	}

	public static boolean isWifiEnabled(Context context) {
		try {
			return ((WifiManager)context.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled();
		} catch (Exception e) { LogUtilities.show(WifiUtilities.class, e); }
		return false;
	}
}
