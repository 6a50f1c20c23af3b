/*
 * Runs a Fortumo payment on top of the Fortumo SDK's PaymentActivity and confirms its outcome with
 * the payment server. onCreate reads the order data, takes the retry settings from the pre-order
 * and the channel's JSON extra, splits the channel price point into a service id and an in-app
 * secret, and passes a PaymentRequest to makePayment. The SDK's cancel and failure callbacks end
 * the activity at once, while the pending and success callbacks start polling with different retry
 * limits. Polling runs through a static Handler that holds the activity weakly: message 1 resets
 * the retry count and message 0 sends an order query, whose reply either finishes the activity or
 * schedules the next query.
 */
package com.prinevia.paysdk.channel.fortumo;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.prinevia.bean.Price;
import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.Order;
import com.prinevia.paysdk.PaymentResult;
import com.prinevia.paysdk.PaymentState;
import com.prinevia.paysdk.PrineVia;
import com.prinevia.paysdk.utils.DebugUtils;
import com.prinevia.paysdk.utils.Utils;
import com.prinevia.sdk.LogCollector;
import com.prinevia.sdk.LogEntry;
import com.prinevia.sdk.LogParam;
import com.prinevia.sdk.LoadingDialog;
import com.prinevia.sdk.NetworkException;
import com.prinevia.sdk.OrderQueryRequest;
import com.prinevia.sdk.OrderStatusResponse;
import com.prinevia.sdk.PayChannel;
import com.prinevia.sdk.PayOrderData;
import com.prinevia.sdk.TraceRequest;
import com.prinevia.sdk.QueryTask;
import com.prinevia.sdk.ResourceUtils;
import com.prinevia.sdk.TraceInfo;
import com.prinevia.sdk.ToastUtils;

import java.lang.ref.WeakReference;

import mp.MpUtils;
import mp.PaymentActivity;
import mp.PaymentRequest;
import mp.PaymentResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Extends the Fortumo PaymentActivity, so makePayment drives the payment UI and its outcome
 * arrives through the overridden onPayment callbacks.
 */
public class FortumoActivity extends PaymentActivity {
    private static final String logTag = FortumoActivity.class.getName();

