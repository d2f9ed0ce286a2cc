package com.briravex.utilities;

import android.os.AsyncTask;

public class AsyncTaskUtilities {
	/**
	 * Runs on the thread pool, so tasks do not wait behind each other on the serial executor.
	 */
	@SuppressWarnings("deprecation")
	public static void execute(AsyncTask<Void, ?, ?> task) {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
