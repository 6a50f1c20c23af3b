/*
 * Fixed numeric codes, 1001 to 1008, for SDK failures and payment states. getCode returns the
 * number sent with a log, not the ordinal.
 */
package com.prinevia.sdk;

/** Internal error codes, sent with the operation logs. */
public enum ErrorInfo {
	CONNECTION_FAILED(1001), PREPLACEORDERTASK_FAILED(1002), START_MAKE_TRACE_TASK_FAILED(1003),
	BIND_CARD_FAILED(1004), THE_PAYMENT_PENDING(1005), THE_PAYMENT_FINISHED(1006),
	THE_PAYMENT_CANCELD(1007), VERIFY_ORDER_PRINEVIA_DEAL_PART_PAYMENT(1008);

	private final int code;

	ErrorInfo(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
