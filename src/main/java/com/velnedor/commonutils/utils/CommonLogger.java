package com.velnedor.commonutils.utils;

import android.util.Log;

public class CommonLogger {
	private static long startTime = System.currentTimeMillis();

	public static void log(String tag, String message) {
		Log.d(tag, message + " (" + (System.currentTimeMillis() - startTime) + " ms)");
	}

	/**
	 * Later log lines show the milliseconds since this call.
	 */
	public static void startTimeLog() {
		startTime = System.currentTimeMillis();
	}
}
