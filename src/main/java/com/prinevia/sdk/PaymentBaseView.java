/*
 * Abstract controller for an embedded payment screen inside PrineViaMainActivity. The constructor
 * reads order, trace, channel, price, preorder data and action code from the Bundle, finds and
 * resets the shared views, then calls the subclass's initView. Once a subclass starts polling,
 * PollHandler fires queryPaymentStatus. Each query either finishes the payment, reports an error,
 * or schedules the next query after the preorder's poll interval, until the poll count reaches its
 * maximum. Outcomes log a LogEntry to the shared LogCollector and end through the activity's
 * finish methods or the Callback.
 */
package com.prinevia.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prinevia.bean.Price;
import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.PrineVia;
import com.prinevia.paysdk.PrineViaMainActivity;
import com.prinevia.paysdk.Order;
import com.prinevia.paysdk.PaymentResult;
import com.prinevia.paysdk.PaymentState;
import com.prinevia.paysdk.utils.Utils;

import java.lang.ref.WeakReference;

public abstract class  PaymentBaseView {

	/**
	 * Called through notifyCallback from handleError and failPayment; success and processing
	 * outcomes do not call it.
	 */
	public interface Callback {
		void onFinished();
	}

	protected static final String TAG = PaymentBaseView.class.getName();

	protected PrineViaMainActivity activity;
	protected ViewGroup container;
	protected Order order;
	protected TraceInfo trace;
	protected PayChannel channel;
	protected Price price;
	protected PayOrderData preorderData;
	protected int actionCode;
	protected Callback callback;

	public void setCallback(Callback listener) {
		this.callback = listener;
	}

	/**
	 * With the direct-pay action every error is final: handleError then finishes the activity
	 * instead of leaving the screen open.
	 */
	public boolean isSpecialAction() {
		return actionCode == PrineVia.ACTION_CODE_DIRECT_PAY;
	}

