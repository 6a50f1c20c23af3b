/*
 * Dialog fragment for an SMS payment channel. It sends an SMS built from the channel key, polls
 * the server for the order's payment state, and finishes the host activity with success,
 * processing or error. onCreate restores the order, preorder, channel and trace from the arguments
 * or the saved state, reads the retry times and period from the channel's JSON other field, and
 * registers a receiver for the sent-SMS broadcast; onDestroy clears the handler and unregisters
 * that receiver. Each poll goes through the main-thread handler's QUERY message to
 * queryPaymentStatus, whose outcome leads to showSuccess, showError or scheduleRetry.
 * scheduleRetry ends in showProcessing once all retries are used. The three show methods update
 * the view and then, after a delay, remove the fragment and report to the activity.
 */
package com.prinevia.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.PrineVia;
import com.prinevia.paysdk.PrineViaMainActivity;
import com.prinevia.paysdk.Order;
import com.prinevia.paysdk.PaymentResult;
import com.prinevia.paysdk.PaymentState;
import com.prinevia.paysdk.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsConfirmDialog extends BaseDialogFragment {

	private Order order = null;
	
	private PrineViaMainActivity activity;
	private LoadingDialog loadingDialog;
	private PayChannel channel;
	private int actionCode;
	private PayOrderResponse preOrder;
	private TraceInfo trace;
	/**
	 * Created with the dialog, registered in onCreate and unregistered in onDestroy; its onReceive
	 * sets smsReceived and starts the first query.
	 */
	private SmsSentReceiver smsReceiver = new SmsSentReceiver();
	
	private TextView noticeTitle, noticeContent;
	private Button confirmButton, cancelButton;
	private View rootView;
	private ProgressBar progressBar;
	/**
	 * Once true, scheduleRetry stops scheduling queries; showError and showProcessing set it as
	 * well, so a late query callback cannot restart polling.
	 */
	private boolean userCancelled = false;
	private LinearLayout btnLayout, infoLayout,loadingLayout,timeoutLayout;
	private Button btnConfirm,btnCancel;
	private TextView lightText;
	private TextView infoLabel, infos;
	/**
	 * Set when the sent-SMS broadcast arrives and kept across recreation, so onActivityCreated
	 * resumes querying instead of sending again.
	 */
	private boolean smsReceived = false;
	
	/**
	 * String resource ids filled in onCreateView and cycled by the text-rotation thread through
	 * noticeIndex % 3.
	 */
	int[] noticeTexts = new int[3];
	private int noticeIndex = 0;
	/**
	 * Drives the text-rotation thread's loop; clearing it lets the thread exit after its current
	 * sleep.
	 */
	private boolean polling = false;
	
	/**
	 * Switches the timeout panel between its normal mode and its cancel-confirmation mode.
	 */
	private boolean confirmed = false;
	private String state = "-1";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		setCancelable(false);
		Dialog dialog = getDialog();
		if (null != dialog) {
			// Width is three quarters of the screen width stored on the activity, so 1080 px gives
			// 810 px; the height wraps the content.
			dialog.getWindow().setLayout(PrineViaMainActivity.screenWidth * 3 / 4, ViewGroup.LayoutParams.WRAP_CONTENT);
			// consume the back key
			dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent event) {
					// Swallowing the back key, together with setCancelable(false), keeps the
					// dialog up until a result path removes it.
					if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
						return true;
					}
					return false;
				}
			});
		}
		noticeTexts[0] = ResourceUtils.getStringId(activity, "com_prinevia_paysdk_string_dialog_notice_txt1");
		noticeTexts[1] = ResourceUtils.getStringId(activity, "com_prinevia_paysdk_string_dialog_notice_txt2");
		noticeTexts[2] = ResourceUtils.getStringId(activity, "com_prinevia_paysdk_string_dialog_notice_txt3");
		// Views are looked up by name through ResourceUtils; each name must exist in the layout,
		// or findViewById returns null.
		rootView = inflater.inflate(ResourceUtils.getLayoutId(activity, "com_prinevia_paysdk_loading_dialog_layout"), null);
		progressBar = (ProgressBar) rootView.findViewById(ResourceUtils.getId(activity, "progressBar"));
		noticeTitle = (TextView) rootView.findViewById(ResourceUtils.getId(activity, "notice_title"));
		noticeContent = (TextView) rootView.findViewById(ResourceUtils.getId(activity, "notice_content"));
		infoLabel = (TextView) rootView.findViewById(ResourceUtils.getId(activity, "info_label"));
		infos = (TextView) rootView.findViewById(ResourceUtils.getId(activity, "infos"));
		confirmButton = (Button) rootView.findViewById(ResourceUtils.getId(activity, "confirm"));
		cancelButton = (Button) rootView.findViewById(ResourceUtils.getId(activity, "cancel"));
		btnLayout = (LinearLayout) rootView.findViewById(ResourceUtils.getId(activity, "btn_linear"));
		infoLayout = (LinearLayout) rootView.findViewById(ResourceUtils.getId(activity, "info_linear"));
		loadingLayout = (LinearLayout) rootView.findViewById(ResourceUtils.getId(activity, "loadinglinear"));
		timeoutLayout = (LinearLayout) rootView.findViewById(ResourceUtils.getId(activity, "timeout_dialog"));
		btnConfirm = (Button) rootView.findViewById(ResourceUtils.getId(activity, "btn_confirm"));
		btnCancel = (Button) rootView.findViewById(ResourceUtils.getId(activity, "btn_cancel"));
		lightText = (TextView) rootView.findViewById(ResourceUtils.getId(activity, "light_text"));
		// The title shows the trace's amount and currency as a question until a result replaces
		// it.
		noticeTitle.setText(trace.getAmount() + " " + trace.getCurrency() + " ?");
		noticeContent.setText(getString(ResourceUtils.getStringId(activity, "com_prinevia_paysdk_string_fortumo_api_loading")));
		// Cancel on the notice panel marks a user cancel, which also stops further retries, then
		// shows the failure text and reports USER_CANCELED.
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				userCancelled = true;
				String msg = getString(ResourceUtils.getStringId(activity, "com_prinevia_paysdk_string_fortumo_api_failed"));
				showError(PaymentErrorCode.USER_CANCELED, msg);
			}
		});
		btnConfirm.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// In normal mode the first press starts the rotation thread, and the polling flag
				// blocks a second one; in cancel-confirmation mode the press ends the payment as a
				// user cancel.
				if (!confirmed) {
					if (polling) {
						return;
					}
					polling = true;
					// rotate the notice texts every 3 seconds while waiting
					new Thread(new Runnable() {
						@Override
						public void run() {
							// This runs on a background thread, so each text change is posted to
							// the UI thread; with three ids, noticeIndex 0, 1, 2, 3 shows ids 0,
							// 1, 2, 0.
							while (polling) {
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										lightText.setText(noticeTexts[noticeIndex % 3]);
									}
								});
								try {
									// An interrupt is only logged and the loop carries on.
									Thread.sleep(3 * 1000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								noticeIndex++;
							}
						}
					}).start();
				} else {
					confirmed = false;
					polling = false;
					showError(PaymentErrorCode.USER_CANCELED,
							getString(ResourceUtils.getStringId(activity, "com_prinevia_paysdk_string_dialog_cancel_notice")));
				}
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Stops the rotation and toggles the mode: the first press switches the buttons
				// and text to the cancel confirmation, and the second restores the normal labels
				// and notice.
				polling = false;
				if (!confirmed) {
					confirmed = true;
					btnConfirm.setText(getString(ResourceUtils.getStringId(activity, "com_prinevia_paysdk_string_dialog_confirm_btn_ok")));
					btnCancel.setText(getString(ResourceUtils.getStringId(activity, "com_prinevia_paysdk_string_dialog_cancel_btn_back")));
					lightText.setText(getString(ResourceUtils.getStringId(activity, "com_prinevia_paysdk_string_dialog_cancel_notice")));
				} else {
					confirmed = false;
					btnConfirm.setText(getString(ResourceUtils.getStringId(activity, "com_prinevia_paysdk_string_dialog_confirm_btn")));
					btnCancel.setText(getString(ResourceUtils.getStringId(activity, "com_prinevia_paysdk_string_dialog_cancel_btn")));
					lightText.setText(getString(ResourceUtils.getStringId(activity, "com_prinevia_paysdk_string_dialog_notice_txt")));
				}
			}
		});
		// Hidden until onActivityCreated or initSmsStep decides which panel to show.
		rootView.setVisibility(View.GONE);
		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.activity = (PrineViaMainActivity) hostActivity;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.v(SmsConfirmDialog.class.getName(), "onActivityCreated");
		// A fresh start sends the SMS; after recreation with the SMS already sent, it only shows a
		// panel and resumes querying.
		if(!smsReceived)
		{
			initSmsStep();
		}
		else
		{
			if("1".equals(state))
			{
				if(hasConfirmed)
				{
					loadingLayout.setVisibility(View.INVISIBLE);
				    timeoutLayout.setVisibility(View.VISIBLE);
				    handler.sendEmptyMessage(QUERY);
				}
				else
				{
				    loadingLayout.setVisibility(View.VISIBLE);
				    timeoutLayout.setVisibility(View.INVISIBLE);
				}				
			}
			else
			{			    
			    // Shows the timeout panel and queries at once, rather than waiting for a broadcast
			    // that has already arrived.
			    loadingLayout.setVisibility(View.INVISIBLE);
			    timeoutLayout.setVisibility(View.VISIBLE);
			    handler.sendEmptyMessage(QUERY);
			}
			rootView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Log.v(SmsConfirmDialog.class.getName(), "onSaveInstanceState");
		// Saved so onCreate can rebuild the same session after recreation; null objects are left
		// out and restore as null.
		outState.putInt("action_code", actionCode);
		outState.putBoolean("mHasConfirmed", hasConfirmed);
		outState.putBoolean("smsReceived", smsReceived);
		if (null != order) {
			outState.putSerializable("order", order);
		}
		if(null!=preOrder)
		{
			outState.putSerializable("preorder", preOrder);
		}
		if(null!=channel)
		{
			outState.putSerializable("channel", channel);
		}
		if(null!=trace)
		{
			outState.putSerializable("trace", trace);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.v(SmsConfirmDialog.class.getName(), "onCreate");
		// Reset here, then overwritten from the saved state when restoring.
		this.hasConfirmed = false; // 是否确认了短信条约
		// Arguments are read only on first creation; afterwards only the saved bundle is read, so
		// both must carry the same keys.
		if (savedInstanceState == null) {
			actionCode = getArguments().getInt("action_code");
			order = (Order) getArguments().getSerializable("order");
			preOrder = (PayOrderResponse) getArguments().getSerializable("preorder");
			channel = (PayChannel) getArguments().getSerializable("channel");
			trace = (TraceInfo) getArguments().getSerializable("trace");
		} else {
			hasConfirmed = savedInstanceState.getBoolean("mHasConfirmed");
			smsReceived = savedInstanceState.getBoolean("smsReceived");
			actionCode = savedInstanceState.getInt("action_code");
			order = (Order) savedInstanceState.getSerializable("order");
			preOrder = (PayOrderResponse) savedInstanceState.getSerializable("preorder");
			channel = (PayChannel) savedInstanceState.getSerializable("channel");
			trace = (TraceInfo) savedInstanceState.getSerializable("trace");
			savedInstanceState.getSerializable("result");
		}
		// Retries start again from zero on every creation, including after a restore.
		this.retryCount = 0;
		
		loadingDialog = new LoadingDialog(activity, "");
		loadingDialog.setMessage(getString(ResourceUtils.getStringId(
				activity, "com_prinevia_paysdk_loading")));
		
		// channel must be non-null here; its other field is parsed as JSON to get the retry
		// settings.
		String other = channel.getOther();
		JSONObject object = null;
		try {
			 object = new JSONObject(other);
		} catch (JSONException e) {			
			e.printStackTrace();
		}		
		// If other is not valid JSON, times and period stay 0, so in scheduleRetry 0 <= -1 fails
		// and the first unfinished poll goes straight to processing.
		if (object == null) {
			try
			{
				throw new Exception("Other is NULL");
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
		} else {
			// optInt yields 0 for a missing key; period is later used as the handler delay in
			// milliseconds.
			times = object.optInt("times");
			period = object.optInt("period");
		}		
		// This action must match the PendingIntent built in sendSms, so the receiver hears this
		// dialog's sent-SMS broadcast.
		IntentFilter filter = new IntentFilter("com.prinevia.sdk.sms.sended");
		activity.registerReceiver(smsReceiver, filter);
	}
	

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.v(SmsConfirmDialog.class.getName(), "onDestroy");
		// Drops pending queries and delayed result runnables so that none of them runs after
		// destruction.
		handler.removeCallbacksAndMessages(null);
		if(null != smsReceiver)
		{
			activity.unregisterReceiver(smsReceiver);
		}
	}

	class SmsSentReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Fires from the sent-SMS PendingIntent, so the first status query starts here rather
			// than right after sending.
			smsReceived = true;
			handler.sendEmptyMessage(QUERY);
		}
	};
	
	// 发送短信
	public void sendSms(final String number, final String body) {
		// Cleared on each send, so the 10-second check below can tell whether a paid result has
		// arrived since.
		resultReceived = false;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Appends an underscore and the trace serial id to the body, so body PAY with
				// serial 42 becomes PAY_42; sending runs off the UI thread.
				SmsSender.sendSms(number, body+"_"+trace.getSerialId(), PendingIntent.getBroadcast(activity, 0,
						new Intent("com.prinevia.sdk.sms.sended"), 0), null);
			}
		}).start();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// If no paid result has arrived after 10 seconds, the timeout panel replaces
					// the loading panel while queries continue.
					Thread.sleep(10 * 1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				activity.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if(!resultReceived) {
							timeoutLayout.setVisibility(View.VISIBLE);
							loadingLayout.setVisibility(View.INVISIBLE);
						}
					}
				});
			}
		}).start();
	}
	/**
	 * Set when the user presses confirm and saved across recreation for onActivityCreated.
	 */
	private boolean hasConfirmed = false; // 是否确认了短信条约
	String smsNumber, smsBody;
	
	private void initSmsStep() {
		rootView.setVisibility(View.VISIBLE);
		// the key holds the SMS body and number separated by '|'
		final String key = channel.getKey();
		// Index 1 is the body and index 2 the number, so the key needs at least three parts, or
		// the array access throws.
		String[] keys = key.split("\\|");
		smsNumber = keys[2];
		smsBody = keys[1];
		if(!"1".equals(state))
		{
			progressBar.setVisibility(View.VISIBLE);
			btnLayout.setVisibility(View.GONE);
			infoLayout.setVisibility(View.GONE);
			sendSms(smsNumber, smsBody);
		}
			
		infoLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		// Confirm sends the SMS again with the same number and body, hiding the buttons and info
		// behind the progress bar.
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hasConfirmed = true;
				progressBar.setVisibility(View.VISIBLE);
				btnLayout.setVisibility(View.GONE);
				infoLayout.setVisibility(View.GONE);
				// 发短信
				sendSms(smsNumber , smsBody);
			}
		});
	}

	private void dismissFragment() {
		// commitAllowingStateLoss lets the delayed result runnables remove the fragment even after
		// the activity has saved its state.
		FragmentTransaction localFT = activity.getSupportFragmentManager()
				.beginTransaction();
		localFT.remove(SmsConfirmDialog.this);
		localFT.commitAllowingStateLoss();
	}

	private static final int QUERY = 2;
	/**
	 * Created on the main thread with the default looper, so queries and delayed result runnables
	 * run on the UI thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case QUERY:
				queryPaymentStatus();
				break;
			}
		}
	};
	
	private boolean resultReceived = false;

	private void queryPaymentStatus() {
		OrderQueryRequest request = new OrderQueryRequest();
		// preOrder, order and the operate id must all be present; the request is signed with the
		// order's app secret.
		request.setOrderId(preOrder.getData().getOrderId());
		request.setAppId(Utils.getAppId(activity));
		request.setOid(LogCollector.getInstance().operateId);
		request.setSign(request.generateSign(order.getAppSecret()));

		new QueryTask(activity) {
			@Override
			protected void onStart() {
				super.onStart();
			}

			@Override
			protected void onSuccess(OrderStatusResponse response) {
				super.onSuccess(response);
				// A code of -1 logs an exception entry and ends in PAYMENT_FAILED with no retry.
				if (response.getCode() == -1)
				{
					LogEntry entry = new LogEntry(104);
					entry.addParam(LogParam.ExceptionMsg, "Easy2Pay (code:-1)");
					LogCollector.getInstance().addEntry(entry);
					showError(PaymentErrorCode.PAYMENT_FAILED, getString(ResourceUtils.getStringId(
							activity, "com_prinevia_paysdk_string_fortumo_api_failed")));
					return;
				}
				Log.v("mRetryTimes", "mRetryTimes="+retryCount);
				// A part, full or excess payment counts as paid only once it is consumed; an
				// unconsumed one ends with PAYMENT_UNCONSUMED.
				if (response.getPaymentState() == PaymentState.STATUS_PART
						|| response.getPaymentState() == PaymentState.STATUS_FULL
						|| response.getPaymentState() == PaymentState.STATUS_EXCESS) 
				{
					if(!response.isConsumed())
					{
						showError(PaymentErrorCode.PAYMENT_UNCONSUMED, getString(ResourceUtils.getStringId(
							activity, "com_prinevia_paysdk_string_fortumo_api_failed")));
						return;
					}
					// Marks success so the 10-second check in sendSms keeps the timeout panel
					// hidden.
					resultReceived = true;
					// 支付成功退出界面，显示结果
					PaymentResult result = new PaymentResult();
					result.setPaymentState(response.getPaymentState());
					result.setOrder(order);
					result.setRealAmount(response.getReceivedAmount());
					result.setRealCurrency(response.getReceivedCurrency());
					result.setCyOrderId(preOrder.getData().getOrderId());
					result.setRate(response.getRate());
					showSuccess(result);
				} else if (response.getPaymentState() == PaymentState.STATUS_REFUND
						|| response.getPaymentState() == PaymentState.STATUS_CHARGE_BACK 
						|| response.getPaymentState() == PaymentState.STATUS_REFUND) 
				{
					// Refund and chargeback states end as a failed payment.
					showError(PaymentErrorCode.PAYMENT_FAILED, getString(ResourceUtils.getStringId(
							activity, "com_prinevia_paysdk_string_fortumo_api_failed")));				
				} 
				else {
					// Any other state, such as one still pending, is polled again.
					scheduleRetry(response);
				}
			}

			@Override
			protected void onError(NetworkException exception) {
				super.onError(exception);
				// A network error uses up one retry, the same as an unfinished state.
				scheduleRetry(null);
			}
		}.execute(request);
	}

	private int retryCount = 0;
	private long period;
	private int times;

	private void scheduleRetry(final OrderStatusResponse response) {
		if (userCancelled) {
			handler.removeMessages(QUERY);
			return;
		}
		// With times = 3, retries are queued at retryCount 0, 1 and 2; the next unfinished result
		// finds 3 > 2 and switches to processing, so one initial query plus three retries run.
		if (retryCount <= times - 1) {
			retryCount++;
			handler.sendEmptyMessageDelayed(QUERY, period);
		} else {
			// Clears any queued query before reporting processing.
			handler.removeMessages(QUERY);
			showProcessing();
		}
	}

	/**
	 * Shown once retries run out: the title changes to the wait notice and the progress bar is
	 * hidden.
	 */
	private void showProcessing() {
		polling = false;
		// Setting userCancelled here stops any in-flight query callback from scheduling another
		// poll.
		userCancelled = true;
		loadingLayout.setVisibility(View.VISIBLE);
		timeoutLayout.setVisibility(View.GONE);
		progressBar.setVisibility(ProgressBar.GONE);
		noticeTitle.setTextColor(0xFFFFFF00);
		noticeTitle.setText(getString(ResourceUtils.getStringId(activity,
				"com_prinevia_paysdk_string_fortumo_api_wait")));
		noticeContent.setVisibility(View.GONE);
		// After 3 seconds the fragment is removed and the activity finishes with a processing
		// result that carries the server order id.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				dismissFragment();
				PaymentResult result = new PaymentResult();
				result.setPaymentState(PaymentState.STATUS_PROCESSING);
				result.setOperateId(LogCollector.getInstance().operateId);
				result.setOrder(order);
				result.setCyOrderId(preOrder.getData().getOrderId());
				Intent i = new Intent();
				i.putExtra("result", result);
				activity.finishWithPaymentResult(result);
			}
		}, 3 * 1000);
	}

	/**
	 * Shows msg as the title on the loading panel and stops polling and retries; after 2 seconds
	 * it removes the fragment and reports code. An unconsumed payment also shows a long toast. An
	 * unconsumed payment or a direct-pay action finishes the activity with the error, and other
	 * codes go to onPaymentError.
	 */
	private void showError(final PaymentErrorCode code, String msg) {
		polling = false;
		userCancelled = true;
		rootView.setVisibility(View.VISIBLE);
		loadingLayout.setVisibility(View.VISIBLE);
		timeoutLayout.setVisibility(View.GONE);
		progressBar.setVisibility(ProgressBar.GONE);
		noticeTitle.setTextColor(0xFFFF0000);
		noticeTitle.setText(msg);
		noticeContent.setVisibility(View.GONE);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				dismissFragment();
				if(code == PaymentErrorCode.PAYMENT_UNCONSUMED){
                    ToastUtils.makeText(activity, ResourceUtils.getStringId(activity, "com_prinevia_paysdk_unconfumed_tip"), Toast.LENGTH_LONG).show();
                }
				if(code == PaymentErrorCode.PAYMENT_UNCONSUMED || actionCode == PrineVia.ACTION_CODE_DIRECT_PAY){
					activity.finishWithError(code);
				}
				else
				{
					activity.onPaymentError(SmsConfirmDialog.this, code);
				}
				
			}
		}, 2 * 1000);
	}
	
	/**
	 * Shows the HTML success text, then after 3 seconds removes the fragment and finishes the
	 * activity with the result, which now carries the channel.
	 */
	private void showSuccess(final PaymentResult result) {
		polling = false;
		loadingLayout.setVisibility(View.VISIBLE);
		timeoutLayout.setVisibility(View.GONE);
		progressBar.setVisibility(ProgressBar.GONE);
		noticeTitle.setTextColor(0xFF00FF00);
		noticeTitle.setText(Html.fromHtml(getString(ResourceUtils.getStringId(activity,
				"com_prinevia_paysdk_string_fortumo_api_success"))));
		noticeContent.setVisibility(View.GONE);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				dismissFragment();
				Intent i = new Intent();
				result.setChannel(channel);
				i.putExtra("result", result);
				activity.finishWithSuccess(result);
			}
		}, 3 * 1000);
	}
}
