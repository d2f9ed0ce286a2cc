package com.briravex.phoneusagemonitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.briravex.dialogs.HtmlViewerDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** Job 2: the cookies policy page, then the changelog once per app version, then the service and the tab. */
@RunWith(RobolectricTestRunner.class)
public class ConsentTest {
	private Application iApp;

	@Before
	public void setUp() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		iApp = RuntimeEnvironment.getApplication();
		// past the 10 minutes after boot in which the service start is deferred
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(11));
	}

	/** Builds the main screen and returns the consent page it opened, or null. */
	private ActivityController<HtmlActivity> consentPage(ActivityController<MainActivity> main) {
		Intent intent = shadowOf(main.get()).getNextStartedActivity();
		if (intent == null) return null;
		assertEquals(HtmlActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("file:///android_asset/cookies_policy/cookies_policy.html", intent.getStringExtra(HtmlActivity.EXTRA_URL));
		main.pause();
		return Robolectric.buildActivity(HtmlActivity.class, intent).setup();
	}

	private static long changelogsShown() {
		return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof HtmlViewerDialog).count();
	}

	@Test
	public void acceptingTheCookiesPolicyShowsTheChangelogOnceThenStartsTheServiceAndLoadsTheTab() {
		DatabaseWriteableEvents.store(iApp, new DatabaseWriteableEvents.DatabaseEvent(DatabaseWriteableEvents.SCREEN_EVENT, true, 70, Integer.MIN_VALUE));
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		ListView list = main.get().findViewById(R.id.contents).findViewById(R.id.list);
		assertEquals("nothing is loaded before consent", 0, list.getAdapter().getCount());
		assertFalse(ApplicationPreferences.getBoolean("app-can-be-executed", false));
		assertEquals(0, changelogsShown());

		ActivityController<HtmlActivity> page = consentPage(main);
		page.get().findViewById(R.id.accept_button).performClick();
		assertTrue(page.get().isFinishing());
		assertTrue(ApplicationPreferences.getBoolean("cookies-consent-obtained", false));

		main.resume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, changelogsShown());
		assertEquals(iApp.getString(R.string.app_version), ApplicationPreferences.getString("last-showed-changelog", null));
		assertEquals(BackgroundService.class.getName(), shadowOf(iApp).getNextStartedService().getComponent().getClassName());
		assertEquals("summary, header and the stored event", 3, list.getAdapter().getCount());
		assertNull("the consent page is not asked again", shadowOf(main.get()).getNextStartedActivity());

		// A later start of the same version shows no changelog; a new version shows it again.
		ReflectionHelpers.setField(Main.getInstance(), "iRunnableChecked", false);
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(1, changelogsShown());
		ReflectionHelpers.setField(Main.getInstance(), "iRunnableChecked", false);
		ApplicationPreferences.putString("last-showed-changelog", "0.9");
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(2, changelogsShown());
	}

	@Test
	public void exitOnTheCookiesPolicyTerminatesTheApp() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		ActivityController<HtmlActivity> page = consentPage(main);
		page.get().findViewById(R.id.cancel_button).performClick();
		assertTrue(page.get().isFinishing());
		assertFalse(ApplicationPreferences.getBoolean("cookies-consent-obtained", true));

		main.resume();
		assertTrue(main.get().isFinishing());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		assertFalse(ApplicationPreferences.getBoolean("app-can-be-executed", false));
		assertNull(shadowOf(iApp).getNextStartedService());
		assertEquals(0, changelogsShown());
	}
}
