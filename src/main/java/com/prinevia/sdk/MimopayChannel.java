/*
 * Payment view that drives the Mimopay library for five channel types. Some take a phone number
 * and some take a voucher code. The constructor builds a Mimopay client from the channel's JSON
 * gateway config. The pay button sends input through executeChannel, and the library answers
 * through mimopayCallback. The callback logs the answer and posts a Message to ReturnHandler,
 * which runs dispatchResult, the tips dialog or error handling on the handler's looper thread. For
 * the upoint type, the first reply is cached in upointTitle/upointInfo, so later clicks send an
 * SMS or reopen the dialog instead of calling the library again.
 */
package com.prinevia.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.Environment;
import com.prinevia.paysdk.utils.Utils;
import com.mimopay.Mimopay;
import com.mimopay.MimopayInterface;
import com.mimopay.merchant.Merchant;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class MimopayChannel extends PaymentBaseView {
    private static final String logTag = MimopayChannel.class.getName();
    private Mimopay mimopay;
    /**
     * These values are compared with channel.getChannelType() to pick the library call, the screen
     * texts and the error toast.
     */
    public static final String CHANNEL_XL_AIRTIME = String.valueOf(90);
    public static final String CHANNEL_UPOINT_AIRTIME = String.valueOf(91);
    public static final String CHANNEL_SEVELIN = String.valueOf(13);
    public static final String CHANNEL_SMARTFREN = String.valueOf(12);
    public static final String CHANNEL_XL_HRN = String.valueOf(15);
    /**
     * These keys are matched against the first entry of a success reply in dispatchResult. The
     * sevelin and smartfren keys are also passed to executeTopup to choose the voucher type.
     */
    private final String xlAirtimeKey = "xl_airtime";
    private final String upointAirtimeKey = "upoint_airtime";
    private final String sevelinKey = "sevelin";
    private final String smartfrenKey = "smartfren";
    private final String xlHrnKey = "xl_hrn";
    /**
     * True after a pay-button click and false after a click on the link. When it is true and a SIM
     * is present, openUpointTips sends the SMS directly instead of showing the dialog.
     */
    private boolean upointFlow = false; //手动or自动发送短信流程
    /**
     * Filled by openUpointTips from the first upoint reply. While both stay empty, clicks still go
     * to the library.
     */
    private String upointTitle = "";
    private String upointInfo = "";
    /**
     * The upoint number last submitted. A later click with a different number fails the payment
     * rather than reusing the cached reply.
     */
    private String lastPhoneInput = "";

    public MimopayChannel(Activity activity, View embedView, Bundle bundle) {
        super(activity, embedView, bundle);

        // The boolean result is not checked, because every failure path has already called
        // handleError.
        initMimopay();
    }

    /**
     * The client is built in two stages, each ending in PAYMENT_FAILED on error. First the config
     * JSON must give both secret keys, then Merchant.get must turn both into non-empty strings.
     */
    private boolean initMimopay() {
        boolean isGateway;
        boolean enableLog = false;
        String appId = channel.getMerchantId();
        String secretKeyStaging = null;
        String secretKeyGateway = null;
        // Only the LIVE environment code turns on gateway mode; every other environment uses
        // staging.
        isGateway = channel.getEnvironment() == Environment.LIVE.getCode();
        Log.v(logTag, "isGateway=" + isGateway);
        try {
            // The config must be a JSON object with string fields "staging" and "gateway".
            // "enableLog" is optional and defaults to false through optBoolean.
            JSONObject json = new JSONObject(channel.getGatewayConfig());
            secretKeyStaging = json.getString("staging");
            secretKeyGateway = json.getString("gateway");
            enableLog = json.optBoolean("enableLog");
        } catch (JSONException e) {
            Log.e(logTag, e.toString());
            e.printStackTrace();
        }
        // A JSON failure lands here with null keys and fails the payment, as a decode failure
        // below does.
        if (appId == null || secretKeyStaging == null || secretKeyGateway == null) {
            handleError(PaymentErrorCode.PAYMENT_FAILED);
            return false;
        }
        // The trace serial number serves as both the session ID and the app code.
        String sessionID = trace.getSerialNumber();
        // Spaces become underscores, so "Gold Pack 10" is passed as "Gold_Pack_10".
        String appName = order.getProductName().replace(" ", "_");
        String appCode = trace.getSerialNumber();
        String countryCode = trace.getCountryCode();
        String decodedStaging = null;
        String decodedGateway = null;
        try {
            // The first argument is true for the staging key and false for the gateway key. An
            // exception leaves the value null, which the empty check below then catches.
            decodedStaging = Merchant.get(true, secretKeyStaging);
            decodedGateway = Merchant.get(false, secretKeyGateway);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (TextUtils.isEmpty(decodedStaging) || TextUtils.isEmpty(decodedGateway)) {
            Log.e(logTag, "secretKeyStaging or secretKeyGateway is empty!");
            handleError(PaymentErrorCode.PAYMENT_FAILED);
            return false;
        }
        // mimopayCallback and returnHandler are field initializers. They run after the super
        // constructor and before initMimopay, so both exist when the client is built.
        mimopay = new Mimopay(activity, sessionID, appId, appName, appCode, decodedStaging, decodedGateway, countryCode, mimopayCallback);
        mimopay.enableGateway(isGateway);
        mimopay.enableLog(enableLog);
        return true;
    }

    /**
     * An empty field shakes and stops. Otherwise the keyboard is hidden and loading is shown
     * before the asynchronous library call; onReturn hides it again.
     */
    public void submitInput() {
        String number = editTextWithPayBtn.getText().toString();
        if (TextUtils.isEmpty(number)) {
            Animation shake = AnimationUtils.loadAnimation(activity, ResourceUtils.getAnimId(activity, "com_prinevia_paysdk_shake"));
            editTextWithPayBtn.startAnimation(shake);
        } else {
            // Only the upoint type records the number, so later clicks can detect that it has
            // changed.
            if (channel.getChannelType().equals(CHANNEL_UPOINT_AIRTIME)) lastPhoneInput = number;
            hideKeyboard();
            showLoading();
            executeChannel(number);
        }
    }

    private void executeChannel(String number) {
        String channelType = channel.getChannelType();
        if (channelType.equals(CHANNEL_XL_AIRTIME)) {
            // The amount is cast to int before it becomes text, so 15000.75 is sent as "15000".
            mimopay.executeXLAirtime((int) trace.getAmount() + "", number, false);
        } else if (channelType.equals(CHANNEL_UPOINT_AIRTIME)) {
            mimopay.executeUPointAirtime((int) trace.getAmount() + "", number, false);
        } else if (channelType.equals(CHANNEL_SEVELIN)) {
            // Both top-up types use the same library call and differ only in the key string.
            mimopay.executeTopup(MimopayChannel.this.sevelinKey, number);
        } else if (channelType.equals(CHANNEL_SMARTFREN)) {
            mimopay.executeTopup(MimopayChannel.this.smartfrenKey, number);
        } else if (channelType.equals(CHANNEL_XL_HRN)) {
            mimopay.executeXLHrn(number);
        }
    }

    /**
     * Runs when the library reports a result. It hides loading, logs the input plus every detail
     * comma-joined, and then posts a Message so the UI work runs through returnHandler. For input
     * "0812" and details [xl_airtime, 5000] the log text is
     * "mimoCallback:SUCCESS,0812,xl_airtime,5000,".
     */
    private MimopayInterface mimopayCallback = new MimopayInterface() {
        @Override
        public void onReturn(String currentStatus, ArrayList<String> details) {
            hideLoading();
            StringBuffer buf = new StringBuffer();
            buf.append(editTextWithPayBtn.getText().toString() + ",");

            if (details != null) {
                for (int i = 0; i < details.size(); i++) {
                    buf.append(details.get(i) + ",");
                }
            }

            String msg = "mimoCallback:" + currentStatus + "," + buf.toString();
            LogEntry logEntry = new LogEntry(104);
            logEntry.addParam(LogParam.ChannelType, channel.getChannelType());
            logEntry.addParam(LogParam.ExtraMsg, msg);
            logEntry.addParam(LogParam.SerialNumber, trace.getSerialNumber());
            LogCollector.getInstance().addEntry(logEntry);

            Log.v("mimoCallback", "extraMsg:" + msg);
            // Status is compared without regard to case; a fatal error fails the payment, and any
            // other status only hides loading and logs.
            if (currentStatus.equalsIgnoreCase("SUCCESS")) {
                Message message = new Message();
                message.obj = details;
                message.what = 100;
                // Code 100 carries the detail list to dispatchResult.
                returnHandler.sendMessage(message);
            } else if (currentStatus.equalsIgnoreCase("ERROR")) {
                Message message = new Message();
                message.what = 200;
                // A first detail of "UserCancelled" becomes USER_CANCELED. Any other error,
                // including an empty or null list, becomes PAYMENT_FAILED.
                if (details != null && details.size() > 0 && details.get(0).equals("UserCancelled")) {
                    message.obj = PaymentErrorCode.USER_CANCELED;
                } else {
                    message.obj = PaymentErrorCode.PAYMENT_FAILED;
                }
                returnHandler.sendMessage(message);
            } else if (currentStatus.equals("FatalError")) {
                Message message = new Message();
                message.what = 200;
                message.obj = PaymentErrorCode.PAYMENT_FAILED;
                returnHandler.sendMessage(message);
            }
        }
    };


    /**
     * Messages posted here are handled on the looper of the thread that built this view.
     */
    private ReturnHandler returnHandler = new ReturnHandler(this);
    private Dialog paymentDialog;

    /**
     * A static class with a weak reference, so queued messages do not keep the channel object
     * alive. Codes 100 and 200 come from the callback, and codes 4 and 5 come from dispatchResult.
     */
    static class ReturnHandler extends Handler {
        WeakReference<MimopayChannel> owner;

        ReturnHandler(MimopayChannel owner) {
            this.owner = new WeakReference<MimopayChannel>(owner);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 100:
                    // A success with a null detail list is ignored.
                    if (msg.obj != null) owner.get().dispatchResult((ArrayList<String>) msg.obj);
                    break;
                case 4: //UPOINT 提示对话框
                    // Code 4 carries the raw upoint detail list.
                    owner.get().openUpointTips((ArrayList<String>) msg.obj);
                    break;
                case 5: //xl 提示对话框
                    // Code 5 carries the text formatted by dispatchResult, which may be empty.
                    owner.get().showUpointMessage(msg.obj.toString());
                    break;
                case 200:
                    // The channel-specific toast is shown before handleError receives the error
                    // code carried in obj.
                    owner.get().showInputError();
                    PaymentErrorCode errorCode = (PaymentErrorCode) msg.obj;
                    owner.get().handleError(errorCode);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Phone types get a wrong-number message and voucher types a wrong-code message. Any other
     * type shows no toast.
     */
    protected void showInputError() {
        String channelType = channel.getChannelType();
        if (channelType.equals(CHANNEL_XL_AIRTIME) || channelType.equals(CHANNEL_UPOINT_AIRTIME)) {
            ToastUtils.makeText(activity, ResourceUtils.getStringId(activity, "com_prinevia_paysdk_mimopay_error_phone_no"), Toast.LENGTH_LONG).show();
        } else if (channelType.equals(CHANNEL_SEVELIN) || channelType.equals(CHANNEL_SMARTFREN) || channelType.equals(CHANNEL_XL_HRN)) {
            ToastUtils.makeText(activity, ResourceUtils.getStringId(activity, "com_prinevia_paysdk_mimopay_error_code_tip"), Toast.LENGTH_LONG).show();
        }
    }


    /**
     * Routes a success by its first detail. Upoint posts code 4 with the whole list. XL airtime
     * formats a message from the second detail and posts code 5. The three voucher types start
     * polling directly. An unknown key does nothing.
     */
    private void dispatchResult(ArrayList<String> details) {
        if (details == null || details.size() <= 0) return;
        String message = "";
        if (details.get(0).equals(upointAirtimeKey)) {  //成功后提示对话框
            Message msg = new Message();
            msg.what = 4;
            msg.obj = details;
            returnHandler.sendMessage(msg);
        } else if (details.get(0).equals(xlAirtimeKey)) {
            // With only one detail, the message stays empty and the dialog hides its first line.
            if (details.size() >= 2) {
                message += activity.getResources()
                        .getString(ResourceUtils.getStringId(activity, "com_mobogenie_paysdk_mimo_xl"), details.get(1));
            }
            Message msg = new Message();
            msg.what = 5;
            msg.obj = message;
            returnHandler.sendMessage(msg);
        } else if (details.get(0).equals(xlHrnKey) || details.get(0).equals(sevelinKey) || details.get(0).equals(smartfrenKey)) {
            startPolling(false);
        }
    }

    private void showUpointMessage(String message) {
        // The dialog shows the reply text above a fixed tips string.
        String tips = activity.getString(ResourceUtils.getStringId(activity, "com_mobogenie_paysdk_mimo_upoint_tips_info_2"));
        showPhoneDialog(message, tips);
    }

    /**
     * Needs at least three entries, and the second and third must be non-empty. The title becomes
     * "up" plus the first digit run of the second entry, and the info is the third entry, so
     * ["upoint_airtime", "Rp 5000", "99876"] gives "up 5000" and "99876".
     */
    private void openUpointTips(ArrayList<String> list) {
        if (list != null && list.size() >= 3 && !TextUtils.isEmpty(list.get(1)) && !TextUtils.isEmpty(list.get(2))) {
            upointTitle = "up " + extractDigits(list.get(1));
            upointInfo = list.get(2);
            if (upointFlow && Utils.isSimCardAvailable(activity)) {
                // The info is used as the SMS destination and the title as its body.
                sendSms(upointInfo, upointTitle);
                startPolling(false);
            } else {
                showUpointTipsDialog(upointTitle, upointInfo);
            }
        } else {
            Log.e(logTag, "openTipsForUpoint params illegal!");
            // A malformed reply fails the payment instead of opening an empty dialog.
            handleError(PaymentErrorCode.PAYMENT_FAILED);
        }
    }

    /**
     * Returns only the first run of digits, or "" if there is none, so "abc12de34" gives "12".
     */
    public String extractDigits(String src) {
        Pattern p = Pattern.compile("\\d+");
        Matcher m = p.matcher(src);
        String retDigital = "";
        while (m.find()) {
            retDigital = m.group(0);
            break;
        }
        return retDigital;
    }

    @SuppressLint("NewApi")
    private void sendSms(String number, String text) {
        SmsManager sm = SmsManager.getDefault();
        // No sent or delivery intents are passed, so the toast only means the send call returned,
        // not that the message arrived.
        sm.sendTextMessage(number, null, text, null, null);
        ToastUtils.makeText(activity, "sms send done!", Toast.LENGTH_LONG).show();
    }

    //Upoint Phone对话框
    private void showPhoneDialog(String firstText, String secondText) {
        // A new dialog is built on each call and kept in paymentDialog, so notifyCallback can
        // close the latest one.
        paymentDialog = new Dialog(activity, ResourceUtils.getStyleId(activity, "com_mobogenie_paysdk_dialog_payment_channels"));

        paymentDialog.setContentView(ResourceUtils.getLayoutId(activity, "com_prinevia_dialog_mimopay_mimo_phone"));
        TextView firstTextView = (TextView) paymentDialog.findViewById(ResourceUtils.getId(activity, "com_prinevia_mimopay_phone_tip_tv"));
        TextView secondTextView = (TextView) paymentDialog.findViewById(ResourceUtils.getId(activity, "com_prinevia_mimopay_phone_tip_tv_number"));
        EditText phoneEditText = (EditText) paymentDialog.findViewById(ResourceUtils.getId(activity, "com_prinevia_mimopay_phone_tip_et"));
        Button finishedbuttonOK = (Button) paymentDialog.findViewById(ResourceUtils.getId(activity, "com_mobogenie_mimo_btn_ok"));
        Button backbuttonCancel = (Button) paymentDialog.findViewById(ResourceUtils.getId(activity, "com_mobogenie_mimo_btn_cancel"));

        // An empty text hides its view. The phone field is always hidden.
        if (TextUtils.isEmpty(firstText)) {
            firstTextView.setVisibility(View.GONE);
        } else {
            firstTextView.setText(firstText);
        }
        if (TextUtils.isEmpty(secondText)) {
            secondTextView.setVisibility(View.GONE);
        } else {
            secondTextView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            secondTextView.setText(secondText);
        }
        phoneEditText.setVisibility(View.GONE);

        finishedbuttonOK.setText(ResourceUtils.getStringId(activity, "com_prinevia_paysdk_payment_finished"));
        // The cancel text, like the cancel action below, depends on whether this is the upoint
        // type.
        if (channel.getChannelType().equals(CHANNEL_UPOINT_AIRTIME)) {
            backbuttonCancel.setText(ResourceUtils.getStringId(activity, "com_prinevia_paysdk_string_dialog_cancel_btn_back"));
        } else {
            backbuttonCancel.setText(ResourceUtils.getStringId(activity, "com_prinevia_paysdk_payemnt_cancel"));
        }

        finishedbuttonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OK only starts polling and leaves the dialog open until something cancels it,
                // such as notifyCallback.
                startPolling(false);
            }
        });

        backbuttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.e(logTag, "User Canceled!");
                // For upoint, cancelling just closes the dialog, so the user can try again with
                // the cached reply. Other types report USER_CANCELED.
                if (channel.getChannelType().equals(CHANNEL_UPOINT_AIRTIME)) {
                    paymentDialog.cancel();
                } else {
                    paymentDialog.cancel();
                    handleError(PaymentErrorCode.USER_CANCELED);
                }
            }
        });

        // Back and outside taps cannot close the dialog; only its buttons or notifyCallback can.
        paymentDialog.setCancelable(false);
        paymentDialog.show();
    }

    private void showUpointTipsDialog(String number , String tips) {
        // The first argument fills the format string twice and the second argument once. The
        // dialog's second line is the fixed tips string.
        showPhoneDialog(activity.getString(ResourceUtils.getStringId(activity, "com_mobogenie_paysdk_mimo_upoint_tips_2"), number, number, tips),
                activity.getString(ResourceUtils.getStringId(activity, "com_mobogenie_paysdk_mimo_upoint_tips_info_2")));
    }

    @Override
    protected void initView() {
        // For upoint, the click goes through four checks in order: a changed number fails the
        // payment, no cached reply submits to the library, no SIM reopens the tips dialog, and
        // otherwise the SMS is sent and polling starts.
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (channel.getChannelType().equals(CHANNEL_UPOINT_AIRTIME)) {
                    upointFlow = true;
                    String number = editTextWithPayBtn.getText().toString();
                    if (!TextUtils.isEmpty(lastPhoneInput) && !lastPhoneInput.equals(number)) {
                        ToastUtils.makeText(activity, ResourceUtils.getStringId(activity, "com_prinevia_paysdk_try_again"), Toast.LENGTH_SHORT).show();
                        handleError(PaymentErrorCode.PAYMENT_FAILED);
                    } else if (TextUtils.isEmpty(upointInfo) && TextUtils.isEmpty(upointTitle)) {
                        submitInput();
                    } else if (!Utils.isSimCardAvailable(activity)) {
                        showUpointTipsDialog(upointTitle, upointInfo);
                    } else {
                        sendSms(upointInfo, upointTitle);
                        startPolling(false);
                    }
                } else {
                    submitInput();
                }
            }
        });

        String channelType = channel.getChannelType();
        // The title is only used in the voucher-type prompt below.
        String title = "N/A";

        if (channelType.equals(CHANNEL_UPOINT_AIRTIME)) {
            title = "Telkomsel";
        } else if (channelType.equals(CHANNEL_XL_AIRTIME)) {
            title = "XL Airtime";
        } else if (channelType.equals(CHANNEL_XL_HRN)) {
            title = "XL Voucher";
        } else if (channelType.equals(CHANNEL_SEVELIN)) {
            title = "Sevelin";
        } else if (channelType.equals(CHANNEL_SMARTFREN)) {
            title = "Smartfren";
        }

        String titleText = "";
        String hintText = "";

        if (channelType.equals(CHANNEL_XL_AIRTIME) || channelType.equals(CHANNEL_UPOINT_AIRTIME)) {
            titleText = activity.getResources().getString(ResourceUtils.getStringId(activity, "com_prinevia_paysdk_mobile_payment_tip"));
            hintText = activity.getResources().getString(ResourceUtils.getStringId(activity, "com_prinevia_input_et_hint3_phone"));
            if (channelType.equals(CHANNEL_UPOINT_AIRTIME)) {
                // Only the upoint type shows the link and clears its cached state when the view is
                // built.
                clickHereView.setVisibility(View.VISIBLE);
                upointTitle = "";
                upointInfo = "";
                lastPhoneInput = "";
            } else {
                clickHereView.setVisibility(View.GONE);
            }
            // The link behaves like the pay button but never sends an SMS itself; with a cached
            // reply it always shows the tips dialog.
            clickHereView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    upointFlow = false;
                    String number = editTextWithPayBtn.getText().toString();
                    if (!TextUtils.isEmpty(lastPhoneInput) && !lastPhoneInput.equals(number)) {
                        ToastUtils.makeText(activity, ResourceUtils.getStringId(activity, "com_prinevia_paysdk_try_again"), Toast.LENGTH_SHORT).show();
                        handleError(PaymentErrorCode.PAYMENT_FAILED);
                    } else if (TextUtils.isEmpty(upointInfo) && TextUtils.isEmpty(upointTitle)) {
                        submitInput();
                    } else {
                        showUpointTipsDialog(upointTitle, upointInfo);
                    }
                }
            });
        } else if (channelType.equals(CHANNEL_SEVELIN) || channelType.equals(CHANNEL_SMARTFREN) || channelType.equals(CHANNEL_XL_HRN)) {
            titleText = activity.getResources().getString(ResourceUtils.getStringId(activity, "com_prinevia_input_tips_type2"), title);
            hintText = activity.getResources().getString(ResourceUtils.getStringId(activity, "com_prinevia_input_et_hint2_pw"));
        }

        String initNumber = "";
        // The number is filled in from the SIM only when the operator code matches one of the two
        // strings paired with this channel type. Voucher types never get a number filled in.
        if (Utils.isSimCardAvailable(activity)) {
            String mccmnc = Utils.getMCCMNC(activity);
            if ((mccmnc.equals("510011") || mccmnc.equals("51011")) && channelType.equals(CHANNEL_XL_AIRTIME)) {
                initNumber = Utils.getPhoneNumber(activity);
            } else if ((mccmnc.equals("510010") || mccmnc.equals("51010")) && channelType.equals(CHANNEL_UPOINT_AIRTIME)) {
                initNumber = Utils.getPhoneNumber(activity);
            }
        }
        editText.setVisibility(View.GONE);
        descText.setVisibility(View.VISIBLE);
        descText.setText(titleText);
        editTextWithPayBtn.setHint(hintText);
        if (!TextUtils.isEmpty(initNumber)) {
            // A SIM number is normalized first and then dropped if it fails validation, which
            // leaves the field empty.
            initNumber = normalizePhone(initNumber);
            if (!isValidPhone(initNumber)) initNumber = "";
        }

        editTextWithPayBtn.setText(initNumber);
    }

    /**
     * A leading "062" or "+62" is replaced by "0", so "+62812345678" becomes "0812345678". Other
     * numbers are returned unchanged.
     */
    private String normalizePhone(String number) {
        if (TextUtils.isEmpty(number)) return "";
        if (number.startsWith("062") || number.startsWith("+62")) {
            number = "0" + number.substring(3);
        }
        return number;
    }

    /**
     * Needs at least ten characters, all digits. "08123456789" passes, while "0812-345-678" and
     * "081234567" fail.
     */
    private boolean isValidPhone(String number) {
        if (TextUtils.isEmpty(number)) {
            return false;
        } else if (number.length() < 10) {
            return false;
        } else if (TextUtils.isDigitsOnly(number)) {
            return true;
        }
        return false;
    }

    @Override
    protected boolean isInputValid() {
        // Input counts as valid unless the base view reports a special action.
        if (isSpecialAction()) {
            return false;
        }
        return true;
    }

    @Override
    protected void notifyCallback() {
        super.notifyCallback();
        // Any open payment dialog is cancelled before the channel list is shown again.
        if (paymentDialog != null) paymentDialog.cancel();
        channelsInfoView.setVisibility(View.VISIBLE);
        embedView.setVisibility(View.GONE);
    }
}
