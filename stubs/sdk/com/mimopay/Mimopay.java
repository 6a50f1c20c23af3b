// Stand-in for the Mimopay SDK. A billing stand-in: each call answers ERROR unless a test first
// sets the next status with setNextStatus; the answer arrives on the main thread.
package com.mimopay;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class Mimopay {
	private static String nextStatus = "ERROR";
	private final MimopayInterface callback;

	/** For tests: the status of the next call ("SUCCESS" or "ERROR"). */
	public static void setNextStatus(String status) {
		nextStatus = status;
	}

	public Mimopay(Context context, String sessionId, String appId, String appName, String appCode,
			String stagingKey, String gatewayKey, String countryCode, MimopayInterface callback) {
		this.callback = callback;
	}

	public void enableGateway(boolean gateway) {
	}

	public void enableLog(boolean log) {
	}

	private void answer(final String... details) {
		final String status = nextStatus;
		nextStatus = "ERROR";
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				ArrayList<String> list = new ArrayList<String>();
				for (String detail : details) {
					list.add(detail);
				}
				callback.onReturn(status, list);
			}
		});
	}

	public void executeXLAirtime(String amount, String phoneNumber, boolean autoSendSms) {
		answer(amount, phoneNumber);
	}

	public void executeUPointAirtime(String amount, String phoneNumber, boolean autoSendSms) {
		answer(amount, phoneNumber);
	}

	public void executeTopup(String key, String voucher) {
		answer(key, voucher);
	}

	public void executeXLHrn(String voucher) {
		answer(voucher);
	}
}
