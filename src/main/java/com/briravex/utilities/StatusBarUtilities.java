package com.briravex.utilities;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

public class StatusBarUtilities {
	@SuppressWarnings("deprecation")
	public static void setColor(Activity activity, int color) {
		Window window = activity.getWindow();
		// The status bar colour is drawn only when the window draws the system bar backgrounds
		// and the status bar is not translucent.
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(color);
	}
}
