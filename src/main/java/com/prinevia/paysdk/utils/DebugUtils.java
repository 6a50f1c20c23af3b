package com.prinevia.paysdk.utils;

import android.util.Log;

public class DebugUtils {

	public static boolean DEBUG = true;

	public static void v(String tag, String msg) {
		if (DEBUG) Log.v(tag, String.valueOf(msg));
	}

	public static void d(String tag, String msg) {
		if (DEBUG) Log.d(tag, String.valueOf(msg));
	}

	public static void logAssert(String tag, String msg) {
		if (DEBUG) Log.println(Log.ASSERT, tag, String.valueOf(msg));
	}
}
