/*
 * Runs one carrier-billing purchase through the Easy2Pay SDK and then learns its outcome by
 * polling the payment server. onCreate restores or reads the order data, builds the Easy2Pay
 * client from the channel's JSON extra and starts the purchase. The SDK's callbacks either end the
 * activity with a failure or start polling. Polling runs on a main-thread Handler: message 1
 * resets the retry counter and posts message 0, which sends an order query. The query's reply
 * either finishes the activity or schedules another query after the configured period. Every exit
 * goes through one of three finish methods, each of which sets the result intent the caller reads
 * and closes the activity.
 */
package com.prinevia.paysdk.channel.easy2pay;

import android.app.Activity;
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

import com.android.easy2pay.Easy2Pay;
import com.android.easy2pay.Easy2PayListener;
import com.prinevia.bean.Price;
import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.Order;
import com.prinevia.paysdk.PaymentResult;
import com.prinevia.paysdk.PaymentState;
import com.prinevia.paysdk.PrineVia;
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
import com.prinevia.sdk.SdkPreferences;
import com.prinevia.sdk.TraceInfo;
import com.prinevia.sdk.ToastUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own Easy2PayListener, so the SDK's error, event and purchase callbacks arrive on
 * this instance and drive the finish and poll paths below.
 */
public class Easy2PayActivity extends Activity implements Easy2PayListener {
    /**
     * Order data that the caller passes in the launch extras under the keys order, price,
     * preorder_data, channel, trace_bean and trace, and that onSaveInstanceState writes back under
     * the same keys.
     */
    protected Order order;
    protected Price price;
    protected PayOrderData preOrder;
    protected PayChannel channel;
    protected TraceRequest traceBean;
    protected TraceInfo trace;

    /**
     * Wait time handed to the Easy2Pay constructor; onCreate replaces this 60 from
     * maxPurchaseWaitingTime before it is used.
     */
    int purchaseWaitTime = 60;
    boolean autoConfirm = true;
    Easy2Pay.Language language;

