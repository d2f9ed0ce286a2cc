/*
 * Robolectric tests of Utilities' time and percent formatting, run with the test application's
 * Context so that string resources resolve; each check compares an exact English string.
 */
package com.briravex.phoneusagemonitor;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The time amounts and percentages the main screen shows. */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
	private final Context iContext = RuntimeEnvironment.getApplication();

	private String words(long ms, boolean seconds) { return Utilities.getTimeString(iContext, ms, 0, 0, false, true, seconds); }

	private String amounts(long ms, boolean days) { return Utilities.getTimeString(iContext, ms, 0, 0, true, days, true); }

	@Test
	public void getTimeStringSplitsTheAmountIntoUnits() {
		assertEquals("1 hour and 5 minutes", words(3900000, true));
		// 3725000 ms splits into 1 hour (3600000), 2 minutes (120000) and 5 seconds (5000).
		assertEquals("2 days, 1 hour, 2 minutes and 5 seconds", words(2 * 86400000L + 3725000, true));
		assertEquals("1 hour", words(3600000, true));
		assertEquals("1 day", words(86400000, true));
		assertEquals("1 minute and 1 second", words(61000, true));
		assertEquals("1 minute", words(60000, true));
		// 400 ms is under a second, so the seconds round down to 0 rather than being left out.
		assertEquals("0 seconds", words(400, true));
		assertEquals("under a minute without seconds", "0 minutes", words(30000, false));
		assertEquals("days left out", "26 hours", Utilities.getTimeString(iContext, 26 * 3600000L, 0, 0, false, false, false));
		// 90001000 ms is 1 day, 1 hour and 1 second; the zero minutes are left out.
		assertEquals("1 d, 1 h and 1 s", amounts(90001000, true));
		assertEquals("25 h and 1 s", amounts(90001000, false));
		// A string resource id as the third argument wraps the time in that resource's text.
		assertEquals("Total foreground time: 2 minutes", Utilities.getTimeString(iContext, 120000, R.string.listed_app_usage_statistics_time, 0, false, true, true));
	}

	@Test
	public void getPercentUsesWholeNumbersWhenItCanAndStaysWithinZeroAndHundred() {
		assertEquals("42%", Utilities.getPercent(iContext, 42));
		assertEquals("42.5%", Utilities.getPercent(iContext, 42.5));
		// 150.5 and infinity are capped at 100, and -3 is raised to 0.
		assertEquals("100%", Utilities.getPercent(iContext, 150.5));
		assertEquals("0%", Utilities.getPercent(iContext, -3));
		assertEquals("100%", Utilities.getPercent(iContext, Double.POSITIVE_INFINITY));
	}
}
