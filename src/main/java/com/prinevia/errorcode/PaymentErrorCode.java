/*
 * Payment failure kinds, each able to carry an ErrorInfo set through a chaining setter.
 */
package com.prinevia.errorcode;

import com.prinevia.sdk.ErrorInfo;

public enum PaymentErrorCode {
	USER_CANCELED, OFFER_WALL_PAYMENT, PRE_PLACE_ORDER_FAILED, PAYMENT_FAILED, PAYMENT_SERVER_ERROR, PAYMENT_UNCONSUMED,CHECK_ORDER_FAILED,CONNECTION_ERROR;

	/**
	 * Enum constants are shared, so a set ErrorInfo stays on the constant until replaced.
	 */
	private ErrorInfo ierr;

	public PaymentErrorCode setIERR(ErrorInfo ierr) {
		this.ierr = ierr;
		return this;
	}

	public ErrorInfo getIERR() {
		return ierr;
	}

}
