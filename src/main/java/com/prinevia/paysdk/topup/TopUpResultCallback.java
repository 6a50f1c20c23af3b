/*
 * Receives a top-up's outcome: a PaymentResult on success, a PaymentErrorCode on failure;
 * serializable.
 */
package com.prinevia.paysdk.topup;

import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.PaymentResult;

import java.io.Serializable;

public interface TopUpResultCallback extends Serializable {

	void onTopUpSuccess(PaymentResult result);

	void onTopUpFailed(PaymentErrorCode code);
}
