/*
 * Collects a PIN, and for two channel types also a serial, and sends them as a MolPaymentRequest
 * built from the channel's pay URL, merchant id, secret key and extra JSON. The constructor reads
 * these channel settings, initView maps the numeric channel code to a channel name and shows the
 * fields that name needs, and the pay button runs submitPayment. On a reply, a log entry records
 * the channel name and result code; a code of zero hands off to startPolling(false), and any other
 * code or a network error calls handleError with PAYMENT_FAILED.
 */
package com.prinevia.sdk;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.utils.DebugUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MolChannelPage extends PaymentBaseView {
    private static final String TAG = MolChannelPage.class.getName();
    /**
     * Always replaced in the constructor by the channel's pay URL before any request is built.
     */
    private String verifyUrl = "https://payment.molthailand.com/web-test/index.php";
    private String merchantId;
    private String gameId;
    private String orderRef;
    private String orderCode;
    private String backUrl;
    /**
     * Set only in initView from CHANNEL_NAMES, so it is still null when the constructor logs it.
     */
    private String channelId;

    public MolChannelPage(Activity activity, View view,
                          Bundle bundle) {
        super(activity, view, bundle);
        this.verifyUrl = this.channel.getPayUrl();
        this.merchantId = this.channel.getMerchantId();
        this.backUrl = this.channel.getBackUrl();
        String str = this.channel.getExtraData();
        try {
            JSONObject json = new JSONObject(str);
            // optString gives empty text for a missing key rather than throwing, so only malformed
            // JSON reaches the catch, which leaves all three fields null.
            this.gameId = json.optString("gameid");
            this.orderCode = json.optString("c");
            this.orderRef = json.optString("r");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        DebugUtils.v(TAG, "oVerifyURL=" + this.verifyUrl);
        DebugUtils.v(TAG, "oMechantId=" + this.merchantId);
        DebugUtils.v(TAG, "oGameId=" + this.gameId);
        DebugUtils.v(TAG, "oR=" + this.orderRef);
        DebugUtils.v(TAG, "oC=" + this.orderCode);
        DebugUtils.v(TAG, "oBackUrl=" + this.backUrl);
        DebugUtils.v(TAG, "channelId=" + this.channelId);
    }

    /**
     * Maps the numeric channel code to the name sent as the channel parameter; codes other than 40
     * to 43 give null.
     */
    public static final HashMap<Integer, String> CHANNEL_NAMES = new HashMap<Integer, String>() {
        {
            put(40, "12call");
            put(41, "truemoney");
            put(42, "molpoint");
            put(43, "zest");
        }
    };

    @Override
    protected void initView() {
        // parseInt throws NumberFormatException for a non-numeric channel code.
        this.channelId = CHANNEL_NAMES.get(Integer.parseInt(this.channel.getChannelCode()));
        this.descText.setVisibility(View.GONE);
        this.editText.setHint(ResourceUtils.getStringId(this.activity,
                "com_prinevia_paysdk_channels_mol_serial_no"));
        this.editTextWithPayBtn.setHint(ResourceUtils.getStringId(this.activity,
                "com_prinevia_paysdk_channels_mol_pin_no"));
        // The first two names take only a PIN, so the serial field is cleared and hidden; the
        // other two show both fields. Any other name leaves both fields as they were.
        if (channelId.equals("12call") || channelId.equals("truemoney")) {
            editText.setText("");
            editText.setVisibility(View.GONE);
            editTextWithPayBtn.setVisibility(View.VISIBLE);
        } else if (channelId.equals("zest") || channelId.equals("molpoint")) {
            editText.setVisibility(View.VISIBLE);
            editTextWithPayBtn.setVisibility(View.VISIBLE);
        }
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before checking, so a shake on an empty field is visible.
                hideKeyboard();
                submitPayment();
            }
        });
    }

    @Override
    protected boolean isInputValid() {
        // Always true; submitPayment checks the fields itself.
        return true;
    }

    @Override
    protected void notifyCallback() {
        super.notifyCallback();
        this.channelsInfoView.setVisibility(View.VISIBLE);
        this.embedView.setVisibility(View.GONE);
    }

    @Override
    protected void handleError(PaymentErrorCode code) {
        super.handleError(code);
        ToastUtils.makeText(this.activity,
                ResourceUtils.getStringId(this.activity, "com_prinevia_paysdk_mimopay_error_code_tip"), Toast.LENGTH_LONG).show();
    }

    private void submitPayment() {
        String serial = this.editText.getText().toString();
        String pincode = this.editTextWithPayBtn.getText().toString();
        // The PIN is required for every channel and the serial only for the two that show it; each
        // empty field shakes with no toast, PIN first.
        if (TextUtils.isEmpty(pincode)) {
            Animation shake = AnimationUtils.loadAnimation(activity,
                    ResourceUtils.getAnimId(activity, "com_prinevia_paysdk_shake"));
            editTextWithPayBtn.startAnimation(shake);
            return;
        }

        if (channelId.equals("zest") || channelId.equals("molpoint")) {
            if (TextUtils.isEmpty(serial)) {
                Animation shake = AnimationUtils.loadAnimation(activity,
                        ResourceUtils.getAnimId(activity, "com_prinevia_paysdk_shake"));
                editText.startAnimation(shake);
                return;
            }

        }

        MolPaymentRequest request = new MolPaymentRequest(verifyUrl);
        request.setSignatureSecret(this.channel.getSecretKey());
        request.setMerchantId(this.merchantId);
        // orderRef and orderCode come from the "r" and "c" keys of the extra JSON.
        request.setExtraParam(this.orderRef, this.orderCode);
        request.setMrefId(this.trace.getSerialNumber());
        request.setGameId(this.gameId);
        // The customer id carries the order's product name.
        request.setCusId(this.order.getProductName());
        request.setChannel(this.channelId);
        // The serial goes into the request only for the same two channels that require it,
        // matching the fields shown in initView.
        if (channelId.equals("zest") || channelId.equals("molpoint")) {
            request.setSerialNo(serial);
        }
        request.setPinNo(pincode);
        request.setBackUrl(this.backUrl);

        PaymentTask task = new PaymentTask(this.activity){
            @Override
            protected void onStart() {
                super.onStart();
                showLoading();
            }

            @Override
            protected void onSuccess(MolPaymentResponse result) {
                super.onSuccess(result);
                DebugUtils.v(TAG, "onPostRun result="+result);
                hideLoading();
                // The log text joins the channel name and result code, for example "zest,resp:0",
                // and is recorded before the result is acted on.
                StringBuffer sb = new StringBuffer();
                sb.append(channelId + ",");
                sb.append("resp:" + result.getResultCode());
                LogEntry entry = new LogEntry(104);
                entry.addParam(LogParam.ChannelType, channel.getChannelId());
                entry.addParam(LogParam.SerialNumber, trace.getSerialNumber());
                entry.addParam(LogParam.ExtraMsg, sb.toString());
                LogCollector.getInstance().addEntry(entry);
                // Zero is the only result code treated as accepted.
                if (result.getResultCode() == 0) {
                    startPolling(false);
                }else {
                    handleError(PaymentErrorCode.PAYMENT_FAILED);
                }
            }

            @Override
            protected void onError(NetworkException e) {
                super.onError(e);
                hideLoading();
                DebugUtils.v(TAG, "onFailedRun");
                handleError(PaymentErrorCode.PAYMENT_FAILED);
            }
        };

        task.execute(request);
    }
}
