/*
 * A payment dialog fragment that shows an order's amount, the channels of the server's type 2
 * category as icons, a wallet balance row and an optional credit card form, then hands the chosen
 * channel to the host PrineViaMainActivity through startChannelPayment. onCreate reads the order
 * and pre-order from the arguments, onCreateView fills the summary, icons and balance from the
 * pre-order, and onActivityCreated may pay at once by action code while the view is hidden.
 * Network tasks refresh the balance on each resume and, when the user opts to combine balance with
 * a channel, fetch a second channel list whose receivable amount replaces the order amount. The
 * shared fields preOrder, balance, balanceResult, channelList and the balance checkbox tie these
 * paths together.
 */
package com.prinevia.sdk;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.PrineVia;
import com.prinevia.paysdk.PrineViaMainActivity;
import com.prinevia.paysdk.Order;
import com.prinevia.paysdk.channel.easy2pay.Easy2PayActivity;
import com.prinevia.paysdk.channel.fortumo.FortumoActivity;
import com.prinevia.paysdk.topup.TopUpFragmentActivity;
import com.prinevia.paysdk.usercenter.ui.UserCenterActivity;
import com.prinevia.paysdk.utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the touch listener of the user center row and as an OnCancelListener whose
 * onCancel is empty.
 */
public class PaymentChannelDialog extends BaseDialogFragment implements OnCancelListener, OnTouchListener {
    private static final String TAG = PaymentChannelDialog.class.getName();
    private View rootView;

    private TextView currencyView, amountView, productNameView;
    private View channelsInfoView, channelsAreaView, userCenterLayout;
    private TextView userNameView;
    private View topUpRootView;
    private View balanceRootView;
    private ImageLoader imageLoader;

    private CheckBox useBalanceCheckBox;
    private TextView balanceView, clickToPayView;
    private ImageView balanceArrowView;
    /**
     * Result of the last successful requestCombinePayment, or null before one succeeds; while the
     * checkbox is checked and combining is enabled, its categories and receivable amount are used
     * instead of preOrder's.
     */
    private PreOrderResponse balanceResult;
    /**
     * Whole units of balance: the doubles from the pre-order and the combine result are cast, so
     * 15.8 becomes 15; compared against the price in updateBalanceView and balanceClickListener.
     */
    private int balance = 0;
    /**
     * Money value of the balance, shown in brackets next to the count when positive;
     * updateBalanceView may overwrite it with the order amount.
     */
    private double balanceAmount = 0;

    /**
     * Chooses the auto-pay path in onActivityCreated, whether showOrderSummary adds the price
     * line, how the back key behaves and which source payWithChannelId sets.
     */
    private int actionCode;// action code passed in the arguments
    private Order order;
    /**
     * Required for almost every path: most methods dereference it and its data without a null
     * check; only onCreateView tests it before use.
     */
    private PayOrderResponse preOrder;
    /**
     * Saved in onSaveInstanceState, so after recreation onCreateView sends the combine request
     * again, because balanceResult itself is not saved.
     */
    private boolean isCombinePayment = false;// whether to invoke combine
    // payment, only when user check the
    // check-box and not insufficient of
    // balance.
    private PaymentBaseView paymentFlow;
    /**
     * Created on first showLoadingWithMessage call and reused afterwards.
     */
    private LoadingDialog loadingDialog;

    private View creditCardView;// credit card view
    private EditText cardNumberEdit;
    private TextView categoryInfoView;
    private View otherInfoView;
    private Spinner monthSpinner, yearSpinner;
    private EditText cvvEdit;
    private Button buyButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initImageLoader();
        // The arguments must hold "action_code", "order" and "preorder"; they are read again on
        // every creation, unlike the two flags restored just below.
        actionCode = getArguments().getInt("action_code");
        order = (Order) getArguments().getSerializable("order");
        preOrder = (PayOrderResponse) getArguments().getSerializable("preorder");
        // Reset before restoring so that only a recreated fragment sees true, which keeps
        // onActivityCreated from paying automatically a second time.
        hasActivityCreated = false;
        if (savedInstanceState != null) {
            hasActivityCreated = savedInstanceState.getBoolean("mHasActivityCreated");
            isCombinePayment = savedInstanceState.getBoolean("isCombinePayment");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        imageLoader.setExitTasksEarly(false);
        // Runs on every resume, so a balance changed in the top-up or user center screens is
        // picked up when the dialog returns.
        refreshUserBalance();
        // Same name lookup as in showOrderSummary; repeated here because the name may have been
        // stored while the fragment was paused.
        String userName = SdkPreferences.getInstance(hostActivity).getUserName();
        if (!TextUtils.isEmpty(userName)) {
            userNameView.setText(userName);
        }
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy()");
        super.onDestroy();
        // Pairs with addImageCache in initImageLoader, which runs in onCreate.
        imageLoader.closeCache();
    }

    private void initImageLoader() {

        // Uses the same logo size that requestCombinePayment sends to the server, so loaded icons
        // match the requested size.
        imageLoader = new ImageLoader(getActivity(), Utils.getLogoSize(getActivity()));
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(getActivity(), PrineVia.IMAGE_CACHE_DIR);
        cacheParams.compressFormat = Bitmap.CompressFormat.PNG;
        cacheParams.setMemCacheSizePercent(0.25f);
        imageLoader.setImageFadeIn(false);
        imageLoader.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
    }

