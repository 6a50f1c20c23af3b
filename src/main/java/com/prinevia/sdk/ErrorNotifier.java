/*
 * Holds only the callback through which a payment fragment reports a PaymentErrorCode to the
 * activity hosting it.
 */
package com.prinevia.sdk;

import android.support.v4.app.Fragment;

import com.prinevia.errorcode.PaymentErrorCode;

public class ErrorNotifier {

	/** Implemented by the activities that host payment fragments; a failed fragment reports here. */
	public interface ErrorListener {
		void onPaymentError(Fragment fragment, PaymentErrorCode errorCode);
	}
}
