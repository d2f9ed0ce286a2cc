package com.briravex.utilities;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionUtilities {
	public static boolean permissionGranted(Context context, String permission) {
		return (ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED);
	}

	/**
	 * True only when there is at least one result and every result is a grant.
	 */
	public static boolean permissionsGranted(String[] permissions, int[] grantResults) {
		if (grantResults.length == 0) return false;
		for (int result : grantResults) if (result != PackageManager.PERMISSION_GRANTED) return false;
		return true;
	}

	public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
		// The answer arrives in the activity's onRequestPermissionsResult with this requestCode.
		ActivityCompat.requestPermissions(activity, permissions, requestCode);
	}

	public static void requestPermission(Activity activity, String permission, int requestCode) {
		requestPermissions(activity, new String[]{ permission }, requestCode);
	}
}
