/*
 * Lets the user pick one of four card types from a row of images, then posts the entered serial
 * and PIN, with merchant settings from the channel's extra JSON, as an NganLuongRequest. The
 * top-up result sets resultCode, amount, resultStatus and the retry budget, then posts a message
 * to uiHandler, whose handler reports the outcome to the channel's back URL through
 * queryTransactionStatus. A zero status from that report hands off to startPolling(false). Any
 * other status, or a network error, goes through scheduleRetry, which reposts the message after
 * the preorder retry interval until maxRetries is used up and then fails the payment. initView
 * must run before the pay button does anything, and onClick decides which card type the button
 * sends.
 */
package com.prinevia.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class CardChannelPage extends PaymentBaseView implements View.OnClickListener {

    /**
     * Doubles as the id of the first card image and as the default choice, so pressing pay before
     * tapping any image sends the "VIETTEL" type; only the four ids set in initView are ever
     * stored here.
     */
    private int selectedChannelId = 0x1232;

    @SuppressLint("NewApi")
    public CardChannelPage(Activity activity, View view,
                           Bundle bundle) {
        super(activity, view, bundle);
    }

    /**
     * A field initializer, so it runs after the super constructor returns and relies on activity
     * being set by then; payWithChannel reuses the one instance for both input shakes.
     */
    Animation shakeAnimation = AnimationUtils.loadAnimation(activity,
            ResourceUtils.getAnimId(activity, "com_prinevia_paysdk_shake"));

    @Override
    protected void initView() {

        // Shows the list and hides the input form on every call; the early return below keeps a
        // second call from inflating the list and adding the four images again.
        this.container.setVisibility(View.VISIBLE);
        this.embedView.setVisibility(View.GONE);
        if (this.container.getChildCount() > 0) {
            return;
        }
        LayoutInflater layoutInflater = LayoutInflater.from(activity);

        // Passing container as root attaches the inflated layout and returns the container itself,
        // so the lookups below search inside it.
        View view = layoutInflater.inflate(
                ResourceUtils.getLayoutId(activity, "com_prinevia_paysdk_channel_list"),
                this.container);

        LinearLayout normalLayout = (LinearLayout) view.findViewById(ResourceUtils.getId(
                activity, "com_prinevia_paysdk_channels_1"));
        TextView categoryInfo = (TextView) view.findViewById(ResourceUtils.getId(
                activity, "com_prinevia_paysdk_category_info"));
        categoryInfo.setVisibility(View.GONE);

        // These ids must match the cases in onClick and in the pay button's switch; an image with
        // any other id would open the form without changing the selection.
        normalLayout.addView(SetView("com_prinevia_paysdk_nv_1", 0x1232));
        normalLayout.addView(SetView("com_prinevia_paysdk_nv_2", 0x1233));
        normalLayout.addView(SetView("com_prinevia_paysdk_nv_3", 0x1234));
        normalLayout.addView(SetView("com_prinevia_paysdk_nv_5", 0x1236));

        payButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // selectedChannelId is read when pay is pressed, so the latest image the user
                // tapped decides the card type sent.
                switch (selectedChannelId) {
                    case 0x1232:
                        payWithChannel("VIETTEL");
                        break;
                    case 0x1233:
                        payWithChannel("VNP");
                        break;
                    case 0x1234:
                        payWithChannel("VMS");
                        break;
                    case 0x1236:
                        payWithChannel("GATE");
                        break;
                    default:
                        break;
                }

            }
        });
    }

    /**
     * Builds one tappable card image with the page as its click listener; the id set here is the
     * only thing onClick uses to tell the images apart.
     */
    private ImageView SetView(String normal_string, int id) {
        ImageView view = (ImageView) LayoutInflater.from(activity).inflate(
                ResourceUtils.getLayoutId(activity,
                        "com_prinevia_dialog_imageview_channel"), null);
        view.setId(id);
        view.setClickable(true);
        view.setOnClickListener(this);
        view.setImageResource(ResourceUtils.getDrawableId(activity, normal_string));
        view.setBackgroundResource(ResourceUtils.getDrawableId(activity,
                "com_mobogenie_paysdk_bg_pressed"));
        return view;
    }

    @Override
    protected boolean isInputValid() {
        // Always passes, because payWithChannel checks the serial and PIN fields itself.
        return true;
    }

    @Override
    protected void notifyCallback() {
        super.notifyCallback();
        this.embedView.setVisibility(View.GONE);
        // Emptying the container lets the next initView inflate the list afresh, since its early
        // return only fires while children remain.
        this.container.removeAllViews();
        this.channelsInfoView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        // Any tap on a card image swaps the list for the input form before the choice is stored;
        // an unknown id still swaps the views but keeps the earlier choice.
        this.container.setVisibility(View.GONE);
        this.embedView.setVisibility(View.VISIBLE);
        descText.setText(ResourceUtils.getStringId(activity, "com_prinevia_paysdk_ngnotice"));
        switch (v.getId()) {
            case 0x1232:
                selectedChannelId = 0x1232;
                break;
            case 0x1233:
                selectedChannelId = 0x1233;
                break;
            case 0x1234:
                selectedChannelId = 0x1234;
                break;
            case 0x1236:
                selectedChannelId = 0x1236;
                break;
            default:
                break;
        }

    }

    private void payWithChannel(String cardType) {

        String serialCode = editText.getText().toString();
        String pinCode = editTextWithPayBtn.getText().toString();
        // Serial is checked before PIN, so only the first empty field shakes and shows its toast.
        if (TextUtils.isEmpty(serialCode)) {
            ToastUtils.makeText(activity, "Please enter right serial of card",
                    Toast.LENGTH_LONG).show();
            editText.startAnimation(shakeAnimation);
            return;
        }
        if (TextUtils.isEmpty(pinCode)) {
            editTextWithPayBtn.startAnimation(shakeAnimation);
            ToastUtils.makeText(activity, "Please enter right password",
                    Toast.LENGTH_LONG).show();
            return;
        }
        NganLuongRequest nganLuongRequest = new NganLuongRequest();
        try {
            // getString throws on the first missing key among func, client_email, client_fullname,
            // client_mobile, merchant_account, merchant_id, ngv_password and version; setters
            // already called keep their values and the later fields stay null.
            JSONObject json = new JSONObject(channel.getExtraData());
            nganLuongRequest.setFunc(json.getString("func"));
            nganLuongRequest.setClientEmail(json.getString("client_email"));
            nganLuongRequest.setClientFullName(json.getString("client_fullname"));
            nganLuongRequest.setClientMobile(json.getString("client_mobile"));
            nganLuongRequest.setMerchantAccount(json.getString("merchant_account"));
            nganLuongRequest.setMerchantId(json.getString("merchant_id"));
            nganLuongRequest.setTypeCard(cardType);
            nganLuongRequest.setCardSerial(editText.getText().toString());
            // The hash is md5 of merchant_id, a pipe and ngv_password, for example "42|abc";
            // NganLuongRequest rebuilds the same value from merchantId and password when it lists
            // its parameters.
            String md5 = Utils.md5(json.getString("merchant_id") + "|" + json.getString("ngv_password"));
            nganLuongRequest.setMerchantPasswordHash(md5);
            nganLuongRequest.setPinCard(editTextWithPayBtn.getText().toString());
            nganLuongRequest.setPassword(json.getString("ngv_password"));
            nganLuongRequest.setVersion(json.getString("version"));
            nganLuongRequest.setRefCode(this.trace.getRefCode());
            nganLuongRequest.setBaseUrl(this.channel.getPayUrl());

        } catch (JSONException e) {
            e.printStackTrace();
        }

        NganLuongTask nganLuongTask = new NganLuongTask(this.activity) {
            @Override
            protected void onStart() {
                showLoading();
            }

            @Override
            protected void onSuccess(NganLuongResponse response) {
                resultCode = response.getResultCode();
                // Only "00" counts as success: the returned balance becomes the order amount and
                // the success retry budget applies. Any other code sets amount to "0.0" and uses
                // the fail budget. Double.valueOf throws if the balance text is not a number.
                if("00".equals(resultCode)) {
                    resultStatus = 0;
                    amount = response.getBalance();
                    order.setAmount(Double.valueOf(amount));
                    maxRetries = preorderData.getSuccessRetryCount();
                }else {
                    amount = "0.0";
                    resultStatus = -1;
                    maxRetries = preorderData.getFailRetryCount();
                }
                // The message code is resultStatus, 0 or -1; scheduleRetry reuses that code when
                // it reposts or removes messages.
                uiHandler.sendEmptyMessage(resultStatus);
            }

            @Override
            protected void onError(NetworkException e) {
                // A network error leaves resultCode and maxRetries unchanged, so the report sends
                // whatever code the last attempt stored.
                resultStatus = -1;
                amount = "0.0";
                uiHandler.sendEmptyMessage(resultStatus);
            }

        };
        nganLuongTask.execute(nganLuongRequest);
    }

    private String resultCode;
    private String amount;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the page; the message
     * code is ignored, and every message, first or retried, sends one status report.
     */
    private Handler uiHandler = new Handler() {
        public void handleMessage(Message msg) {
            queryTransactionStatus();
        }
    };

    private void queryTransactionStatus() {
        OrderStatusNotifyRequest orderRequest = new OrderStatusNotifyRequest();
        // On a failed top-up amount is "0.0", so the report carries zero cash alongside the raw
        // result code.
        orderRequest.setCash(this.amount);
        orderRequest.setSerialId(trace.getSerialNumber());
        orderRequest.setStatus(resultCode);
        orderRequest.setBaseUrl(this.channel.getBackUrl());
        StatusQueryTask task = new StatusQueryTask(activity) {
            @Override
            protected void onStart() {
                super.onStart();
            }

            @Override
            protected void onSuccess(ApiResult result) {
                super.onSuccess(result);
                // Integer.valueOf throws NumberFormatException if the code is not numeric text.
                int status = Integer.valueOf(result.getCode())
                        .intValue();
                if (status == 0) {
                    startPolling(false);
                } else {
                    scheduleRetry();
                }
            }

            @Override
            protected void onError(NetworkException e) {
                super.onError(e);
                scheduleRetry();
            }
        };
        task.execute(orderRequest);
    }

    private int resultStatus = -1;
    /**
     * Counts reposts over the life of the page and is shared by every payment attempt made from
     * it.
     */
    private int retryCount = 0;
    private int maxRetries = 0;

    private void scheduleRetry() {
        // Reposts while retryCount is below maxRetries: with maxRetries 3, counts 0, 1 and 2 each
        // repost after getRetryInterval and the fourth failure fails the payment; with maxRetries
        // 0 the first failure fails at once.
        if (this.retryCount <= this.maxRetries - 1) {
            this.retryCount++;
            this.uiHandler.sendEmptyMessageDelayed(resultStatus,
                    this.preorderData.getRetryInterval());
        } else {
            // Drops any report still queued under the same message code before the failure is
            // raised.
            this.uiHandler.removeMessages(resultStatus);
            handleError(PaymentErrorCode.PAYMENT_FAILED);
        }
    }

    @Override
    protected void handleError(PaymentErrorCode code) {
        super.handleError(code);
        ToastUtils.makeText(this.activity,
                "Payment failed", Toast.LENGTH_LONG).show();
    }
}
