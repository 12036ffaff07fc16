/*
 * Stand-in for Google Analytics v3's Log: hands the message to Android's log.
 */
package com.google.analytics.tracking.android;

public class Log {
	public static void e(String message) {
		android.util.Log.e("GAV3", message);
	}
}
