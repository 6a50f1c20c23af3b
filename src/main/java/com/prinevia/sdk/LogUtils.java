/*
 * Writes a debug message through DebugUtils under the tag "PrineVia".
 */
package com.prinevia.sdk;

import android.content.Context;

import com.prinevia.paysdk.utils.DebugUtils;

public class LogUtils {

	public static void log(Context context, String msg) {
		DebugUtils.d("PrineVia", msg);
	}
}
