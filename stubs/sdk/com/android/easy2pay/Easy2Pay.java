// Stand-in for the Easy2Pay SDK. A billing stand-in: a purchase fails (onError) unless a test
// first calls setNextPurchaseSucceeds; the answer arrives on the main thread.
package com.android.easy2pay;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Easy2Pay {

	public enum Language {
		EN, TH
	}

	private static boolean nextPurchaseSucceeds;
	private static String lastProductId;
	private Easy2PayListener listener;

	/** For tests: whether the next purchase goes through. */
	public static void setNextPurchaseSucceeds(boolean succeeds) {
		nextPurchaseSucceeds = succeeds;
	}

	public Easy2Pay(Context context, String appId, String developerPayload, int maxWaitingTime,
			boolean autoConfirm, Language language) {
	}

	public void setEasy2PayListener(Easy2PayListener listener) {
		this.listener = listener;
	}

	/** For tests: the price id of the last purchase. */
	public static String getLastProductId() {
		return lastProductId;
	}

	public void purchase(final String transId, final String userId, final String productId) {
		lastProductId = productId;
		final boolean succeeds = nextPurchaseSucceeds;
		nextPurchaseSucceeds = false;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (succeeds) {
					listener.onPurchaseResult(productId, userId, transId, "", 0, "OK");
				} else {
					listener.onError(productId, userId, transId, 1, "purchase refused");
				}
			}
		});
	}

	public void onActivityPause() {
	}

	public void onActivityResume() {
	}
}
