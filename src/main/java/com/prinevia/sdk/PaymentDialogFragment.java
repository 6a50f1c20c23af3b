/*
 * Runs one SMS payment for a single channel inside a dialog that cannot be cancelled. Order,
 * pre-order, channel and trace come from the arguments, or from saved state after recreation.
 * requestPayment fetches the SMS number and text, and showPaymentInfo sends the SMS either at once
 * or after the user confirms, through SmsSender. Each sent-SMS broadcast, and each retry, posts
 * handler message 2, which polls the order status until it succeeds, fails or runs out of retries.
 * The shared flags cancelled, paid, hasConfirmed and noticeRunning connect the UI threads, the
 * background threads and the handler. Every outcome shows a coloured notice, then after a short
 * delay removes the fragment and reports to PrineViaMainActivity.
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
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;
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

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dialog that asks the server for SMS payment details for one channel, sends the SMS, then polls
 * the order status. It ends in success, error or "processing" and reports the outcome to
 * PrineViaMainActivity. The view stays hidden until there is a payment response to show.
 */
public class PaymentDialogFragment extends BaseDialogFragment {

    /**
     * Host activity, set in onAttach. It is used to look up resources, to register the SMS
     * receiver and to deliver the final result.
     */
    private PrineViaMainActivity payActivity;
    private LoadingDialog loadingDialog;
    private Order order;
    /**
     * Server pre-order whose data holds the order id used in each status query and copied into the
     * success and processing results.
     */
    private PayOrderResponse preOrder;
    private PayChannel channel;
    /**
     * Trace details: the title shows the trace id, and the trace code goes into the payment
     * request and at the end of every SMS body.
     */
    private TraceInfo trace;
    /**
     * Root of the inflated layout. It stays GONE until showPaymentInfo, showError or a restored
     * result makes it visible.
     */
    private View dialogView;
    private TextView noticeTitle, noticeContent, infoLabel, infosText;
    private ProgressBar progressBar;
    private Button confirmButton, cancelButton;
    private LinearLayout timeoutLayout, loadingLinear, btnLinear, infoLinear;
    private Button btnConfirm, btnCancel;
    private TextView lightText;
    /**
     * Once cancelled is true, scheduleRetry stops polling. It is set by the cancel button,
     * showError, showProcessing and showSuccess.
     */
    private boolean cancelled = false;
    /**
     * True after btnCancel is pressed once. In this mode btnConfirm becomes the final cancel and
     * btnCancel switches back.
     */
    private boolean confirmMode = false;
    /**
     * Keeps the notice rotation thread looping and stops a second one from starting. Cancel,
     * error, processing and success all clear it.
     */
    private boolean noticeRunning = false;
    /**
     * Compared with PrineVia.ACTION_CODE_DIRECT_PAY to choose between finishing the activity and
     * handing the error back through onPaymentError.
     */
    private int actionCode;
    /**
     * Never reset, so the rotation picks texts modulo 3: an index of 4 shows noticeTexts[1].
     */
    private int noticeIndex = 0;
    /**
     * Server response with the SMS details. Null means no request has succeeded yet. It is saved
     * and restored so a recreated dialog does not ask the server again.
     */
    private PaymentResponse result;

    /**
     * Registered in onCreate and unregistered in onDestroy. Each broadcast it receives starts one
     * status query.
     */
    private SmsSentReceiver smsReceiver = new SmsSentReceiver();

    /**
     * String resource ids for the three rotating notices, filled in onCreateView.
     */
    int[] noticeTexts = new int[3];

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // With setCancelable(false) and the key listener below, neither a touch outside the dialog
        // nor the back key can close it, so only the code can end the payment.
        setCancelable(false);

