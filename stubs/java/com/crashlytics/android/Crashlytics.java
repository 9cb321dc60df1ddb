/*
 * Each method only logs here, unlike the real library, which collects and uploads reports.
 */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the crash reporting service: it only logs what the plug-in reports.
 */
public final class Crashlytics {
	private static final String TAG = "Crashlytics";

	public static void start(Context context) {
		Log.i(TAG, "started for " + context.getPackageName());
	}

	public static void setUserIdentifier(String identifier) {
		Log.i(TAG, "user " + identifier);
	}

	public static void setBool(String key, boolean value) {
		Log.i(TAG, key + " = " + value);
	}

	public static void setInt(String key, int value) {
		Log.i(TAG, key + " = " + value);
	}

	public static void setString(String key, String value) {
		Log.i(TAG, key + " = " + value);
	}

	public static void log(String message) {
		Log.i(TAG, message);
	}

	public static void logException(Throwable throwable) {
		Log.e(TAG, "reported", throwable);
	}
}
