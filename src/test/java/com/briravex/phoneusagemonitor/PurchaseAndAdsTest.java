/*
 * Checks how ads and the paid state shape the main, settings and HTML screens under Robolectric.
 * Each test builds screens through the shared static helpers and then reads three things: whether
 * an ads container holds a single visible AdView, whether tapping Settings starts the settings
 * activity at once or only after idle(), and the stored interstitial counter. The unpaid tests
 * rely on billing reporting nothing paid. The last test sets the paid flag by reflection and
 * stamps a fresh license check before it starts the main screen, so that order of steps matters.
 */
package com.briravex.phoneusagemonitor;

import static com.briravex.phoneusagemonitor.PreferencesTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Job 12: billing stays unpaid here; unpaid users after consent get the banner and the interstitial. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseAndAdsTest {
	/**
	 * True only when the ads container is visible and holds exactly one child that is an AdView; a
	 * visible but empty container, or one holding another view, counts as no banner. idle() is
	 * called before the container is read.
	 */
	private static boolean showsBanner(Activity activity) {
		idle();
		ViewGroup container = activity.findViewById(R.id.ads_container);
		return container.getVisibility() == View.VISIBLE && container.getChildCount() == 1 && container.getChildAt(0) instanceof AdView;
	}

	/** Taps Settings in the drawer; returns the settings screen if it opened before the looper ran. */
	private static Intent tapSettings(MainActivity main) {
		main.findViewById(R.id.settings).performClick();
		// Null means the tap did not start settings directly, which here marks that an
		// interstitial came first and settings start only after idle().
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		return (started == null) ? null : started.intent;
	}

	/**
	 * Defaults to 0 when the preference was never written, so a fresh install reads as no
	 * interstitial shown.
	 */
	private static int interstitialsShown() {
		return ApplicationPreferences.getInteger("number-of-interstitial-ads-showed", 0);
	}

	@Test
	public void unpaidUsersGetBannersAndTheInterstitialBeforeSettings() {
		ActivityController<MainActivity> main = startMain();
		assertFalse(Main.getInstance().hasPayedFor());
		assertEquals("Buy it hidden without billing", View.GONE, main.get().findViewById(R.id.buy_pro_version).getVisibility());
		assertTrue(showsBanner(main.get()));
		assertTrue(ApplicationPreferences.getLong("last-banner-ads-show-time", 0) > 0);

		// The first opening shows the interstitial, so no settings intent exists yet and the
		// counter goes from 0 to 1.
		assertNull("the interstitial comes first", tapSettings(main.get()));
		assertEquals(1, interstitialsShown());
		idle();
		Intent settings = shadowOf(main.get()).getNextStartedActivityForResult().intent;
		assertEquals("settings open once it is dismissed", PreferencesActivity.class.getName(), settings.getComponent().getClassName());
		PreferencesActivity preferences = openSettings(settings);
		assertFalse("Buy it disabled without billing", fragment(preferences, PreferencesFragment.class).findPreference("buy-it").isEnabled());
		assertTrue(showsBanner(preferences));

		// The started intent is built into a real HtmlActivity to check that the licenses page
		// also carries the banner.
		HtmlActivity.show(main.get(), "file:///android_asset/licenses/licenses.html");
		assertTrue(showsBanner(Robolectric.buildActivity(HtmlActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get()));
	}

	@Test
	public void interstitialShowsBeforeEveryThirdOpeningOfSettings() {
		MainActivity main = startMain().get();
		// Expected counter after each opening: an interstitial comes when index % 3 == 0 (openings
		// 1, 4 and 7). For example, at index 3 the counter goes from 1 to 2 and settings stays
		// null until idle().
		int[] shownAfter = { 1, 1, 1, 2, 2, 2, 3 };
		for (int opening = 0; opening < shownAfter.length; opening++) {
			Intent settings = tapSettings(main);
			assertEquals("opening " + (opening + 1), shownAfter[opening], interstitialsShown());
			// Only openings without an interstitial start settings at once; for index 4, 4 % 3 ==
			// 1, so settings must already be non-null.
			assertEquals(opening % 3 != 0, settings != null);
			idle();
			if (settings == null) settings = shadowOf(main).getNextStartedActivityForResult().intent;
			assertEquals(PreferencesActivity.class.getName(), settings.getComponent().getClassName());
		}
	}

	@Test
	public void noAdsBeforeConsentNorForPaidUsers() {
		// Built directly rather than through startMain, so consent has not been given and no
		// banner may appear.
		MainActivity beforeConsent = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertFalse(showsBanner(beforeConsent));
		HtmlActivity policy = Robolectric.buildActivity(HtmlActivity.class, shadowOf(beforeConsent).getNextStartedActivity()).setup().get();
		assertFalse("consent page without a banner", showsBanner(policy));

		// The paid flag and the fresh verification time are set before startMain, so the main
		// screen is created already paid.
		ReflectionHelpers.setField(ReflectionHelpers.getField(Main.getInstance(), "iInAppPurchaseObserver"), "iHasPayedFor", true);
		ApplicationPreferences.putTimestamp("last-license-verification-time", System.currentTimeMillis());
		MainActivity main = startMain().get();
		assertFalse(showsBanner(main));
		// Three taps include the opening that would show an interstitial to an unpaid user; each
		// one must start settings at once.
		for (int opening = 0; opening < 3; opening++) assertTrue("settings at once, no interstitial", tapSettings(main) != null);
		assertEquals(0, interstitialsShown());
		PreferencesActivity preferences = openSettings(null);
		assertFalse(showsBanner(preferences));
		PreferenceFragment settings = fragment(preferences, PreferencesFragment.class);
		assertEquals("pro mark", "1.0 " + preferences.getString(R.string.pro), settings.findPreference("app-version").getSummary());
		// Seven taps start registration for unpaid users; here no permission may be requested and
		// no registration dialog shown.
		for (int tap = 0; tap < 7; tap++) settings.findPreference("app-version").performClick(settings.getPreferenceScreen());
		assertNull("no registration for paid users", shadowOf(preferences).getLastRequestedPermission());
		assertFalse(ShadowDialog.getLatestDialog() instanceof RegistrationDialog);
	}
}