        Dialog dialog = getDialog();
        if (null != dialog) {
            // The dialog takes three quarters of the screen width: a 1080-pixel screen gives 810.
            int width = PrineViaMainActivity.screenWidth * 3 / 4;
            dialog.getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode,
                                     KeyEvent event) {
                    // The back key-down is consumed by returning true. Every other key returns
                    // false and gets its default handling.
                    if (keyCode == KeyEvent.KEYCODE_BACK
                            && event.getAction() == KeyEvent.ACTION_DOWN) {
                        return true;
                    }
                    return false;
                }
            });
        }

        // Resource ids are looked up by name at run time through ResourceUtils, not through a
        // generated R class.
        noticeTexts[0] = ResourceUtils.getStringId(payActivity, "com_prinevia_paysdk_string_dialog_notice_txt1");
        noticeTexts[1] = ResourceUtils.getStringId(payActivity, "com_prinevia_paysdk_string_dialog_notice_txt2");
        noticeTexts[2] = ResourceUtils.getStringId(payActivity, "com_prinevia_paysdk_string_dialog_notice_txt3");

        int layout = ResourceUtils.getLayoutId(payActivity, "com_prinevia_paysdk_loading_dialog_layout");
        // Inflated with no parent, so the dialog window applies the width set above.
        dialogView = inflater.inflate(layout, null);
        progressBar = (ProgressBar) dialogView.findViewById(ResourceUtils.getId(payActivity, "progressBar"));
        noticeTitle = (TextView) dialogView.findViewById(ResourceUtils.getId(payActivity, "notice_title"));
        noticeContent = (TextView) dialogView.findViewById(ResourceUtils.getId(payActivity, "notice_content"));
        infoLabel = (TextView) dialogView.findViewById(ResourceUtils.getId(payActivity, "info_label"));
        infosText = (TextView) dialogView.findViewById(ResourceUtils.getId(payActivity, "infos"));
        confirmButton = (Button) dialogView.findViewById(ResourceUtils.getId(payActivity, "confirm"));
        cancelButton = (Button) dialogView.findViewById(ResourceUtils.getId(payActivity, "cancel"));
        btnLinear = (LinearLayout) dialogView.findViewById(ResourceUtils.getId(payActivity, "btn_linear"));
        infoLinear = (LinearLayout) dialogView.findViewById(ResourceUtils.getId(payActivity, "info_linear"));
        loadingLinear = (LinearLayout) dialogView.findViewById(ResourceUtils.getId(payActivity, "loadinglinear"));
        timeoutLayout = (LinearLayout) dialogView.findViewById(ResourceUtils.getId(payActivity, "timeout_dialog"));
        btnConfirm = (Button) dialogView.findViewById(ResourceUtils.getId(payActivity, "btn_confirm"));
        btnCancel = (Button) dialogView.findViewById(ResourceUtils.getId(payActivity, "btn_cancel"));
        lightText = (TextView) dialogView.findViewById(ResourceUtils.getId(payActivity, "light_text"));

        noticeTitle.setText(channel.getChannelName() + " " + trace.getTraceId() + " ?");
        noticeContent.setText(getString(ResourceUtils.getStringId(payActivity, "com_prinevia_paysdk_string_fortumo_api_loading")));

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Setting cancelled makes any status query still in flight stop at scheduleRetry
                // instead of posting another retry.
                cancelled = true;
                String notice = getString(ResourceUtils.getStringId(payActivity, "com_prinevia_paysdk_string_fortumo_api_failed"));
                showError(PaymentErrorCode.USER_CANCELED, notice);
            }
        });


        btnConfirm.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (!confirmMode) {
                    // A second tap while the rotation is running returns here, so only one
                    // rotation thread exists at a time.
                    if (noticeRunning) {
                        return;
                    }
                    noticeRunning = true;
                    // Cycles through the notice texts every 3 seconds while waiting
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            while (noticeRunning) {
                                payActivity.runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        // The text is set on the UI thread, because TextView must
                                        // not be touched from the background thread.
                                        lightText.setText(noticeTexts[noticeIndex % 3]);
                                    }
                                });
                                try {
                                    Thread.sleep(3000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                // The flag is checked only once per 3-second cycle, so the thread
                                // can last up to 3 seconds after noticeRunning is cleared.
                                noticeIndex++;
                            }
                        }
                    }).start();
                } else {
                    // Second step of the two-tap cancel: btnCancel first switched to confirm mode,
                    // and this tap ends the payment as cancelled by the user.
                    confirmMode = false;
                    noticeRunning = false;
                    showError(PaymentErrorCode.USER_CANCELED, getString(ResourceUtils.getStringId(payActivity, "com_prinevia_paysdk_string_dialog_cancel_notice")));
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Any tap on btnCancel stops the rotation, then toggles the button labels and
                // notice between the cancel prompt and the normal wait text.
                noticeRunning = false;
                if (!confirmMode) {
                    confirmMode = true;
                    btnConfirm.setText(getString(ResourceUtils.getStringId(payActivity, "com_prinevia_paysdk_string_dialog_confirm_btn_ok")));
                    btnCancel.setText(getString(ResourceUtils.getStringId(payActivity, "com_prinevia_paysdk_string_dialog_cancel_btn_back")));
                    lightText.setText(getString(ResourceUtils.getStringId(payActivity, "com_prinevia_paysdk_string_dialog_cancel_notice")));
                } else {
                    confirmMode = false;
                    btnConfirm.setText(getString(ResourceUtils.getStringId(payActivity, "com_prinevia_paysdk_string_dialog_confirm_btn")));
                    btnCancel.setText(getString(ResourceUtils.getStringId(payActivity, "com_prinevia_paysdk_string_dialog_cancel_btn")));
                    lightText.setText(getString(ResourceUtils.getStringId(payActivity, "com_prinevia_paysdk_string_dialog_notice_txt")));
                }
            }
        });

        // Hidden so that nothing shows while the first request is running. The loading dialog
        // covers that time instead.
        dialogView.setVisibility(View.GONE);
        return dialogView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a PrineViaMainActivity, or this cast throws.
        payActivity = (PrineViaMainActivity) hostActivity;
    }

    /**
     * With no result, this is a first launch and the payment request is made. With a restored
     * result, status other than "1" means the SMS was sent without confirmation, so polling
     * resumes at once. The same applies to status "1" after the user confirmed. Status "1" without
     * confirmation shows the loading area and the payment info again, waiting for confirm.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.v(PaymentDialogFragment.class.getName(), "onActivityCreated");
        if (result == null) {
            requestPayment();
        } else {
            if (!"1".equals(result.getStatus())) {
                loadingLinear.setVisibility(View.INVISIBLE);
                timeoutLayout.setVisibility(View.VISIBLE);
                // Message 2 makes the handler run queryPayment. The SMS was already sent before
                // recreation, so polling picks up from there.
                handler.sendEmptyMessage(2);
            } else {
                if (hasConfirmed) {
                    loadingLinear.setVisibility(View.INVISIBLE);
                    timeoutLayout.setVisibility(View.VISIBLE);
                    handler.sendEmptyMessage(2);
                } else {
                    loadingLinear.setVisibility(View.VISIBLE);
                    timeoutLayout.setVisibility(View.INVISIBLE);
                    showPaymentInfo();
                }
            }
            // The restored path skips showPaymentInfo in two of its branches, so the view is made
            // visible here for all of them.
            dialogView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.v(PaymentDialogFragment.class.getName(), "onSaveInstanceState");
        // Result is stored only when present. If it is missing, onCreate leaves result null and
        // onActivityCreated requests the payment again.
        if (result != null) {
            outState.putSerializable("result", result);
        }
        outState.putInt("action_code", actionCode);
        outState.putBoolean("mHasConfirmed", hasConfirmed);
        if (order != null) {
            outState.putSerializable("order", order);
        }
        if (preOrder != null) {
            outState.putSerializable("preorder", preOrder);
        }
        if (channel != null) {
            outState.putSerializable("channel", channel);
        }
        if (trace != null) {
            outState.putSerializable("trace", trace);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(PaymentDialogFragment.class.getName(), "onCreate");
        // Reset first, so a first launch always starts unconfirmed, and only a saved state can
        // turn it back on.
        hasConfirmed = false;
        if (savedInstanceState == null) {
            // The arguments must carry channel and trace: both are read without null checks
            // further down in this method and in onCreateView.
            actionCode = getArguments().getInt("action_code");
            order = (Order) getArguments().getSerializable("order");
            preOrder = (PayOrderResponse) getArguments().getSerializable("preorder");
            channel = (PayChannel) getArguments().getSerializable("channel");
            trace = (TraceInfo) getArguments().getSerializable("trace");

        } else {
            hasConfirmed = savedInstanceState.getBoolean("mHasConfirmed");
            actionCode = savedInstanceState.getInt("action_code");
            order = (Order) savedInstanceState.getSerializable("order");
            preOrder = (PayOrderResponse) savedInstanceState.getSerializable("preorder");
            channel = (PayChannel) savedInstanceState.getSerializable("channel");
            trace = (TraceInfo) savedInstanceState.getSerializable("trace");
            // When there is no saved result, result stays null, and that null is what sends
            // onActivityCreated down the request path.
            Serializable serializable = savedInstanceState.getSerializable("result");
            if (serializable != null) {
                result = (PaymentResponse) serializable;
            }
        }
        // The retry counter restarts on every creation, so a recreated dialog gets its full retry
        // budget again.
        retryTimes = 0;
        loadingDialog = new LoadingDialog(payActivity, "");
        loadingDialog.setMessage(getString(ResourceUtils.getStringId(payActivity, "com_prinevia_paysdk_loading")));
        // The channel config is JSON. "times" becomes retryLimit and "period" becomes retryPeriod
        // in milliseconds. For example {"times":5,"period":10000} allows five retries 10 seconds
        // apart, and optInt gives 0 when a key is missing.
        String parms = channel.getConfig();
        JSONObject other = null;
        try {
            other = new JSONObject(parms);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // If the config does not parse, retryLimit and retryPeriod stay 0. The first scheduleRetry
        // then finds 0 <= -1 false and goes straight to showProcessing.
        if (other == null) {
            try {
                throw new Exception("Other is NULL");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            retryLimit = other.optInt("times");
            retryPeriod = other.optInt("period");
        }

        // This action string must match the Intent built in sendSms, or sent-SMS reports never
        // reach smsReceiver.
        IntentFilter filter = new IntentFilter("com.prinevia.sdk.sms.sended");
        payActivity.registerReceiver(smsReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v(PaymentDialogFragment.class.getName(), "onDestroy");
        // Removes pending status queries and also any delayed finish posted by showError,
        // showProcessing or showSuccess, so a destroyed dialog posts no further work.
        handler.removeCallbacksAndMessages(null);
        // Pairs with the registerReceiver call in onCreate.
        if (smsReceiver != null)
            payActivity.unregisterReceiver(smsReceiver);
    }

    /**
     * onReceive does not check the broadcast's result code, so a report of a failed send still
     * starts a status query.
     */
    class SmsSentReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            handler.sendEmptyMessage(2);
        }
    }

    /**
     * Clears paid, sends the SMS on a background thread and starts a 16-second timer. The timer
     * shows the timeout panel if no consumed payment has arrived by then.
     */
    public void sendSms(final String phoneNumber, final String message) {
        paid = false;
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Request code 0 and flags 0. The radio fires this broadcast when the send
                // completes, and SmsSentReceiver catches it.
                PendingIntent sentIntent = PendingIntent.getBroadcast(payActivity, 0, new Intent("com.prinevia.sdk.sms.sended"), 0);
                // The trace code is added after a space: body "ABC" with trace code "X1" is sent
                // as "ABC X1".
                SmsSender.sendSms(phoneNumber, message + " " + trace.getTraceCode(), sentIntent, null);
            }
        }).start();

        // Shows the timeout prompt if the payment is still unconfirmed after 16 seconds
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    Thread.sleep(16 * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                payActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // paid turns true only when queryPayment sees a consumed payment, so the
                        // timeout panel appears unless success came within the 16 seconds.
                        if (!paid) {
                            timeoutLayout.setVisibility(View.VISIBLE);
                            loadingLinear.setVisibility(View.INVISIBLE);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Set when the user taps confirmButton, and saved so that recreation resumes polling instead
     * of asking for confirmation again.
     */
    private boolean hasConfirmed = false;

    /**
     * Status other than "1" sends the SMS at once and hides the buttons. Status "1" leaves the
     * buttons showing until confirmButton is tapped.
     */
    private void showPaymentInfo() {
        dialogView.setVisibility(View.VISIBLE);
        if (!"1".equals(result.getStatus())) {
            progressBar.setVisibility(View.VISIBLE);
            btnLinear.setVisibility(View.GONE);
            infoLinear.setVisibility(View.GONE);
            sendSms(result.getPhoneNumber(), result.getSmsContent());
        }

        // Tapping the label swaps it for the full info text, but only when the response carries
        // non-empty infos.
        infoLabel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                if (!TextUtils.isEmpty(result.getInfos())) {
                    infoLabel.setVisibility(View.GONE);
                    infosText.setText(result.getInfos());
                }
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The buttons and info are hidden before sending, so the SMS can be sent only once
                // per display.
                hasConfirmed = true;
                progressBar.setVisibility(View.VISIBLE);
                btnLinear.setVisibility(View.GONE);
                infoLinear.setVisibility(View.GONE);
                sendSms(result.getPhoneNumber(), result.getSmsContent());
            }
        });
    }

    /**
     * commitAllowingStateLoss lets removal succeed when a delayed finish runs after
     * onSaveInstanceState, where commit would throw IllegalStateException.
     */
    private void dismissFragment() {
        FragmentManager manager = payActivity.getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();
        ft.remove(PaymentDialogFragment.this);
        ft.commitAllowingStateLoss();
    }

    // Message 2 triggers an order status query
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 2: {
                    queryPayment();
                    break;
                }
            }
        }
    };

    /**
     * Written by a polling callback and read by the 16-second timer in sendSms. sendSms resets it
     * to false.
     */
    private boolean paid = false;

    /**
     * Builds a signed status query from the order id, app id and operate id, with the signature
     * from the app secret. The anonymous task then routes the outcome to success, error or another
     * retry.
     */
    private void queryPayment() {
        OrderQueryRequest orderQueryRequest = new OrderQueryRequest();
        orderQueryRequest.setOrderId(preOrder.getData().getCyOrderId());

        orderQueryRequest.setAppId(Utils.getAppId(payActivity));
        orderQueryRequest.setOid(LogCollector.getInstance().operateId);
        orderQueryRequest.setSign(orderQueryRequest.generateSign(order.getAppSecret()));
        QueryTask task = new QueryTask(payActivity) {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            @Override
            protected void onSuccess(OrderStatusResponse response) {
                super.onSuccess(response);
                // Code -1 logs entry type 104 with an exception message and fails the payment at
                // once, without any retry.
                if (response.getCode() == -1) {
                    LogEntry logEntry = new LogEntry(104);
                    logEntry.addParam(LogParam.ExceptionMsg, "Easy2Pay (code:-1)");
                    LogCollector.getInstance().addEntry(logEntry);
                    String notice = getString(ResourceUtils.getStringId(payActivity, "com_prinevia_paysdk_string_fortumo_api_failed"));
                    showError(PaymentErrorCode.PAYMENT_FAILED, notice);
                    return;
                }
                Log.v("mRetryTimes", "mRetryTimes=" + retryTimes);
                // Part, full and excess states all mean money arrived. The payment is treated as
                // success only when the response also marks it consumed.
                if (response.getPaymentState() == PaymentState.STATUS_PART
                        || response.getPaymentState() == PaymentState.STATUS_FULL
                        || response.getPaymentState() == PaymentState.STATUS_EXCESS) {
                    if (!response.isConsumed()) {
                        String notice = getString(ResourceUtils.getStringId(payActivity, "com_prinevia_paysdk_string_fortumo_api_failed"));
                        showError(PaymentErrorCode.PAYMENT_UNCONSUMED, notice);
                    } else {
                        paid = true;
                        // This local result shadows the field of the same name, so the saved
                        // server response stays unchanged.
                        PaymentResult result = new PaymentResult();
                        result.setPaymentState(response.getPaymentState());
                        result.setOrder(order);
                        result.setRealAmount(response.getReceivedAmount());
                        result.setRealCurrency(response.getReceivedCurrency());
                        result.setCyOrderId(preOrder.getData().getCyOrderId());
                        result.setRate(response.getRate());
                        showSuccess(result);
                    }
                } else if (response.getPaymentState() == PaymentState.STATUS_REFUND
                        || response.getPaymentState() == PaymentState.STATUS_CHARGE_BACK
                        || response.getPaymentState() == PaymentState.STATUS_REFUND) {
                    // Refund or charge-back ends the payment as failed instead of polling again.
                    String notice = getString(ResourceUtils.getStringId(payActivity, "com_prinevia_paysdk_string_fortumo_api_failed"));
                    showError(PaymentErrorCode.PAYMENT_FAILED, notice);
                } else {
                    // Any other state, for example one not yet paid, uses up one retry or ends in
                    // showProcessing.
                    scheduleRetry(response);
                }
            }

            @Override
            protected void onError(NetworkException e) {
                super.onError(e);
                // A network failure costs a retry just like an unpaid state does.
                scheduleRetry((OrderStatusResponse) null);
            }
        };
        task.execute(orderQueryRequest);
    }

    /**
     * Runs once retries are used up. It shows a yellow wait notice, and after 3 seconds reports
     * STATUS_PROCESSING with the operate id, so the outcome can be checked later.
     */
    private void showProcessing() {
        noticeRunning = false;
        cancelled = true;
        loadingLinear.setVisibility(View.VISIBLE);
        timeoutLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        // ARGB colour: opaque yellow. showError uses red and showSuccess uses green.
        noticeTitle.setTextColor(0xffffff00);
        noticeTitle.setText(getString(ResourceUtils.getStringId(payActivity, "com_prinevia_paysdk_string_fortumo_api_wait")));
        noticeContent.setVisibility(View.GONE);
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                // The fragment is removed before the activity is told to finish, the same order
                // used by showError and showSuccess.
                dismissFragment();
                PaymentResult result = new PaymentResult();
                result.setPaymentState(PaymentState.STATUS_PROCESSING);
                result.setOperateId(LogCollector.getInstance().operateId);
                result.setOrder(order);
                result.setCyOrderId(preOrder.getData().getCyOrderId());
                Intent data = new Intent();
                data.putExtra("result", result);
                payActivity.finishWithPaymentResult(result);

            }
        }, 3000L);
    }

    /**
     * Shows the error in red, then after 2 seconds dismisses the dialog. PAYMENT_UNCONSUMED always
     * finishes with a toast and error. Other codes finish only when actionCode is 4; otherwise
     * they go back to the activity through onPaymentError.
     */
    private void showError(final PaymentErrorCode errorCode, String text) {
        noticeRunning = false;
        cancelled = true;
        // Unlike showProcessing and showSuccess, this path can be reached before any response has
        // been shown, for example from requestPayment, while the view is still GONE.
        dialogView.setVisibility(View.VISIBLE);
        loadingLinear.setVisibility(View.VISIBLE);
        timeoutLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        noticeTitle.setTextColor(0xffff0000);
        noticeTitle.setText(text);
        noticeContent.setVisibility(View.GONE);
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                dismissFragment();
                // The unconsumed case first shows a long toast, then always finishes with the
                // error whatever the actionCode.
                if (errorCode == PaymentErrorCode.PAYMENT_UNCONSUMED) {
                    ToastUtils.makeText(payActivity,
                            ResourceUtils.getStringId(payActivity, "com_prinevia_paysdk_unconfumed_tip"),
                            Toast.LENGTH_LONG).show();
                }
                if (errorCode == PaymentErrorCode.PAYMENT_UNCONSUMED) {
                    payActivity.finishWithError(errorCode);
                } else {
                    if (actionCode == PrineVia.ACTION_CODE_DIRECT_PAY) {
                        payActivity.finishWithError(errorCode);
                    } else {
                        payActivity.onPaymentError(PaymentDialogFragment.this, errorCode);
                    }
                }
            }
        }, 2000L);
    }

    /**
     * Shows a green notice whose string may contain HTML markup, hence Html.fromHtml. After 3
     * seconds it attaches the channel and finishes with the result.
     */
    private void showSuccess(final PaymentResult paymentResult) {
        noticeRunning = false;
        cancelled = true;
        loadingLinear.setVisibility(View.VISIBLE);
        timeoutLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        noticeTitle.setTextColor(0xff00ff00);
        noticeTitle.setText(Html.fromHtml(getString(ResourceUtils.getStringId(payActivity, "com_prinevia_paysdk_string_fortumo_api_success"))));

        noticeContent.setVisibility(View.GONE);
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                dismissFragment();
                Intent data = new Intent();
                paymentResult.setChannel(channel);
                data.putExtra("result", paymentResult);
                payActivity.finishWithSuccess(paymentResult);
            }
        }, 3000L);
    }

    /**
     * Retries used so far. It is compared with retryLimit, which comes from the channel config, as
     * is retryPeriod (in milliseconds).
     */
    private int retryTimes = 0;
    private long retryPeriod;
    private int retryLimit;

    /**
     * Stops after cancellation and clears any queued message 2. Otherwise it retries while
     * retryTimes < retryLimit. With retryLimit 3, three delayed queries run, and the fourth result
     * that is not final goes to showProcessing.
     */
    private void scheduleRetry(OrderStatusResponse response) {
        if (cancelled) {
            handler.removeMessages(2);
            return;
        }
        if (retryTimes <= (retryLimit - 1)) {
            retryTimes++;
            handler.sendEmptyMessageDelayed(2, retryPeriod);
        } else {
            handler.removeMessages(2);
            showProcessing();
        }
    }

    /**
     * Returns true only when a SIM is available and the SIM country ISO code equals countryCode,
     * ignoring case. An empty SIM country gives false.
     */
    public static boolean isSimAvailableInCountry(Context context, String countryCode) {
        boolean simAvailable = Utils.isSimCardAvailable(context);
        String simCountry = Utils.getCountryIso(context, "");
        boolean simInCountry = !TextUtils.isEmpty(simCountry)
                && simCountry.toUpperCase().equals(countryCode.toUpperCase());

        return simAvailable && simInCountry;

    }

    /**
     * Builds the payment request from the channel, device id, trace code and, when known, the
     * network codes. The task then stores a good response and shows it, or fails.
     */
    private void requestPayment() {
        String uid = channel.getChannelCode();
        SmsPaymentRequest request = new SmsPaymentRequest();
        request.setChannelCode(uid);
        request.setChannelName(channel.getChannelName() + "");
        request.setChannelId(channel.getChannelId());
        String deviceId = Utils.getDeviceId(payActivity);
        request.setDeviceId(deviceId);
        request.setTraceCode(trace.getTraceCode());
        String mccmnc = Utils.getMCCMNC(payActivity);
        // The first three digits are the MCC and the rest the MNC: "310260" gives "310" and "260".
        // They are sent only when the combined code is not empty.
        if (!TextUtils.isEmpty(mccmnc)) {
            String mcc = mccmnc.substring(0, 3);
            String mnc = mccmnc.substring(3, mccmnc.length());
            request.setMcc(mcc);
            request.setMnc(mnc);
        }
        PaymentRequestTask task = new PaymentRequestTask(payActivity) {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The loading dialog covers the request because dialogView is still hidden.
                if (loadingDialog != null) loadingDialog.show();
            }

            @Override
            protected void onSuccess(PaymentResponse data) {
                super.onSuccess(data);
                if (loadingDialog != null) loadingDialog.dismiss();
                // Result code 0 is the only success. It stores the response before
                // showPaymentInfo, which reads it.
                if (data.getResultCode() == 0) {
                    result = data;
                    showPaymentInfo();
                } else {
                    ToastUtils.makeText(payActivity, getString(ResourceUtils.getStringId(payActivity, "com_mobogenie_paysdk_pay_error")), Toast.LENGTH_SHORT).show();
                    String notice = getString(ResourceUtils.getStringId(payActivity, "com_prinevia_paysdk_string_fortumo_api_failed"));
                    showError(PaymentErrorCode.PAYMENT_FAILED, notice);
                }
            }

            @Override
            protected void onError(NetworkException e) {
                super.onError(e);
                if (loadingDialog != null) loadingDialog.dismiss();
                // A network failure reports a server error at once, without the red notice and
                // 2-second delay that showError uses.
                PaymentErrorCode errorCode = PaymentErrorCode.PAYMENT_SERVER_ERROR;
                if (actionCode == PrineVia.ACTION_CODE_DIRECT_PAY) {
                    payActivity.finishWithError(errorCode);
                } else {
                    payActivity.onPaymentError(PaymentDialogFragment.this, errorCode);
                }
            }

        };
        task.execute(request);
    }
}
