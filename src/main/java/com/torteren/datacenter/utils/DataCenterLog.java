/*
 * Forwards to android.util.Log: d(msg) uses the fixed tag DataCenter, the others take the caller's
 * tag, and e with a Throwable passes it last to Log.e.
 */
package com.torteren.datacenter.utils;

import android.util.Log;

/**
 * DataCenter日志
 */
public class DataCenterLog {
	private static final String TAG = "DataCenter";

	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void e(String tag, Throwable tr, String msg) {
		Log.e(tag, msg, tr);
	}
}