    private Easy2Pay easy2Pay;
    /**
     * Becomes true once purchase has been called and is saved across recreation, so purchase runs
     * at most once per payment.
     */
    private boolean startedPayment = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any requested orientation other than portrait, such as sensor or reverse values, is
        // locked to landscape; a missing extra means portrait.
        int orientation = getIntent().getIntExtra("orientation",ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setRequestedOrientation((orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) ?
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        startedPayment = false;

        if (savedInstanceState != null) {
            order = (Order) savedInstanceState.getSerializable("order");
            price = (Price) savedInstanceState.getSerializable("price");
            preOrder = (PayOrderData) savedInstanceState.getSerializable("preorder_data");
            channel = (PayChannel) savedInstanceState.getSerializable("channel");
            traceBean = (TraceRequest) savedInstanceState.getSerializable("trace_bean");
            trace = (TraceInfo) savedInstanceState.getSerializable("trace");
            // Restored so that a recreated activity does not call purchase a second time. After
            // such a recreation easy2Pay stays null, which is why onPause and onResume check it,
            // and the purchase's outcome is polled from the server.
            startedPayment = savedInstanceState.getBoolean("mHasStartedPayment");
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

        // Only TH selects Thai; MY, VN and every other country get English.
        if(price.getCountry().equals("MY")){
            language =Easy2Pay.Language.EN;
        }else if(price.getCountry().equals("TH")){
            language = Easy2Pay.Language.TH;
        }else if(price.getCountry().equals("VN")){
            language = Easy2Pay.Language.EN;
        }else{
            language = Easy2Pay.Language.EN;
        }

        JSONObject json = null;
        try {
            json = new JSONObject(channel.getExtra());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // optInt returns 0 for a missing key, so with no times entry the poll makes a single query
        // before giving up. period is the delay between queries in milliseconds, as
        // sendEmptyMessageDelayed takes it.
        maxRetries = json.optInt("times");
        retryPeriod = json.optInt("period");

        String appId = json.optString("appId");
        String developerPayload = channel.getDeveloperPayload();
        String userId = preOrder.getUserId();
        // A user id stored in the SDK preferences takes precedence over the pre-order's; an empty
        // stored value keeps the pre-order's id.
        String uId = SdkPreferences.getInstance(this).getUserId();
        if(!TextUtils.isEmpty(uId)) {
            userId = uId;
        }

        String productId = "";

        // Maps exact channel amounts to Easy2Pay product ids; each listed amount equals its id
        // times 1.07, for example 10 × 1.07 = 10.7 gives "10". Any other amount has its fraction
        // dropped, so 50.0 gives "50" and 12.9 gives "12".
        if (channel.getAmount() == 10.7) {
            productId = "10";
        } else if (channel.getAmount() == 21.4) {
            productId = "20";
        } else if (channel.getAmount() == 32.1) {
            productId = "30";
        } else if (channel.getAmount() == 52.43) {
            productId = "49";
        } else if (channel.getAmount() == 84.53) {
            productId = "79";
        } else if (channel.getAmount() == 105.93) {
            productId = "99";
        } else if (channel.getAmount() == 159.43) {
            productId = "149";
        } else{
            productId = (long) channel.getAmount() + "";
        }
        // The extra must carry maxPurchaseWaitingTime as a decimal integer string, or
        // Integer.parseInt throws.
        purchaseWaitTime = Integer.parseInt(json.optString("maxPurchaseWaitingTime"));

        // Only a fresh start calls purchase, with the trace serial number as its first argument. A
        // recreated activity has already purchased, so it goes straight to polling the server.
        if (!startedPayment) {
            easy2Pay = new Easy2Pay(
                    this, appId, developerPayload, purchaseWaitTime,
                    autoConfirm, language);
            easy2Pay.setEasy2PayListener(this);

            easy2Pay.purchase(trace.getSerialNumber(), userId, productId);
            startedPayment = true;
        } else {
            startPolling();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the non-null objects are written, while startedPayment is always written so that
        // the restore in onCreate can read it.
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

        outState.putBoolean("mHasStartedPayment", startedPayment);
    }


    /**
     * True only when a SIM is present, the SIM country ISO code matches country ignoring case, and
     * the Easy2Pay class is on the classpath; an empty SIM country code gives false.
     */
    public static boolean isChannelAvailable(Context context, String country) {
        boolean hasSimCard = Utils.isSimCardAvailable(context);
        boolean matchCountry = false;
        String simIso = Utils.getCountryIso(context, "");
        if (!TextUtils.isEmpty(simIso)) {
            matchCountry = simIso.toUpperCase().equals(country.toUpperCase());
        }
        boolean hasPayLib = Utils.isClassAvailable("com.android.easy2pay.Easy2Pay");
        return (hasSimCard) && (matchCountry) && hasPayLib;
    }

    @Override
    public void onError(String productId, String userId, String transId, int errorCode, String msg) {
        Log.w("Easy2Pay",  "onError(ptxId="
                + productId + ", userId=" + userId + ", txId="
                + transId
                + ");\n\n" + "Error(" + errorCode + ") -- " + msg);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                finishWithError(PaymentErrorCode.PAYMENT_FAILED);
            }
        });
    }

    @Override
    public void onEvent(String productId, String userId, String transId, int code, String msg) {
        // Only event code 201 is acted on, ending the activity with PAYMENT_FAILED; other codes
        // are ignored and the activity keeps waiting.
        switch (code) {
            case 201:
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finishWithError(PaymentErrorCode.PAYMENT_FAILED);
                    }
                });
                break;

        }
    }

    @Override
    public void onPurchaseResult(String productId, String userId,
                                 String transId, String signature, int resultCode,
                                 String resultMsg) {
        startPolling();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // no queued poll outlives the activity
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (easy2Pay != null) {
            easy2Pay.onActivityPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (easy2Pay != null) {
            easy2Pay.onActivityResume();
        }
    }

    /**
     * Used when polling runs out. It reports the success result code but with PROCESSING state,
     * the operate id and the server order id, so the caller sees a pending payment rather than a
     * failure.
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
     * Reports failure with the error code under "ec"; only PAYMENT_UNCONSUMED also shows a toast.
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

    /**
     * Hands back a result that the server has confirmed, under the same "result" key and success
     * code that finishWithProcessing uses.
     */
    private void finishWithResult(PaymentResult result) {
        hideLoading();
        Intent data = new Intent();
        data.putExtra("result", result);
        setResult(PrineVia.RESULT_PAY_CODE_SUCCESS, data);
        finish();
    }

    /**
     * Asks the server for the order's state, keyed by the server order id and the operate id, adds
     * the trace serial number when one exists, and signs the request with the order's app secret.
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

        // The task shows the loading dialog when it starts, and each of its outcomes either
        // finishes the activity or feeds scheduleRetry.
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
                    entry.addParam(LogParam.ExceptionMsg, "Easy2Pay (code:-1)");
                    LogCollector.getInstance().addEntry(entry);
                    finishWithError(PaymentErrorCode.PAYMENT_SERVER_ERROR);
                    return;
                } else if (response.getPaymentState() == PaymentState.STATUS_PART
                        || response.getPaymentState() == PaymentState.STATUS_FULL
                        || response.getPaymentState() == PaymentState.STATUS_EXCESS) {
                    // A paid order that the server has not marked consumed ends as
                    // PAYMENT_UNCONSUMED with a toast, not as a success.
                    if (!response.isConsumed()) {
                        finishWithError(PaymentErrorCode.PAYMENT_UNCONSUMED);
                        return;
                    }
                    // The success result carries the amount, currency and rate that the server
                    // actually received, not the requested price.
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
                    scheduleRetry(response);
                }
            }

            @Override
            protected void onError(NetworkException e) {
                super.onError(e);
                // 请求失败了，也需要轮询检查。
                scheduleRetry(null);
            }
        }.execute(request);
    }

    private LoadingDialog progressDialog;

    /**
     * Creates the dialog once and reuses it. setCancelable(false) keeps the back key from closing
     * it, and show is skipped while it is already visible, so the call from each query's onStart
     * shows it only once.
     */
    protected void showLoading() {
        if (progressDialog == null) {
            progressDialog = new LoadingDialog(this, "");
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(ResourceUtils.getStringId(this, "com_prinevia_paysdk_loading")));
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    hideLoading();
                }
            });
        }
        if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Does nothing until showLoading has created the dialog.
     */
    protected void hideLoading() {
        if (progressDialog != null) {
            progressDialog.cancel();
        }
    }

    /**
     * Built when the activity is constructed on the main thread, so its messages, and the queries
     * they start, run there.
     */
    private Easy2PayHandler handler = new Easy2PayHandler();
    class Easy2PayHandler extends Handler{

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Message 0 sends one order query; message 1 starts a fresh poll by clearing the retry
            // count before that query.
            switch (msg.what) {
                case 0:
                    queryOrderStatus();
                    break;
                case 1:
                    resetRetryCount();
                    sendEmptyMessage(0);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * retryCount counts the retries scheduled in the current poll, and retryLimit caps it;
     * startPolling copies maxRetries into retryLimit.
     */
    private int retryCount = 0;
    private long retryPeriod;
    private int maxRetries;
    private int retryLimit;
    protected void resetRetryCount() {
        retryCount = 0;
    }
    /**
     * Lets retryLimit retries follow the first query. With retryLimit 3, queries 1 to 3 each
     * schedule another, and query 4 finds retryCount at 3 and finishes with PROCESSING, so at most
     * retryLimit + 1 queries run. The response argument is not read.
     */
    private void scheduleRetry(OrderStatusResponse response) {
        if (retryCount <= retryLimit - 1){
            retryCount++;
            handler.sendEmptyMessageDelayed(0, retryPeriod);
        } else {
            // Give up, results unknown.
            handler.removeMessages(0);
            finishWithProcessing();
        }
    }

    /**
     * Posts message 1 without delay, so the count is reset and the first query goes out right
     * away.
     */
    private void startPolling() {
        retryLimit= maxRetries;
        handler.sendEmptyMessage(1);
    }
}
