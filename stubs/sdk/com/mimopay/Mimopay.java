// Stand-in for the Mimopay SDK. A billing stand-in: each call answers ERROR unless a test first
// sets the next status with setNextStatus; the answer arrives on the main thread. A successful
// answer names the call first, as the SDK's callback expects; an airtime call adds the text and
// the number of the confirmation SMS.
package com.mimopay;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public class Mimopay {
	private static String nextStatus = "ERROR";
	private static String nextError = "PaymentRefused";
	private final MimopayInterface callback;

	/** For tests: the status of the next call ("SUCCESS" or "ERROR", with the error's name). */
	public static void setNextStatus(String status, String error) {
		nextStatus = status;
		nextError = error;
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
		final String error = nextError;
		nextStatus = "ERROR";
		nextError = "PaymentRefused";
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				ArrayList<String> list = new ArrayList<String>();
				if ("ERROR".equals(status)) {
					list.add(error);
				} else {
					for (String detail : details) {
						list.add(detail);
					}
				}
				callback.onReturn(status, list);
			}
		});
	}

	public void executeXLAirtime(String amount, String phoneNumber, boolean autoSendSms) {
		answer("xl_airtime", "Reply YES to 9333 to pay " + amount + " from " + phoneNumber);
	}

	public void executeUPointAirtime(String amount, String phoneNumber, boolean autoSendSms) {
		answer("upoint_airtime", "Reply " + amount + " to confirm", "1212");
	}

	public void executeTopup(String key, String voucher) {
		answer(key, voucher);
	}

	public void executeXLHrn(String voucher) {
		answer("xl_hrn", voucher);
	}
}
