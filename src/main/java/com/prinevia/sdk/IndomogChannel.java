/*
 * Payment view for a channel where the user types a secret code. initView hides the spare inputs
 * and wires the pay button. An empty code shakes the field, and a non-empty one is sent as a
 * ChannelOrderRequest through ApiFetchTask. The reply code either starts polling or fails the
 * payment, and a network error also fails it. When the base view reports back, notifyCallback
 * swaps the channel list back in.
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
import com.prinevia.paysdk.utils.Utils;

/**
 * Indomog channel
 */
public class IndomogChannel extends PaymentBaseView {


    public IndomogChannel(Activity activity, View embedView, Bundle paymentOption) {
        super(activity, embedView, paymentOption);
    }

    @Override
    protected void initView() {
        // Only the field that sits beside the pay button is used here; the other input and the
        // description stay hidden.
        editText.setVisibility(View.GONE);
        descText.setVisibility(View.GONE);
        editTextWithPayBtn.setHint(ResourceUtils.getStringId(activity,
                "com_prinevia_paysdk_channels_indomog_secret_code"));

        payButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String secretCode = editTextWithPayBtn.getText().toString();
                // An empty code never reaches the network. The shake animation is the only
                // feedback.
                if (TextUtils.isEmpty(secretCode)) {
                    Animation shake = AnimationUtils.loadAnimation(activity,
                            ResourceUtils.getAnimId(activity,
                                    "com_prinevia_paysdk_shake"));
                    editTextWithPayBtn.startAnimation(shake);
                } else {
                    hideKeyboard();
                    submitSecretCode(secretCode);
                }
            }
        });
    }

    private void submitSecretCode(String secretCode) {
        // The request combines the typed code, this device's ID, the trace's serial number and the
        // configured channel ID. ApiFetchTask turns these into the channelId, serialId, deviceId
        // and sc parameters.
        ChannelOrderRequest request = new ChannelOrderRequest();
        request.setSecurityCode(secretCode);
        request.setDeviceId(Utils.getDeviceId(activity));
        request.setSerialId(trace.getSerialNumber());
        request.setChannelId(channel.getChannelId());

        // An anonymous subclass ties the task's lifecycle to this view. Loading is shown before
        // the call and hidden on both success and error.
        new ApiFetchTask(activity) {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showLoading();
            }

            @Override
            protected void onSuccess(CodeDescResponse response) {
                super.onSuccess(response);
                hideLoading();

                // The cast is valid because ApiFetchTask always builds a ChannelOrderResponse.
                ChannelOrderResponse resp = (ChannelOrderResponse) response;
                LogEntry logEntry = new LogEntry(104);
                logEntry.addParam(LogParam.ChannelType, channel.getChannelType());
                logEntry.addParam(LogParam.SerialNumber, trace.getSerialNumber());
                // The log text reads the field again at reply time, not the code that was
                // submitted, and joins it to the reply code with no separator.
                logEntry.addParam(LogParam.ExtraMsg,
                        "MOGPlay code:" + editTextWithPayBtn.getText().toString() + "resp:" + resp.getCode());
                LogCollector.getInstance().addEntry(logEntry);
                // Reply codes "000" and "001" both count as accepted and start polling for the
                // result. Any other code shows the server's description and fails the payment.
                if (resp.getCode().equals("000") || resp.getCode().equals("001")) {
                    startPolling(false);
                } else {
                    ToastUtils.makeText(activity,resp.getDesc() , Toast.LENGTH_LONG).show();
                    handleError(PaymentErrorCode.PAYMENT_FAILED);
                }
            }

            @Override
            protected void onError(NetworkException exception) {
                super.onError(exception);
                hideLoading();
                // A network failure is reported with the same PAYMENT_FAILED code as a rejected
                // reply.
                handleError(PaymentErrorCode.PAYMENT_FAILED);
            }

        }.execute(request);
    }

    @Override
    protected boolean isInputValid() {
        // No extra check is needed here, because the click handler has already rejected empty
        // input.
        return true;
    }

    @Override
    protected void notifyCallback() {
        super.notifyCallback();
        // The channel list is shown again and this embedded view is hidden once the result has
        // gone to the callback.
        channelsInfoView.setVisibility(View.VISIBLE);
        embedView.setVisibility(View.GONE);
    }

}
