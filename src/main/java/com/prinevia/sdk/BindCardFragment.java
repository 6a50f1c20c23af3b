/*
 * Runs a card-binding screen where the user sets a password, picks how often it is asked for and
 * ticks an agreement box. onCreate settles the payment result from the "result" argument or saved
 * state, and onCreateView binds the views and starts the timer and attempt count. Submit checks
 * the agreement, then builds a request from the "card_info" argument, the encrypted password and
 * the bind type, and passes it to bindCard; the outcome comes back to onBindSuccess or
 * onBindFailure. Success, or confirming the give-up dialog on back, logs stats and sends the
 * payment result to flowListener with state 7.
 */
package com.prinevia.sdk;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.prinevia.paysdk.PaymentResult;
import com.prinevia.paysdk.channel.creditcard.CreditCardFragmentActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BindCardFragment extends BindCardBaseFragment {

    private static final String TAG = BindCardFragment.class.getName();

    // Views
    private EditText passwordInput;
    private RadioGroup pwdOptionGroup;
    private CheckBox agreeCheckBox;
    private Button submitButton;
    private View ccAgreeView;
    private TextView forgotPwdView;

    // Members
    private CreditCardFragmentActivity activity;

    /**
     * Wall-clock milliseconds: startTime is stamped in onCreateView and endTime in reportStats,
     * and both are logged as "et" and "qt".
     */
    private long startTime;
    private long endTime;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Inflating with a null parent means the layout root's XML layout parameters are not
        // applied; the fragment framework attaches the returned view itself.
        View fragmentView = inflater.inflate(ResourceUtils.getLayoutId(context,
                "com_prinevia_paysdk_credit_card_bind_card"), null);
        // activity was cast from context in onCreate, which runs before onCreateView, so it is
        // already set here.
        activity.setTitle("Bind Card");

        bindViews(fragmentView);
        // Each new view restarts the clock and the attempt count, so a recreated view logs only
        // its own attempts.
        startTime = System.currentTimeMillis();
        attemptCount = 0;
        return fragmentView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Logs once per view destruction; a flow that already ended through finishWithResult
        // logged one entry there, so this adds a second.
        reportStats();
    }

    private void reportStats() {
        endTime = System.currentTimeMillis();
        // Runs after bindViews, so passwordInput is set; ep records whether the password was left
        // blank.
        boolean isEmptyPwd = TextUtils.isEmpty(passwordInput.getText().toString());
        LogEntry entry = new LogEntry(110);

        String logInfo = "";
        // Example: a view opened at 1000 ms and closed at 6000 ms after two submit taps, with no
        // bind and a blank password, gives et=1000, qt=6000, st=false, rt=2, ep=true.
        JSONObject data = new JSONObject();
        try {
            data.put("et", startTime);
            data.put("qt", endTime);
            data.put("st", bindSucceeded);
            data.put("rt", attemptCount);
            data.put("ep", isEmptyPwd);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Runs after the catch, so if a put throws, the keys added before it are still logged.
        logInfo = data.toString();
        entry.addParam(LogParam.ExtraMsg, logInfo);
        LogCollector.getInstance().addEntry(entry);
    }

    /**
     * Logs stats first, so the entry is recorded before flowListener receives state 7.
     */
    private void finishWithResult() {
        reportStats();
        Intent intent = new Intent();

        // The field is null when the saved state held no "mPaymentResult"; the "result" argument
        // is then read again.
        if (paymentResult == null) {
            paymentResult = (PaymentResult) getArguments().getSerializable("result");
        }
        intent.putExtra("result", paymentResult);

        // Without a flow listener only the stats are logged and the screen stays as it is.
        if (flowListener != null) {
            flowListener.onFlowResult(7, intent);
        }
    }

    /**
     * Set in onCreate, overwritten in onSaveInstanceState and read by finishWithResult.
     */
    private PaymentResult paymentResult = null;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.v(TAG, "onSaveInstanceState");
        // Re-reads the argument, so the saved copy reflects the "result" argument rather than the
        // current field; a null result is not saved.
        paymentResult = (PaymentResult) getArguments().getSerializable("result");

        if (paymentResult != null) {
            outState.putSerializable("mPaymentResult", paymentResult);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate savedInstanceState==NULL?" + (savedInstanceState == null));
        // The argument is read first; a non-null saved state then replaces it, even with null when
        // that state holds no "mPaymentResult" key.
        paymentResult = (PaymentResult) getArguments().getSerializable("result");
        Log.v(TAG, "1st step mPaymentResult==null" + (paymentResult == null));
        if(savedInstanceState!=null){
            paymentResult = (PaymentResult) savedInstanceState.getSerializable("mPaymentResult");
            Log.v(TAG, "2nd step mPaymentResult==null" + (paymentResult == null));
        }
        // The host must be a CreditCardFragmentActivity, or this cast throws ClassCastException;
        // onCreateView and bindViews depend on it.
        activity = (CreditCardFragmentActivity) context;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The header's product name shows the payment-success string rather than a product.
        activity.setProductName(context.getResources().getString(
                ResourceUtils.getStringId(context, "com_prinevia_paysdk_payment_success")));
    }

    /**
     * Builds a confirm dialog: OK dismisses it and ends the flow through finishWithResult, the
     * same path as a successful bind, while cancel only dismisses and leaves the form as it was.
     */
    private void showGiveUpDialog() {
        final Dialog ack_dialog = new Dialog(context,
                ResourceUtils.getStyleId(context, "com_mobogenie_paysdk_dialog_payment_channels"));
        ack_dialog.setContentView(ResourceUtils.getLayoutId(context,
                "com_prinevia_paysdk_makesure_dialog"));
        ((TextView) ack_dialog.findViewById(ResourceUtils.getId(context,
                "com_prinevia_paysdk_text")))
                .setText(ResourceUtils.getStringId(context,
                        "com_prinevia_paysdk_give_up"));
        Button btn_ok = (Button) ack_dialog.findViewById(ResourceUtils.getId(
                context, "com_mobogenie_mimo_btn_ok"));
        Button btn_cancelled = (Button) ack_dialog
                .findViewById(ResourceUtils.getId(context,
                        "com_mobogenie_mimo_btn_cancel"));
        // Listeners are attached in the same UI-thread call right after show, so no click is
        // handled before they are set.
        ack_dialog.show();
        btn_ok.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ack_dialog.dismiss();
                finishWithResult();
            }
        });
        btn_cancelled.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ack_dialog.dismiss();
            }
        });
    }

    /**
     * Performs form validation.
     */
    private boolean checkAgreement() {
        // Only the agreement box is checked: when unticked it shakes and false is returned, so
        // submit stops before any request; an empty password passes.
        boolean valid = true;

        Animation shakeAnimation = AnimationUtils.loadAnimation(context,
                ResourceUtils
                        .getAnimId(context, "com_prinevia_paysdk_shake"));
        if (!agreeCheckBox.isChecked()) {
            agreeCheckBox.startAnimation(shakeAnimation);
            valid = false;
        }
        return valid;
    }

    private void bindViews(View parent) {
        // Each view is looked up by resource name, so the inflated layout must define every one of
        // these ids, or the calls made on them below throw NullPointerException.
        passwordInput = (EditText) parent.findViewById(ResourceUtils.getId(context,
                "com_prinevia_paysdk_pwd"));
        forgotPwdView = (TextView) parent.findViewById(ResourceUtils.getId(context,
                "com_prinevia_paysdk_forgot_pwd"));
        passwordInput.setOnFocusChangeListener(focusListener);

        pwdOptionGroup = (RadioGroup) parent.findViewById(ResourceUtils.getId(
                context, "com_prinevia_paysdk_need_pwd"));
        agreeCheckBox = (CheckBox) parent.findViewById(ResourceUtils.getId(context,
                "com_prinevia_paysdk_agree"));
        submitButton = (Button) parent.findViewById(ResourceUtils.getId(context,
                "com_prinevia_paysdk_submit"));

        ccAgreeView = parent.findViewById(ResourceUtils.getId(context,
                "com_prinevia_paysdk_cc_agree"));

        ccAgreeView.setOnClickListener(ccAgreeListener);
        submitButton.setOnClickListener(submitListener);
        forgotPwdView.setOnClickListener(forgotPwdListener);

        // The header shows the stored user name only when one exists; amount and currency are
        // blanked.
        String userName = SdkPreferences.getInstance(context).getUserName();
        if (!TextUtils.isEmpty(userName)) {
            activity.setUserName(userName);
        }
        activity.setAmount("");
        activity.setCurrency("");
    }

    private void loadCardList() {
        final BrainTreeCardsRequest request = new BrainTreeCardsRequest();
        // The stored user id is preferred; an empty or missing one falls back to
        // AppConfig.getUserId().
        String userName = SdkPreferences.getInstance(context).getUserId();
        if (TextUtils.isEmpty(userName)) {
            request.setCyUserId(AppConfig.getUserId());
        } else {
            request.setCyUserId(userName);
        }
        new CardListTask(context) {

            @Override
            protected void onStart() {
                super.onStart();
                // Loading is shown when the task starts and hidden in each outcome callback.
                BindCardFragment.this.showLoading(false);
            }

            @Override
            protected void onSuccess(CardListResponse response) {
                super.onSuccess(response);
                BindCardFragment.this.hideLoading();
                ArrayList<CardInfo> list = response.getCards();
                // An empty list gets the bound-card error toast; otherwise only the first card is
                // used.
                if (list.size() <= 0) {
                    showRequestError();
                } else {
                    CardInfo cardInfo = list.get(0);
                    // A null first card ends the callback without a message, after loading was
                    // hidden.
                    if (cardInfo == null) {
                        return;
                    }
                    if (flowListener != null) {
                        Intent intent = new Intent();
                        intent.putExtra("card", list.get(0));
                        // The first card goes to flowListener under "card" with state 3.
                        flowListener.onFlowResult(3,
                                intent);
                    }
                }
            }

            @Override
            protected void onError(NetworkException e) {
                super.onError(e);
                BindCardFragment.this.hideLoading();
                // A network error shows the same toast as an empty list.
                showRequestError();
            }
        }.execute(request);
    }

    private void showRequestError() {
        ToastUtils
                .makeText(
                        context,
                        ResourceUtils
                                .getStringId(context,
                                        "com_prinevia_paysdk_request_bounds_card_err"),
                        Toast.LENGTH_LONG).show();
    }

    private View.OnClickListener forgotPwdListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The forgot-password link fetches the card list and forwards its first card through
            // loadCardList.
            loadCardList();
        }
    };

    private View.OnFocusChangeListener focusListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
        }
    };

    private View.OnClickListener ccAgreeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            requestAgreement();
        }
    };

    private View.OnClickListener submitListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Counted before validation, so taps rejected by the agreement check still count
            // toward rt.
            attemptCount++;
            if (!(checkAgreement())) {
                return;
            }
            BindCardRequest bindCardBean = buildBindCardBean();
            // A null request means password encryption failed; the generic bind-failure toast is
            // shown and nothing is sent.
            if (bindCardBean == null) {
                onBindFailure(null);
                return;
            }
            bindCard(bindCardBean);
        }
    };

    @Override
    public boolean onBackPressed() {
        // Consumed only while resumed, by showing the give-up dialog; otherwise false lets the
        // host handle back.
        if (isResumed()) {
            showGiveUpDialog();
            return true;
        }
        return false;
    }

    private BindCardRequest buildBindCardBean() {
        BindCardRequest bindCardBean = new BindCardRequest();

        // The card string from the arguments is forwarded unchanged; sendNeedBind in
        // CreditCardPaymentFragment puts the encrypted card info under the same key.
        bindCardBean.setCardInfo(getArguments().getString("card_info"));

        String userName = SdkPreferences.getInstance(context).getUserId();
        if (TextUtils.isEmpty(userName)) {
            bindCardBean.setCyUserId(AppConfig.getUserId());
        } else {
            bindCardBean.setCyUserId(userName);
        }

        String pwd = null;
        try {
            // The password is encrypted with the AppConfig key; any exception is logged and leaves
            // pwd null, which makes this method return null.
            pwd = CryptoUtil.encrypt(passwordInput.getText().toString(), AppConfig.getEncryptKey());
        } catch (Exception e) {
            LogEntry entry = new LogEntry(110);
            entry.addParam(LogParam.ExceptionMsg, "buildBindCardBean security exception:" + e.getMessage());
            LogCollector.getInstance().addEntry(entry);
            e.printStackTrace();
        }
        if (pwd == null) {
            return null;
        }
        bindCardBean.setPassword(pwd);

        // Defaults to 3: never maps to 1, thirty-minute to 2 and every-time to 3, and no selection
        // (getCheckedRadioButtonId gives -1) or any other id keeps 3.
        int bindType = 3;
        int bindRadioId = pwdOptionGroup.getCheckedRadioButtonId();
        if (bindRadioId == ResourceUtils.getId(context, "com_prinevia_paysdk_never")) {
            bindType = 1;
        } else if (bindRadioId == ResourceUtils.getId(context,
                "com_prinevia_paysdk_thirty_min")) {
            bindType = 2;
        } else if (bindRadioId == ResourceUtils.getId(context,
                "com_prinevia_paysdk_everytime")) {
            bindType = 3;
        }

        bindCardBean.setBindType(bindType);
        return bindCardBean;
    }

    @Override
    protected void onBindSuccess(ApiResponse response) {
        // A successful bind ends the flow the same way as confirming the give-up dialog.
        finishWithResult();
    }

    @Override
    protected void onBindFailure(ApiResponse response) {
        // A server response supplies its own message; null, from a local failure such as
        // encryption, shows the generic bind-failure string.
        if (response != null) {
            ToastUtils.makeText(context, response.getMessage(), Toast.LENGTH_LONG).show();
        } else {
            ToastUtils.makeText(context,
                    ResourceUtils.getStringId(context, "com_prinevia_paysdk_bind_card_fail"),
                    Toast.LENGTH_LONG).show();
        }
    }
}