	private LoadingDialog loadingDialog;
	/**
	 * The dialog is built once and reused, and the isShowing check avoids showing it twice.
	 * Because it is not cancelable, it closes through hideLoading.
	 */
	protected void showLoading() {
		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(activity, "");
			loadingDialog.setCancelable(false);
			loadingDialog.setMessage(activity.getString(ResourceUtils.getStringId(activity, "com_prinevia_paysdk_loading")));
			loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					hideLoading();
				}
			});
		}
		if (!loadingDialog.isShowing()) {
			loadingDialog.show();
		}
	}

	protected void hideLoading() {
		if (loadingDialog != null) {
			loadingDialog.cancel();
		}
	}

	protected View embedView;
	protected TextView descText;
	protected EditText editText;
	protected EditText editTextWithPayBtn;
	protected Button payButton;
	protected View channelsInfoView;
	protected View clickHereView;

	/**
	 * The Activity must be a PrineViaMainActivity, and args must hold every key read below.
	 */
	public PaymentBaseView(Activity activity, View root, Bundle args) {
		this.activity = (PrineViaMainActivity) activity;
		pollCount = 0;
		order = (Order) args.getSerializable("order");
		trace = (TraceInfo) args.getSerializable("trace");
		channel = (PayChannel) args.getSerializable("channel");
		price = (Price) args.getSerializable("price");
		preorderData = (PayOrderData) args.getSerializable("preorder_data");
		actionCode = args.getInt("action_code");

		embedView = root.findViewById(ResourceUtils.getId(activity, "com_prinevia_paysdk_embedui"));
		descText = (TextView) root.findViewById(ResourceUtils.getId(activity, "com_prinevia_paysdk_embedui_desc"));
		editText = (EditText) root.findViewById(ResourceUtils.getId(activity, "com_prinevia_paysdk_edit"));
		editTextWithPayBtn = (EditText) root.findViewById(ResourceUtils.getId(activity, "com_prinevia_paysdk_edit_with_paybtn"));
		payButton = (Button) root.findViewById(ResourceUtils.getId(activity, "com_prinevia_paysdk_pay_btn"));
		channelsInfoView = root.findViewById(ResourceUtils.getId(activity, "com_prinevia_paysdk_channels_info"));
		container = (LinearLayout) root.findViewById(ResourceUtils.getId(this.activity, "container"));
		clickHereView = root.findViewById(ResourceUtils.getId(this.activity, "com_prinevia_mimopay_click_here"));

		// Each view is used without a null check, so root must contain all these ids. The reset
		// leaves help areas hidden and inputs empty before initView.
		clickHereView.setVisibility(View.GONE);
		channelsInfoView.setVisibility(View.GONE);
		embedView.setVisibility(View.VISIBLE);
		editText.setText("");
		editTextWithPayBtn.setText("");
		container.setVisibility(View.VISIBLE);

		// initView runs inside this constructor, before the subclass's own field initialisers have
		// run.
		initView();
	}

	protected void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		// Uses the window token of editTextWithPayBtn whatever field has focus.
		imm.hideSoftInputFromWindow(editTextWithPayBtn.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	protected abstract void initView();
	protected abstract boolean isInputValid();


	protected void notifyCallback() {
		if (callback != null) callback.onFinished();
	}

	/**
	 * Outside direct pay the activity is not finished: loading is hidden, the callback runs and an
	 * error toast shows.
	 */
	protected void handleError(PaymentErrorCode ec) {
		if (isSpecialAction()) {
			failPayment(ec);
		}
		else {
			hideLoading();
			notifyCallback();
			ToastUtils.makeText(activity, ResourceUtils.getStringId(activity, "com_mobogenie_paysdk_pay_error"), Toast.LENGTH_SHORT).show();
		}
	}

	protected void failPayment(PaymentErrorCode ec) {
		hideLoading();
		notifyCallback();
		ToastUtils.makeText(activity, ResourceUtils.getStringId(activity, "com_mobogenie_paysdk_pay_error"), Toast.LENGTH_SHORT).show();
		activity.finishWithError(ec);
	}

	/**
	 * Reached when a processing status arrives at the last poll or an offline payment times out.
	 * It logs code 107 with THE_PAYMENT_PENDING and hands a STATUS_PROCESSING result to the
	 * activity without calling the callback.
	 */
	protected void onPaymentProcessing() {
		hideLoading();
		LogEntry logEntry = new LogEntry(107);
		logEntry.addParam(LogParam.IERR, ErrorInfo.THE_PAYMENT_PENDING);
		logEntry.addParam(LogParam.SerialNumber, trace.getSerialNumber());
		logEntry.addParam(LogParam.ChannelType, channel.getChannelType());
		LogCollector.getInstance().addEntry(logEntry);

		PaymentResult result = new PaymentResult();
		result.setPaymentState(PaymentState.STATUS_PROCESSING);
		result.setOrder(order);
		result.setOperateId(LogCollector.getInstance().operateId);
		result.setCyOrderId(preorderData.getCyOrderId());
		activity.finishWithPaymentResult(result);
	}

	/**
	 * Logs code 107 with THE_PAYMENT_FINISHED, then stamps the operate id and channel onto the
	 * caller's result before finishWithSuccess.
	 */
	protected void finishPayment(PaymentResult result) {
		hideLoading();
		LogEntry logEntry = new LogEntry(107);
		logEntry.addParam(LogParam.IERR, ErrorInfo.THE_PAYMENT_FINISHED);
		logEntry.addParam(LogParam.SerialNumber, trace.getSerialNumber());
		logEntry.addParam(LogParam.ChannelType, channel.getChannelType());
		LogCollector.getInstance().addEntry(logEntry);

		result.setOperateId(LogCollector.getInstance().operateId);
		result.setChannel(channel);
		activity.finishWithSuccess(result);
    }

    /**
     * Counts handler ticks; it goes up after every 300 message, including the tick that gives up.
     */
    protected int pollCount = 0;
    protected void incrementPollCount() {
    	pollCount++;
    }

    /**
     * The handler holds the view only through a weak reference, so a pending delayed message does
     * not keep the view reachable. The no-argument Handler constructor binds it to the looper of
     * the thread that builds the view.
     */
    private PollHandler handler = new PollHandler(this);
    private void scheduleQuery(long delay) {
    	// 300 is the only message what-value PollHandler acts on.
    	Message msg = handler.obtainMessage(300);
    	handler.sendMessageDelayed(msg, delay);
    }

    // Queries the payment status until the maximum poll count is reached, then gives up
    static class PollHandler extends Handler {

    	WeakReference<PaymentBaseView> viewRef;
		PollHandler(PaymentBaseView view) {
			viewRef = new WeakReference<PaymentBaseView>(view);
		}

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 300: {
					// Example with maxPollCount 3: ticks at counts 0, 1 and 2 start queries, and a
					// tick at count 3 gives up. With maxPollCount 0 the first tick gives up
					// without querying.
					if (viewRef.get().getPollCount() < viewRef.get().getMaxPollCount()) {
                        viewRef.get().queryPaymentStatus();
					}
					else {
						// Giving up ends offline channels as processing and others through
						// handleError with PAYMENT_FAILED; the log entry is added after that call.
						LogEntry logEntry = new LogEntry(107);
						logEntry.addParam(LogParam.IERR, ErrorInfo.THE_PAYMENT_CANCELD);
						if (viewRef.get().isOfflinePayment()) {
							logEntry.addParam(LogParam.ExceptionMsg, "offline payment");
							viewRef.get().onPaymentProcessing();
						}
						else {
							viewRef.get().handleError(PaymentErrorCode.PAYMENT_FAILED);
						}
						LogCollector.getInstance().addEntry(logEntry);
					}
					// The increment follows the start of the asynchronous query, so the reply to
					// the last allowed query sees pollCount equal to maxPollCount.
					viewRef.get().incrementPollCount();
				}
				break;
				default:
					break;
			}
		}
    }

    protected int maxPollCount = 0;
    protected int getMaxPollCount() {
    	return maxPollCount;
    }

    protected int getPollCount() {
    	return pollCount;
	}

	private long pollInterval;
	protected long getPollInterval() { return pollInterval; }

    /**
     * Part payments use the preorder's separate limit. The interval is read once here, and the
     * first query runs without delay.
     */
    protected void startPolling(boolean isPartPayment) {
    	int maxPollCounts = preorderData.getMaxPollCount();
    	int maxPollPartCounts = preorderData.getMaxPartPollCount();
		pollInterval = preorderData.getPollInterval();
    	if (isPartPayment) {
			maxPollCount = maxPollPartCounts;
		} else {
			maxPollCount = maxPollCounts;
		}

		scheduleQuery(0);
	}

	protected void scheduleNextQuery() {
		scheduleQuery(getPollInterval());
	}

    protected boolean isOfflinePayment() {
    	return channel.isOffline();
	}

	protected void queryPaymentStatus() {
		OrderQueryRequest request = new OrderQueryRequest();

		request.setOrderId(preorderData.getCyOrderId());
		request.setAppId(Utils.getAppId(activity));
		request.setOid(LogCollector.getInstance().operateId);
		if (trace != null) request.setSerialId(trace.getSerialNumber());
		// The sign is generated after every other field is set, from the order's app secret.
		request.setSign(request.generateSign(order.getAppSecret()));

		QueryTask task = new QueryTask(activity) {
			@Override
		    protected void onStart() {
				super.onStart();
				// Loading is shown at the start of every query and not hidden between polls, so it
				// stays up until an outcome hides it.
				showLoading();
		    }

		    @Override
			protected void onSuccess(OrderStatusResponse response) {
				super.onSuccess(response);

				// A code of -1 stops polling at once: it logs entry 104 and goes through
				// handleError with PAYMENT_SERVER_ERROR.
				if (response.getCode() == -1) {
					LogEntry logEntry = new LogEntry(104);
					logEntry.addParam(LogParam.ExceptionMsg, "(code:-1)");
					LogCollector.getInstance().addEntry(logEntry);

					handleError(PaymentErrorCode.PAYMENT_SERVER_ERROR);
					return;
				}

				Log.v(TAG, "result="+response.getPaymentState());
				// Paid excess or full results must also be consumed. A paid part result is
				// accepted only when the order is a CP deal, and every other paid state falls
				// through to success.
				if (response.isPaid()) {
					if (response.getPaymentState() == PaymentState.STATUS_EXCESS ||
						response.getPaymentState() == PaymentState.STATUS_FULL) {

						if (!response.isConsumed()) {
							ToastUtils.makeText(activity, ResourceUtils.getStringId(activity, "com_prinevia_paysdk_unconfumed_tip"), Toast.LENGTH_LONG).show();
							LogEntry logEntry = new LogEntry(107);
							logEntry.addParam(LogParam.ExceptionMsg, "excess or full payment get unconsumed status!");
							LogCollector.getInstance().addEntry(logEntry);

							handleError(PaymentErrorCode.PAYMENT_UNCONSUMED);
							return;
						}
					}
					else if (response.getPaymentState() == PaymentState.STATUS_PART &&
							!order.getIsCpDeal()) {
						ToastUtils.makeText(activity, ResourceUtils.getStringId(activity, "com_prinevia_paysdk_part_payment_error"), Toast.LENGTH_LONG).show();
						LogEntry logEntry = new LogEntry(107);
						logEntry.addParam(LogParam.IERR, ErrorInfo.VERIFY_ORDER_PRINEVIA_DEAL_PART_PAYMENT);
						LogCollector.getInstance().addEntry(logEntry);

						// Uses failPayment, so the activity is finished even outside direct pay.
						failPayment(PaymentErrorCode.PAYMENT_FAILED);
						return;
					}

					PaymentResult result = new PaymentResult();
					result.setCyOrderId(preorderData.getCyOrderId());
					result.setPaymentState(response.getPaymentState());
					result.setOrder(order);
					result.setRealAmount(response.getReceivedAmount());
					result.setRealCurrency(response.getReceivedCurrency());
					result.setRate(response.getRate());
					finishPayment(result);
				}
				else {
					// Example with maxPollCount 3: a processing reply to the third query, when
					// pollCount is already 3, ends as processing. Any other unpaid state schedules
					// another tick, which gives up at the count check.
					if (response.getPaymentState() == PaymentState.STATUS_PROCESSING &&
						maxPollCount == pollCount) {
						onPaymentProcessing();
					}
					else {
						scheduleNextQuery();
					}
				}
		    }

		    @Override
			protected void onError(NetworkException e) {
				super.onError(e);

				// Network errors only schedule the next tick, so they use up poll attempts just as
				// unpaid replies do.
				scheduleNextQuery();
		    }
		};
		task.execute(request);
	}

}
