/*
 * Turns millisecond durations and percentages into localized strings built from string and plural
 * resources. The first getTimeString splits a duration into units and joins the parts with
 * localized separators. The other two overloads build three format arguments: the duration, the
 * wall-clock date-time of a start point, and the share of the time since then that the amount
 * covers. Callers' extra arguments follow those three.
 */
package com.briravex.phoneusagemonitor;

import android.content.Context;
import android.content.res.Resources;
import android.text.format.DateUtils;

import com.briravex.utilities.DateTimeUtilities;
import com.briravex.utilities.StringUtilities;
import com.briravex.utilities.TimeUtilities;

import java.util.ArrayList;
import java.util.List;

public class Utilities {
	/**
	 * Splits time_ms into days, hours, minutes and seconds, then joins them with the localized
	 * separators. Example: 3725000 ms with seconds shown gives 1 hour, then 125000 leaves 2 minutes,
	 * then 5000 leaves 5 seconds.
	 */
	public static String getTimeString(Context context, long time_ms, int formatResId, int umResId, boolean show_amounts, boolean show_days, boolean show_seconds, Object... args) {
		List<String> parts = new ArrayList<String>();
		Resources resources = context.getResources();
		if (show_amounts) {
			// Days are split out only when show_days is set; otherwise hours can exceed 24, so 30
			// hours stays "30 hours".
			if ((show_days) && (time_ms >= DateUtils.DAY_IN_MILLIS)) {
				parts.add(resources.getString(R.string.days, time_ms/DateUtils.DAY_IN_MILLIS));
				time_ms = time_ms % DateUtils.DAY_IN_MILLIS;
			}
			if (time_ms >= DateUtils.HOUR_IN_MILLIS) {
				parts.add(resources.getString(R.string.hours, time_ms/DateUtils.HOUR_IN_MILLIS));
				time_ms = time_ms % DateUtils.HOUR_IN_MILLIS;
			}
			// With seconds hidden, minutes are forced when nothing was added yet, so 40000 ms
			// gives "0 minutes" instead of an empty string.
			if ((time_ms >= DateUtils.MINUTE_IN_MILLIS) || ((! show_seconds) && (parts.isEmpty()))) {
				parts.add(resources.getString(R.string.minutes, time_ms/DateUtils.MINUTE_IN_MILLIS));
				time_ms = time_ms % DateUtils.MINUTE_IN_MILLIS;
			}
			// Likewise, with seconds shown, a duration under a second yields a zero-seconds part,
			// so the list is never empty.
			if ((show_seconds) && ((time_ms >= DateUtils.SECOND_IN_MILLIS) || (parts.isEmpty())))
				parts.add(resources.getString(R.string.seconds, time_ms/DateUtils.SECOND_IN_MILLIS));
		} else {
			// Plural branch: each count is passed twice, once to pick the plural form and once as
			// the format argument. The cast to int is applied per unit, after the larger units
			// have been removed.
			int time = 0;
			if ((show_days) && (time_ms >= DateUtils.DAY_IN_MILLIS)) {
				time = (int) (time_ms / DateUtils.DAY_IN_MILLIS);
				parts.add(resources.getQuantityString(R.plurals.days_value, time, time));
				time_ms = time_ms % DateUtils.DAY_IN_MILLIS;
			}
			if (time_ms >= DateUtils.HOUR_IN_MILLIS) {
				time = (int) (time_ms / DateUtils.HOUR_IN_MILLIS);
				parts.add(resources.getQuantityString(R.plurals.hours_value, time, time));
				time_ms = time_ms % DateUtils.HOUR_IN_MILLIS;
			}
			if ((time_ms >= DateUtils.MINUTE_IN_MILLIS) || ((! show_seconds) && (parts.isEmpty()))) {
				time = (int) (time_ms / DateUtils.MINUTE_IN_MILLIS);
				parts.add(resources.getQuantityString(R.plurals.minutes_value, time, time));
				time_ms = time_ms % DateUtils.MINUTE_IN_MILLIS;
			}
			if ((show_seconds) && ((time_ms >= DateUtils.SECOND_IN_MILLIS) || (parts.isEmpty()))) {
				time = (int) (time_ms / DateUtils.SECOND_IN_MILLIS);
				parts.add(resources.getQuantityString(R.plurals.seconds_value, time, time));
			}
		}
		String result = StringUtilities.join(parts,
			resources.getString(R.string.strings_middle_separator),
			resources.getString(R.string.strings_and_separator));
		// A non-zero umResId wraps the joined duration in another format string before the outer
		// format is applied.
		if (umResId != 0) result = context.getString(umResId, result);
		if (formatResId == 0) return result;
		if (args == null) return context.getString(formatResId, result);
		// The time string goes first, followed by the caller's arguments
		Object[] actualArgs = new Object[args.length + 1];
		actualArgs[0] = result;
		for (int i=0, n = args.length; i<n; i++) actualArgs[1+i] = args[i];
		return context.getString(formatResId, actualArgs);
	}
	
	public static String getPercent(Context context, double percent) {
		// Whole numbers and out-of-range values use the integer format, clamped to 0–100. For
		// example, 150.0 gives 100 and -3 gives 0, while 42.5 uses the float format.
		if (((long) percent == percent) || (percent <= 0) || (percent >= 100))
			return context.getString(R.string.percent_integer, Integer.valueOf(Math.min(100, Math.max(0, (int) percent))));
		else return context.getString(R.string.percent_float, Double.valueOf(percent));
	}
	
	public static String getTimeString(Context context, int formatResId, int umResId, long toElapsedTime, long toTimeAmount, long fromTimeAmount, boolean includeSeconds, Object... args) {
		// Returns null when the start point is negative or the amount is under one second, so
		// callers must handle a null result.
		if (toElapsedTime < 0) return null;
		if (toTimeAmount < DateUtils.SECOND_IN_MILLIS) return null;
		Object[] actualArgs = new Object[3 + (args == null ? 0 : args.length)];
		// The duration uses the plural style with days enabled and no outer format.
		actualArgs[0] = Utilities.getTimeString(context, toTimeAmount, 0, umResId, false, true, includeSeconds);
		actualArgs[1] = DateTimeUtilities.getStringDateTime(context, R.string.date_time, TimeUtilities.getCurrentTimeFromElapsedTime(toElapsedTime), false);
		// The percentage divides fromTimeAmount by the time elapsed since toElapsedTime. For
		// example, 30 minutes over 2 hours gives 25. A zero gap divides to infinity, which
		// getPercent clamps to 100.
		actualArgs[2] = Utilities.getPercent(context, ((fromTimeAmount * 100.0) / (TimeUtilities.getElapsedTime() - toElapsedTime)));
		if (args != null) for (int i=0, n = args.length; i<n; i++) actualArgs[3+i] = args[i];
		return context.getString(formatResId, actualArgs);
	}
	
	public static String getTimeString(Context context, int formatResId, int umResid, long toElapsedTime, long toTimeAmount, boolean includeSeconds, Object... args) {
		// The same amount serves as both the shown duration and the percentage numerator.
		return getTimeString(context, formatResId, umResid, toElapsedTime, toTimeAmount, toTimeAmount, includeSeconds, args);
	}
}
