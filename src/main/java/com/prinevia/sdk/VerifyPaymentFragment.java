/*
 * Re-checks an earlier payment by querying its order, then finishes the host activity with either
 * the updated result or an error. onCreate builds and sends the query, and loading stays shown
 * until a reply or a network error arrives.
 */
package com.prinevia.sdk;

import android.os.Bundle;

import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.PaymentResult;
import com.prinevia.paysdk.PaymentState;
import com.prinevia.paysdk.utils.Utils;

/**
 * Verifies an earlier payment result: a paid, consumed order returns it as paid; otherwise the
 * order's state decides the error.
 */
public class VerifyPaymentFragment extends LoadingBaseFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments must carry the earlier PaymentResult under "result". It supplies the order
		// id, the operate id and the app secret for the sign.
		final PaymentResult earlier = (PaymentResult) getArguments().getSerializable("result");
		OrderQueryRequest request = new OrderQueryRequest();
		request.setOrderId(earlier.getCyOrderId());
		request.setAppId(Utils.getAppId(activity));
		request.setOid(earlier.getOperateId());
		request.setSign(request.generateSign(earlier.getOrder().getAppSecret()));
		new QueryTask(activity) {
			@Override
			protected void onStart() {
				showLoading();
			}

			@Override
			protected void onSuccess(OrderStatusResponse response) {
				dismissLoading();
				PaymentState state = response.getPaymentState();
				// The checks run in this order: a -1 code is a server error, an unpaid order
				// fails, and then a partial payment fails unless getIsCpDeal is true. After that,
				// an unconsumed order fails as unconsumed. For example, a paid STATUS_PART order
				// with getIsCpDeal false logs entry 108 and fails.
				if (response.getCode() == -1) {
					activity.finishWithError(PaymentErrorCode.PAYMENT_SERVER_ERROR);
				} else if (!response.isPaid()) {
					activity.finishWithError(PaymentErrorCode.PAYMENT_FAILED);
				} else if (state == PaymentState.STATUS_PART && !earlier.getOrder().getIsCpDeal()) {
					LogEntry entry = new LogEntry(108);
					entry.addParam(LogParam.IERR, ErrorInfo.VERIFY_ORDER_PRINEVIA_DEAL_PART_PAYMENT);
					LogCollector.getInstance().addEntry(entry);
					activity.finishWithError(PaymentErrorCode.PAYMENT_FAILED);
				} else if (!response.isConsumed()) {
					activity.finishWithError(PaymentErrorCode.PAYMENT_UNCONSUMED);
				} else {
					// The earlier result takes the server's state, received amount, currency and
					// rate before it is returned.
					earlier.setPaymentState(state);
					earlier.setRealAmount(response.getReceivedAmount());
					earlier.setRealCurrency(response.getReceivedCurrency());
					earlier.setRate(response.getRate());
					activity.finishWithSuccess(earlier);
				}
			}

			@Override
			protected void onError(NetworkException e) {
				dismissLoading();
				activity.finishWithError(PaymentErrorCode.PAYMENT_SERVER_ERROR);
			}
		}.execute(request);
	}
}
