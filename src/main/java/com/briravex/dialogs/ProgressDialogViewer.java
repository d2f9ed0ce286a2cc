package com.briravex.dialogs;

import android.app.Activity;
import android.app.ProgressDialog;

import java.util.HashMap;
import java.util.Map;

/**
 * One non-cancelable, indeterminate progress dialog per activity. Showing it again while it is
 * up reuses the same dialog.
 */
public class ProgressDialogViewer {
	private static final Map<Activity, ProgressDialog> iDialogs = new HashMap<>();

	public static void show(Activity activity) {
		ProgressDialog dialog = iDialogs.get(activity);
		if (dialog == null) {
			dialog = new ProgressDialog(activity);
			dialog.setIndeterminate(true);
			dialog.setCancelable(false);
			iDialogs.put(activity, dialog);
		}
		if (!dialog.isShowing()) dialog.show();
	}

	public static void hide(Activity activity) {
		ProgressDialog dialog = iDialogs.remove(activity);
		// A finishing or destroyed activity has lost (or is losing) its window, so it is left alone.
		if ((dialog != null) && dialog.isShowing() && !activity.isFinishing() && !activity.isDestroyed()) dialog.dismiss();
	}
}
