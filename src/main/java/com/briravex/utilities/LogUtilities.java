/*
 * Writes debug messages and exceptions to logcat under one tag, and can append each entry with a
 * timestamp to a log file. Debug messages depend on the level, while exceptions are always
 * written.
 */
package com.briravex.utilities;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogUtilities {
	/**
	 * Also names the log file, so setTag must run before initialize for the file to use the new
	 * tag.
	 */
	private static String iTag = "LogUtilities";
	/**
	 * Messages are shown only above level 1; exceptions are always shown.
	 */
	private static int iLevel = 1;
	private static File iLogFile = null;

	public static void setTag(String tag) {
		iTag = tag;
	}

	public static synchronized void initialize(Context context, int level, boolean logToFile) {
		iLevel = level;
		// The file path is fixed here. A later setTag changes the logcat tag but not the file.
		iLogFile = logToFile ? new File(getLogFilename(context)) : null;
	}

	public static boolean isLoggingToFile() {
		return (iLogFile != null);
	}

	public static String getLogFilename(Context context) {
		File directory = context.getExternalFilesDir(null);
		if (directory == null) directory = context.getFilesDir();
		return new File(directory, iTag + ".log").getAbsolutePath();
	}

	private static String getSourceName(Object source) {
		// A Class source is named by its own simple name, not as "Class".
		return (source instanceof Class) ? ((Class<?>) source).getSimpleName() : source.getClass().getSimpleName();
	}

	public static void show(Object source, String text) {
		if (iLevel > 1) {
			String message = getSourceName(source) + ": " + text;
			Log.d(iTag, message);
			writeToFile(message);
		}
	}

	public static void show(Object source, Exception e) {
		String message = getSourceName(source) + ": " + e;
		Log.e(iTag, message, e);
		writeToFile(message + "\n" + Log.getStackTraceString(e));
	}

	private static synchronized void writeToFile(String message) {
		if (iLogFile != null) {
			try {
				// Opened in append mode for each message and closed right after. Entries from all
				// callers accumulate in one file.
				FileWriter writer = new FileWriter(iLogFile, true);
				try {
					writer.write(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + message + "\n");
				} finally {
					writer.close();
				}
			} catch (Exception e) {
				// Not passed to show(), which would write to the same file again.
				Log.e(iTag, "Cannot write to the log file", e);
			}
		}
	}
}
