/*
 * Drives an SMS payment in a dialog that a back press cannot close. onCreate loads the order,
 * pre-order, channel and trace from arguments or saved state, reads the retry count and period
 * from the channel's other JSON and registers a receiver for the SMS-sent broadcast.
 * onActivityCreated requests a short code, and showShortCode sends the SMS; each sent broadcast
 * posts message 2, whose handler runs queryPayResult, which ends in a success, error or processing
 * screen or queues itself again through retryQuery. Each end screen removes the fragment after a
 * delay and reports to the host activity.
 */
package com.prinevia.sdk;

import android.app.Activity;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentTransaction;
import android.telephony.TelephonyManager;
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

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 等待充值对话框
 */
public class PaymentWaitDialog extends BaseDialogFragment {
    /**
     * Host activity cast in onAttach; every callback below uses it, so this dialog can only be
     * attached to a PrineViaMainActivity.
     */
    private PrineViaMainActivity activity;
    /**
     * Set to GONE at the end of onCreateView and made visible only by showShortCode, a restored
     * result or an error screen, so the layout stays hidden while the progress dialog runs.
     */
    private View rootView;
    private ProgressBar progressBar;
    private TextView titleView;
    private TextView contentView;
    private Button confirmButton;
    private Button cancelButton;
    /**
     * Read from arguments or saved state; ACTION_CODE_DIRECT_PAY makes errors finish the whole
     * activity instead of calling onPaymentError.
     */
    private int actionCode;
    private Order order;
    /**
     * Supplies the order id for status queries and results, and the country code for the
     * short-code request.
     */
    private PayOrderResponse preOrder;
    /**
     * Provides amount, request URL, channel id and the other JSON with retry settings; onCreate
     * and onCreateView dereference it, so it must be present in the arguments or saved state.
     */
    private PayChannel channel;
    /**
     * Its serial id goes into the short-code request and is appended to the SMS text; its currency
     * is shown in the title.
     */
    private TraceInfo trace;
    /**
     * Shown while the short-code request runs and dismissed on success or network error.
     */
    private ProgressDialog progressDialog;
    /**
     * Null until the short-code request returns code 0; a non-null value after a restore makes
     * onActivityCreated skip the request and start polling.
     */
    private ShortCodeResponse result;
    /**
     * Registered in onCreate and unregistered in onDestroy; each SMS-sent broadcast it receives
     * triggers one payment-status query.
     */
    private SmsSentReceiver smsReceiver = new SmsSentReceiver();
    /**
     * 是否是取消充值(返回键或是废弃按钮)
     */
    private boolean userCancelled = false;
    private TextView infoLabelView;
    private TextView infosView;

    private LinearLayout btnLinear;
    private LinearLayout infoLinear;
    private LinearLayout loadingLinear;
    private LinearLayout timeoutLayout;
    private Button btnConfirm;
    private Button btnCancel;
    private TextView lightText;

    /**
     * String resource ids cycled by the notice thread, chosen as noticeIndex % 3.
     */
    int[] noticeTexts = new int[3];//提示内容数组

    /**
     * Only ever grows; the modulo keeps it in range, e.g. index 4 shows noticeTexts[1].
     */
    private int noticeIndex = 0;//提示内容索引//默认第一条内容

    /**
     * Keeps the notice thread looping; the cancel button and every end screen clear it, and the
     * thread then stops after its current sleep.
     */
    private boolean waiting = false;//当前是否处于等待状态

