/*
 * Runs a multi-step card payment flow inside one container, swapping fragments as child fragments
 * report a next step through onFlowResult, and finishes by returning either a payment result or an
 * error code to the caller. onCreate fixes the orientation from the intent and sizes the header,
 * title, body and notice areas from the screen's long and short sides. It then loads the order
 * data from the intent or the saved state and shows the first fragment. The shared args bundle is
 * handed to each new fragment, so values that onFlowResult puts into it reach the next step. Two
 * skip flags and the tracked fragment fields decide which fragments receive back-key events and
 * which one onPaymentError removes.
 */
package com.prinevia.paysdk.channel.creditcard;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prinevia.bean.Price;
import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.Order;
import com.prinevia.paysdk.PaymentResult;
import com.prinevia.paysdk.PrineVia;
import com.prinevia.sdk.BackKeyHandler;
import com.prinevia.sdk.BindCardFragment;
import com.prinevia.sdk.BindCardSignUpFragment;
import com.prinevia.sdk.CreditCardFormFragment;
import com.prinevia.sdk.CreditCardSecondFragment;
import com.prinevia.sdk.ForgotPasswordFragment;
import com.prinevia.sdk.ErrorNotifier;
import com.prinevia.sdk.LoadingDialog;
import com.prinevia.sdk.LoginFragment;
import com.prinevia.sdk.PayChannel;
import com.prinevia.sdk.PayOrderData;
import com.prinevia.sdk.TraceRequest;
import com.prinevia.sdk.ResourceUtils;
import com.prinevia.sdk.SdkPreferences;
import com.prinevia.sdk.ToastUtils;
import com.prinevia.sdk.TraceInfo;

import java.util.List;

/**
 * A {@link FragmentActivity} that hosts the fragments of the credit card payment flow.
 */
public class CreditCardFragmentActivity extends FragmentActivity implements BackKeyHandler.FlowListener, ErrorNotifier.ErrorListener {

    private static final String TAG = CreditCardFragmentActivity.class.getName();

    /**
     * These order values come from the intent extras on a fresh start, or from the saved bundle on
     * re-creation, under the same keys that onSaveInstanceState writes.
     */
    protected Order order;

    protected Price price;
    protected PayOrderData preOrder;
    protected PayChannel channel;
    protected TraceRequest traceBean;
    protected TraceInfo trace;

    /**
     * This is set only by the back stack listener and read by onPaymentError.
     */
    private BackKeyHandler currentFragment;
    /**
     * Each holds the latest instance created for its step. Steps 2, 5 and 6 of onFlowResult set
     * some of them to null so the back stack listener no longer picks a fragment that has been
     * replaced.
     */
    private BackKeyHandler loginFragment;
    private BackKeyHandler creditCardFragment;
    private BackKeyHandler secondFragment;
    private BackKeyHandler bindCardFragment;
    /**
     * Holds the ForgotPasswordFragment created at step 3.
     */
    private BackKeyHandler cardDetailFragment;
    private BackKeyHandler bindCardSignUpFragment;
    /**
     * Holds the intent extras or the saved bundle. Each fragment shown receives it as its
     * arguments, and onFlowResult adds keys to it before showing the next fragment.
     */
    private Bundle args;

    /**
     * Set by initScreenSize and zero until onCreate has called it.
     */
    private int topMargin = 0;
    private int longSide = 0;
    private int shortSide = 0;

    /**
     * Used as the landscape title's top margin. It returns 0 if initScreenSize has not run yet.
     */
    public int getMarginTop() {
        return topMargin;
    }

    private TextView productNameView;
    private TextView currencyView;
    private TextView amountView;
    private TextView userNameView;

    private LinearLayout headerLayout;
    private LinearLayout titleLayout;
    private LinearLayout bodyLayout;
    private LinearLayout bottomNoticeLayout;
    private LinearLayout titleLinearLayout;
    private TextView titleView;
    private LinearLayout backLayout;

    /**
     * Each of these setters writes a view that onCreate binds, so none may be called before
     * onCreate has run.
     */
    public void setProductName(String name) {
        productNameView.setText(name);
    }

    public void setCurrency(String cur) {
        currencyView.setText(cur);
    }

    public void setAmount(String amount) {
        amountView.setText(amount);
    }

    public void setUserName(String userName) {
        userNameView.setText(userName);
    }