    protected Order order;
    protected Price price;
    protected PayOrderData preOrder;
    protected PayChannel channel;
    protected TraceRequest traceBean;
    protected TraceInfo trace;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            Bundle bundle = data.getExtras();
            if (bundle != null && bundle.containsKey("com.fortumo.android.result.BILLINGSTATUS")) {
                String billingStatus = bundle.get("com.fortumo.android.result.BILLINGSTATUS").toString();
                if (String.valueOf(0).equals(billingStatus)) {
                    finishWithError(PaymentErrorCode.PAYMENT_FAILED);
                }
            }
        }
    }

    /**
     * Used when polling runs out. It returns the success code with PROCESSING state, the operate
     * id and the server order id, so the caller sees the payment as pending.
     */
    private void finishWithProcessing() {
        PaymentResult result = new PaymentResult();
        result.setPaymentState(PaymentState.STATUS_PROCESSING);
        result.setOperateId(LogCollector.getInstance().operateId);
        result.setOrder(order);
        result.setCyOrderId(preOrder.getCyOrderId());
        hideLoading();
        Intent data = new Intent();
        data.putExtra("result", result);
        setResult(PrineVia.RESULT_PAY_CODE_SUCCESS, data);
        finish();
    }

    /**
     * Attaches the channel to the confirmed result before returning it under "result".
     */
    private void finishWithResult(PaymentResult result) {
        hideLoading();
        Intent data = new Intent();
        result.setChannel(channel);
        data.putExtra("result", result);
        setResult(PrineVia.RESULT_PAY_CODE_SUCCESS, data);
        finish();
    }

    /**
     * Returns the error code under "ec"; only PAYMENT_UNCONSUMED also shows a toast.
     */
    private void finishWithError(PaymentErrorCode ec) {
        hideLoading();
        if (ec == PaymentErrorCode.PAYMENT_UNCONSUMED) {
            ToastUtils.makeText(this, ResourceUtils.getStringId(this, "com_prinevia_paysdk_unconfumed_tip"), Toast.LENGTH_LONG).show();
        }
        Intent data = new Intent();
        data.putExtra("ec", ec);
        setResult(PrineVia.RESULT_PAY_CODE_ERROR, data);
        finish();
    }

    /** 支付流程取消的回调 */
    @Override
    protected void onPaymentCanceled(PaymentResponse response) {
        // Logs the event, then ends with USER_CANCELED without asking the server.
        super.onPaymentCanceled(response);
        DebugUtils.v(logTag, "onPaymentCanceled");
        reportEvent("onPaymentCanceled");
        finishWithError(PaymentErrorCode.USER_CANCELED);
    }

    /** 支付流程失败的回调 */
    @Override
    protected void onPaymentFailed(PaymentResponse response) {
        // Logs the event, then ends with PAYMENT_FAILED without asking the server.
        super.onPaymentFailed(response);
        DebugUtils.v(logTag, "onPaymentFailed");
        reportEvent("onPaymentFailed");
        finishWithError(PaymentErrorCode.PAYMENT_FAILED);
    }

    /**
     * Records each SDK callback as log entry 104 with the channel type, the trace serial number
     * and the callback name; it reads channel and trace, which onCreate sets before any payment
     * starts.
     */
    private void reportEvent(String event) {
        LogEntry logEntry = new LogEntry(104);

        logEntry.addParam(LogParam.ChannelType, channel.getChannelType());
        logEntry.addParam(LogParam.SerialNumber, trace.getSerialNumber());
        logEntry.addParam(LogParam.ExtraMsg, event);
        LogCollector.getInstance().addEntry(logEntry);
    }



    /** 支付流程待确认的回调 */
    @Override
    protected void onPaymentPending(PaymentResponse response) {
        // A pending payment is confirmed by polling, with the limit taken from the extra's "S"
        // value.
        super.onPaymentPending(response);
        DebugUtils.v(logTag, "onPaymentPending");
        reportEvent("onPaymentPending");
        startPolling(true);
    }

    /** 支付流程成功的回调 */
    @Override
    protected void onPaymentSuccess(PaymentResponse response) {
        // A reported success is still confirmed by polling the server, here with the limit taken
        // from the extra's "P" value.
        super.onPaymentSuccess(response);
        DebugUtils.v(logTag, "onPaymentSuccess");
        reportEvent("onPaymentSuccess");
        startPolling(false);
    }

    /**
     * Set by startPayment and saved across recreation, so makePayment runs at most once per
     * payment.
     */
    private boolean hasStartedPayment = false;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any orientation other than portrait is locked to landscape; a missing extra means
        // portrait.
        int orientation = getIntent().getIntExtra("orientation",ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setRequestedOrientation((orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) ?
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        hasStartedPayment = false;
        if (savedInstanceState != null) {
            order = (Order) savedInstanceState.getSerializable("order");
            price = (Price) savedInstanceState.getSerializable("price");
            preOrder = (PayOrderData) savedInstanceState.getSerializable("preorder_data");
            channel = (PayChannel) savedInstanceState.getSerializable("channel");
            traceBean = (TraceRequest) savedInstanceState.getSerializable("trace_bean");
            trace = (TraceInfo) savedInstanceState.getSerializable("trace");
            hasStartedPayment = savedInstanceState.getBoolean("mHasStartedPayment");
        } else {
            // On a first launch, the caller must supply all six objects in the intent extras.
            Bundle b = getIntent().getExtras();
            order = (Order) b.getSerializable("order");
            price = (Price) b.getSerializable("price");
            preOrder = (PayOrderData) b.getSerializable("preorder_data");
            channel = (PayChannel) b.getSerializable("channel");
            traceBean = (TraceRequest) b.getSerializable("trace_bean");
            trace = (TraceInfo) b.getSerializable("trace");
        }

        // Retry settings start from the pre-order. If the extra parses, its S, P and D keys
        // replace them, and a key missing there becomes 0. If parsing fails, the pre-order values
        // stay.
        successTimes = preOrder.getSuccessTimes();
        failureTimes = preOrder.getFailureTimes();
        retryDelay = preOrder.getRetryDelay();

        // Turns on the Fortumo SDK's payment status broadcasts for this app's package.
        MpUtils.enablePaymentBroadcast(this, getPackageName());

        String productId = channel.getPricePoint();
        String extra = channel.getExtra();
        JSONObject json;
        try {
            json = new JSONObject(extra);
            successTimes = json.optInt("S");
            failureTimes = json.optInt("P");
            // D is the delay between queries in milliseconds, as sendEmptyMessageDelayed takes it.
            retryDelay = json.optLong("D");
            DebugUtils.v(logTag, "S:" + successTimes);
            DebugUtils.v(logTag, "P:" + failureTimes);
            DebugUtils.v(logTag, "D:" + retryDelay);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.v(logTag, "onCreate mHasStartedPayment=" + hasStartedPayment);
        // After recreation the payment flow is already under way in the base activity, so no
        // second request is made and the outcome is left to the SDK callbacks.
        if (hasStartedPayment) {
            return;
        }

        // An empty price point cannot name a service, so the activity ends with PAYMENT_FAILED.
        if (TextUtils.isEmpty(productId)) {
            finishWithError(PaymentErrorCode.PAYMENT_FAILED);
        } else {
            if (productId.contains("|")) {
                String serviceId = null;
                String inApplicationSecret = null;

                // The price point layout is serviceId|middle|secret. The first field is the
                // service id, everything after the second '|' is the in-app secret, and the middle
                // field is ignored. For example, "a|b|c" gives service "a" and secret "c", and
                // "a|b" no secret.
                int firstIndex = productId.indexOf("|");
                int lastIndex = productId.indexOf("|", firstIndex + 1);
                serviceId = productId.substring(0, firstIndex);
                inApplicationSecret = lastIndex == -1 ? null : productId.substring(lastIndex + 1, productId.length());

                // Both the service id and the secret must be non-empty, so "a|b" and "|b|c" both
                // end with PAYMENT_FAILED.
                if (TextUtils.isEmpty(serviceId) | TextUtils.isEmpty(inApplicationSecret)) {
                    finishWithError(PaymentErrorCode.PAYMENT_FAILED);
                } else {
                    DebugUtils.v(logTag, "serviceID:" + serviceId);

                    startPayment(serviceId, inApplicationSecret);
                }
            } else {
                // A price point without '|' is logged as an invalid price point, with channel type
                // 17, and the activity ends with PAYMENT_FAILED.
                LogEntry entry = new LogEntry(104);
                entry.addParam(LogParam.ChannelType, String.valueOf(17));
                entry.addParam(LogParam.ExceptionMsg, "Invalid PricePoint:" + productId);
                LogCollector.getInstance().addEntry(entry);
                finishWithError(PaymentErrorCode.PAYMENT_FAILED);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Only the non-null objects are written; hasStartedPayment is always written so the early
        // return in onCreate can see it.
        super.onSaveInstanceState(outState);
        Log.v(logTag, "onSaveInstanceState mHasStartedPayment=" + hasStartedPayment);
        if (order != null) {
            outState.putSerializable("order", order);
        }
        if (price != null) {
            outState.putSerializable("price", price);
        }
        if (preOrder != null) {
            outState.putSerializable("preorder_data", preOrder);
        }
        if (channel != null) {
            outState.putSerializable("channel", channel);
        }
        if (traceBean != null) {
            outState.putSerializable("trace_bean", traceBean);
        }
        if (trace != null) {
            outState.putSerializable("trace", trace);
        }

        outState.putBoolean("mHasStartedPayment", hasStartedPayment);
    }

    private void startPayment(String serviceId, String inApplicationSecret) {
        // The flag is set before makePayment, so a save during the payment UI records that payment
        // has started.
        hasStartedPayment = true;
        PaymentRequest.PaymentRequestBuilder builder = new PaymentRequest.PaymentRequestBuilder();
        // The display string is the order's product name, while the request's product name carries
        // the trace serial number; the purchase is marked consumable.
        builder.setService(serviceId, inApplicationSecret);
        builder.setDisplayString(order.getProductName());
        builder.setProductName(trace.getSerialNumber());
        builder.setConsumable(true);
        PaymentRequest paymentRequest = builder.build();

        /** 把支付请求的参数传递给Fortumo支付流程 **/
        makePayment(paymentRequest);
    }

    /**
     * Asks the server for the order's state by server order id and operate id, adds the trace
     * serial number when one exists, and signs the request with the order's app secret.
     */
    private void queryOrderStatus() {
        OrderQueryRequest request = new OrderQueryRequest();
        request.setOrderId(preOrder.getCyOrderId());
        request.setAppId(Utils.getAppId(this));
        request.setOid(LogCollector.getInstance().operateId);
        if (trace != null) {
            request.setSerialId(trace.getSerialNumber());
        }
        request.setSign(request.generateSign(order.getAppSecret()));

        new QueryTask(this) {
            @Override
            protected void onStart() {
                super.onStart();
                showLoading();
            }

            @Override
            protected void onSuccess(OrderStatusResponse response) {
                super.onSuccess(response);
                // A code of -1 is treated as a server failure: it is logged as entry 104 and ends
                // the activity without a retry.
                if (response.getCode() == -1) {
                    LogEntry entry = new LogEntry(104);
                    entry.addParam(LogParam.ExceptionMsg,
                            "Fortumo (code:-1)");
                    LogCollector.getInstance().addEntry(entry);
                    finishWithError(PaymentErrorCode.PAYMENT_SERVER_ERROR);
                    return;
                } else if (response.getPaymentState() == PaymentState.STATUS_PART
                        || response.getPaymentState() == PaymentState.STATUS_FULL
                        || response.getPaymentState() == PaymentState.STATUS_EXCESS) {
                    // A paid order that the server has not marked consumed ends as
                    // PAYMENT_UNCONSUMED with a toast.
                    if (!response.isConsumed()) {
                        finishWithError(PaymentErrorCode.PAYMENT_UNCONSUMED);
                        return;
                    }
                    // The success result carries the amount, currency and rate that the server
                    // actually received.
                    PaymentResult result = new PaymentResult();
                    result.setPaymentState(response.getPaymentState());
                    result.setOrder(order);
                    result.setRealAmount(response.getReceivedAmount());
                    result.setRealCurrency(response.getReceivedCurrency());
                    result.setCyOrderId(preOrder.getCyOrderId());
                    result.setRate(response.getRate());
                    finishWithResult(result);
                } else if (response.getPaymentState() == PaymentState.STATUS_REFUND
                        || response.getPaymentState() == PaymentState.STATUS_CHARGE_BACK
                        || response.getPaymentState() == PaymentState.STATUS_REFUND) {
                    finishWithError(PaymentErrorCode.PAYMENT_FAILED);
                } else {
                    // 结果依旧未知，需轮询检查。
                    retryOrFinish();
                }
            }

            @Override
            protected void onError(NetworkException e) {
                super.onError(e);
                // 请求失败了，也需要轮询检查。
                retryOrFinish();
            }
        }.execute(request);
    }

    private LoadingDialog loadingDialog;

    /**
     * Creates the dialog once and reuses it; it cannot be closed with the back key, and show is
     * skipped while it is already visible.
     */
    protected void showLoading() {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(this, "");
            loadingDialog.setCancelable(false);
            loadingDialog.setMessage(getString(ResourceUtils.getStringId(this, "com_prinevia_paysdk_loading")));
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

    /**
     * Does nothing until showLoading has created the dialog.
     */
    protected void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.cancel();
        }
    }

    /**
     * Static and holding the activity through a WeakReference, so queued poll messages do not keep
     * a finished activity reachable.
     */
    static class FortumoHandler extends Handler {

        WeakReference<FortumoActivity> activityRef;

        FortumoHandler(FortumoActivity activity) {
            activityRef = new WeakReference<FortumoActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // Shows the dialog before the query; the QueryTask's onStart then finds it
                    // already showing.
                    activityRef.get().showLoading();
                    activityRef.get().queryOrderStatus();
                    break;
                case 1:
                    // Message 1 starts a fresh poll: it clears the retry count and sends the first
                    // query at once.
                    activityRef.get().resetRetryCount();
                    sendEmptyMessage(0);
                    break;
                default:
                    break;
            }
        }
    };

    private FortumoHandler handler = new FortumoHandler(this);

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // no queued poll outlives the activity its handler holds
        handler.removeCallbacksAndMessages(null);
    }
    /**
     * successTimes comes from "S" and is used after onPaymentPending; failureTimes comes from "P"
     * and is used after onPaymentSuccess.
     */
    private int successTimes;
    private int failureTimes;
    private int retryCount = 0;

    protected void resetRetryCount() {
        retryCount = 0;
    }

    private long retryDelay;
    private int retryLimit;

    /**
     * Lets retryLimit retries follow the first query. With retryLimit 2, queries 1 and 2 each
     * schedule another after retryDelay, and query 3 finds retryCount at 2 and finishes with
     * PROCESSING, so at most retryLimit + 1 queries run.
     */
    private void retryOrFinish() {
        if (retryCount <= retryLimit - 1) {
            retryCount++;
            handler.sendEmptyMessageDelayed(0, retryDelay);
        } else {
            // Give up, results unknown.
            handler.removeMessages(0);
            finishWithProcessing();
        }
    }

    /**
     * The flag picks the limit: true after a pending callback, false after a success callback.
     * Message 1 then resets the count before the first query.
     */
    private void startPolling(boolean isSuccess) {
        if (isSuccess) {
            retryLimit = successTimes;
        } else {
            retryLimit = failureTimes;
        }
        handler.sendEmptyMessage(1);
    }

    /**
     * True only when a SIM is present, the SIM country ISO code matches iso ignoring case, and the
     * Fortumo PaymentActivity class is on the classpath; an empty SIM country code gives false.
     */
    public static boolean isChannelAvailable(Context context, String iso) {
        /** 是否插着sim卡 */
        boolean hasSimCard = Utils.isSimCardAvailable(context);
        /** 对比国家码 */
        boolean matchCountry = false;

        String simIso = Utils.getCountryIso(context, "");
        if (!TextUtils.isEmpty(simIso)) {

            matchCountry = simIso.toUpperCase().equals(iso.toUpperCase());
        }

        /** Gradle或者手动接入是否导入了fortumo对应的jar或者aar */
        boolean hasPayLib = Utils.isClassAvailable("mp.PaymentActivity");

        return hasSimCard && matchCountry && hasPayLib;
    }
}
