package com.prinevia.sdk;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.os.Build;
import android.telephony.SmsManager;

import java.lang.reflect.Method;
import java.util.ArrayList;

/**
 * Sends a single SMS through SmsManager. Only one device model on one API level tries the
 * reflective multipart path first.
 */
public class SmsSender {

	@SuppressLint("NewApi")
	public static void sendSms(String phone, String body, PendingIntent sentIntent, PendingIntent deliveryIntent) {
		// On the GT-I9100 with API level 15 the multipart API is tried first,
		// falling back to a plain text message if it fails.
		if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1
				&& "GT-I9100".equals(android.os.Build.MODEL)) {
			// False when the hidden method is missing or throws, so execution falls through to
			// sendTextMessage.
			if (sendMultipartSms(phone, body, sentIntent, deliveryIntent))
				return;
		}
		SmsManager sm = SmsManager.getDefault();
		sm.sendTextMessage(phone, null, body, sentIntent, deliveryIntent);
	}

	@SuppressLint("NewApi")
	private static boolean sendMultipartSms(String phone, String body, PendingIntent sentIntent, PendingIntent deliveryIntent) {
		try {
			// The nine-argument sendMultipartTextMessage is not public API, so it is looked up by reflection.
			final SmsManager sm = SmsManager.getDefault();
			// Each list holds at most one intent; a null intent leaves its list empty.
			final ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
			if (sentIntent != null) sentIntents.add(sentIntent);
			final ArrayList<PendingIntent> deliveryIntents = new ArrayList<PendingIntent>();
			if (deliveryIntent != null) deliveryIntents.add(deliveryIntent);
			final Method m = sm.getClass().getMethod("sendMultipartTextMessage",
				new Class[]{String.class, String.class, ArrayList.class, ArrayList.class, ArrayList.class,
					boolean.class, int.class, int.class, int.class});
			// The body is split with divideMessage; the trailing false and three zeros are passed
			// unchanged on every call.
			m.invoke(sm, phone, null, sm.divideMessage(body), sentIntents, deliveryIntents,
				false, 0, 0, 0);
			return true;
		} catch (Exception e) {
			return false;
		}
	}		
}
