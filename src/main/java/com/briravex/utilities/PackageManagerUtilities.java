/*
 * Looks up an installed package's icon, label and APK path through the package manager. Lookup
 * failures are logged and turned into null or a default value.
 */
package com.briravex.utilities;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;

public class PackageManagerUtilities {
	public static Drawable getApplicationIcon(Context context, String packageName) {
		try {
			return context.getPackageManager().getApplicationIcon(packageName);
		} catch (Exception e) {
			LogUtilities.show(PackageManagerUtilities.class, e);
		}
		return null;
	}

	/**
	 * Returns null when the package is not installed.
	 */
	public static ApplicationInfo getApplicationInfo(Context context, String packageName) {
		try {
			// Flags 0 asks for the basic application info only.
			return context.getPackageManager().getApplicationInfo(packageName, 0);
		} catch (Exception e) {
			LogUtilities.show(PackageManagerUtilities.class, e);
		}
		return null;
	}

	public static String getApplicationLabel(Context context, String packageName, String defaultValue) {
		ApplicationInfo info = getApplicationInfo(context, packageName);
		// A missing package gives defaultValue instead of a label.
		return (info != null) ? context.getPackageManager().getApplicationLabel(info).toString() : defaultValue;
	}

	public static String getPackageInstalledLocation(Context context, String packageName) {
		ApplicationInfo info = getApplicationInfo(context, packageName);
		// sourceDir is the path of the package's installed APK, or null when the package is not
		// found.
		return (info != null) ? info.sourceDir : null;
	}

	/**
	 * For a "package:com.example" uri this is "com.example".
	 */
	public static String getPackageNameByUri(Uri uri) {
		return (uri != null) ? uri.getSchemeSpecificPart() : null;
	}
}