    /**
     * Resolves every view by resource name through ResourceUtils rather than by generated
     * constants, then wires listeners; it must run after inflation, and before anything that reads
     * these fields, because the spinner setup and all click handlers use them.
     */
    protected void findViews(View rootView) {
        currencyView = (TextView) rootView.findViewById(ResourceUtils.getId(hostActivity, "com_prinevia_paysdk_currency"));
        amountView = (TextView) rootView.findViewById(ResourceUtils.getId(hostActivity, "com_prinevia_paysdk_amount"));
        productNameView = (TextView) rootView.findViewById(ResourceUtils.getId(hostActivity, "com_prinevia_paysdk_product_name"));
        channelsInfoView = rootView.findViewById(ResourceUtils.getId(hostActivity, "com_prinevia_paysdk_channels_info"));
        channelsAreaView = rootView.findViewById(ResourceUtils.getId(hostActivity, "com_prinevia_paysdk_channels_area"));

        userCenterLayout = rootView.findViewById(ResourceUtils.getId(hostActivity, "com_prinevia_paysdk_user_center_layout"));
        userNameView = (TextView) rootView.findViewById(ResourceUtils.getId(hostActivity, "com_prinevia_paysdk_user_name"));

        // find balance view in middle level.
        balanceRootView = rootView.findViewById(ResourceUtils.getId(hostActivity, "com_prinevia_paysdk_banlance_root"));
        topUpRootView = rootView.findViewById(ResourceUtils.getId(hostActivity, "com_prinevia_paysdk_topup_root"));
        balanceView = (TextView) rootView.findViewById(ResourceUtils.getId(hostActivity, "com_prinevia_paysdk_banlenth"));
        balanceArrowView = (ImageView) rootView.findViewById(ResourceUtils.getId(hostActivity, "com_prinevia_paysdk_banlenth_right_arrow"));
        clickToPayView = (TextView) rootView.findViewById(ResourceUtils.getId(hostActivity, "com_prinevia_paysdk_click_to_pay"));

        useBalanceCheckBox = (CheckBox) rootView.findViewById(ResourceUtils.getId(hostActivity, "com_prinevia_paysdk_checkbox"));

        // credit card UI
        creditCardView = rootView.findViewById(ResourceUtils.getId(hostActivity, "com_prinevia_paysdk_credit_card"));
        cardNumberEdit = (EditText) rootView.findViewById(ResourceUtils.getId(hostActivity, "com_prinevia_paysdk_cc"));
        otherInfoView = rootView.findViewById(ResourceUtils.getId(hostActivity, "com_prinevia_paysdk_other_info"));

        monthSpinner = (Spinner) rootView.findViewById(ResourceUtils.getId(hostActivity, "com_prinevia_prinevia_paysdk_spinner_month"));
        yearSpinner = (Spinner) rootView.findViewById(ResourceUtils.getId(hostActivity, "com_prinevia_prinevia_paysdk_spinner_year"));
        // Touching a spinner hides the soft keyboard and moves focus to the spinner, see
        // hideKeyboardTouchListener.
        monthSpinner.setOnTouchListener(hideKeyboardTouchListener);
        yearSpinner.setOnTouchListener(hideKeyboardTouchListener);
        // Spinners are made focusable in touch mode so that the touch listener's requestFocus can
        // take focus away from the card and CVV fields; the month request below runs after this
        // year request.
        yearSpinner.setFocusable(true);
        yearSpinner.setFocusableInTouchMode(true);
        yearSpinner.requestFocus();
        yearSpinner.requestFocusFromTouch();

        monthSpinner.setFocusable(true);
        monthSpinner.setFocusableInTouchMode(true);
        monthSpinner.requestFocus();
        monthSpinner.requestFocusFromTouch();

        // Adapters are filled here because both init methods read the spinner fields set just
        // above.
        initMonthSpinner();
        initYearSpinner();

        cvvEdit = (EditText) rootView.findViewById(ResourceUtils.getId(hostActivity, "com_prinevia_paysdk_cvv"));

        buyButton = (Button) rootView.findViewById(ResourceUtils.getId(hostActivity, "com_prinevia_paysdk_buy"));
        // The button's tag is the credit card channel, set later by fillChannelList; the click
        // handler reads it from the tag.
        buyButton.setOnClickListener(buyClickListener);
        cardNumberEdit.addTextChangedListener(cardNumberWatcher);
        // Focusing the card number switches to the expanded view, hiding the channel icons and
        // showing otherInfoView.
        cardNumberEdit.setOnFocusChangeListener(new OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    expandCategory();
                }
            }
        });
        rootView.findViewById(ResourceUtils.getId(hostActivity, "com_prinevia_paysdk_about_us")).setOnClickListener(
            aboutUsClickListener);
        rootView.findViewById(ResourceUtils.getId(hostActivity, "com_prinevia_paysdk_dialog_dismiss")).setOnClickListener(
            dismissClickListener);
        // The row's clicks open the user center; setPayEnabled toggles this row while an in-dialog
        // page is active.
        userCenterLayout.setOnClickListener(userCenterClickListener);
        // The touch handler only changes the row background and returns false, so the click
        // listener still fires.
        userCenterLayout.setOnTouchListener(this);
    }

    /**
     * Does nothing until fillChannelList has assigned channelsContainer and categoryInfoView;
     * otherwise shows otherInfoView, sets the expand icon and hides the channel icons.
     */
    private void expandCategory() {
        if (channelsContainer == null || categoryInfoView == null) {
            return;
        }
        otherInfoView.setVisibility(View.VISIBLE);
        categoryInfoView.setCompoundDrawablesWithIntrinsicBounds(
            ResourceUtils.getDrawableId(hostActivity, "com_prinevia_paysdk_expand"),
            0, 0, 0);
        channelsContainer.setVisibility(View.GONE);
    }

    /**
     * Mirror of expandCategory: hides otherInfoView, sets the collapse icon and shows the channel
     * icons again.
     */
    private void collapseCategory() {
        if (channelsContainer == null || categoryInfoView == null) {
            return;
        }
        otherInfoView.setVisibility(View.GONE);
        categoryInfoView.setCompoundDrawablesWithIntrinsicBounds(
            ResourceUtils.getDrawableId(hostActivity, "com_prinevia_paysdk_collapse"),
            0, 0, 0);
        channelsContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Visible icons mean the collapsed state, so a tap expands; any other visibility collapses.
     */
    private void toggleCategory() {
        if (channelsContainer == null || categoryInfoView == null) {
            return;
        }
        if (channelsContainer.getVisibility() == View.VISIBLE) {
            expandCategory();
        } else {
            collapseCategory();
        }
    }

    /**
     * Reads the credit card channel from the button's tag, packs the card fields into a JSON
     * string in the channel's extra info, and pays with it; the non-empty extra info lets
     * payWithChannel keep the dialog open for code 65 when its display mode is 1.
     */
    private OnClickListener buyClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            if (!validateInput()) {
                return;
            }
            PayChannel payChannel = (PayChannel) v.getTag();

            // Keys are constant and the values are strings, so JSONObject.put has no reason to
            // throw here; a failure would still pay with whatever fields were added.
            JSONObject secret = new JSONObject();
            try {
                secret.put("cc_no", cardNumberEdit.getText().toString());
                secret.put("cvv", cvvEdit.getText().toString());
                // The spinners are filled in findViews, so a selected item exists by the time the
                // button can be clicked.
                secret.put("month", monthSpinner.getSelectedItem().toString());
                secret.put("year", yearSpinner.getSelectedItem().toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            payChannel.setExtraInfo(secret.toString());
            payWithChannel(payChannel);
        }
    };

    /**
     * Checks only for empty fields, card number first: with both empty, only the card number
     * shakes and the CVV is not checked until the card number has text.
     */
    private boolean validateInput() {
        boolean valid = true;
        Animation shakeAnimation = AnimationUtils.loadAnimation(
            hostActivity,
            ResourceUtils.getAnimId(hostActivity, "com_prinevia_paysdk_shake"));
        String cn = cardNumberEdit.getText().toString();
        String cvv = cvvEdit.getText().toString();
        if (TextUtils.isEmpty(cn)) {
            cardNumberEdit.startAnimation(shakeAnimation);
            valid = false;
        } else if (TextUtils.isEmpty(cvv)) {
            cvvEdit.startAnimation(shakeAnimation);
            valid = false;
        }
        return valid;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The dialog cannot be cancelled by its default handling; the back key is handled by
        // keyListener instead.
        setCancelable(false);

        Dialog dialog = getDialog();
        // getDialog is null when the fragment is shown embedded rather than as a dialog, in which
        // case no key listener is set.
        if (null != dialog) {
            dialog.setOnKeyListener(keyListener);
        }

        // With this two-argument inflate, a non-null container gets the layout attached and is
        // itself returned, so rootView is then the container.
        rootView = inflater.inflate(ResourceUtils.getLayoutId(hostActivity,
            "com_prinevia_paysdk_dialog_channels"), container);
        findViews(rootView);
        // One log entry is added whether or not the summary loaded; only the failure path adds an
        // exception message to it.
        LogEntry entry = new LogEntry(102);
        if (preOrder != null && preOrder.getChannelContainer() != null) {
            showOrderSummary(preOrder.getChannelContainer().getCurrency(), preOrder.getChannelContainer().getAmount());
            // The combine result is used only when combining is enabled, the checkbox is checked
            // and a previous combine request succeeded; on a first creation balanceResult is null,
            // so the pre-order channels are shown. In the combine branch the second
            // showOrderSummary replaces the first with the receivable amount.
            if (preOrder.getData().isCombineEnabled()
                && null != useBalanceCheckBox && useBalanceCheckBox.isChecked()
                && null != balanceResult) {
                fillChannelList(balanceResult.getChannelContainer().getCategories());
                showOrderSummary(balanceResult.getCurrency(),
                    balanceResult.getReceivableAmount());
            } else {
                fillChannelList(preOrder.getChannelContainer().getCategories());
            }
        } else {
            entry.addParam(LogParam.ExceptionMsg, "fillChannelList exception");
            // A pre-order without a channel container ends the payment with PAYMENT_FAILED.
            finishWithError(PaymentErrorCode.PAYMENT_FAILED);
        }
        LogCollector.getInstance().addEntry(entry);
        // Loaded after the channel list so the balance row reflects the pre-order figures before
        // any network refresh.
        loadBalance();
        // A restored combine flag re-fetches the combined channel list, which was not saved with
        // the instance state.
        if (isCombinePayment) {
            requestCombinePayment();
        }
        return rootView;
    }

    private OnKeyListener keyListener = new OnKeyListener() {

        @Override
        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

            // Acting only on ACTION_DOWN handles each press once; every back press is consumed, so
            // the dialog never closes by default handling.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {

                // While an in-dialog page has valid input, back returns from that page instead of
                // cancelling, except for direct pay; clearing paymentFlow makes the next back
                // press cancel the whole payment.
                if (null != paymentFlow && paymentFlow.isInputValid()
                    && actionCode != PrineVia.ACTION_CODE_DIRECT_PAY) {
                    paymentFlow.notifyCallback();
                    paymentFlow = null;
                    return true;
                }
                cancelPayment();
                return true;
            }
            return false;
        }

    };

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.v(TAG, "onSaveInstanceState");
        // Keys must match those read in onCreate.
        outState.putBoolean("mHasActivityCreated", hasActivityCreated);
        outState.putBoolean("isCombinePayment", isCombinePayment);
    }

    /**
     * Read and written by onCreate, onSaveInstanceState and onActivityCreated; true means the
     * auto-pay logic below already ran for this payment.
     */
    private boolean hasActivityCreated = false;

    /**
     * Runs after onCreateView, so channelList is already set from the type 2 category when one
     * exists. Mobile action pays the first channel, direct pay pays the channel named in the
     * product detail JSON, and pay action repeats the last used quick-pay channel; each hides the
     * dialog first and payment paths make it visible again when they cannot proceed.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Log.v(TAG, "onActivityCreated mHasActivityCreated==" + hasActivityCreated);
        if (actionCode == PrineVia.ACTION_CODE_MOBILE) {
            boolean bFirstShow = getArguments().getBoolean("first_show");
            if (!hasActivityCreated && bFirstShow) {
                // Hidden so the list does not flash before payWithChannelAt either pays or shows
                // it.
                rootView.setVisibility(View.INVISIBLE);
                payWithChannelAt(0);
            }
        } else if (actionCode == PrineVia.ACTION_CODE_DIRECT_PAY) {
            rootView.setVisibility(View.INVISIBLE);
            JSONObject json = null;
            try {
                if (!hasActivityCreated) {
                    // The product detail must be JSON with a channelId; a parse failure ends with
                    // PAYMENT_FAILED.
                    json = new JSONObject(order.getProductDetail());
                    String channelId = json.optString("channelId");
                    payWithChannelId(channelId);
                } else {
                    // A recreated direct-pay dialog does not pay again and ends as cancelled by
                    // the user.
                    finishWithError(PaymentErrorCode.USER_CANCELED);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                finishWithError(PaymentErrorCode.PAYMENT_FAILED);
            }
        } else if (actionCode == PrineVia.ACTION_CODE_PAY) {
            boolean bFirstShow = getArguments().getBoolean("first_show");
            Log.v(TAG, "firstShow=" + bFirstShow);
            if (bFirstShow) {
                String lastQuickPayChannel = SdkPreferences.getInstance(hostActivity).getChannelId();
                String lastPayType = SdkPreferences.getInstance(hostActivity).getChannelType();
                if (!TextUtils.isEmpty(lastQuickPayChannel) && !TextUtils.isEmpty(lastPayType)) {
                    // When the last channel type is in easyPayChannelCodes and
                    // PaymentDialogFragment reports no SIM for the order country, the list is
                    // shown instead of repeating the payment.
                    if (easyPayChannelCodes.contains(lastPayType) && !PaymentDialogFragment.isSimAvailableInCountry(
                        hostActivity, order.getCountry())) {
                        rootView.setVisibility(View.VISIBLE);
                    } else {
                        rootView.setVisibility(View.INVISIBLE);
                        // On recreation the view stays hidden but nothing is paid again.
                        if (!hasActivityCreated) {
                            payWithChannelId(lastQuickPayChannel);
                        }
                    }
                }
            }
        }
        // Set after every branch, including the error ones, so any recreation skips automatic
        // payment.
        hasActivityCreated = true;
    }

    /**
     * Channel type codes whose remembered quick payment needs the SIM-in-country check before
     * repeating; compared with the stored channel type string.
     */
    private static final ArrayList<String> easyPayChannelCodes = new ArrayList<String>() {
        {
            add(String.valueOf(79));
            add(String.valueOf(71));
            add(String.valueOf(80));
            add(String.valueOf(17));
        }
    };
    /**
     * Channels of the last type 2 category filled, or of the first category when payWithChannelId
     * or payWithChannelAt run before any fill set it.
     */
    private List<PayChannel> channelList;
    private View channelListView;
    private LinearLayout channelsContainer;

    /**
     * Builds amount text as formatted amount, two spaces, currency, a space and a newline, then
     * the price line; the size 14 dip span runs from the end of the amount to the end, so only the
     * amount keeps the view's own size. If Utils.FormatAmount returns "9.99" and currency is
     * "USD", the span starts at index 4.
     */
    private void showOrderSummary(String currency, double amount) {
        currencyView.setText(currency);
        // The currency view is hidden because the currency is already part of the amount text.
        currencyView.setVisibility(View.GONE);
        String textCurrency = Utils.FormatAmount(Double.valueOf(amount));
        StringBuffer amountText = new StringBuffer();
        amountText.append(String.valueOf(textCurrency));
        amountText.append("  ");
        amountText.append(currency);
        amountText.append(" \n");
        String formatGeniesNeed = getString(ResourceUtils.getStringId(hostActivity, "com_prinevia_paysdk_genies_need"));
        // Direct pay omits the price line; otherwise the price is cast to int, so 12.7 shows as
        // 12.
        if (actionCode != PrineVia.ACTION_CODE_DIRECT_PAY)
            amountText.append(String.format(formatGeniesNeed, (int) preOrder.getData().getPrice()));
        SpannableString ss = new SpannableString(amountText.toString());
        ss.setSpan(new AbsoluteSizeSpan(14, true), String.valueOf(textCurrency).length(),
            amountText.toString().length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        amountView.setText(ss);
        productNameView.setText(order.getProductName());
        String userName = SdkPreferences.getInstance(hostActivity).getUserName();
        if (!TextUtils.isEmpty(userName)) {
            userNameView.setText(userName);
        }
    }

    @SuppressLint("NewApi")
    private void fillChannelList(List<Category> categories) {
        for (Category category : categories) {
            // only the e-wallet category (type 2) is shown
            if (category.getType() != 2) {
                continue;
            }
            channelList = category.getChannels();
            channelListView = channelsInfoView.findViewById(ResourceUtils.getId(hostActivity, "com_prinevia_paysdk_channel_list"));
            channelsContainer = (LinearLayout) channelListView
                .findViewById(ResourceUtils.getId(hostActivity, "com_prinevia_paysdk_channels_1"));
            // Clearing makes repeated calls replace the icons instead of appending duplicates.
            channelsContainer.removeAllViews();
            // category info view
            categoryInfoView = (TextView) channelListView
                .findViewById(ResourceUtils.getId(hostActivity, "com_prinevia_paysdk_category_info"));
            categoryInfoView.setText(category.getName());
            categoryInfoView.setCompoundDrawablesWithIntrinsicBounds(
                ResourceUtils.getDrawableId(hostActivity, "com_prinevia_paysdk_collapse"),
                0, 0, 0);
            categoryInfoView.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    toggleCategory();
                }
            });
            PayChannel balanceChannel = null;
            PayChannel creditCardChannel = null;
            for (PayChannel channel : channelList) {
                String channelCode = channel.getChannelCode();
                // The code -1 channel is never shown as an icon; it becomes the tag of the balance
                // row below.
                if (channelCode.equals(String.valueOf(-1))) {
                    // handle before, because balance is show in middle level
                    // now.
                    balanceChannel = channel;
                    continue;
                } else if (channelCode.equals(String
                    .valueOf(17))) {
                    // Code 17 is shown only when its channel activity's isChannelAvailable passes
                    // for the order country.
                    if (!FortumoActivity.isChannelAvailable(hostActivity, order.getCountry())) {
                        continue;
                    }
                } else if (channelCode.equals(String
                    .valueOf(63))) {
                    // Codes 63, 64, 62, 1, the group 13/12/91/90/15 and 3 are shown only when
                    // their named SDK classes are present at runtime; the grouped codes need both
                    // classes.
                    if (!Utils.isClassAvailable("net.metaps.sdk.Offer")) {
                        continue;
                    }
                } else if (channelCode.equals(String
                    .valueOf(64))) {
                    if (!Utils.isClassAvailable("com.tapjoy.TapjoyConnect")) {
                        continue;
                    }
                } else if (channelCode.equals(String
                    .valueOf(62))) {
                    if (!Utils.isClassAvailable("com.sponsorpay.publisher.ofw.SPOfferWallActivity")) {
                        continue;
                    }
                } else if (channelCode.equals(String
                    .valueOf(1))) {
                    if (!Utils.isClassAvailable("com.mopay.android.api.MopayActivity")) {
                        continue;
                    }
                } else if (channelCode.equals(String
                    .valueOf(13))
                    || channelCode.equals(String
                        .valueOf(12))
                    || channelCode.equals(String
                        .valueOf(91))
                    || channelCode.equals(String
                        .valueOf(90))
                    || channelCode.equals(String
                        .valueOf(15))) {
                    if (!Utils.isClassAvailable("com.mimopay.Mimopay")
                        || !Utils.isClassAvailable("com.mimopay.merchant.Merchant")) {
                        continue;
                    }
                } else if (channelCode.equals(String
                    .valueOf(3))) {
                    if (!Utils.isClassAvailable("com.paypal.android.sdk.payments.PaymentActivity")) {
                        continue;
                    }
                } else if (channelCode.equals(String.valueOf(66))) {
                    if (!Easy2PayActivity.isChannelAvailable(hostActivity, order.getCountry())) {
                        continue;
                    }
                } else if (channelCode
                    .equals(String.valueOf(79))) {
                    // Codes 79, 80 and 71 each need a SIM available in the order country, the same
                    // test used for easyPayChannelCodes.
                    if (!PaymentDialogFragment.isSimAvailableInCountry(hostActivity, order.getCountry())) {
                        continue;
                    }
                } else if (channelCode
                    .equals(String.valueOf(80))) {
                    if (!PaymentDialogFragment.isSimAvailableInCountry(hostActivity, order.getCountry())) {
                        continue;
                    }
                } else if (channelCode
                    .equals(String.valueOf(71))) {
                    if (!PaymentDialogFragment.isSimAvailableInCountry(hostActivity, order.getCountry())) {
                        continue;
                    }
                } else if (channelCode
                    .equals(String.valueOf(65))) {
                    // Code 65 with display mode 1 becomes the credit card channel, and since it
                    // does not skip, it is also added as an icon.
                    if (channel.getDisplayMode() == 1) {
                        creditCardChannel = channel;
                    }
                }

                channelsContainer.addView(createChannelIcon(channel));
            }

            // Without a balance channel the row is hidden and gets no click listener.
            if (balanceChannel == null) {
                balanceRootView.setVisibility(View.GONE);
            } else {
                balanceRootView.setTag(balanceChannel);
                balanceRootView.setOnClickListener(balanceClickListener);
            }
            // Hidden on every fill.
            topUpRootView.setVisibility(View.GONE);
            // The card form shows only when a mode 1 code 65 channel exists and the pre-order does
            // not disable cards; the button's tag then holds that channel.
            if (creditCardChannel != null && !preOrder.getData().isCreditCardDisabled()) {
                creditCardView.setVisibility(View.VISIBLE);
                buyButton.setTag(creditCardChannel);
            } else {
                creditCardView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds an icon tagged with its channel. The image comes from a bundled drawable found by the
     * icon URL's last path segment in lower case, else by channel code, else from the network
     * through imageLoader; a URL ending in "Foo.PNG" looks up "foo.png".
     */
    private ImageView createChannelIcon(PayChannel channel) {
        ImageView channelIcon = new ImageView(hostActivity);
        channelIcon.setBackgroundResource(ResourceUtils.getDrawableId(hostActivity,
            "com_mobogenie_paysdk_bg_pressed"));
        channelIcon.setTag(channel);
        channelIcon.setContentDescription(channel.getName());
        channelIcon.setOnClickListener(channelClickListener);
        channelIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int imageSize = getResources().getDimensionPixelSize(
            ResourceUtils.getDimenId(getActivity(), "com_prinevia_paysdk_channel_image_width"));
        channelIcon.setLayoutParams(new LinearLayout.LayoutParams(imageSize, imageSize));
        Uri uri = Uri.parse(channel.getIconUrl());
        String lastPathSegment = "";
        if (uri != null && !TextUtils.isEmpty(uri.getLastPathSegment())) {
            lastPathSegment = uri.getLastPathSegment().toLowerCase(
                Locale.US);
        }
        String drawableName = ChannelIcons.ICONS_BY_FILE.get(lastPathSegment);
        int drawableRes = 0;
        if (!TextUtils.isEmpty(drawableName)) {
            drawableRes = ResourceUtils.getDrawableId(hostActivity, drawableName);
        } else {
            drawableName = ChannelIcons.ICONS_BY_CODE.get(channel.getChannelCode());
            if (!TextUtils.isEmpty(drawableName)) {
                drawableRes = ResourceUtils.getDrawableId(hostActivity, drawableName);
            }
        }
        // drawableRes stays 0 when neither map gives a name, which sends the URL to imageLoader.
        if (drawableRes == 0) {
            imageLoader.loadImage(channel.getIconUrl(), channelIcon);
        } else {
            channelIcon.setImageResource(drawableRes);
        }
        return channelIcon;
    }

    /**
     * Takes balance and money amount from the pre-order before any network refresh and redraws the
     * row.
     */
    private void loadBalance() {
        balance = (int) preOrder.getData().getBalance();
        balanceAmount = preOrder.getData().getBalanceAmount();
        updateBalanceView();
    }

    /**
     * Text is "count genies (amount currency)" when the money amount is positive, else just "count
     * genies". With a price of 100 and combine limit 10: balance 120 shows click-to-pay, balance
     * 50 shows the checkbox if combining is enabled, balance 5 shows only the arrow.
     */
    private void updateBalanceView() {
        String genie = hostActivity.getResources().getString(ResourceUtils.getStringId(hostActivity, "com_prinevia_paysdk_genies"));
        String data = String.valueOf(balance);
        SpannableString ss = null;
        if (balanceAmount > 0) {
            // A balance exactly equal to the price shows the order amount in brackets and stores
            // it in balanceAmount.
            if (balance == preOrder.getData().getPrice()) {
                balanceAmount = preOrder.getChannelContainer().getAmount();
            }
            ss = new SpannableString(data + " " + genie + " "
                + "(" + balanceAmount + " " + preOrder.getChannelContainer().getCurrency() + ")");
        } else {
            ss = new SpannableString(data + " " + genie);
        }
        if (balance > 0) {
            // Only the digits of the count are coloured and bolded, and only when positive.
            ss.setSpan(new ForegroundColorSpan(Color.RED), 0, data.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ss.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, data.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        if (null != balanceView) {
            balanceView.setText(ss);
        }

        double prices = preOrder.getData().getPrice();

        // The same three cases as balanceClickListener, so the row's look matches what a click
        // will do.
        if (balance >= prices) {
            useBalanceCheckBox.setVisibility(View.GONE);
            balanceArrowView.setVisibility(View.VISIBLE);
            clickToPayView.setVisibility(View.VISIBLE);
        } else if (balance > 0 && preOrder.getData().isCombineEnabled()
            && balance > preOrder.getData().getCombineLimit()) {
            useBalanceCheckBox.setVisibility(View.VISIBLE);
            balanceArrowView.setVisibility(View.GONE);
            clickToPayView.setVisibility(View.GONE);
        } else {
            useBalanceCheckBox.setVisibility(View.GONE);
            balanceArrowView.setVisibility(View.VISIBLE);
            clickToPayView.setVisibility(View.GONE);
        }

    }

    /**
     * Marks the channel as a user click, which makes payWithChannel skip its price-mismatch check.
     */
    private OnClickListener channelClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            PayChannel channel = (PayChannel) v.getTag();
            channel.setSource("user_click");
            payWithChannel(channel);
        }
    };

    /**
     * For an automatic pay-action payment with price mode 0 whose price differs from the order
     * amount, only shows the list. Otherwise starts the payment through the host and dismisses the
     * dialog unless the code has an in-dialog page (noDismissChannelCodes) or is 65 with card
     * data, and the display mode is 1. Code 46 with mode 1 stays open; with mode 0 it is
     * dismissed.
     */
    private void payWithChannel(PayChannel channel) {
        if (channel.getPriceMode() == 0
            && channel.getPrice() != preOrder.getChannelContainer().getAmount()
            && actionCode == PrineVia.ACTION_CODE_PAY
            && !channel.getSource().equals("user_click")) {
            rootView.setVisibility(View.VISIBLE);
        } else {
            // Cast requires the host to be a PrineViaMainActivity.
            PrineViaMainActivity activity = (PrineViaMainActivity) hostActivity;

            // The channel's own price becomes the pay amount; with combining active the receivable
            // amount from the combine result is added too.
            channel.setPayAmount(channel.getPrice());
            if (useBalanceCheckBox.isChecked() && balanceResult != null
                && preOrder.getData().isCombineEnabled()) {
                channel.setReceivableAmount(balanceResult.getReceivableAmount());
            }
            activity.startChannelPayment(channel, preOrder, useBalanceCheckBox.isChecked());
            String code = channel.getChannelCode();
            boolean notDismiss = true;

            if (notDismiss) {
                notDismiss = noDismissChannelCodes.contains(code);
            }

            if (!notDismiss) {
                notDismiss = code.equals(String.valueOf(65))
                    && !TextUtils.isEmpty(channel.getExtraInfo());
            }
            if (notDismiss && channel.getDisplayMode() == 1) {
                // no dismiss.
            } else {
                dismiss();
            }
        }
    }

    /**
     * Falls back to the first category's channels when no list was filled, then finds the channel
     * by id. Pay action marks it "easy_pay", any other action "top_up". A missing channel shows
     * the list for pay action and fails otherwise; an empty list always fails with PAYMENT_FAILED.
     */
    private void payWithChannelId(String channelId) {
        if (channelList == null) {
            List<Category> categories = preOrder.getChannelContainer().getCategories();
            if (categories != null && categories.size() > 0) {
                channelList = categories.get(0).getChannels();
            }
        }
        if (channelList != null && channelList.size() > 0) {
            PayChannel channelToPay = null;
            for (PayChannel pc : channelList) {
                if (pc.getChannelId().equals(channelId)) {
                    channelToPay = pc;
                    break;
                }
            }
            if (channelToPay != null) {
                channelToPay.setSource(actionCode == PrineVia.ACTION_CODE_PAY ? "easy_pay"
                    : "top_up");
                payWithChannel(channelToPay);
            } else {
                if (actionCode == PrineVia.ACTION_CODE_PAY) {
                    rootView.setVisibility(View.VISIBLE);
                } else {
                    finishWithError(PaymentErrorCode.PAYMENT_FAILED);
                }
            }
        } else {
            finishWithError(PaymentErrorCode.PAYMENT_FAILED);
        }
    }

    /**
     * Pays the nth channel automatically only when its price mode is 0 and its price equals the
     * order amount; otherwise the list is shown, and an index past the list fails the payment.
     * Codes 17, 66, 79, 80 and 71 get availability checks here; any other code is paid directly
     * with source "easy_pay".
     */
    private void payWithChannelAt(int n) {
        if (channelList == null) {
            List<Category> categories = preOrder.getChannelContainer().getCategories();
            if (categories != null && categories.size() > 0) {
                channelList = categories.get(0).getChannels();
            }
        }

        if (channelList != null && channelList.size() > n) {
            if (channelList.get(n).getPriceMode() == 0
                && channelList.get(n).getPrice() == preOrder.getChannelContainer().getAmount()) {
                PayChannel payChannel = channelList.get(n);
                if (payChannel.getChannelCode().equals(
                    String.valueOf(17))) {
                    if (!FortumoActivity.isChannelAvailable(hostActivity, order.getCountry())) {
                        rootView.setVisibility(View.VISIBLE);
                    } else {
                        payChannel.setSource("easy_pay");
                        payWithChannel(payChannel);
                    }
                } else if (payChannel.getChannelCode().equals(String.valueOf(79))) {
                    if (!PaymentDialogFragment.isSimAvailableInCountry(hostActivity, order.getCountry())) {
                        rootView.setVisibility(View.VISIBLE);
                    } else {
                        payChannel.setSource("easy_pay");
                        payWithChannel(payChannel);
                    }
                } else if (payChannel.getChannelCode().equals(String.valueOf(80))) {
                    if (!PaymentDialogFragment.isSimAvailableInCountry(hostActivity, order.getCountry())) {
                        rootView.setVisibility(View.VISIBLE);
                    } else {
                        payChannel.setSource("easy_pay");
                        payWithChannel(payChannel);
                    }
                } else if (payChannel.getChannelCode().equals(String.valueOf(66))) {
                    if (!Easy2PayActivity.isChannelAvailable(hostActivity, order.getCountry())) {
                        rootView.setVisibility(View.VISIBLE);
                    } else {
                        payChannel.setSource("easy_pay");
                        payWithChannel(payChannel);
                    }
                } else if (payChannel.getChannelCode().equals(String.valueOf(71))) {
                    if (!PaymentDialogFragment.isSimAvailableInCountry(hostActivity, order.getCountry())) {
                        rootView.setVisibility(View.VISIBLE);
                    } else {
                        payChannel.setSource("easy_pay");
                        payWithChannel(payChannel);
                    }
                } else {
                    payChannel.setSource("easy_pay");
                    payWithChannel(payChannel);
                }
            } else {
                rootView.setVisibility(View.VISIBLE);
            }
        } else {
            finishWithError(PaymentErrorCode.PAYMENT_FAILED);
        }
    }

    /**
     * Exactly the codes for which startPaymentFlow builds an in-dialog page, so the dialog stays
     * to host that page.
     */
    private static final ArrayList<String> noDismissChannelCodes = new ArrayList<String>() {
        {
            add(String.valueOf(46));
            add(String.valueOf(13));
            add(String.valueOf(12));
            add(String.valueOf(91));
            add(String.valueOf(90));
            add(String.valueOf(15));
            add(String.valueOf(43));
            add(String.valueOf(41));
            add(String.valueOf(42));
            add(String.valueOf(40));
            add(String.valueOf(10));
        }
    };

    /**
     * Called by the host with a "channel" extra; shows the dialog, disables the user center row
     * and builds the page for the channel's code inside the channel area. Codes outside the four
     * groups leave paymentFlow unchanged, though it still gets a new callback.
     */
    public void startPaymentFlow(Bundle extras) {
        rootView.setVisibility(View.VISIBLE);
        // Re-enabled when the page's callback reports onFinished.
        setPayEnabled(false);
        PayChannel payChannel = (PayChannel) extras
            .getSerializable("channel");
        String code = payChannel.getChannelCode();
        if (code.equals(String.valueOf(46))) {
            // findViewById on a view returns the view itself when its id matches, so the container
            // passed here is channelsAreaView.
            paymentFlow = new IndomogChannel(hostActivity,
                channelsAreaView.findViewById(ResourceUtils.getId(hostActivity, "com_prinevia_paysdk_channels_area")), extras);
        } else if (code.equals(String
            .valueOf(13))
            || code.equals(String
                .valueOf(12))
            || code.equals(String
                .valueOf(91))
            || code.equals(String
                .valueOf(90))
            || code.equals(String
                .valueOf(15))) {
            paymentFlow = new MimopayChannel(hostActivity,
                channelsAreaView.findViewById(ResourceUtils.getId(hostActivity, "com_prinevia_paysdk_channels_area")),
                extras);
        } else if (code.equals(String
            .valueOf(40))
            || code.equals(String
                .valueOf(42))
            || code.equals(String
                .valueOf(41))
            || code.equals(String
                .valueOf(43))) {
            paymentFlow = new MolChannelPage(hostActivity,
                channelsAreaView.findViewById(ResourceUtils.getId(hostActivity, "com_prinevia_paysdk_channels_area")),
                extras);
        } else if (code.equals(String
            .valueOf(10))) {
            paymentFlow = new CardChannelPage(hostActivity,
                channelsAreaView.findViewById(ResourceUtils.getId(hostActivity, "com_prinevia_paysdk_channels_area")),
                extras);
        }
        if (null != paymentFlow) {
            paymentFlow.setCallback(new PaymentBaseView.Callback() {

                @Override
                public void onFinished() {
                    setPayEnabled(true);
                }
            });
        }
    }

    /**
     * Only the user center row's enabled state changes.
     */
    private void setPayEnabled(boolean enabled) {
        rootView.findViewById(ResourceUtils.getId(hostActivity, "com_prinevia_paysdk_right_arrow"));
        userCenterLayout.setEnabled(enabled);
    }

    /**
     * Dismisses this dialog, then opens the user center with the pre-order's account data and mode
     * 0; the insufficient-balance login passes 1.
     */
    private OnClickListener userCenterClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {

            dismiss();
            UserCenterActivity.startUserCenter(hostActivity,
                preOrder.getData().getToken(),
                preOrder.getData().getUserId()+"",
                preOrder.getData().getUserName(), 0,
                order.getCountry(),
                preOrder.getData().getEmail(),
                preOrder.getData().getPhone(), order);

        }
    };

    /**
     * Opens a fixed web page with ACTION_VIEW; startActivity throws if no app can handle it.
     */
    private OnClickListener aboutUsClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            Uri uri = Uri.parse("http://vendor.example/");
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(it);

        }
    };

    private OnClickListener dismissClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            cancelPayment();
        }
    };

    /**
     * Logs the cancel and ends the payment as USER_CANCELED; both the close button and the back
     * key end here.
     */
    private void cancelPayment() {
        LogEntry entry = new LogEntry(106);
        LogCollector.getInstance().addEntry(entry);
        finishWithError(PaymentErrorCode.USER_CANCELED);
    }

    private OnClickListener topUpClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            openTopUp();

        }
    };

    /**
     * Dismisses, then starts the top-up screen through the host with startActivityForResult, so
     * the host receives REQUEST_TOP_UP_CODE; passes the current orientation and the order.
     */
    private void openTopUp() {
        dismiss();
        Intent intent = new Intent();
        intent.setClass(hostActivity, TopUpFragmentActivity.class);
        intent.putExtra("action_code", PrineVia.ACTION_CODE_TOPUP);
        intent.putExtra("orientation",
            hostActivity.getResources().getConfiguration().orientation);
        intent.putExtra("order", order);
        hostActivity.startActivityForResult(intent,
            PrineVia.REQUEST_TOP_UP_CODE);
    }

    /**
     * Enough balance asks for confirmation; a balance above the combine limit with combining
     * enabled toggles the checkbox and flag together and either fetches the combined list or
     * restores the pre-order list and summary; any other balance dismisses and offers top-up or
     * login.
     */
    private OnClickListener balanceClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            PayChannel balanceChannel = (PayChannel) v.getTag();
            double prices = preOrder.getData().getPrice();

            boolean combine = preOrder.getData().isCombineEnabled();
            int combineLimit = preOrder.getData()
                .getCombineLimit();
            if (balance >= prices) {
                showConfirmDialog(balanceChannel);
            } else if (combine && balance > combineLimit) {
                useBalanceCheckBox.setVisibility(View.VISIBLE);
                balanceArrowView.setVisibility(View.GONE);
                clickToPayView.setVisibility(View.GONE);

                // The row click flips the checkbox in code, which keeps it and isCombinePayment in
                // step.
                useBalanceCheckBox.setChecked(!useBalanceCheckBox.isChecked());
                isCombinePayment = !isCombinePayment;
                if (useBalanceCheckBox.isChecked()) {
                    requestCombinePayment();
                } else {
                    fillChannelList(preOrder.getChannelContainer().getCategories());
                    showOrderSummary(
                        preOrder.getChannelContainer().getCurrency(),
                        preOrder.getChannelContainer().getAmount());
                }

            } else {
                dismiss();
                showInsufficientBalanceDialog();
            }

        }
    };

    /**
     * Count, a space and the localized unit name; 50 gives "50 " followed by that name.
     */
    private String formatGenies(int genies) {
        return (genies + " " + getString(ResourceUtils.getStringId(hostActivity, "com_prinevia_paysdk_genies")));
    }

    /**
     * Asks before paying fully from balance. Confirming starts the payment with combining off;
     * cancelling closes only this small dialog and leaves the channel dialog open.
     */
    private void showConfirmDialog(final PayChannel balanceChannel) {
        final Dialog confirmDialog = new Dialog(hostActivity,
            ResourceUtils.getStyleId(hostActivity,
                "com_mobogenie_paysdk_dialog_payment_channels"));
        confirmDialog.setContentView(ResourceUtils.getLayoutId(hostActivity,
            "com_prinevia_paysdk_makesure_dialog"));
        TextView textview = (TextView) confirmDialog
            .findViewById(ResourceUtils.getId(hostActivity, "com_prinevia_paysdk_text"));
        textview.setText(ResourceUtils.getStringId(hostActivity,
            "com_prinevia_paysdk_string_wallet_make_sure"));

        Button sure = (Button) confirmDialog
            .findViewById(ResourceUtils.getId(hostActivity, "com_mobogenie_mimo_btn_ok"));
        Button cancel = (Button) confirmDialog
            .findViewById(ResourceUtils.getId(hostActivity, "com_mobogenie_mimo_btn_cancel"));

        TextView ownGenies = (TextView) confirmDialog
            .findViewById(ResourceUtils.getId(getActivity(), "current_all_cents"));
        TextView wantedGenies = (TextView) confirmDialog
            .findViewById(ResourceUtils.getId(getActivity(), "require_cents"));
        wantedGenies.setText(formatGenies((int) preOrder.getData().getPrice()));
        ownGenies.setText(formatGenies(balance));
        confirmDialog.show();
        // The tag is set after show but before any click can read it in the listener.
        sure.setTag(balanceChannel);
        sure.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
                PayChannel channel = (PayChannel) v.getTag();
                PrineViaMainActivity activity = (PrineViaMainActivity) hostActivity;
                activity.startChannelPayment(channel, preOrder, false);
            }
        });
        cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
            }
        });

    }

    /**
     * Shown after the channel dialog was dismissed. Cancel and the close icon cancel it, which
     * resumes the payment fragment through the cancel listener; login dismisses it without
     * resuming and opens the user center with mode 1; top-up resumes explicitly.
     */
    private void showInsufficientBalanceDialog() {
        final Dialog balanceDialog = new Dialog(hostActivity,
            ResourceUtils.getStyleId(hostActivity,
                "com_mobogenie_paysdk_dialog_payment_channels"));
        balanceDialog.setContentView(ResourceUtils.getLayoutId(hostActivity,
            "com_prinevia_paysdk_insufficient_balance"));

        Button logIn = (Button) balanceDialog
            .findViewById(ResourceUtils.getId(hostActivity, "com_mobogenie_mimo_btn_login"));
        Button topUp = (Button) balanceDialog
            .findViewById(ResourceUtils.getId(hostActivity, "com_mobogenie_mimo_btn_topup"));
        Button cancel = (Button) balanceDialog
            .findViewById(ResourceUtils.getId(hostActivity, "cancel_btn"));

        TextView ownGenies = (TextView) balanceDialog
            .findViewById(ResourceUtils.getId(hostActivity, "com_prinevia_paysdk_need_genies"));
        TextView wantedGenies = (TextView) balanceDialog
            .findViewById(ResourceUtils.getId(hostActivity, "com_prinevia_paysdk_balance"));
        ImageView dismiss = (ImageView) balanceDialog
            .findViewById(ResourceUtils.getId(hostActivity, "com_prinevia_paysdk_dialog_dismiss"));
        ownGenies.setText(getString(ResourceUtils.getStringId(hostActivity, "com_prinevia_paysdk_available_balance"))
            + formatGenies(balance));
        wantedGenies.setText(getString(ResourceUtils.getStringId(hostActivity, "com_prinevia_paysdk_need_genies"))
            + formatGenies((int) preOrder.getData().getPrice()));

        cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                balanceDialog.cancel();
            }
        });
        dismiss.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                balanceDialog.cancel();
            }
        });
        logIn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                balanceDialog.dismiss();
                UserCenterActivity.startUserCenter(hostActivity,
                    preOrder.getData().getToken(),
                    preOrder.getData().getUserId()+"",
                    preOrder.getData().getUserName(), 1,
                    order.getCountry(),
                    preOrder.getData().getEmail(),
                    preOrder.getData().getPhone(), order);
            }
        });
        topUp.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                openTopUp();
                // dismiss does not fire the cancel listener, so the fragment is resumed by hand on
                // the next line.
                balanceDialog.dismiss();
                if (hostActivity instanceof PrineViaMainActivity) {
                    ((PrineViaMainActivity) hostActivity).resumePaymentFragment();
                }
            }
        });
        balanceDialog.setOnCancelListener(new OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                if (hostActivity instanceof PrineViaMainActivity) {
                    // if cancel inner dialog, then resume the fragment itself.
                    ((PrineViaMainActivity) hostActivity).resumePaymentFragment();
                }
            }
        });
        // Also lets back and outside touches cancel, which likewise resumes the payment fragment.
        balanceDialog.setCancelable(true);
        balanceDialog.show();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
    }

    /**
     * The host activity must be a PrineViaMainActivity, otherwise the cast throws.
     */
    private void finishWithError(PaymentErrorCode errorCode) {
        ((PrineViaMainActivity) hostActivity).finishWithError(errorCode);
    }

    /**
     * Shows the default loading text.
     */
    protected void showLoading() {
        showLoadingWithMessage(null);
    }

    /**
     * Creates the dialog once, not cancellable by the user; an empty or null message uses the
     * default string, and the message is updated even when the dialog is already showing.
     */
    protected void showLoadingWithMessage(String message) {
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(hostActivity, "");
            loadingDialog.setCancelable(false);
            loadingDialog.setOnCancelListener(new OnCancelListener() {

                @Override
                public void onCancel(DialogInterface dialog) {
                    hideLoading();
                }
            });
        }
        if (TextUtils.isEmpty(message)) {
            message = getString(ResourceUtils.getStringId(hostActivity, "com_prinevia_paysdk_loading"));
        }
        loadingDialog.setMessage(message);
        if (!loadingDialog.isShowing()) {
            loadingDialog.show();
        }
    }

    /**
     * Uses cancel, so the dialog's cancel listener runs as well.
     */
    protected void hideLoading() {
        if (loadingDialog != null) {
            loadingDialog.cancel();
        }
    }

    /**
     * Without a stored user id it returns silently, leaving the checkbox and isCombinePayment as
     * they were. Otherwise builds a request from the pre-order container, device data and SDK
     * build, signs it after all fields are set, and runs it with a loading dialog.
     */
    private void requestCombinePayment() {
        ChannelsRequest request = new ChannelsRequest();
        String uid = SdkPreferences.getInstance(hostActivity).getUserId();
        if (TextUtils.isEmpty(uid)) {
            return;
        }
        request.setCyUserId(uid);
        request.setAppId(Utils.getAppId(hostActivity));
        request.setReceivableAmount(preOrder.getChannelContainer().getAmount());
        request.setCurrency(preOrder.getChannelContainer().getCurrency());
        request.setCountryCode(preOrder.getChannelContainer().getCountry());
        request.setOid(LogCollector.getInstance().operateId);
        request.setLogoSize(Utils.getLogoSize(hostActivity));
        request.setPhoneNum(Utils.getPhoneNumber(hostActivity));
        request.setVersion(PrineVia.BUILD_CODE);
        request.setSdkVersion(PrineVia.BUILD);
        request.setTo(Utils.getMCCMNC(hostActivity));
        request.generateSign(order.getAppSecret());
        new BalanceSubmitTask(hostActivity) {
            @Override
            protected void onStart() {
                super.onStart();
                showLoading();
            }

            @Override
            protected void onSuccess(PreOrderResponse result) {
                super.onSuccess(result);
                hideLoading();
                // Stored even when null, which makes onCreateView fall back to the pre-order list.
                balanceResult = result;
                if (result != null) {
                    balance = (int) result.getCyd();
                    balanceAmount = result.getCyTokenAmount();
                    // Enough balance only redraws the row; with price 100 and a returned balance
                    // of 40, the row is redrawn, the list is refilled from the result and the
                    // summary shows its receivable amount.
                    if (balance >= PaymentChannelDialog.this.preOrder.getData().getPrice()) {
                        updateBalanceView();
                    } else {
                        if (balance != PaymentChannelDialog.this.preOrder
                            .getData().getPrice()) {
                            updateBalanceView();
                        }
                        fillChannelList(result.getChannelContainer()
                            .getCategories());
                        showOrderSummary(result.getCurrency(),
                            result.getReceivableAmount());
                    }
                }
            }

            @Override
            protected void onError(NetworkException e) {
                super.onError(e);
                hideLoading();
                // On failure the checkbox and flag are cleared together; the channel list is left
                // as it was.
                useBalanceCheckBox.setChecked(false);
                isCombinePayment = false;
            }
        }.execute(request);
    }

    /**
     * Skipped without a stored user id and errors are ignored. On success the view is updated only
     * while the fragment is visible; a balance that covers the price resets the summary to the
     * full order amount.
     */
    private void refreshUserBalance() {
        BalanceRequest request = new BalanceRequest();
        String uid = SdkPreferences.getInstance(hostActivity).getUserId();
        if (TextUtils.isEmpty(uid))
            return;
        request.setCyUserId(uid);
        request.setCurrency(preOrder.getChannelContainer().getCurrency());
        new UserInfoTask(hostActivity) {
            @Override
            protected void onStart() {
                super.onStart();

            }

            @Override
            protected void onSuccess(AmountHolder responseEntity) {
                super.onSuccess(responseEntity);
                // The task may finish after the fragment has lost its host.
                if (null == PaymentChannelDialog.this.hostActivity) {
                    return;
                }
                balance = responseEntity.getCount();
                balanceAmount = responseEntity.getRate();
                if (PaymentChannelDialog.this.isVisible()) {
                    updateBalanceView();
                    if (balance >= preOrder.getData().getPrice()) {
                        showOrderSummary(
                            preOrder.getChannelContainer().getCurrency(),
                            preOrder.getChannelContainer().getAmount());
                    }
                }

            }

            @Override
            protected void onError(NetworkException e) {
                super.onError(e);

            }
        }.execute(request);
    }

    /**
     * Highlights the user center row on press and clears it on release; returns false so clicks
     * still reach the click listener.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                userCenterLayout.setBackgroundResource(ResourceUtils.getDrawableId(hostActivity,
                    "com_prinevia_paysdk_usericon_clicked_bg"));
                break;
            case MotionEvent.ACTION_UP:
                userCenterLayout.setBackgroundResource(0);
            default:
                break;
        }
        return false;
    }

    /**
     * Strips spaces, regroups the digits and writes back if the text changed; setText calls this
     * again, the second pass finds equal text and moves the cursor to the end. Typing "12345"
     * becomes "1234 5"; deleting back to "1234 " becomes "1234".
     */
    private TextWatcher cardNumberWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String number = s.toString();
            String newText = formatCardNumber(number.replaceAll(" ", ""));
            // An empty field yields null, so the cursor is just set to position 0.
            if (newText != null && !newText.equals(number)) {
                cardNumberEdit.setText(newText);
            } else {
                cardNumberEdit.setSelection(number.length());
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    /**
     * convert number to card number to display.
     */
    public String formatCardNumber(String number) {
        if (TextUtils.isEmpty(number)) {
            return null;
        }

        if (number.length() <= 4) {
            return number;
        }
        int groupCount = number.length() / 4;
        int remain = number.length() % 4;
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < groupCount; i++) {
            builder.append(number.substring(i * 4, (i + 1) * 4));
            builder.append(" ");
            if (i == groupCount - 1) {
                if (remain != 0) {
                    CharSequence temp = number.subSequence(4 * groupCount,
                        number.length());
                    builder.append(temp);

                } else {
                    // With no remainder the loop leaves a trailing space, removed here.
                    builder.delete(builder.toString().length() - 1, builder
                        .toString().length());
                }
            }
        }
        return builder.toString();
    }

    /**
     * Returns false so the spinner still handles the touch and opens its list.
     */
    private OnTouchListener hideKeyboardTouchListener = new OnTouchListener() {

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            Utils.hideSoftInput(getActivity());
            v.requestFocus();
            return false;
        }
    };

    /**
     * Two-digit zero-padded strings, sent as "month" in the card JSON.
     */
    private static final String[] MONTHS = new String[] {
            "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11",
            "12"
    };

    private void initMonthSpinner() {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(hostActivity,
            ResourceUtils.getLayoutId(
                hostActivity,
                "com_prinevia_paysdk_spinner_text"));

        for (String month : MONTHS) {
            adapter.add(month);
        }
        monthSpinner.setAdapter(adapter);
    }

    private void initYearSpinner() {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(hostActivity,
            ResourceUtils.getLayoutId(
                hostActivity,
                "com_prinevia_paysdk_spinner_text"));
        // Fourteen consecutive years, oldest first; the spinner starts on the first entry.
        for (int i = 2014; i < 2028; i++) {
            adapter.add(String.valueOf(i));
        }
        yearSpinner.setAdapter(adapter);
    }

}
