package com.briravex.utilities;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateTimeUtilities {
	/**
	 * The format, when given, takes %1$s = the locale's short date and %2$s = the time text.
	 * Without one, both are joined with a space.
	 */
	public static String getStringDateTime(Context context, int formatResId, long time, boolean showSeconds) {
		String date = DateFormat.getDateFormat(context).format(new Date(time));
		String timeText = getStringTime(context, time, showSeconds);
		if (formatResId == 0) return date + " " + timeText;
		return context.getString(formatResId, date, timeText);
	}

	public static String getStringTime(Context context, long time, boolean showSeconds) {
		String pattern;
		if (DateFormat.is24HourFormat(context)) pattern = showSeconds ? "HH:mm:ss" : "HH:mm";
		else pattern = showSeconds ? "h:mm:ss a" : "h:mm a";
		return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
	}

	/**
	 * Local midnight at the start of the day holding time.
	 */
	public static long toMidnightTime(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		return calendar.getTimeInMillis();
	}

	/**
	 * Calendar days from the day of from to the day of to (negative when to is earlier). Rounding
	 * absorbs the 23 or 25 hour days around daylight saving changes.
	 */
	public static int getDays(long from, long to) {
		return (int) Math.round((toMidnightTime(to) - toMidnightTime(from)) / 86400000.0);
	}
}
