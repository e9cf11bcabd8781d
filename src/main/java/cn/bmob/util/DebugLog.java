/*
 * log writes at debug level, i at info and e at error; the push and pay failures all use e.
 */
package cn.bmob.util;

import android.util.Log;

/**
 * The SDK's log lines, all under the tag "bmob".
 */
public class DebugLog {

	private static final String TAG = "bmob";

	public static void log(String message) {
		Log.d(TAG, message);
	}

	public static void i(String message) {
		Log.i(TAG, message);
	}

	public static void e(String message) {
		Log.e(TAG, message);
	}
}