    /**
     * True after the cancel button has been pressed once, which puts both buttons into a
     * confirm-to-cancel state.
     */
    private boolean confirmedFlag = false;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Casts the base class's hostActivity field, not the method parameter; a host that is not
        // a PrineViaMainActivity throws ClassCastException here.
        this.activity = (PrineViaMainActivity) hostActivity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // Together with the key listener below, which swallows back presses, this leaves the
        // buttons and the end screens as the only ways out of the dialog.
        setCancelable(false);
        Dialog dialog = getDialog();
        if (null != dialog) {
            // Width is three quarters of the screen width stored on PrineViaMainActivity, e.g.
            // 1080 px gives 810 px; height wraps the content.
            dialog.getWindow().setLayout(PrineViaMainActivity.screenWidth * 3 / 4, ViewGroup.LayoutParams.WRAP_CONTENT);
            dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK
                            && event.getAction() == KeyEvent.ACTION_DOWN) {
                        // Consuming the back key-down keeps the dialog open; every other key falls
                        // through.
                        return true;
                    }
                    return false;
                }
            });
        }

        noticeTexts[0] = ResourceUtils.getStringId(activity, "com_prinevia_paysdk_string_dialog_notice_txt1");
        noticeTexts[1] = ResourceUtils.getStringId(activity, "com_prinevia_paysdk_string_dialog_notice_txt2");
        noticeTexts[2] = ResourceUtils.getStringId(activity, "com_prinevia_paysdk_string_dialog_notice_txt3");

        rootView = inflater.inflate(ResourceUtils.getLayoutId(activity, "com_prinevia_paysdk_loading_dialog_layout"), null);
        progressBar = (ProgressBar) rootView.findViewById(ResourceUtils.getId(activity, "progressBar"));
        titleView = (TextView) rootView.findViewById(ResourceUtils.getId(activity, "notice_title"));
        contentView = (TextView) rootView.findViewById(ResourceUtils.getId(activity, "notice_content"));
        infoLabelView = (TextView) rootView.findViewById(ResourceUtils.getId(activity, "info_label"));
        infosView = (TextView) rootView.findViewById(ResourceUtils.getId(activity, "infos"));
        confirmButton = (Button) rootView.findViewById(ResourceUtils.getId(activity, "confirm"));
        cancelButton = (Button) rootView.findViewById(ResourceUtils.getId(activity, "cancel"));

        btnLinear = (LinearLayout) rootView.findViewById(ResourceUtils.getId(activity, "btn_linear"));
        infoLinear = (LinearLayout) rootView.findViewById(ResourceUtils.getId(activity, "info_linear"));
        loadingLinear = (LinearLayout) rootView.findViewById(ResourceUtils.getId(activity, "loadinglinear"));
        timeoutLayout = (LinearLayout) rootView.findViewById(ResourceUtils.getId(activity, "timeout_dialog"));

        btnConfirm = (Button) rootView.findViewById(ResourceUtils.getId(activity, "btn_confirm"));
        btnCancel = (Button) rootView.findViewById(ResourceUtils.getId(activity, "btn_cancel"));
        lightText = (TextView) rootView.findViewById(ResourceUtils.getId(activity, "light_text"));


        // The title is the amount, a space, the currency and a question mark, e.g. amount 10 and
        // currency USD give "10 USD ?".
        titleView.setText(channel.getAmount() + " " + trace.getCurrency() + " ?");
        contentView.setText(getString(ResourceUtils.getStringId(activity, "com_prinevia_paysdk_string_fortumo_api_loading")));
        // Setting userCancelled makes retryQuery drop any pending query before the error screen
        // reports USER_CANCELED.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userCancelled = true;//用户取消了充值
                String error = getString(ResourceUtils.getStringId(activity, "com_prinevia_paysdk_string_fortumo_api_failed"));
                showErrorAndExit(PaymentErrorCode.USER_CANCELED, error);
            }
        });

        //添加确认按钮监听事件
        btnConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //点击了确定按钮
                if (!confirmedFlag) {
                    if (waiting) return;
                    waiting = true;
                    //每3秒循环切换提示内容
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The loop runs off the UI thread, so each text change is posted
                            // through runOnUiThread; waiting is checked only between three-second
                            // sleeps.
                            while (waiting) {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        lightText.setText(noticeTexts[noticeIndex % 3]);
                                    }
                                });
                                try {
                                    Thread.sleep(3000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                noticeIndex++;
                            }
                        }
                    });

                    thread.start();
                } else {
                    // Resetting waiting stops a notice thread that may still be running before the
                    // error screen takes over.
                    confirmedFlag = false;
                    waiting = false;
                    String error = getString(ResourceUtils.getStringId(activity, "com_prinevia_paysdk_string_dialog_cancel_notice"));
                    showErrorAndExit(PaymentErrorCode.USER_CANCELED, error);
                }
            }
        });

        //添加返回按钮监听事件
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any press stops the notice cycle; the button then toggles between the
                // confirm-to-cancel labels and the normal labels, so two presses bring the dialog
                // back to its first state.
                waiting = false;
                if (!confirmedFlag) {
                    confirmedFlag = true;
                    btnConfirm.setText(getString(ResourceUtils.getStringId(activity, "com_prinevia_paysdk_string_dialog_confirm_btn_ok")));
                    btnCancel.setText(getString(ResourceUtils.getStringId(activity, "com_prinevia_paysdk_string_dialog_cancel_btn_back")));
                    lightText.setText(getString(ResourceUtils.getStringId(activity, "com_prinevia_paysdk_string_dialog_cancel_notice")));
                } else {
                    confirmedFlag = false;
                    btnConfirm.setText(getString(ResourceUtils.getStringId(activity, "com_prinevia_paysdk_string_dialog_confirm_btn")));
                    btnCancel.setText(getString(ResourceUtils.getStringId(activity, "com_prinevia_paysdk_string_dialog_cancel_btn")));
                    lightText.setText(getString(ResourceUtils.getStringId(activity, "com_prinevia_paysdk_string_dialog_notice_txt")));
                }
            }
        });
        rootView.setVisibility(View.GONE);

        return rootView;
    }

    /**
     * Set when the confirm button resends the SMS, and carried through saved state.
     */
    private boolean mHasConfirmed = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.v(PaymentWaitDialog.class.getName(), "onActivityCreated");
        // Without a short-code result the flow starts with the request; with a restored one it
        // skips sending, shows the timeout layout and queries the payment state at once through
        // message 2.
        if (result == null) {
            requestShortCode();
        } else {//恢复短信确认界面
            //显示timeout界面
            loadingLinear.setVisibility(View.INVISIBLE);
            timeoutLayout.setVisibility(View.VISIBLE);
            handler.sendEmptyMessage(2);
            rootView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.v(PaymentWaitDialog.class.getName(), "onSaveInstanceState");
        // Each object is stored only when present; onCreate reads them back under the same keys,
        // and a key that was never stored comes back as null.
        if (result != null) {
            outState.putSerializable("result", result);
        }
        outState.putInt("action_code", actionCode);
        outState.putBoolean("mHasConfirmed", mHasConfirmed);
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
        Log.v(PaymentWaitDialog.class.getName(), "onCreate");
        // Reset first, then overwritten from saved state when there is one.
        mHasConfirmed = false;
        // A fresh instance reads its inputs from the fragment arguments, which must be set; a
        // recreated one reads them from the bundle written by onSaveInstanceState.
        if (savedInstanceState == null) {
            actionCode = getArguments().getInt("action_code");
            order = (Order) getArguments().getSerializable("order");
            preOrder = (PayOrderResponse) getArguments().getSerializable("preorder");
            channel = (PayChannel) getArguments().getSerializable("channel");
            trace = (TraceInfo) getArguments().getSerializable("trace");
        } else {
            mHasConfirmed = savedInstanceState.getBoolean("mHasConfirmed");
            actionCode = savedInstanceState.getInt("action_code");

            order = (Order) savedInstanceState.getSerializable("order");
            preOrder = (PayOrderResponse) savedInstanceState.getSerializable("preorder");
            channel = (PayChannel) savedInstanceState.getSerializable("channel");
            trace = (TraceInfo) savedInstanceState.getSerializable("trace");
            Serializable serializable = savedInstanceState.getSerializable("result");
            if (serializable != null) {
                result = (ShortCodeResponse) serializable;
            }
        }
        // retryTimes restarts at 0 on every creation, so a recreated dialog gets the full number
        // of retries again.
        retryTimes = 0;
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage(getString(ResourceUtils.getStringId(activity, "com_prinevia_paysdk_loading")));
        JSONObject other = null;
        String otherInfo = channel.getOther();

        try {
            other = new JSONObject(otherInfo);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // If the other string is not valid JSON, only a stack trace is printed and retryLimit and
        // retryPeriod stay 0, so the first unfinished query result goes straight to
        // showProcessing.
        if (other == null) {
            try {
                throw new Exception("Other is NULL");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // optInt gives 0 for a missing key; times is the retry limit, and period is the delay
            // in milliseconds passed to sendEmptyMessageDelayed.
            retryLimit = other.optInt("times");
            retryPeriod = other.optInt("period");
        }

        //注册短信发送结果的广播
        IntentFilter filter = new IntentFilter("com.prinevia.sdk.sms.sended");
        // Registered on the activity, so onDestroy has to unregister it; the action matches the
        // PendingIntent built in sendSms.
        activity.registerReceiver(smsReceiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v(PaymentWaitDialog.class.getName(), "onDestroy");
        // Drops queued status queries and the delayed end-screen runnables, so none of them runs
        // after the fragment is destroyed.
        handler.removeCallbacksAndMessages(null);
        if (smsReceiver != null)
            activity.unregisterReceiver(smsReceiver);
    }

    /**
     * 发短信
     */
    public void sendSms(final String number, final String text) {
        // Cleared so the ten-second check below applies to this send; queryPayResult sets it again
        // only when a consumed paid state arrives.
        smsReceived = false;

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The message is the keyword with the trace serial id appended, e.g. keyword PAY
                // and serial 123 give PAY123; the sent PendingIntent fires the broadcast that
                // smsReceiver turns into a status query.
                SmsSender.sendSms(number, text + trace.getSerialId(), PendingIntent.getBroadcast(activity, 0, new Intent("com.prinevia.sdk.sms.sended"), 0), null);
            }
        }).start();

        //开启线程,判断10秒内是否收到短信
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // If no confirmed payment has arrived after 10 s, the loading area is swapped
                    // for the timeout layout with its buttons; this only changes views and cancels
                    // nothing.
                    Thread.sleep(10000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!smsReceived) {
                            timeoutLayout.setVisibility(View.VISIBLE);
                            loadingLinear.setVisibility(View.INVISIBLE);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Shows the dialog, hides the buttons and info rows, and sends the SMS at once; confirmButton
     * is then wired to send it again with the same short code and keyword.
     */
    private void showShortCode() {
        rootView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        btnLinear.setVisibility(View.GONE);
        infoLinear.setVisibility(View.GONE);

        //发送短信
        sendSms(result.getShortCode(), result.getKeyword());

        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mHasConfirmed = true;
                progressBar.setVisibility(View.VISIBLE);
                btnLinear.setVisibility(View.GONE);
                infoLinear.setVisibility(View.GONE);

                sendSms(result.getShortCode(), result.getKeyword());
            }
        });
    }

    /**
     * commitAllowingStateLoss lets the removal go through even after the activity has saved its
     * state, when a plain commit would throw.
     */
    private void dismissSelf() {
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.remove(PaymentWaitDialog.this);
        transaction.commitAllowingStateLoss();
    }

    // what == 2: 查询支付结果
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 2 is the only code handled; smsReceiver, onActivityCreated and retryQuery
            // send it, and any other code is ignored.
            switch (msg.what) {
                case 2:
                    queryPayResult();
                    break;
                default:
                    break;
            }
        }
    };

    private boolean smsReceived = false;

    /**
     * Builds an order-status query from the pre-order id, the app id and the collector's operate
     * id, signs it with the order's app secret, and sorts the reply into failure, success,
     * unconsumed or retry.
     */
    private void queryPayResult() {
        OrderQueryRequest request = new OrderQueryRequest();
        request.setOrderId(preOrder.getData().getOrderId());
        request.setAppId(Utils.getAppId(activity));
        request.setOid(LogCollector.getInstance().operateId);
        request.setSign(request.generateSign(order.getAppSecret()));
        QueryTask queryTask = new QueryTask(activity) {
            @Override
            protected void onStart() {
                super.onStart();
            }

            @Override
            protected void onSuccess(OrderStatusResponse result) {
                super.onSuccess(result);

                // A code of -1 logs an exception entry and fails the payment without any retry.
                if (result.getCode() == -1) {
                    LogEntry entry = new LogEntry(104);
                    entry.addParam(LogParam.ExceptionMsg, "Easy2Pay (code:-1)");
                    LogCollector.getInstance().addEntry(entry);
                    showErrorAndExit(PaymentErrorCode.PAYMENT_FAILED, getString(ResourceUtils.getStringId(activity, "com_prinevia_paysdk_string_fortumo_api_failed")));

                } else {
                    Log.v("retryTimes", "retryTimes=" + retryTimes);
                    // Part, full and excess payments count as paid, but only a consumed one
                    // reaches the success screen; an unconsumed one exits with PAYMENT_UNCONSUMED.
                    if (result.getPaymentState() == PaymentState.STATUS_PART || result.getPaymentState() == PaymentState.STATUS_FULL
                            || result.getPaymentState() == PaymentState.STATUS_EXCESS) {
                        if (!result.isConsumed()) {
                            showErrorAndExit(PaymentErrorCode.PAYMENT_UNCONSUMED, getString(ResourceUtils.getStringId(activity, "com_prinevia_paysdk_string_fortumo_api_failed")));
                            return;
                        }

                        // Marks the payment as answered so the ten-second check in sendSms leaves
                        // the loading view in place.
                        smsReceived = true;

                        // 支付成功
                        PaymentResult success = new PaymentResult();
                        success.setPaymentState(result.getPaymentState());
                        success.setOrder(order);
                        success.setRealAmount(result.getReceivedAmount());
                        success.setRealCurrency(result.getReceivedCurrency());
                        success.setCyOrderId(preOrder.getData().getOrderId());
                        success.setRate(result.getRate());

                        showSuccess(success);
                    } else if (result.getPaymentState() == PaymentState.STATUS_REFUND || result.getPaymentState() == PaymentState.STATUS_CHARGE_BACK
                            || result.getPaymentState() == PaymentState.STATUS_REFUND) {
                        // Refund and charge-back states fail the payment; every other state falls
                        // through to retryQuery.
                        showErrorAndExit(PaymentErrorCode.PAYMENT_FAILED, getString(ResourceUtils.getStringId(activity, "com_prinevia_paysdk_string_fortumo_api_failed")));
                    } else {
                        retryQuery(result);
                    }
                }
            }

            @Override
            protected void onError(NetworkException error) {
                super.onError(error);
                // Network errors are retried the same way as an unfinished state, under the same
                // limit.
                retryQuery(null);
            }
        };
        queryTask.execute(request);
    }

    /**
     * Ends the flow as still processing: userCancelled stops further retries, a yellow waiting
     * title is shown, and after 3 s the fragment is removed and the activity finishes with a
     * STATUS_PROCESSING result carrying the operate id, order and order id.
     */
    private void showProcessing() {
        waiting = false;
        userCancelled = true;
        loadingLinear.setVisibility(View.VISIBLE);
        timeoutLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);

        titleView.setTextColor(Color.YELLOW);
        titleView.setText(getString(ResourceUtils.getStringId(activity, "com_prinevia_paysdk_string_fortumo_api_wait")));
        contentView.setVisibility(View.GONE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissSelf();

                //回调充值状态为PROCESSING
                PaymentResult result = new PaymentResult();
                result.setPaymentState(PaymentState.STATUS_PROCESSING);
                result.setOperateId(LogCollector.getInstance().operateId);
                result.setOrder(order);
                result.setCyOrderId(preOrder.getData().getOrderId());

                Intent data = new Intent();
                data.putExtra("result", result);
                activity.finishWithPaymentResult(result);
            }
        }, 3000);
    }

    /**
     * The broadcast's result code is not read, so every SMS-sent broadcast starts a status query.
     */
    class SmsSentReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            handler.sendEmptyMessage(2);
        }
    }

    /**
     * Shared exit for failures and user cancellation: it stops the notice thread and the retry
     * loop, shows the message in red, and after 2 s removes the fragment and reports errorCode.
     */
    private void showErrorAndExit(final PaymentErrorCode errorCode, String error) {
        waiting = false;
        userCancelled = true;
        rootView.setVisibility(View.VISIBLE);
        loadingLinear.setVisibility(View.VISIBLE);
        timeoutLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);

        titleView.setTextColor(Color.RED);
        titleView.setText(error);
        contentView.setVisibility(View.GONE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissSelf();
                if (errorCode == PaymentErrorCode.PAYMENT_UNCONSUMED) {
                    // An unconsumed payment also gets a long toast before the activity finishes.
                    ToastUtils.makeText(activity, ResourceUtils.getStringId(activity, "com_prinevia_paysdk_unconfumed_tip"), Toast.LENGTH_LONG).show();
                }
                // Unconsumed payments and actionCode 4 close the whole activity; other errors go
                // back to the activity through onPaymentError.
                if (errorCode == PaymentErrorCode.PAYMENT_UNCONSUMED || actionCode == PrineVia.ACTION_CODE_DIRECT_PAY) {
                    activity.finishWithError(errorCode);
                } else {
                    activity.onPaymentError(PaymentWaitDialog.this, errorCode);
                }
            }
        }, 2000);
    }

    /**
     * Shows the success text in green, and after 3 s removes the fragment and finishes the
     * activity with the result, after attaching the channel to it.
     */
    private void showSuccess(final PaymentResult result) {
        waiting = false;
        loadingLinear.setVisibility(View.VISIBLE);
        timeoutLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);

        titleView.setTextColor(Color.GREEN);
        titleView.setText(Html.fromHtml(getString(ResourceUtils.getStringId(activity, "com_prinevia_paysdk_string_fortumo_api_success"))));
        contentView.setVisibility(View.GONE);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                dismissSelf();
                Intent data = new Intent();
                result.setChannel(channel);
                data.putExtra("result", result);
                activity.finishWithSuccess(result);
            }
        }, 3000);
    }

    /**
     * Counts queued retries; compared with retryLimit in retryQuery.
     */
    private int retryTimes = 0; // 重试的次数
    /**
     * Delay between status queries in milliseconds, read from the channel's other JSON.
     */
    private long retryPeriod;
    /**
     * Maximum number of retries, from the same JSON; 0 means the first unfinished result ends in
     * showProcessing.
     */
    private int retryLimit;

    private void retryQuery(OrderStatusResponse result) {

        // After a cancellation or an error or processing screen no further query is queued, and
        // any pending one is removed.
        if (userCancelled) {
            handler.removeMessages(2);
            return;
        }

        // Allows at most retryLimit retries, e.g. times = 3: retries 1 to 3 are queued
        // retryPeriod ms apart, and the next pending result goes to showProcessing.
        if (retryTimes <= retryLimit - 1) {
            retryTimes++;
            handler.sendEmptyMessageDelayed(2, retryPeriod);
        } else {
            handler.removeMessages(2);
            showProcessing();
        }
    }

    /**
     * Sends the channel's request URL with amount, channel id, country, serial id and SIM
     * subscriber id; a code-0 reply is stored and sent by SMS, other codes show a toast and the
     * error screen, and network errors report PAYMENT_SERVER_ERROR straight away.
     */
    private void requestShortCode() {
        String url = channel.getRequestUrl();
        PayRequest request = new PayRequest();
        request.setBaseUrl(url);
        // Concatenating with an empty string turns the channel amount into its string form for the
        // query.
        request.setAmount(channel.getAmount() + "");
        request.setChannelId(channel.getChannelId());

        request.setCountryCode(preOrder.getChannelContainer().getCountry());
        request.setSerialId(trace.getSerialId());
        request.setImsi(getSimSubscriberId());

        ShortCodeTask task = new ShortCodeTask(activity) {
            @Override
            protected void onStart() {
                super.onStart();
                if (progressDialog != null) {
                    progressDialog.show();
                }
            }

            @Override
            protected void onSuccess(ShortCodeResponse result) {
                super.onSuccess(result);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (result.getCode() == 0) {
                    // Stored on the dialog so showShortCode and the confirm button can read it and
                    // onSaveInstanceState can keep it.
                    PaymentWaitDialog.this.result = result;
                    showShortCode();
                } else {
                    ToastUtils.makeText(activity, getString(ResourceUtils.getStringId(activity, "com_mobogenie_paysdk_pay_error")), Toast.LENGTH_SHORT).show();
                    showErrorAndExit(PaymentErrorCode.PAYMENT_FAILED, getString(ResourceUtils.getStringId(activity, "com_prinevia_paysdk_string_fortumo_api_failed")));
                }
            }

            @Override
            protected void onError(NetworkException error) {
                super.onError(error);
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // Unlike the error screen, this path reports at once, with no message shown and no
                // delay.
                if (actionCode == PrineVia.ACTION_CODE_DIRECT_PAY) {
                    activity.finishWithError(PaymentErrorCode.PAYMENT_SERVER_ERROR);
                } else {
                    activity.onPaymentError(PaymentWaitDialog.this, PaymentErrorCode.PAYMENT_SERVER_ERROR);
                }
            }
        };

        task.execute(request);
    }

    /**
     * Reads the subscriber id from TelephonyManager; this needs the phone-state permission and can
     * return null when no SIM is available.
     */
    private String getSimSubscriberId() {
        TelephonyManager manager = (TelephonyManager) hostActivity.getSystemService(Context.TELEPHONY_SERVICE);
        return manager.getSubscriberId();
    }
}
