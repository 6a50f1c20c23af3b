/*
 * Drives the credit-card entry form: a number field regrouped in fours as the user types, month
 * and year spinners, and a CVV field. The buy button checks that number and CVV are non-empty,
 * joins the fields into a dash-separated string, encrypts it and hands a payment request to the
 * inherited submitPayment. The remember-card flag is true unless the "show_login" argument is set.
 * Back presses and the login button report to flowListener, and viewing time, input state and
 * submit count are logged when the view is destroyed.
 */
package com.prinevia.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.channel.creditcard.CreditCardFragmentActivity;
import com.prinevia.paysdk.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class CreditCardFormFragment extends CreditCardPaymentFragment {

    /**
     * Checks the number first and the CVV only when the number is present, so at most one field
     * shakes; only emptiness is tested, not length or digits.
     */
    private boolean validateInput() {
        boolean valid = true;
        Animation shakeAnimation = AnimationUtils.loadAnimation(context,
                ResourceUtils.getAnimId(context, "com_prinevia_paysdk_shake"));
        String cardNumber = cardNumberInput.getText().toString();
        String cvv = cvvInput.getText().toString();

        if (TextUtils.isEmpty(cardNumber)) {
            cardNumberInput.startAnimation(shakeAnimation);
            valid = false;
        } else if (TextUtils.isEmpty(cvv)) {
            cvvInput.startAnimation(shakeAnimation);
            valid = false;
        }
        return valid;
    }

    @Override
    public boolean onBackPressed() {
        // With no arguments both flags stay false and back is not consumed.
        boolean showLogin = false;
        boolean fromSecond = false;
        Bundle argBundle = getArguments();
        if (argBundle != null) {
            showLogin = argBundle.getBoolean("show_login");
            fromSecond = argBundle.getBoolean("from_second");
        }

        // With a flow listener, consumes back with a USER_CANCELED error (state 9) when the login
        // variant is resumed, or whenever "from_second" is set.
        if (flowListener != null && ((showLogin && isResumed()) || fromSecond)) {
            Intent intent = new Intent();
            intent.putExtra("ec", PaymentErrorCode.USER_CANCELED);
            flowListener.onFlowResult(9, intent);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a CreditCardFragmentActivity or this cast throws; onAttach runs before
        // onCreateView, where activity is first used.
        this.activity = (CreditCardFragmentActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View fragmentView = inflater.inflate(ResourceUtils.getLayoutId(context,
                "com_prinevia_paysdk_credit_card"), null);
        activity.setTitle(getResources().getString(
                ResourceUtils.getStringId(activity, "com_prinevia_paysdk_cc_payment_tip")));
        bindViews(fragmentView);
        // The timer and submit count restart for each new view.
        startTime = System.currentTimeMillis();
        submitCount = 0;
        return fragmentView;
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // reportStats reads endTime but never sets it, so the stamp must come first.
        endTime = System.currentTimeMillis();
        reportStats();
    }
    @Override
    protected void reportStats() {
        String cardNumber = cardNumberInput.getText().toString();
        String cvv = cvvInput.getText().toString();
        // The two strings are concatenated, so ep is true only when both are empty; "1234" with an
        // empty CVV gives false.
        boolean isEmptyInput = TextUtils.isEmpty((cardNumber + cvv));
        // The entry type depends on whether the login area is visible at logging time.
        LogEntry entry = new LogEntry(loginArea.getVisibility() == View.VISIBLE ?
                108 : 114);

        String logInfo = "";
        JSONObject data = new JSONObject();
        try {
            data.put("et", startTime);
            data.put("qt", endTime);
            data.put("ep", isEmptyInput);
            // st is paymentSubmitted, set by handleResult in the base class; rt counts buy taps.
            data.put("st", paymentSubmitted);
            data.put("rt", submitCount);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        logInfo = data.toString();
        entry.addParam(LogParam.ExtraMsg, logInfo);
        LogCollector.getInstance().addEntry(entry);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        showOrderInfo();
    }

    private long startTime;
    private long endTime;

    private void showOrderInfo() {
        // price.getAmount() must parse as a double, or Double.valueOf throws
        // NumberFormatException; price and paymentOrder come from the base class.
        activity.setAmount(Utils.FormatAmount(Double.valueOf(price
                .getAmount())));
        activity.setCurrency(price.getCurrency());
        activity.setProductName(paymentOrder.getProductName());
        String userName = SdkPreferences.getInstance(context).getUserName();
        if (!TextUtils.isEmpty(userName)) {
            activity.setUserName(userName);
        }
    }

    // Views
    private View loginArea;
    private EditText cardNumberInput;
    private Spinner monthSpinner;
    private Spinner yearSpinner;
    private EditText cvvInput;
    private Button buyButton;
    private Button loginButton;

    private void bindViews(View parent) {
        loginArea = parent.findViewById(ResourceUtils.getId(context,
                "com_prinevia_paysdk_login_area"));
        boolean showLogin = getArguments().getBoolean("show_login");

        boolean bindcard_channel = SdkPreferences.getInstance(context).isBindCardChannel();

        // The login area is hidden whatever the "show_login" argument holds.
        loginArea.setVisibility(View.GONE);

        cardNumberInput = (EditText) parent.findViewById(ResourceUtils.getId(
                context, "com_prinevia_paysdk_cc"));
        cardNumberInput.addTextChangedListener(cardNumberWatcher);

        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(2);

        monthSpinner = (Spinner) parent.findViewById(ResourceUtils.getId(context,
                "com_prinevia_prinevia_paysdk_spinner_month"));
        yearSpinner = (Spinner) parent.findViewById(ResourceUtils.getId(context,
                "com_prinevia_prinevia_paysdk_spinner_year"));
        // Touching either spinner hides the soft keyboard and moves focus to it.
        monthSpinner.setOnTouchListener(touchListener);
        yearSpinner.setOnTouchListener(touchListener);
        yearSpinner.setFocusable(true);
        yearSpinner.setFocusableInTouchMode(true);
        // Both spinners request focus in turn; month asks last, so it holds focus after binding.
        yearSpinner.requestFocus();
        yearSpinner.requestFocusFromTouch();
        monthSpinner.setFocusable(true);
        monthSpinner.setFocusableInTouchMode(true);
        monthSpinner.requestFocus();
        monthSpinner.requestFocusFromTouch();
        fillMonthSpinner();
        fillYearSpinner();

        cvvInput = (EditText) parent.findViewById(ResourceUtils.getId(context,
                "com_prinevia_paysdk_cvv"));
        buyButton = (Button) parent.findViewById(ResourceUtils.getId(context,
                "com_prinevia_paysdk_buy"));
        buyButton.setOnClickListener(buyListener);
        loginButton = (Button) parent.findViewById(ResourceUtils.getId(context,
                "com_prinevia_paysdk_btn_login"));
        loginButton.setOnClickListener(loginListener);
    }

    /**
     * Two-digit month strings, so the card string carries "07" rather than "7".
     */
    private static final String[] MONTHS = { "01", "02", "03", "04", "05",
                "06", "07", "08", "09", "10", "11", "12" };

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void fillMonthSpinner() {
        ArrayAdapter adapter = new ArrayAdapter(
                context,
                ResourceUtils.getLayoutId(context,
                        "com_prinevia_paysdk_spinner_text"));
        for (String month : MONTHS) {
            adapter.add(month);
        }
        monthSpinner.setAdapter(adapter);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void fillYearSpinner() {
        ArrayAdapter adapter = new ArrayAdapter(
                context,
                ResourceUtils.getLayoutId(context,
                        "com_prinevia_paysdk_spinner_text"));
        // Adds the years 2014 to 2027 as strings, 14 entries, since the upper bound is exclusive.
        for (int i = 2014; i < 2028; i++) {
            adapter.add(String.valueOf(i));
        }
        yearSpinner.setAdapter(adapter);
    }

    private TextWatcher cardNumberWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            // Strips spaces and regroups. When the regrouped text differs, setText fires this
            // watcher again; on that pass the text already matches, so only the cursor moves to
            // the end and the loop stops. Example: typing a fifth digit gives "12345", which
            // becomes "1234 5", and the second pass puts the cursor at 6.
            String showStr = s.toString();
            String removeStr = showStr.replaceAll(" ", "");
            String formatStr = formatCardNumber(removeStr);
            // An empty field gives null, which only places the cursor at 0.
            if (formatStr == null || formatStr.equals(showStr)) {
                ((EditText) cardNumberInput).setSelection(showStr.length());
            } else {
                ((EditText) cardNumberInput).setText(formatStr);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };

    /**
     * Splits into groups of four joined by single spaces, with no trailing space; null or empty
     * gives null and up to four characters come back as is. Example: "12345678" gives 2 groups
     * with remainder 0, so the trailing space is deleted to "1234 5678"; "123456789" has remainder
     * 1, appended as "1234 5678 9". Any character is grouped, not only digits.
     */
    public String formatCardNumber(String srcStr) {
        if (TextUtils.isEmpty(srcStr)) {
            return null;
        }
        if (srcStr.length() <= 4) {
            return srcStr;
        }
        int group = srcStr.length() / 4;
        int last = srcStr.length() % 4;

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < group; i++) {
            sb.append(srcStr.substring(i * 4, (i + 1) * 4)).append(" ");
            if (i == group - 1) {
                if (last != 0) {
                    sb.append(srcStr.subSequence(4 * group, srcStr.length()));
                } else {
                    sb.delete(sb.toString().length() - 1, sb.toString()
                            .length());
                }
            }
        }
        return sb.toString();
    }

    private View.OnClickListener loginListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (flowListener != null) {
                // The login button sends state 0 with no intent.
                flowListener.onFlowResult(0, null);
            }
        }
    };

    private View.OnClickListener buyListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Counted before validation, so rejected taps are included in rt.
            submitCount++;
            if (!(validateInput())) {
                return;
            }
            Bundle argBundle = getArguments();
            // The card is remembered only when "show_login" is false or absent.
            if (argBundle.getBoolean("show_login")) {
                startPayment(false);
            } else {
                startPayment(true);
            }
        }
    };
    private View.OnTouchListener touchListener = new View.OnTouchListener() {

        @Override
        public boolean onTouch(View arg0, MotionEvent arg1) {
            // Returning false leaves the touch to the spinner, so it still opens its list.
            Utils.hideSoftInput(getActivity());
            arg0.requestFocus();
            return false;
        }
    };
    // Members

    protected CreditCardFragmentActivity activity;

    /**
     * Stops without a message when encryption fails, which buildCardInfo has already logged.
     * Otherwise type 1 and the remember flag go with the channel id and trace's serial id, amount
     * and currency into submitPayment.
     */
    private void startPayment(boolean isPayByOne) {
        String cardInfo = buildCardInfo();
        if (cardInfo == null) {
            return;
        }
        BrainTreePayRequest payRequest = new BrainTreePayRequest();
        payRequest.setRememberCard(isPayByOne);
        payRequest.setType(1);
        payRequest.setCardInfo(cardInfo);
        payRequest.setChannelId(channel.getChannelId());
        payRequest.setSerialId(trace.getSerialId());
        payRequest.setAmount(trace.getAmount());
        payRequest.setCurrency(trace.getCurrency());
        submitPayment(payRequest);
    }

    private String buildCardInfo() {
        String number = cardNumberInput.getText().toString();
        String month = monthSpinner.getSelectedItem().toString();
        String year = yearSpinner.getSelectedItem().toString();
        String verifyNo = cvvInput.getText().toString();
        // Builds number-cvv-year-month with the number's spaces removed; "1234 5678 9012 3456",
        // CVV "123", year "2025" and month "07" give "1234567890123456-123-2025-07" before
        // encryption.
        StringBuffer cardInfoBuff = new StringBuffer();
        cardInfoBuff.append(number.replace(" ", ""));
        cardInfoBuff.append("-");
        cardInfoBuff.append(verifyNo);
        cardInfoBuff.append("-");
        cardInfoBuff.append(year);
        cardInfoBuff.append("-");
        cardInfoBuff.append(month);
        String cardinfoStr = null;
        try {
            // Encrypts with the AppConfig key; an exception is logged and null returned, which
            // startPayment treats as a stop.
            cardinfoStr = CryptoUtil.encrypt(cardInfoBuff.toString(), AppConfig.getEncryptKey());
        } catch (Exception e) {
            LogEntry entry = new LogEntry(108);
            entry.addParam(LogParam.ExceptionMsg,
                    "buildCardInfo security exception:" + e.getMessage());
            LogCollector.getInstance().addEntry(entry);
            e.printStackTrace();
        }
        return cardinfoStr;
    }
}