    /**
     * Takes a String, so a call with a String argument resolves to this overload rather than the
     * Activity versions, and it only changes titleView.
     */
    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * Saved with the instance state. When it is restored as true, onCreate shows no first fragment
     * and leaves the existing fragments to the fragment manager.
     */
    private boolean hasStartedPayment = false;
    /**
     * When true, handleBackPressed skips CreditCardFormFragment. Steps 5 and 6 set it to true;
     * step 4 and the temp-user start set it to false.
     */
    private boolean skipBrainTreeFragment = false;
    /**
     * When true, handleBackPressed skips LoginFragment. Steps 2 and 4 set it to true, and step 0
     * sets it to false.
     */
    private boolean skipLoginFragment = false;
    /**
     * cancelLoading does nothing while this is null.
     */
    private LoadingDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait is the default when the extra is absent. Any value other than
        // ORIENTATION_PORTRAIT is treated as landscape.
        int orientation = getIntent().getIntExtra("orientation", Configuration.ORIENTATION_PORTRAIT);
        boolean isPortrait = true;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            isPortrait = true;
        } else {
            isPortrait = false;
        }
        if (isPortrait) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        setContentView(ResourceUtils.getLayoutId(this, "com_prinevia_paysdk_creditcard_container"));
        // This must run before the sizing below, which reads longSide and topMargin.
        initScreenSize();
        productNameView = (TextView) findViewById(ResourceUtils
                .getId(this, "com_prinevia_paysdk_product_name"));
        currencyView = (TextView) findViewById(ResourceUtils
                .getId(this, "com_prinevia_paysdk_currency"));
        amountView = (TextView) findViewById(ResourceUtils
                .getId(this, "com_prinevia_paysdk_amount"));
        userNameView = (TextView) findViewById(ResourceUtils
                .getId(this, "com_prinevia_paysdk_user_name"));
        headerLayout = (LinearLayout) findViewById(ResourceUtils.getId(this, "header"));
        titleLayout = (LinearLayout) findViewById(ResourceUtils.getId(this, "title"));
        bodyLayout = (LinearLayout) findViewById(ResourceUtils.getId(this, "body"));
        bottomNoticeLayout = (LinearLayout) findViewById(ResourceUtils.getId(this,
                "bootom_notice"));
        titleLinearLayout = (LinearLayout) findViewById(ResourceUtils.getId(this,
                "title_linear"));
        titleView = (TextView) findViewById(ResourceUtils.getId(this,
                "title_tv"));
        backLayout = (LinearLayout) findViewById(ResourceUtils.getId(this,
                "back_linear"));
        // The on-screen back button first offers the press to the fragments. If none of them
        // consumes it, the button pops one back stack entry.
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!handleBackPressed()) {
                    getSupportFragmentManager().popBackStack();
                }
            }
        });

        // The sizes are fractions of the long side, so they are the same in either orientation;
        // for example, a long side of 1920 gives a header of 480 and a title and notice of 120
        // each.
        final int headerHeight = (int)(0.25 * longSide);
        final int titleHeight = (int)(0.0625 * longSide);
        final int bottomNoticeHeight = (int)(0.0625 * longSide);
        // In portrait the areas stack vertically: the header at the top, the title below it, the
        // notice at the bottom, and the body filling the space between the title and the notice.
        if (isPortrait == true) {
            RelativeLayout.LayoutParams headerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, headerHeight);
            headerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            RelativeLayout.LayoutParams titleLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, titleHeight);
            titleLayoutParams.addRule(RelativeLayout.BELOW, headerLayout.getId());
            RelativeLayout.LayoutParams bodyLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            bodyLayoutParams.addRule(RelativeLayout.BELOW, titleLayout.getId());
            bodyLayoutParams.addRule(RelativeLayout.ABOVE, bottomNoticeLayout.getId());
            bodyLayoutParams.setMargins(0, 0, 0, 0);
            RelativeLayout.LayoutParams bottomNoticeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, bottomNoticeHeight);
            bottomNoticeLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            headerLayout.setLayoutParams(headerLayoutParams);
            titleLayout.setLayoutParams(titleLayoutParams);
            bodyLayout.setLayoutParams(bodyLayoutParams);
            bottomNoticeLayout.setLayoutParams(bottomNoticeLayoutParams);
        } else if (isPortrait == false) {
            // In landscape the body takes 67% of the long side on the right (1920 * 67 / 100 =
            // 1286), and the header fills the remaining width to its left.
            RelativeLayout.LayoutParams bodyLayoutParams = new RelativeLayout.LayoutParams(longSide * 67 / 100, RelativeLayout.LayoutParams.MATCH_PARENT);
            bodyLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            bodyLayout.setLayoutParams(bodyLayoutParams);

            RelativeLayout.LayoutParams headerLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            headerLayoutParams.addRule(RelativeLayout.LEFT_OF, bodyLayout.getId());
            headerLayout.setLayoutParams(headerLayoutParams);

            // This edits the existing layout params from the inflated layout instead of replacing
            // them, so only the height changes; the cast assumes the parent is a RelativeLayout.
            RelativeLayout.LayoutParams bottomNoticeLayoutParams = (RelativeLayout.LayoutParams) bottomNoticeLayout.getLayoutParams();
            bottomNoticeLayoutParams.height = bottomNoticeHeight;
            bottomNoticeLayout.setLayoutParams(bottomNoticeLayoutParams);

            LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, titleHeight);
            titleLayout.setLayoutParams(titleLayoutParams);

            RelativeLayout.LayoutParams titleLinearLayoutParams = (RelativeLayout.LayoutParams) titleLinearLayout.getLayoutParams();
            // The value is 10% of the short side; for example, 1080 gives a top margin of 108.
            titleLinearLayoutParams.topMargin = this.getMarginTop();
            titleLinearLayout.setLayoutParams(titleLinearLayoutParams);

            RelativeLayout.LayoutParams backLinearLayoutParams = (RelativeLayout.LayoutParams) backLayout.getLayoutParams();
            backLinearLayoutParams.height = titleHeight;
            backLayout.setLayoutParams(backLinearLayoutParams);
        }
        // Reset here so that a fresh start always shows a first fragment; on re-creation the saved
        // value below overrides it.
        hasStartedPayment = false;
        if (savedInstanceState == null) {
            // args is the intent's own extras bundle. The code below reads it without a null
            // check, so the intent must carry extras.
            this.args = getIntent().getExtras();
            order = (Order) args.getSerializable("order");
            price = (Price) args.getSerializable("price");
            preOrder = (PayOrderData) args.getSerializable("preorder_data");
            channel = (PayChannel) args.getSerializable("channel");
            traceBean = (TraceRequest) args.getSerializable("trace_bean");
            trace = (TraceInfo) args.getSerializable("trace");

        } else {
            this.args = savedInstanceState;
            order = (Order) savedInstanceState.getSerializable("order");
            price = (Price) savedInstanceState.getSerializable("price");
            preOrder = (PayOrderData) savedInstanceState.getSerializable("preorder_data");
            channel = (PayChannel) savedInstanceState.getSerializable("channel");
            traceBean = (TraceRequest) savedInstanceState.getSerializable("trace_bean");
            trace = (TraceInfo) savedInstanceState.getSerializable("trace");
            // The flow flags are read only on re-creation. On a fresh start they keep their false
            // defaults until the first step sets them.
            hasStartedPayment = savedInstanceState.getBoolean("mHasStartedPayment");
            skipLoginFragment = savedInstanceState.getBoolean("shouldSkipLoginFragment");
            skipBrainTreeFragment =savedInstanceState.getBoolean("shouldSkipBrainTreeFragment");
        }
        if (!hasStartedPayment) {
            // A tag of -1 means no step was requested. Any other value jumps straight to that
            // step, with the launching intent used as the step's result.
            int tag = getIntent().getExtras().getInt("tag",-1);
            if (tag == -1) {
                // A temporary user gets the card form with show_login set. Any other user starts
                // at the second credit card fragment.
                if (SdkPreferences.getInstance(this).isTempUser()) {
                    skipBrainTreeFragment = false;
                    args.putBoolean("show_login", true);
                    creditCardFragment = new CreditCardFormFragment();
                    showFragment(creditCardFragment, false);
                } else {
                    secondFragment = new CreditCardSecondFragment();
                    showFragment(secondFragment, true);
                }
            } else {
                this.onFlowResult(tag, getIntent());
            }
        }
        // Set after the first fragment is shown so that onSaveInstanceState records it and
        // re-creation does not show the first fragment again.
        hasStartedPayment = true;
        // This picks the first resumed fragment in this fixed order. If none is resumed,
        // currentFragment keeps its previous value, which onPaymentError relies on.
        getSupportFragmentManager().addOnBackStackChangedListener(
                new FragmentManager.OnBackStackChangedListener() {
                    public void onBackStackChanged() {
                        if (creditCardFragment != null
                                && creditCardFragment.isResumed()) {
                            currentFragment = creditCardFragment;

                        } else if (secondFragment != null
                                && secondFragment.isResumed()) {
                            currentFragment = secondFragment;

                        } else if (bindCardFragment != null
                                && bindCardFragment.isResumed()) {
                            currentFragment = bindCardFragment;

                        } else if (cardDetailFragment != null
                                && cardDetailFragment.isResumed()) {
                            currentFragment = cardDetailFragment;

                        } else if (bindCardSignUpFragment != null
                                && bindCardSignUpFragment.isResumed()) {
                            currentFragment = bindCardSignUpFragment;

                        } else if (loginFragment != null
                                && loginFragment.isResumed()) {
                            currentFragment = loginFragment;
                        }
                    }
                });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Null fields are skipped. On restore, getSerializable returns null for a missing key, so
        // the field comes back as null again.
        if (order != null) outState.putSerializable("order", order);
        if (price != null) outState.putSerializable("price", price);
        if (preOrder != null) outState.putSerializable("preorder_data", preOrder);
        if (channel != null) outState.putSerializable("channel", channel);
        if (traceBean != null) outState.putSerializable("trace_bean", traceBean);
        if (trace != null) outState.putSerializable("trace", trace);
        outState.putBoolean("mHasStartedPayment", hasStartedPayment);
        outState.putBoolean("shouldSkipLoginFragment", skipLoginFragment);
        outState.putBoolean("shouldSkipBrainTreeFragment", skipBrainTreeFragment);
    }

    private void initScreenSize() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int w = dm.widthPixels;
        int h = dm.heightPixels;
        // The long and short sides do not depend on orientation; for example, both 1080x1920 and
        // 1920x1080 give longSide 1920 and shortSide 1080.
        if (w > h) {
            longSide = w;
            shortSide = h;
        } else {
            longSide = h;
            shortSide = w;
        }
        topMargin = (int) (0.1 * shortSide);
    }

    /**
     * Gives the fragment the shared args bundle and puts it in place of whatever the
     * credit_container view currently holds.
     */
    private void showFragment(final Fragment fragment, boolean addToBackStack) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = manager.beginTransaction();
        fragment.setArguments(args);
        fragmentTransaction.replace(ResourceUtils
                        .getId(this, "credit_container")
                , fragment);
        // Each shown fragment gets a back stack entry, so popBackStack from the back button or
        // from step 8 returns to the previous fragment.
        fragmentTransaction.addToBackStack(null);
        // Committing with state loss allowed avoids an IllegalStateException when a step arrives
        // after the state has been saved, but such a change may then be lost on re-creation.
        fragmentTransaction.commitAllowingStateLoss();
    }

    protected void cancelLoading() {
        if (loadingDialog != null) {
            loadingDialog.cancel();
        }
    }

    /**
     * Used by step 8 to go back one fragment.
     */
    private void popFragment() {
        FragmentManager fm = getSupportFragmentManager();
        fm.popBackStack();
    }

    /**
     * Attaches the channel to the result before returning it with RESULT_PAY_CODE_SUCCESS under
     * the "result" key. The result must be non-null.
     */
    private void finishWithResult(PaymentResult result) {
        cancelLoading();
        Intent intent = new Intent();
        result.setChannel(channel);
        intent.putExtra("result", result);
        setResult(PrineVia.RESULT_PAY_CODE_SUCCESS, intent);
        finish();
    }

    private void finishWithError(PaymentErrorCode errorCode) {
        cancelLoading();

        // Only PAYMENT_UNCONSUMED shows a long toast before finishing; every other code finishes
        // without a message.
        if (errorCode == PaymentErrorCode.PAYMENT_UNCONSUMED) {
            ToastUtils.makeText(
                    this,
                    ResourceUtils.getStringId(this,
                            "com_prinevia_paysdk_unconfumed_tip"),
                    Toast.LENGTH_LONG).show();

        }
        Intent intent = new Intent();
        // The caller reads the error code from the "ec" extra.
        intent.putExtra("ec", errorCode);
        setResult(PrineVia.RESULT_PAY_CODE_ERROR, intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int key, KeyEvent event) {
        switch (key) {
            case KeyEvent.KEYCODE_BACK:
                // Returning true consumes the back key. Otherwise the key falls through to the
                // default handling.
                if (handleBackPressed()) return true;
                break;
            default:
                break;
        }
        return super.onKeyDown(key, event);
    }

    private boolean handleBackPressed() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        // The support library's getFragments can return null when no fragments are present, and in
        // that case nothing handles the press.
        if (fragments == null) return false;
        // Fragments are offered the press in list order, and the first one that returns true ends
        // the search, so at most one fragment handles each press.
        for (Fragment f : fragments) {
            if (f == null) continue;
            if (f instanceof CreditCardSecondFragment) {
                if (((CreditCardSecondFragment) f).onBackPressed()) {
                    Log.v(TAG, "CreditCardSecondFragment");
                    return true;
                }
            }
            // After steps 5 or 6 set skipBrainTreeFragment, a card form that remains in the list
            // no longer gets back presses.
            if (f instanceof CreditCardFormFragment && !skipBrainTreeFragment) {
                if (((CreditCardFormFragment) f).onBackPressed()) {
                    Log.v(TAG, "CreditCardFragment");
                    return true;
                }
            }
            if (f instanceof BindCardSignUpFragment) {
                if (((BindCardSignUpFragment) f).onBackPressed()) {
                    Log.v(TAG, "BindCardAndSignUpFragment");
                    return true;
                }
            }
            if (f instanceof BindCardFragment) {
                if (((BindCardFragment) f).onBackPressed()) {
                    Log.v(TAG, "BindCardFragment");
                    return true;
                }
            }
            // After steps 2 or 4 set skipLoginFragment, a login fragment that remains in the list
            // no longer gets back presses.
            if (f instanceof LoginFragment && !skipLoginFragment) {
                if (((LoginFragment) f).onBackPressed()) {
                    Log.v(TAG, "LoginFragment");
                    return true;
                }
            }
        }
        // Returning false lets the back button pop the back stack, or lets onKeyDown use the
        // default handling.
        return false;
    }

    @Override
    public void onFlowResult(int nextStep, Intent result) {
        switch (nextStep) {
            case 0:
                // Step 0 is the only step that accepts a null result, and it copies the result
                // only when one is given.
                if (result != null) {
                    args.putSerializable("result", result.getSerializableExtra("result"));
                }
                skipLoginFragment = false;
                loginFragment = new LoginFragment();
                showFragment(loginFragment, true);
                break;
            case 2:
                // Dropping loginFragment stops the back stack listener from choosing it once the
                // second fragment has replaced it.
                loginFragment = null;
                skipLoginFragment = true;
                secondFragment = new CreditCardSecondFragment();
                showFragment(secondFragment, true);
                break;
            case 3:
                cardDetailFragment = new ForgotPasswordFragment();
                // The ForgotPasswordFragment reads the chosen card from args under the "card" key.
                args.putSerializable("card", result.getSerializableExtra("card"));
                showFragment(cardDetailFragment, true);
                break;
            case 4:
                // Both flags default to false when the reporting fragment did not set them.
                args.putBoolean("from_second",result.getBooleanExtra("from_second",false));
                args.putBoolean("show_login", result.getBooleanExtra("show_login", false));
                skipBrainTreeFragment = false;
                skipLoginFragment = true;
                creditCardFragment = new CreditCardFormFragment();
                showFragment(creditCardFragment, false);
                break;
            case 5:
                // The card form is dropped from tracking and from back handling before the
                // sign-up-and-bind fragment takes its place, and that fragment gets the result and
                // card info through args.
                creditCardFragment = null;
                skipBrainTreeFragment = true;
                bindCardSignUpFragment = new BindCardSignUpFragment();
                args.putSerializable("result", result.getSerializableExtra("result"));
                args.putString("card_info", result.getStringExtra("card_info"));
                showFragment(bindCardSignUpFragment, false);
                break;
            case 6:
                creditCardFragment = null;
                skipBrainTreeFragment = true;
                // This is the same as step 5, except that it shows BindCardFragment instead of the
                // sign-up variant.
                args.putSerializable("result", result.getSerializableExtra("result"));
                args.putString("card_info", result.getStringExtra("card_info"));
                bindCardFragment = new BindCardFragment();
                showFragment(bindCardFragment, true);
                break;
            case 7:
                // Finishes with success, expecting a PaymentResult under "result".
                finishWithResult((PaymentResult) result.getSerializableExtra("result"));
                break;
            case 8:
                // Steps back exactly one fragment, the same way as an unhandled back button press.
                popFragment();
                break;
            case 9:
                // Finishes with an error, expecting a PaymentErrorCode under "ec".
                finishWithError((PaymentErrorCode) result.getSerializableExtra("ec"));
                break;

        }
    }

    /**
     * The fragment and error code are not used; only the tracked current fragment is removed.
     * Nothing happens if no fragment has been tracked yet.
     */
    @Override
    public void onPaymentError(Fragment fragment, PaymentErrorCode errorCode) {
        if (currentFragment != null) {
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            // Committed with state loss allowed, so the removal goes through even after the state
            // has been saved.
            transaction.remove(currentFragment);
            transaction.commitAllowingStateLoss();
        }
    }

}
