package com.prinevia.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.prinevia.bean.Price;
import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.Order;
import com.prinevia.paysdk.PaymentResult;
import com.prinevia.paysdk.PaymentState;
import com.prinevia.paysdk.utils.Utils;

/**
 * A step of a payment flow that takes the back key. It reads the payment data from its
 * arguments, and checkPaymentResult polls the order status and ends in handleResult,
 * handleError or sendProcessing.
 */
public abstract class BackKeyHandler extends Fragment {

	/** Implemented by the activity that moves the flow from one step to the next. */
	public interface FlowListener {
		void onFlowResult(int step, Intent data);
	}

	protected FragmentActivity context;
	protected FlowListener flowListener;
	protected Order paymentOrder;
	protected Price price;
	protected TraceInfo trace;
	protected PayChannel channel;
	protected PayOrderData preorderData;

	private LoadingDialog loadingDialog;
	private final Handler handler = new Handler(Looper.getMainLooper());

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		context = (FragmentActivity) activity;
		if (activity instanceof FlowListener) {
			flowListener = (FlowListener) activity;
		}
		Bundle args = getArguments();
		if (args != null) {
			paymentOrder = (Order) args.getSerializable("order");
			price = (Price) args.getSerializable("price");
			trace = (TraceInfo) args.getSerializable("trace");
			channel = (PayChannel) args.getSerializable("channel");
			preorderData = (PayOrderData) args.getSerializable("preorder_data");
		}
	}

	/** Returns true when the step consumed the back key. */
	public boolean onBackPressed() {
		return false;
	}

	protected void showLoading(boolean cancelable) {
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(context,
					context.getString(ResourceUtils.getStringId(context, "com_prinevia_paysdk_loading")));
		}
		loadingDialog.setCancelable(cancelable);
		if (!loadingDialog.isShowing()) {
			loadingDialog.show();
		}
	}

	protected void hideLoading() {
		if (loadingDialog != null) {
			loadingDialog.cancel();
		}
	}

	/**
	 * Polls the order's status: up to the pre-order's fail count after a network error, else up to
	 * its success count, the pre-order's period apart.
	 */
	protected void checkPaymentResult(boolean afterNetworkError) {
		int times = afterNetworkError ? preorderData.getFailRetryCount() : preorderData.getSuccessRetryCount();
		pollStatus(Math.max(times, 1));
	}

	private void pollStatus(final int timesLeft) {
		OrderQueryRequest request = new OrderQueryRequest();
		request.setOrderId(preorderData.getCyOrderId());
		request.setAppId(Utils.getAppId(context));
		request.setOid(LogCollector.getInstance().operateId);
		if (trace != null) {
			request.setSerialId(trace.getSerialNumber());
		}
		request.setSign(request.generateSign(paymentOrder.getAppSecret()));
		new QueryTask(context) {
			@Override
			protected void onSuccess(OrderStatusResponse response) {
				if (response.getCode() == -1) {
					handleError(PaymentErrorCode.PAYMENT_SERVER_ERROR);
				} else if (response.isPaid()) {
					PaymentState state = response.getPaymentState();
					if (state != PaymentState.STATUS_PART && !response.isConsumed()) {
						handleError(PaymentErrorCode.PAYMENT_UNCONSUMED);
					} else if (state == PaymentState.STATUS_PART && !paymentOrder.getIsCpDeal()) {
						handleError(PaymentErrorCode.PAYMENT_FAILED);
					} else {
						PaymentResult result = new PaymentResult();
						result.setPaymentState(state);
						result.setOrder(paymentOrder);
						result.setCyOrderId(preorderData.getCyOrderId());
						result.setRealAmount(response.getReceivedAmount());
						result.setRealCurrency(response.getReceivedCurrency());
						result.setRate(response.getRate());
						handleResult(result);
					}
				} else if (response.getPaymentState() == PaymentState.STATUS_REFUND
						|| response.getPaymentState() == PaymentState.STATUS_CHARGE_BACK) {
					handleError(PaymentErrorCode.PAYMENT_FAILED);
				} else {
					retry(timesLeft);
				}
			}

			@Override
			protected void onError(NetworkException e) {
				retry(timesLeft);
			}
		}.execute(request);
	}

	private void retry(final int timesLeft) {
		if (timesLeft <= 1) {
			sendProcessing();
			return;
		}
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				pollStatus(timesLeft - 1);
			}
		}, preorderData.getRetryInterval());
	}

	protected void handleResult(PaymentResult result) {
	}

	protected void handleError(PaymentErrorCode errorCode) {
	}

	protected void sendProcessing() {
	}
}
