/*
 * Walks the first-run setup tour under Robolectric. Pages change through swipes and dot taps. The
 * usage-access page is present only while access is not granted, and the start button opens the
 * main screen and records that the tour is done. setUsageAccess switches the app op for this
 * package, which changes the page count between 4 and 3. A second launch after the tour goes
 * straight to the main screen.
 */
package com.briravex.phoneusagemonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** Job 1: start and setup tour. */
@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {
	/**
	 * Writes the usage-stats app op for this process's uid and package; the not-granted case uses
	 * MODE_DEFAULT rather than an explicit denial.
	 */
	static void setUsageAccess(Context context, boolean granted) {
		AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
		appOps.setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.getPackageName(), granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_DEFAULT);
	}

	/**
	 * Sends down, move to the midpoint, then up, at y 300 and 10 ms apart. From 50 to 600 is a
	 * rightward swipe that goes back a page; from 600 to 50 goes forward.
	 */
	private static void swipe(SetupActivity activity, float fromX, float toX) {
		long now = SystemClock.uptimeMillis();
		android.view.View page = activity.findViewById(R.id.main_layout);
		page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, fromX, 300, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
		page.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, toX, 300, 0));
	}

	@Test
	public void tourWalksThePagesAndStartsTheMainScreenOnce() {
		assertNotNull("Main.onCreate ran from the manifest", Main.getInstance());
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// The channel exists before any activity is built, so it was created when the application
		// started.
		assertNotNull(notifications.getNotificationChannel(Main.BACKGROUND_SERVICE_NOTIFICATION_CHANNEL));
		setUsageAccess(RuntimeEnvironment.getApplication(), false);
		SetupActivity activity = Robolectric.buildActivity(SetupActivity.class).setup().get();
		ViewGroup dots = activity.findViewById(R.id.dots_layout);
		assertEquals("one dot per page, the usage-access page included", 4, dots.getChildCount());
		swipe(activity, 50, 600);
		assertEquals("no page before the first", 0, (int) ReflectionHelpers.getField(activity, "iPosition"));
		swipe(activity, 600, 50);
		assertEquals(1, (int) ReflectionHelpers.getField(activity, "iPosition"));
		// Page 1 has no allow button; the dot at index 2 jumps to the usage-access page, where the
		// button appears.
		assertNull(activity.findViewById(R.id.allow_access_usage_stats));
		((ViewGroup) activity.findViewById(R.id.dots_layout)).getChildAt(2).performClick();
		activity.findViewById(R.id.allow_access_usage_stats).performClick();
		assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		setUsageAccess(activity, true);
		// onResume is called by hand after access is granted, and that call is what moves the tour
		// on to its last page.
		activity.onResume();
		assertNotNull("moved on to the last page", activity.findViewById(R.id.start_app));
		activity.findViewById(R.id.start_app).performClick();
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(activity.isFinishing());
		assertTrue(ApplicationPreferences.getBoolean("tutorial-done", false));

		// With tutorial-done set, a new SetupActivity starts MainActivity and finishes without
		// showing the tour.
		SetupActivity again = Robolectric.buildActivity(SetupActivity.class).setup().get();
		assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
		assertTrue(again.isFinishing());
	}

	@Test
	public void usageAccessPageIsLeftOutWhenAccessIsGranted() {
		setUsageAccess(RuntimeEnvironment.getApplication(), true);
		SetupActivity activity = Robolectric.buildActivity(SetupActivity.class).setup().get();
		assertEquals(3, ((ViewGroup) activity.findViewById(R.id.dots_layout)).getChildCount());
	}
}
