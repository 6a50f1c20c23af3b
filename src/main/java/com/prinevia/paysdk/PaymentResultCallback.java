/*
 * Receives a PaymentResult on success or a PaymentErrorCode on failure.
 */
package com.prinevia.paysdk;

import com.prinevia.errorcode.PaymentErrorCode;

import java.io.Serializable;

public interface PaymentResultCallback extends Serializable {
	void onPaymentSuccess(PaymentResult paymentResult);
	void onPaymentFailed(PaymentErrorCode error);
}
