/*
 * Runs one payment session from the order handed over in the launching intent through to the
 * result returned to the caller. onCreate picks the price for the device country, checks the order
 * and places a pre-order; on success the response is kept in preOrder and preOrderData and the
 * user sees either a wallet confirmation or the channel list. A chosen channel goes through
 * startChannelPayment, either to a web page fragment or to submitTrace, whose reply is routed by
 * numeric channel type to a fragment, a dialog or a child activity. Child activities answer in
 * onActivityResult and fragments in onPaymentError, and every ending passes through
 * finishWithSuccess, finishWithPaymentResult or finishWithError. Those report an order status to
 * the server before finish, or first go through finishPayment, which queries the payment and may
 * show a questionnaire. order, channel, preOrder and preOrderData survive recreation through the
 * saved instance state.
 */
package com.prinevia.paysdk;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.prinevia.bean.Price;
import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.channel.creditcard.CreditCardFragmentActivity;
import com.prinevia.paysdk.channel.easy2pay.Easy2PayActivity;
import com.prinevia.paysdk.channel.fortumo.FortumoActivity;
import com.prinevia.paysdk.questionnaire.QuestionnaireWebFragment;
import com.prinevia.paysdk.utils.Utils;
import com.prinevia.sdk.AnalyticsManager;
import com.prinevia.sdk.AppConfig;
import com.prinevia.sdk.CancelOrderTask;
import com.prinevia.sdk.BackKeyHandler;
import com.prinevia.sdk.Category;
import com.prinevia.sdk.DeviceInfo;
import com.prinevia.sdk.ErrorInfo;
import com.prinevia.sdk.ErrorLogTask;
import com.prinevia.sdk.ErrorNotifier;
import com.prinevia.sdk.ErrorReportRequest;
import com.prinevia.sdk.LoadingDialog;
import com.prinevia.sdk.LogCollector;
import com.prinevia.sdk.LogEntry;
import com.prinevia.sdk.LogParam;
import com.prinevia.sdk.NetworkException;
import com.prinevia.sdk.OrderSdkStatusRequest;
import com.prinevia.sdk.PayChannel;
import com.prinevia.sdk.PayOrderData;
import com.prinevia.sdk.PayOrderResponse;
import com.prinevia.sdk.PaymentChannelDialog;
import com.prinevia.sdk.PaymentDialogFragment;
import com.prinevia.sdk.TraceRequest;
import com.prinevia.sdk.PaymentQueryRequest;
import com.prinevia.sdk.PaymentQueryResult;
import com.prinevia.sdk.PaymentQueryTask;
import com.prinevia.sdk.PaymentWaitDialog;
import com.prinevia.sdk.PreOrderRequest;
import com.prinevia.sdk.PrePlaceOrderTask;
import com.prinevia.sdk.ResourceUtils;
import com.prinevia.sdk.SdkPreferences;
import com.prinevia.sdk.SmsConfirmDialog;
import com.prinevia.sdk.TraceInfo;
import com.prinevia.sdk.TraceTask;
import com.prinevia.sdk.ToastUtils;
import com.prinevia.sdk.CardPaymentFragment;
import com.prinevia.sdk.VerifyPaymentFragment;
import com.prinevia.sdk.WalletPaymentFragment;
import com.prinevia.ui.WebPagePaymentUI;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the error listener so that payment fragments report failures back through
 * onPaymentError.
 */
public class PrineViaMainActivity extends FragmentActivity implements ErrorNotifier.ErrorListener  {

    private static final String TAG = PrineViaMainActivity.class.getName();
    /**
     * The channel list dialog. It is set by showPaymentFragment, and sendBundleToPayment looks it
     * up again by the "payment" tag when the field is null, for example after the activity was
     * recreated.
     */
    private PaymentChannelDialog paymentFragment;
    /**
     * Read from the intent in onCreate, and changed from the mobile action to the pay action when
     * there is no usable SIM or the country is "ID". Most branches in this class test it.
     */
    private int actionCode;
    
	private LoadingDialog loadingDialog;
	/**
	 * Comes from the "order" intent extra or the saved state. applyPriceForCountry rewrites its
	 * price fields, and the pre-order callback can clear its CP deal flag.
	 */
	private Order order;
	/**
	 * The channel last passed to startChannelPayment. createPaymentArgs, the trace callbacks and
	 * the channel dialogs all read this field, not a parameter.
	 */
	protected PayChannel channel;

	/**
	 * Static and overwritten by every onCreate, so it holds the metrics of the most recently
	 * created instance.
	 */
	public static int screenHeight;
	public static int screenWidth;
	
	/**
	 * Null until the pre-order succeeds or restoreState brings it back. createPaymentArgs,
	 * payWithWallet and createPaymentParams dereference it, so they may run only after that point.
	 */
	protected PayOrderResponse preOrder;
	protected PayOrderData preOrderData;
	/**
	 * Set when showing a dialog throws IllegalStateException and at the start of finishPayment.
	 * While it is true, shouldSendResult returns true, so the finish methods send the result at
	 * once instead of going back into finishPayment.
	 */
	private boolean stateLossPending = false;

	@Override
    protected void onNewIntent(Intent intent) {
        // The new intent is only logged and is not stored, so getIntent keeps returning the intent
        // that created the activity.
        super.onNewIntent(intent);
        Log.v(TAG, "onNewIntent:" + intent);
    }
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "onCreate savedInstanceState == null?"
                + (savedInstanceState == null));
		setContentView(ResourceUtils.getLayoutId(this, "com_prinevia_paysdk_layout_cypaymain"));
		// The display size is copied into the static fields for other screens to read.
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		screenHeight = displaymetrics.heightPixels;
		screenWidth = displaymetrics.widthPixels;
		// A new instance starts with no pending state loss. The flag is not saved, so after
		// recreation it also starts false.
		stateLossPending = false;
		// Any value other than portrait locks the screen to landscape. For example,
		// ORIENTATION_UNDEFINED (0) gives landscape, and a missing extra gives portrait.
		int orientation = getIntent().getIntExtra("orientation",
				Configuration.ORIENTATION_PORTRAIT);
		if (orientation == Configuration.ORIENTATION_PORTRAIT) {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}

		// With no "action_code" extra the session is treated as a plain payment.
		actionCode = getIntent().getIntExtra("action_code", PrineVia.ACTION_CODE_PAY);

		// The three payment actions share the pre-order path. The verify action shows only
		// VerifyPaymentFragment, and any other code leaves the bare layout with nothing loaded.
		if (actionCode == PrineVia.ACTION_CODE_PAY
				|| actionCode == PrineVia.ACTION_CODE_MOBILE
				|| actionCode == PrineVia.ACTION_CODE_DIRECT_PAY) {
			// On recreation the saved fields are restored and no second pre-order is placed. The
			// fragments and dialogs that were open come back through the fragment manager in
			// super.onCreate.
			if (savedInstanceState != null) {
				restoreState(savedInstanceState);
				return;
			}
			// Precondition: the intent carries a non-null "order" extra with a price list. The
			// price is applied before isOrderValid, so validation checks the chosen price, not the
			// one the caller set.
			order = (Order) getIntent().getSerializableExtra("order");
			applyPriceForCountry(order);

			// 当actionCode为ACTION_RECHARGE_BILL时，如果SIM卡不可用或者国家码为 "ID" 时使用ACTION_MAKE_PAYMENT
			if (actionCode == PrineVia.ACTION_CODE_MOBILE&&(!Utils.isSimCardAvailable(this)||"ID".equals(order.getCountry()))) {
				actionCode = PrineVia.ACTION_CODE_PAY;
			}
			// Every new session clears earlier log entries and gets a new operation id: a random
			// UUID without its four dashes, 32 hex characters.
			LogCollector.getInstance().clearEntries();
			LogCollector.getInstance().operateId = UUID.randomUUID().toString().replace("-", "");
			if (isOrderValid(order)) {
				// Without a network the no-connection dialog is shown instead of the pre-order.
				// onResume places the pre-order later, once the network is back and that dialog is
				// still attached.
				if (!DeviceInfo.isNetworkAvailable(getApplicationContext())) {
					LogEntry logEntry = new LogEntry(101);
					logEntry.addParam(LogParam.IERR.getCode(), ErrorInfo.CONNECTION_FAILED);
					LogCollector.getInstance().addEntry(logEntry);
					NoConnectionDialog noConnectionDialog = new NoConnectionDialog();
					noConnectionDialog.show(getSupportFragmentManager(), "CheckConnection");
				} else {
					placePreOrder();
				}
			} else {
				// For an invalid order, the build numbers, app id and order text are sent as an
				// error report before the activity ends.
				JSONObject jsonObject = new JSONObject();
				try {
					jsonObject.put("BUILD", PrineVia.BUILD);
					jsonObject.put("BUILD_CODE", PrineVia.BUILD_CODE);
					jsonObject.put("APP_ID", Utils.getAppId(getApplicationContext()));
					jsonObject.put("ORDER",order.toString());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				ErrorReportRequest errorReportRequest = new ErrorReportRequest("CYPAYSDK_CHECK_ORDER_FAILED");
				errorReportRequest.setErrorMsg(jsonObject.toString());
				new ErrorLogTask(this).execute(errorReportRequest);
				// Here preOrder is null and stateLossPending is false, so shouldSendResult returns
				// false and finishWithError calls finishPayment. That sets stateLossPending and,
				// finding no preOrder, calls finishWithError again. The second call sends
				// CHECK_ORDER_FAILED and finishes.
				finishWithError(PaymentErrorCode.CHECK_ORDER_FAILED);
			}
		} else if (actionCode == PrineVia.ACTION_CODE_VERIFY_ORDER) {
			// The verify action receives a PaymentResult in the "result" extra and passes it on,
			// together with the action code, to the verify fragment.
			PaymentResult paymentResult = (PaymentResult) getIntent()
					.getSerializableExtra("result");
			Bundle verifyBundle = new Bundle();
			verifyBundle.putInt("action_code", actionCode);
			verifyBundle.putSerializable("result", paymentResult);
			VerifyPaymentFragment verifyPaymentFragment = new VerifyPaymentFragment();
			addFragment(verifyPaymentFragment, "VerifyPayment", verifyBundle);
		}
    }
    
	/**
	 * Fills only the fields that are still null, reading the keys written by onSaveInstanceState.
	 * A key that is missing leaves its field null.
	 */
	private void restoreState(Bundle savedInstanceState) {
		if (preOrder == null) {
			Serializable preOrder = savedInstanceState
					.getSerializable("mPrePlaceOrder");
			if (preOrder != null) {
				this.preOrder = (PayOrderResponse) preOrder;
			}
		}
		
		if (preOrderData == null) {
			Serializable preOrderData = savedInstanceState
					.getSerializable("mPreOrderData");
			if (preOrderData != null) {
				this.preOrderData = (PayOrderData) preOrderData;
			}
		}
		
		if (order == null) {
			Serializable order = savedInstanceState.getSerializable("mOrder");
			if (order != null) {
				this.order = (Order) order;
			}
		}
		
		if (channel == null) {
			Serializable channel = savedInstanceState
					.getSerializable("mCurChannel");
			if (channel != null) {
				this.channel = (PayChannel) channel;
			}
		}

		// actionCode is read from the intent again in onCreate before this method runs, so the
		// mobile-to-pay downgrade has to be applied again. It needs order to have been restored.
		if (actionCode == PrineVia.ACTION_CODE_MOBILE&&(!Utils.isSimCardAvailable(this)||"ID".equals(order.getCountry()))) {
			actionCode = PrineVia.ACTION_CODE_PAY;
		}
	}

    /**
     * Returns false at the first failed check. Strings only need a non-zero length, so a value of
     * spaces passes. The amount must be above zero, so 0.0 or -1 is rejected.
     */
    private boolean isOrderValid(Order order) {
		if (TextUtils.isEmpty(order.getProductName())) {
			return false;
		}
		if (TextUtils.isEmpty(order.getAppSecret())) {
			return false;
		}

		if (TextUtils.isEmpty(order.getCurrency())) {
			return false;
		}
		
		if (order.getAmount() <= 0.0) {
			return false;
		}
		
		if (TextUtils.isEmpty(order.getOrderID())) {
			return false;
		}
		
		if (TextUtils.isEmpty(order.getCpOrderTime())) {
			return false;
		}
		
		return true;
	}

	/**
	 * Takes product name, amount and currency from the order's price list:
	 * the entry for the device country, else the "DEFAULT" entry, else the first one.
	 */
	private void applyPriceForCountry(Order order) {
		ArrayList<Price> priceList = order.getPriceList();
		// An empty list leaves the order's own product name, amount and currency unchanged.
		if (priceList.size()<=0) {
			return;
		}
		boolean priceSelected = false;
		// The country to match is worked out from the device, with the order's current country
		// passed as the extra argument.
		String phoneCountry = Utils.getCountryIso(getApplicationContext(),order.getCountry());
		// The loop does not stop at a match, so if several entries match, the last one wins. For
		// example, entries "th" then "TH" both match "TH", and the second one is applied.
		for (Price price :priceList) {
			if (!TextUtils.isEmpty(price.getCountry())&&price.getCountry().equalsIgnoreCase(phoneCountry)) {
				priceSelected = true;
				order.setProductName(price.getProductName());
				order.setAmount(price.getAmount());
				order.setCountry(phoneCountry);
				order.setCurrency(price.getCurrency());
			}
		}
		if (!priceSelected) {
			for (Price price :priceList) {
				if (!TextUtils.isEmpty(price.getCountry())&&price.getCountry().equalsIgnoreCase("DEFAULT")) {
					priceSelected = true;
					order.setProductName(price.getProductName());
					order.setAmount(price.getAmount());
					// A DEFAULT entry takes its price from the list but keeps the device country
					// on the order, not the word "DEFAULT".
					order.setCountry(phoneCountry);
					order.setCurrency(price.getCurrency());
				}
			}
		}
		if (!priceSelected) {
			// If nothing matched, the first entry is used and the order's country becomes that
			// entry's country, whatever it holds.
			Price price = priceList.get(0);
			order.setProductName(price.getProductName());
			order.setAmount(price.getAmount());
			order.setCountry(price.getCountry());
			order.setCurrency(price.getCurrency());
		}
	}
    
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Log.v(TAG, "onSaveInstanceState");
        // Only non-null fields are written. actionCode, stateLossPending and the paused flag are
        // not saved.
        if (order != null) {
			outState.putSerializable("mOrder", order);
		}
		if (channel != null) {
			outState.putSerializable("mCurChannel", channel);
		}
		if (preOrderData != null) {
			outState.putSerializable("mPreOrderData", preOrderData);
		}
		if (preOrder != null) {
			outState.putSerializable("mPrePlaceOrder", preOrder);
		}
    }
    
	/**
	 * Precondition: order is set. The pre-order request is built from the order, the device and
	 * the SDK build, and its reply drives the rest of the session.
	 */
	protected void placePreOrder() {
		final Date date = new Date();
		final PreOrderRequest preOrderRequest = new PreOrderRequest();
		preOrderRequest.setPhoneNum(Utils.getPhoneNumber(this));
		preOrderRequest.setIsCpDeal(order.getIsCpDealValue());
		preOrderRequest.setAppId(Utils.getAppId(this));
		// The client time is the current moment, formatted with the shared SDK date format.
		preOrderRequest.setClientOrderTime(PrineVia.DATE_FORMAT.format(date));
		preOrderRequest.setCountryCode(order.getCountry());
		preOrderRequest.setCpOrderId(order.getOrderID());
		preOrderRequest.setCpOrderTime(order.getCpOrderTime());
		
		// A user id made only of spaces is not sent. For example, "  " is skipped, while " 42 " is
		// sent as it stands.
		if (!TextUtils.isEmpty(order.getCpUserId()) && !TextUtils.isEmpty(order.getCpUserId().trim())) {
			preOrderRequest.setCpUserId(order.getCpUserId());
		}
		preOrderRequest.setCurrency(order.getCurrency());
		preOrderRequest.setDeviceType(1);
		preOrderRequest.setPartPay(order.getPartPay());
		preOrderRequest.setProductName(order.getProductName());
		preOrderRequest.setReceivableAmount(order.getAmount());
		preOrderRequest.setVersion(PrineVia.BUILD_CODE);
		preOrderRequest.setSdkVersion(PrineVia.BUILD);
		// The value given to setClientIp is the language code of the current locale, such as "en".
		preOrderRequest.setClientIp(PrineViaMainActivity.this.getResources()
				.getConfiguration().locale.getLanguage());
		preOrderRequest.setTimeZone(Utils.getTimeZone());
		preOrderRequest.setTo(Utils.getMCCMNC(PrineViaMainActivity.this));
		preOrderRequest.setLogoSize(Utils.getLogoSize(getApplicationContext()));
		
		// Device identifiers are packed into one JSON string. A put that throws only prints the
		// stack, and whatever was added before it is still sent.
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("deviceId", Utils.getDeviceId(this));		
			jsonObject.put("deviceMac", Utils.getMacAddress(this));		
			jsonObject.put("deviceImei", Utils.getIMEI(this));		
			jsonObject.put("deviceName", Build.DEVICE);		
			jsonObject.put("deviceFactoryName", Build.BRAND);		
			jsonObject.put("deviceType", 0);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		preOrderRequest.setDeviceDetail(jsonObject.toString());
		
		preOrderRequest.setProductDetail(order.getProductDetail());
		// The signature uses the app secret and covers the fields set so far. The direct-pay
		// fields below are set after it.
		preOrderRequest.setSign(preOrderRequest.generateSign(order
				.getAppSecret()));
		
		// For direct pay, the product detail string is parsed as JSON. optInt gives 0 for a
		// missing key, and a parse error leaves these four fields unset while the request is still
		// sent.
		if (actionCode == PrineVia.ACTION_CODE_DIRECT_PAY) {
			try {
				JSONObject productDetail = new JSONObject(order
						.getProductDetail());
				int cyToken = productDetail.optInt("cyToken");
				int isCard = productDetail.optInt("isCard");
				int cytokenSetId = productDetail.optInt("cytokenSetId");
				preOrderRequest.setIsCard(isCard);
				preOrderRequest.setCytokenSetId(cytokenSetId);
				preOrderRequest.setCyToken(cyToken);
				preOrderRequest.setChargeType(1);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		PrePlaceOrderTask preOrderTask = new PrePlaceOrderTask(this) {
			@Override
			protected void onStart() {
				super.onStart();
				showLoading();
			}

			@Override
			protected void onSuccess(PayOrderResponse result) {
				super.onSuccess(result);
				hideLoading();
				// A null reply is logged with the order text. A reply with a non-zero code shows
				// the server's message instead. Both end the session as a failed pre-order.
				if (result==null) {
					reportPreOrderException();
					finishWithError(PaymentErrorCode.PRE_PLACE_ORDER_FAILED);
				}else if (result.getCode()!=0) {
					ToastUtils.makeText(getContext(), result.getMsg(), Toast.LENGTH_LONG).show();
					finishWithError(PaymentErrorCode.PRE_PLACE_ORDER_FAILED);
				}else {
					// The user name, user id and channel type from the reply are stored in the
					// preferences. The channel type written here is replaced further down by the
					// default channel type.
					SdkPreferences.getInstance(getApplicationContext()).setUserName(result.getData().getUserName());
					SdkPreferences.getInstance(getApplicationContext()).setUserId(result.getData().getUserId());
					SdkPreferences.getInstance(getApplicationContext()).setChannelType(result.getData().getChannelType());
					// Both fields must be set before startPayment, because it and the screens it
					// opens read preOrder and preOrderData.
					preOrder = result;
					preOrderData = result.getData();
					// the card screens encrypt with the server's key and fall back to this user
					AppConfig.setEncryptKey(preOrderData.getPublicKey());
					AppConfig.setUserId(preOrderData.getUserId());
					SdkPreferences.getInstance(getApplicationContext()).setBindCardChannel(preOrderData.getIsBandingCard() == 1);
					// When isNeedPrinevia is 0, the order is marked as not a CP deal. This makes
					// finishWithSuccess turn an excess payment into a full one.
					if (result.getData().getIsNeedPrinevia()==0) {
						order.setIsCpDeal(false);
					}
					SdkPreferences.getInstance(getApplicationContext()).setChannelType(result.getData().getDefaultChannelType());
					reportPreOrderSuccess(result);
					startPayment(result);
				}
			}

			@Override
			protected void onError(NetworkException e) {
				// A network failure logs the cause and ends the session as a failed pre-order.
				super.onError(e);
				hideLoading();
				reportPreOrderFailure();
				finishWithError(PaymentErrorCode.PRE_PLACE_ORDER_FAILED);
			}
		};
		preOrderTask.execute(preOrderRequest);
	}
    
    /**
     * Showing a dialog after the state has been saved throws IllegalStateException. That case is
     * treated as a cancel, with stateLossPending set so finishWithError sends the result directly.
     */
    protected void startPayment(PayOrderResponse result) {
    	try {
    		if (actionCode == PrineVia.ACTION_CODE_PAY||actionCode == PrineVia.ACTION_CODE_MOBILE||actionCode == PrineVia.ACTION_CODE_DIRECT_PAY) {
    			// The wallet confirmation appears when the balance covers the required amount.
    			// For example, required 100 with balance 100 shows it. Action 4 always
    			// goes straight to the channel list.
    			if (preOrderData.getRequiredAmount()<=preOrderData.getBalance()&&actionCode!=PrineVia.ACTION_CODE_DIRECT_PAY) {
    				DialogFragment makeSureWalletDialog = new MakeSureWalletDialog();
    				Bundle makeSureWalletArgs = new Bundle();
    				makeSureWalletArgs.putSerializable("order", preOrderData);
    				makeSureWalletDialog.setArguments(makeSureWalletArgs);
    				makeSureWalletDialog.show(getSupportFragmentManager(), "MakeSureWalletPayment");
    			}else {
    				showFirstPayment();
    			}
    		}
    	} catch (IllegalStateException e) {
    		stateLossPending = true;
    		finishWithError(PaymentErrorCode.USER_CANCELED);
    	}
    }
    
    
    protected void showLoading() {
    	showLoadingWithMessage(null);
    }
    
    /**
     * A single non-cancelable LoadingDialog is reused. Its message is updated on every call, and
     * it is shown only if it is not already visible. A null or empty message falls back to the
     * default loading text.
     */
    protected void showLoadingWithMessage(String message) {
    	if(TextUtils.isEmpty(message)) {
    		message= getString(ResourceUtils.getStringId(this, "com_prinevia_paysdk_loading"));
    	}
        if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(this, message);
			loadingDialog.setCancelable(false);
		}
		loadingDialog.setMessage(message);
		if (!loadingDialog.isShowing()) {
			loadingDialog.show();
		}
    }
    /**
     * Cancels the dialog but keeps the object, so the next showLoading reuses it.
     */
    protected void hideLoading() {
    	if (loadingDialog != null) {
            loadingDialog.cancel();
        }
    }
    
    @Override  
    public void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "onDestroy");
        // The channel list dialog is dismissed only if it is visible.
        dismissPaymentFragment();
    }  

    /**
     * When shouldSendResult is true, the error code goes into the result intent. If the server
     * order id is known, status 14 is reported through cancelOrder, which finishes afterwards;
     * otherwise the activity finishes at once. When it is false, finishPayment runs first and
     * calls back here later.
     */
    public void finishWithError(PaymentErrorCode ec) {
		if (shouldSendResult()) {
			// send error code
    		AnalyticsManager.getInstance().init(getApplicationContext(), false);
    		Intent intent = new Intent();
    		intent.putExtra("ec", ec);
    		setResult(PrineVia.RESULT_PAY_CODE_ERROR, intent);
			if (preOrderData!=null&&!TextUtils.isEmpty(preOrderData.getCyOrderId())) {
				OrderSdkStatusRequest orderSdkStatusRequest = new OrderSdkStatusRequest();
				orderSdkStatusRequest.setOrderId(preOrderData.getCyOrderId());
				orderSdkStatusRequest.setStatus(14);
				orderSdkStatusRequest.generateSign(preOrderData.getSignKey());
				cancelOrder(orderSdkStatusRequest);
			}else {
				finish();
			}
		} else {
			finishPayment(ec);
		}
    }
    
    /**
     * Both callbacks finish the activity, so the session ends whether or not the status report
     * gets through. The activity result has already been set by the caller.
     */
    private void cancelOrder(OrderSdkStatusRequest orderSdkStatusRequest) {
    	CancelOrderTask cancelOrderTask = new CancelOrderTask(this) {
			@Override
    		protected void onStart() {
    			super.onStart();
    			showLoading();
    		}
			@Override
			protected void onSuccess(Void result) {
				super.onSuccess(result);
				hideLoading();
				finish();
			}

			@Override
			protected void onError(NetworkException e) {
				super.onError(e);
				hideLoading();
				finish();
			}
		};
		cancelOrderTask.execute(orderSdkStatusRequest);
    }

	
	/**
	 * Pays with the wallet channel if the preorder offers one, else shows the channel list.
	 */
	private void payWithWallet() {
		PayChannel walletChannel = null;
		// Only categories of type 2 are searched. The break leaves only the inner loop, so a later
		// type-2 category holding a "-1" channel replaces an earlier match.
		for(Category category : preOrder.getChannelContainer().getCategories()) {
			if (category.getType()!=2) {
				continue;
			}
			for(PayChannel c : category.getChannels()) {
				if(c.getChannelType().equals(String.valueOf(-1))) {
					walletChannel = c;
					break;
				}
			}
		}
		if(walletChannel != null) {
			// The wallet channel is started as a normal, not combined, channel.
			startChannelPayment(walletChannel, preOrder, false);
		} else {
			showFirstPayment();
		}
	}
	
	/**
	 * Used for results still in processing. The caller receives an error result carrying
	 * PAYMENT_FAILED and not the PaymentResult itself. Only the result's server order id is used,
	 * to report status 13.
	 */
	public void finishWithPaymentResult(PaymentResult result) {
		if (shouldSendResult()) {
			// send payment result
			AnalyticsManager.getInstance().init(getApplicationContext(), false);
			Intent intent = new Intent();
			intent.putExtra("ec", PaymentErrorCode.PAYMENT_FAILED);
			setResult(PrineVia.RESULT_PAY_CODE_ERROR, intent);
			if (result!=null&&preOrderData!=null&&!TextUtils.isEmpty(result.getCyOrderId())) {
				OrderSdkStatusRequest orderSdkStatusRequest = new OrderSdkStatusRequest();
				orderSdkStatusRequest.setOrderId(result.getCyOrderId());
				orderSdkStatusRequest.setStatus(13);
				orderSdkStatusRequest.generateSign(preOrderData.getSignKey());
				cancelOrder(orderSdkStatusRequest);
			}else {
				finish();
			}
		} else {
			finishPayment(result);
		}
	}
	
	public void finishWithSuccess(PaymentResult result) {
		// When the order is not a CP deal, an excess payment is reported as a full one and a
		// balance tip toast is shown.
		if (!result.getOrder().getIsCpDeal()&&result.getPaymentState()==PaymentState.STATUS_EXCESS) {
			ToastUtils.makeText(getApplicationContext(),
					ResourceUtils.getStringId(getApplicationContext(), "com_prinevia_paysdk_balance_tip"),
					Toast.LENGTH_LONG).show();
			result.setPaymentState(PaymentState.STATUS_FULL);
		}
		PayChannel payChannel = result.getChannel();
		// For channel types 17, 79, 71, 80 and 65, the channel id and type are remembered in the
		// preferences.
		if (payChannel!=null&&(payChannel.getChannelType().equals(String.valueOf(17)) || payChannel.getChannelType().equals(String.valueOf(79)) || payChannel.getChannelType().equals(String.valueOf(71)) || payChannel.getChannelType().equals(String.valueOf(80)) || payChannel.getChannelType().equals(String.valueOf(65)))) {
			SdkPreferences.getInstance(getApplicationContext()).setChannelId(result.getChannel().getChannelId());
			SdkPreferences.getInstance(getApplicationContext()).setChannelType(result.getChannel().getChannelType());
		}
		// Unlike the other two finish methods, this one does not check shouldSendResult. It always
		// sets the success result and reports status 5 when the server order id is known.
		AnalyticsManager.getInstance().init(getApplicationContext(), false);
		Intent intent = new Intent();
		intent.putExtra("result", result);
		setResult(PrineVia.RESULT_PAY_CODE_SUCCESS, intent);
		if (result!=null&&preOrderData!=null&&!TextUtils.isEmpty(result.getCyOrderId())) {
			OrderSdkStatusRequest orderSdkStatusRequest = new OrderSdkStatusRequest();
			orderSdkStatusRequest.setOrderId(result.getCyOrderId());
			orderSdkStatusRequest.setStatus(5);
			orderSdkStatusRequest.generateSign(preOrderData.getSignKey());
			cancelOrder(orderSdkStatusRequest);
		}else {
			finish();
		}
	}

	/**
     * Are we allowed to send the result on exit of this activity?
     */
    public boolean shouldSendResult() {
        // For example, with the pay action, a pre-order that has the questionnaire enabled and no
        // state loss, this returns false, so the finish methods go through finishPayment first.
        // Any action outside the three payment codes returns true.
        return (actionCode == PrineVia.ACTION_CODE_PAY||actionCode == PrineVia.ACTION_CODE_MOBILE||actionCode == PrineVia.ACTION_CODE_DIRECT_PAY) == false
                || stateLossPending
                || (preOrder!=null&&!preOrder.getData().isQuestionnaireEnabled());
    }

	/**
	 * Holds a PaymentResult or a PaymentErrorCode, set by finishPayment.
	 */
	private Object pendingOutcome;

	/** Sends the outcome that the questionnaire interrupted. */
	public void onQuestionnaireDone() {
		// finishPayment has already set stateLossPending, so the finish call here sends the result
		// and does not loop. A null or any other type does nothing.
		if (pendingOutcome instanceof PaymentResult) {
			finishWithPaymentResult((PaymentResult) pendingOutcome);
		} else if (pendingOutcome instanceof PaymentErrorCode) {
			finishWithError((PaymentErrorCode) pendingOutcome);
		}
	}

	public void showQuestionnaire(String url) {
		// The questionnaire replaces whatever the root container shows. It can only be reached
		// after finishPayment found a non-null preOrder, which createPaymentArgs needs.
		QuestionnaireWebFragment questionnaireWebFragment = new QuestionnaireWebFragment();
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		Bundle webpageArgs = createPaymentArgs(null, null, null, false);
		webpageArgs.putString("url", url);
		questionnaireWebFragment.setArguments(webpageArgs);
		transaction.replace(ResourceUtils.getId(this, "com_prinevia_activity_main_root"), questionnaireWebFragment,
				"Questionnaire");
		// Allowing state loss lets this run from a network callback that arrives after
		// onSaveInstanceState.
		transaction.commitAllowingStateLoss();
	}

	/**
	 * This requires preOrder to be set. The channel stored in the bundle is always the activity's
	 * field; payChannel only supplies the amount when isSpecialChannel is true.
	 */
	public Bundle createPaymentArgs(TraceRequest traceRequest,
			TraceInfo traceInfo, PayChannel payChannel, boolean isSpecialChannel) {
		Bundle webpageArgs = new Bundle();
		webpageArgs.putSerializable("order", order);
		webpageArgs.putSerializable("preorder_data", preOrder.getData());
		webpageArgs.putSerializable("channel", channel);
		Price price = new Price();
		// Currency and country always come from the pre-order's channel container. When
		// isSpecialChannel is true, payChannel must be non-null.
		price.setCurrency(preOrder.getChannelContainer().getCurrency());
		if (isSpecialChannel) {
			price.setAmount(payChannel.getAmount());
		}else {
			price.setAmount(preOrder.getChannelContainer().getAmount());
		}
		price.setCountry(preOrder.getChannelContainer().getCountry());
		webpageArgs.putSerializable("price", price);
		// The trace request and the trace result are added only when given.
		if (traceRequest != null)
			webpageArgs.putSerializable("trace_bean", traceRequest);
		if (traceInfo != null)
			webpageArgs.putSerializable("trace", traceInfo);
		webpageArgs.putInt("action_code", actionCode);
		return webpageArgs;
	}

	public void sendBundleToPayment(Bundle args) {
		// Falls back to the dialog registered under the "payment" tag by showPaymentFragment. That
		// dialog must exist for this call to work.
		if (paymentFragment == null) {
			paymentFragment = (PaymentChannelDialog) getSupportFragmentManager()
					.findFragmentByTag("payment");
		}
		paymentFragment.startPaymentFlow(args);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.v(TAG, "onActivityResult resultCode=" + resultCode);
		switch (requestCode) {
		case PrineVia.REQUEST_PAY_CODE:
			if (resultCode == PrineVia.RESULT_PAY_CODE_ERROR) {
				// data must be non-null here, because the error code is read from its "ec" extra.
				PaymentErrorCode ec = (PaymentErrorCode) data.getSerializableExtra("ec");
				// An unconsumed payment, or any error during direct pay, ends the session. Other
				// errors show a toast and reopen the channel list, except in top-up, where nothing
				// is shown.
				if (ec == PaymentErrorCode.PAYMENT_UNCONSUMED
						|| actionCode == PrineVia.ACTION_CODE_DIRECT_PAY) {
					finishWithError(ec);
				} else {
					if (actionCode!=PrineVia.ACTION_CODE_TOPUP) {
						showErrorAndResume(ec);
					}
				}
			} else if (resultCode == PrineVia.RESULT_PAY_CODE_SUCCESS) {
				PaymentResult result = (PaymentResult) data
						.getSerializableExtra("result");
				// A result still in processing is handled by finishWithPaymentResult. Every other
				// state counts as success.
				if (result.getPaymentState() == PaymentState.STATUS_PROCESSING) {
					finishWithPaymentResult(result);
				} else {
					finishWithSuccess(result);
				}
			}
			break;
		case PrineVia.REQUEST_TOP_UP_CODE:
			if (resultCode == PrineVia.RESULT_PAY_CODE_SUCCESS) {
				PaymentResult paymentResult = (PaymentResult) data
						.getSerializableExtra("result");
				// A top-up only shows a toast for its outcome. The channel list reopens afterwards
				// whatever the result code was.
				if (paymentResult.getPaymentState() == PaymentState.STATUS_PROCESSING) {
					ToastUtils.makeText(
							getApplicationContext(),
							ResourceUtils.getStringId(getApplicationContext(),
									"com_prinevia_paysdk_recharge_processing"),
							Toast.LENGTH_SHORT).show();
				} else {
					ToastUtils.makeText(
							getApplicationContext(),
							ResourceUtils.getStringId(getApplicationContext(),
									"com_prinevia_paysdk_recharge_successful"),
							Toast.LENGTH_SHORT).show();
				}
			}
			resumePaymentFragment();
			break;
		case PrineVia.REQUEST_USER_CENTER_CODE:
			resumePaymentFragment();
			break;
		default:
			// An unknown request code is sent as an error report with the build numbers and a
			// stack trace. The activity stays open.
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("BUILD", PrineVia.BUILD);
				jsonObject.put("BUILD_CODE", PrineVia.BUILD_CODE);
				jsonObject.put("TRACE", Utils.logStack(TAG));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			ErrorReportRequest errorReportRequest = new ErrorReportRequest("CYPAYSDK_ONACTIVITY_RESULT_CASE_ERROR");
			errorReportRequest.setErrorMsg(jsonObject.toString());
			new ErrorLogTask(getApplicationContext()).execute(errorReportRequest);
			break;
		}
	}
    
	public void startChannelPayment(PayChannel channel,
			PayOrderResponse payOrderResponse, boolean isSpecialChannel) {
		// The request is built before the field is updated, but from the channel parameter, so
		// both name the same channel. A combined payment is flagged as 1 and a normal one as 0.
		TraceRequest paymentParams = createPaymentParams(channel,payOrderResponse);
		paymentParams.setIsCombination(isSpecialChannel?1:0);
		this.channel = channel;
		// Pay mode 1 first asks the server for a trace and then routes on its reply. Any other
		// mode opens the web page payment at once with the same parameters.
		if (channel.getPayMode() == 1) {
			submitTrace(paymentParams);
		} else {
				WebPagePaymentUI webpageFragment = new WebPagePaymentUI();
				addFragment(
						webpageFragment,
						"WebPagePayment",
						createPaymentArgs(paymentParams, null, channel, isSpecialChannel));
		}
	}
	
	/**
	 * The fragment is added over whatever the root container holds, with no back stack entry.
	 * Allowing state loss keeps commits from network callbacks from throwing.
	 */
	public void addFragment(Fragment fragment, String tag, Bundle args) {
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		fragment.setArguments(args);
		transaction.add(ResourceUtils.getId(this, "com_prinevia_activity_main_root"), fragment);
		transaction.commitAllowingStateLoss();
	}
	
	@SuppressLint("NewApi")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key goes to the first fragment in the manager's list that implements
		// BackKeyHandler. It is consumed in every case, so it never closes the activity by itself.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			List<Fragment> fragments = getSupportFragmentManager()
					.getFragments();
			for (Fragment f : fragments) {
				if (f != null && f instanceof BackKeyHandler) {
					Log.v("devlog",
							"KEYCODE_BACK:" + f.getClass().getName());
					((BackKeyHandler) f).onBackPressed();
					return true;
				}
			}
			return true;
		default:
			return super.onKeyDown(keyCode, event);
		}
	}

	public void resumePaymentFragment() {
		// A dialog that exists but is hidden is shown again with "first_show" set to false in its
		// existing arguments. A visible dialog is left alone.
		if (paymentFragment!=null&&!paymentFragment.isVisible()) {
			paymentFragment.getArguments().putBoolean("first_show", false);
			paymentFragment.show(getSupportFragmentManager(),
					"payment");// 重新显示支付方式选择页
		}
		// With no dialog at all, a new one is built from the current order and pre-order.
		if (paymentFragment==null) {
			Bundle paymentArgs = new Bundle();
			paymentArgs.putBoolean("first_show", false);
			paymentArgs.putInt("action_code", actionCode);
			paymentArgs.putSerializable("order", order);
			paymentArgs.putSerializable("preorder", preOrder);
			showPaymentFragment(paymentArgs);
		}
	}
	
	public void showFirstPayment() {
		Bundle paymentArgs = new Bundle();
		paymentArgs.putInt("action_code", actionCode);
		paymentArgs.putSerializable("order", order);
		paymentArgs.putSerializable("preorder", preOrder);
		// "first_show" is true only on this path. Both resume paths set it to false.
		paymentArgs.putBoolean("first_show", true);
		showPaymentFragment(paymentArgs);
	}

	public void showPaymentFragment(Bundle paymentArgs) {
		// A new dialog replaces the field each time. An earlier instance is not dismissed here.
		paymentFragment = new PaymentChannelDialog();
		paymentFragment.setArguments(paymentArgs);
		paymentFragment.show(getSupportFragmentManager(),
				"payment");
	}
	
	public void showErrorAndResume(PaymentErrorCode errorCode) {
		// The offer wall code reopens the list without the error toast.
		if (errorCode!=PaymentErrorCode.OFFER_WALL_PAYMENT) {
			ToastUtils.makeText(this,
					ResourceUtils.getStringId(this, "com_mobogenie_paysdk_pay_error"), Toast.LENGTH_SHORT)
			.show();
		}
		resumePaymentFragment();
	}

	public void dismissPaymentFragment() {
		if (paymentFragment != null && paymentFragment.isVisible()) {
			paymentFragment.dismiss();
		}
	}
	
	/**
	 * True between onPause and onResume. onPaymentError uses it to end the session instead of
	 * reopening the channel list while the screen is in the background.
	 */
	private boolean paused = false;
	@Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		paused = false;
		// Returning from the system settings lands here. If the network is back and the
		// no-connection dialog is still attached, it is dismissed and the pre-order is retried.
		// Otherwise the dialog stays.
		if (DeviceInfo.isNetworkAvailable(getApplicationContext())) {
			DialogFragment noConnectionDialog = (DialogFragment) getSupportFragmentManager()
					.findFragmentByTag("CheckConnection");
			if (noConnectionDialog != null) {
				noConnectionDialog.dismiss();
				placePreOrder();
			}
		}
	}
	
	/**
	 * Shown when the wallet balance covers the required amount. It cannot be cancelled, so the
	 * user must press a button: OK pays with the wallet and cancel opens the channel list. Its
	 * host must be PrineViaMainActivity.
	 */
	public static class MakeSureWalletDialog extends DialogFragment {

		PayOrderData orderData;
		public MakeSureWalletDialog() {
			setCancelable(false);
		}
		
		/**
		 * The amount is followed by a space and the localized unit text.
		 */
		private String formatAmount(int amount) {
			return amount +" "+ getString(ResourceUtils.getStringId(getActivity(), "com_prinevia_paysdk_genies"));
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			orderData = (PayOrderData) getArguments().getSerializable(
					"order");
			final Dialog dialog = new Dialog(getActivity(),
					ResourceUtils.getStyleId(getActivity(),
							"com_mobogenie_paysdk_dialog_payment_channels"));

			dialog.setContentView(ResourceUtils.getLayoutId(getActivity(),
					"com_prinevia_paysdk_makesure_dialog"));
			TextView title = (TextView) dialog.findViewById(ResourceUtils.getId(
					getActivity(), "com_prinevia_paysdk_text"));
			LinearLayout linear = (LinearLayout) dialog.findViewById(ResourceUtils.getId(
					getActivity(), "cents_linear"));
			TextView allCents = (TextView) dialog.findViewById(ResourceUtils.getId(
					getActivity(), "current_all_cents"));
			TextView requireCents = (TextView) dialog.findViewById(ResourceUtils.getId(
					getActivity(), "require_cents"));
			// Both amounts are cast to int before display, so 99.7 is shown as 99.
			requireCents.setText(formatAmount((int)orderData.getRequiredAmount()));
			allCents.setText(formatAmount((int)orderData.getBalance()));
			linear.setVisibility(View.VISIBLE);
			title.setText(ResourceUtils.getStringId(getActivity(),
					"com_prinevia_paysdk_balace_sufficient"));

			final Button ok = (Button) dialog.findViewById(ResourceUtils.getId(
					getActivity(), "com_mobogenie_mimo_btn_ok"));
			final Button cancel = (Button) dialog.findViewById(ResourceUtils.getId(
					getActivity(), "com_mobogenie_mimo_btn_cancel"));
			dialog.show();
			ok.setOnClickListener(new Button.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					((PrineViaMainActivity) getActivity()).payWithWallet();
				}
			});
			cancel.setOnClickListener(new Button.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					((PrineViaMainActivity) getActivity()).showFirstPayment();
				}
			});

			return dialog;
		}
	}
	
	/**
	 * Cannot be cancelled. OK opens the system settings and leaves the dialog open, so onResume
	 * can retry. Cancel ends the session with CONNECTION_ERROR.
	 */
	public static class NoConnectionDialog extends DialogFragment {
		public NoConnectionDialog() {
			setCancelable(false);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final Dialog dialog = new Dialog(getActivity(),
					ResourceUtils.getStyleId(getActivity(),
							"com_mobogenie_paysdk_dialog_payment_channels"));
			dialog.setCancelable(false);
			dialog.setContentView(ResourceUtils.getLayoutId(getActivity(),
					"com_prinevia_paysdk_makesure_dialog"));
			TextView title = (TextView) dialog.findViewById(ResourceUtils.getId(
					getActivity(), "com_prinevia_paysdk_text"));
			title.setText(ResourceUtils.getStringId(getActivity(),
					"com_mobogenie_paysdk_no_connection"));
			final Button ok = (Button) dialog.findViewById(ResourceUtils.getId(
					getActivity(), "com_mobogenie_mimo_btn_ok"));
			ok.setText(ResourceUtils.getStringId(getActivity(),
					"com_prinevia_paysdk_settings"));
			
			final Button cancel = (Button) dialog.findViewById(ResourceUtils.getId(
					getActivity(), "com_mobogenie_mimo_btn_cancel"));
			cancel.setText(ResourceUtils.getStringId(getActivity(),
					"com_prinevia_input_btn_cancel"));

			ok.setOnClickListener(new Button.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						Intent intent = new Intent(
								android.provider.Settings.ACTION_SETTINGS);
						getActivity().startActivity(intent);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				}
			});
			cancel.setOnClickListener(new Button.OnClickListener() {

				@Override
				public void onClick(View v) {
					dialog.dismiss();
					((PrineViaMainActivity) getActivity())
							.finishWithError(PaymentErrorCode.CONNECTION_ERROR);
				}
			});
			return dialog;
		}
	}
	
	/**
	 * 将SDK异常的日记信息存入LogCollector
	 */
	private void reportPreOrderException() {
		// All pre-order log entries use type 101. This one adds the order text.
		LogEntry logEntry = new LogEntry(101);
		logEntry.addParam(LogParam.ExceptionMsg,"onPostRun preOrder exception!"+order.toString());
        LogCollector.getInstance().addEntry(logEntry);
	}
	
	/**
	 * 将SDK预下单成功的日记信息存入LogCollector
	 */
	private void reportPreOrderSuccess(PayOrderResponse preOrder) {
		LogEntry entry = new LogEntry(101);
        // The country and the server order id are stored on the shared collector, and then an
        // entry with no parameters is added.
        LogCollector.getInstance().countryCode = order.getCountry();
        LogCollector.getInstance().cyOrderId = preOrder.getData().getCyOrderId();
        LogCollector.getInstance().addEntry(entry);
	}
	
	/**
	 * 将SDK预下单失败的日记信息存入LogCollector
	 */
	private void reportPreOrderFailure() {
		LogEntry logEntry = new LogEntry(101);
		// With a network, the order text is logged; without one, only the error code.
		if (DeviceInfo.isNetworkAvailable(getApplicationContext())) {
        	logEntry.addParam(LogParam.ExceptionMsg,"preOrder exception!"+order.toString());
        }else {
        	logEntry.addParam(LogParam.IERR,ErrorInfo.PREPLACEORDERTASK_FAILED);
        }
		LogCollector.getInstance().addEntry(logEntry);
	}
	
	/**
	 * Uses the channel's amount, id and parameter, with country, currency and server order id
	 * taken from the pre-order. Precondition: order is set.
	 */
	public TraceRequest createPaymentParams(PayChannel channel ,PayOrderResponse preOrder) {
		TraceRequest paymentParams = new TraceRequest();
		paymentParams.setReceivableAmount(channel.getAmount());
		paymentParams.setChannelId(channel.getChannelId());
		paymentParams.setCountryCode(preOrder.getChannelContainer().getCountry());
		paymentParams.setCurrency(preOrder.getChannelContainer().getCurrency());
		paymentParams.setCyOrderId(preOrder.getData().getCyOrderId());
		paymentParams.setAppId(Utils.getAppId(getApplicationContext()));
		paymentParams.setChannelUseType(channel.getChannelParam());
		
		// The user id stored in the preferences is preferred. The one in the pre-order data is
		// used only when the stored value is empty.
		String simpleUserId = SdkPreferences.getInstance(getApplicationContext()).getUserId();
		if (TextUtils.isEmpty(simpleUserId)) {
			paymentParams.setCyUserId(preOrder.getData().getUserId());
		}else {
			paymentParams.setCyUserId(simpleUserId);
		}
		
		paymentParams.setProductName(order.getProductName());
		// The signature is computed last with the app secret, so any field set after this call is
		// not covered by it.
		paymentParams.setSign(paymentParams.computeSign(order.getAppSecret()));
		return paymentParams;
	}
	
	public void finishPayment(final Object outcome) {
		// Setting the flag first makes shouldSendResult true, so the finish calls made later send
		// the result and do not come back here.
		stateLossPending = true;
		// Kept for onQuestionnaireDone, which sends it once the questionnaire is closed.
		pendingOutcome = outcome;
		// With no pre-order there is nothing to query, so the outcome is sent at once. An outcome
		// of any other type does nothing.
		if (preOrder == null) {
			if (outcome instanceof PaymentResult) {
				finishWithPaymentResult((PaymentResult) outcome);
			} else if (outcome instanceof PaymentErrorCode) {
				finishWithError((PaymentErrorCode) outcome);
			}
			return;
		}
		// submit query task
		PaymentQueryRequest paymentQueryRequest = new PaymentQueryRequest();
		// Same user id choice as in createPaymentParams: stored preference first, pre-order data
		// second.
		String simpleUserId = SdkPreferences.getInstance(getApplicationContext()).getUserId();
		if (TextUtils.isEmpty(simpleUserId)) {
			paymentQueryRequest.setUserId(preOrderData.getUserId());
		}else {
			paymentQueryRequest.setUserId(simpleUserId);
		}
		paymentQueryRequest.setCyOrderId(preOrder.getData().getCyOrderId());
		PaymentQueryTask queryTask = new PaymentQueryTask(getApplicationContext()) {
			@Override
			protected void onStart() {
				super.onStart();
				showLoading();
			}

			@Override
			protected void onSuccess(PaymentQueryResult s) {
				super.onSuccess(s);
				hideLoading();
				dismissPaymentFragment();
				// A questionnaire replaces the screen and the result is sent when it closes. On a
				// network error below it is skipped and the outcome is reported directly.
				if (s!=null&&s.hasQuestionnaire()) {
					showQuestionnaire(s.getQuestionnaireUrl());
				} else if (outcome instanceof PaymentResult) {
					finishWithPaymentResult((PaymentResult) outcome);
				} else if (outcome instanceof PaymentErrorCode) {
					finishWithError((PaymentErrorCode) outcome);
				}
			}

			@Override
			protected void onError(NetworkException e) {
				super.onError(e);
				hideLoading();
				dismissPaymentFragment();
				if (outcome instanceof PaymentResult) {
					finishWithPaymentResult((PaymentResult) outcome);
				} else if (outcome instanceof PaymentErrorCode) {
					finishWithError((PaymentErrorCode) outcome);
				}
			}
		};
		queryTask.execute(paymentQueryRequest);
	}
	
	/**
	 * The loading text comes from the current channel. Precondition: the channel field is set,
	 * which startChannelPayment does before calling this.
	 */
	public void submitTrace(TraceRequest traceRequest) {
		TraceTask task = new TraceTask(this) {
			@Override
            protected void onStart() {
                showLoadingWithMessage(PrineViaMainActivity.this.channel.getLoadingMessage());
            }

            @Override
            protected void onSuccess(TraceInfo result) {
                hideLoading();
				// A channel type that is not a number stays at Integer.MIN_VALUE. That value is
				// logged as a parse error and treated as a failed trace.
				int channel = Integer.MIN_VALUE;
				try {
					channel = Integer.parseInt(PrineViaMainActivity.this.channel.getChannelType());
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				logTraceResult(result, channel);
				if (channel==Integer.MIN_VALUE||!result.isSuccess()) {
					// On failure, the server's message is shown only when it is not empty.
					if (!TextUtils.isEmpty(result.getMessage())) {
						ToastUtils.makeText(context, result.getMessage(), Toast.LENGTH_SHORT).show();
					}
					finishWithError(PaymentErrorCode.PAYMENT_FAILED);
				}else {
	                switch (channel) {
	                case -1:
	                	// The wallet needs reply code 0 as well as success. Its arguments are
	                	// built as a normal channel, with no channel amount.
	                	if (result.getCode() == 0) {
	                		WalletPaymentFragment walletPaymentFragment = new WalletPaymentFragment();
	                		addFragment(
									walletPaymentFragment,
									"WalletPayment",
									createPaymentArgs(request, result, null, false));
	                	} else {
	                		finishWithError(PaymentErrorCode.PAYMENT_FAILED);
	                	}
	                	break;
	                case 10:
	                case 12:
	                case 13:
	                case 15:
	                case 23:
	                case 40:
					case 41:
					case 42:
					case 43:
					case 46:
					case 90:
					case 91:
	                	// For these types the trace arguments are handed to the open channel list
	                	// dialog, which continues the payment itself.
	                	sendBundleToPayment(createPaymentArgs(request, result, PrineViaMainActivity.this.channel, request.getIsCombination()==1));
	                	break;
	                case 17:
	                	// Types 17, 66 and 65 without a payment form open separate activities.
	                	// Their results come back through onActivityResult with REQUEST_PAY_CODE.
	                	startFortumoActivity(createPaymentArgs(request, result, PrineViaMainActivity.this.channel, request.getIsCombination()==1));
	                	break;
	                case 65:
	                	Bundle args = createPaymentArgs(request, result, PrineViaMainActivity.this.channel, request.getIsCombination()==1);
	                	// An empty payment form means the separate credit card activity. Otherwise
	                	// the card fragment is added to this activity.
	                	if (TextUtils.isEmpty(PrineViaMainActivity.this.channel.getPaymentForm())) {
							startCreditCardActivity(args);
						}else {
							CardPaymentFragment cardPaymentFragment = new CardPaymentFragment();
							addFragment(
									cardPaymentFragment,
									"CreditCardPayment",
									args);
						}
	                	break;
	                case 66:
						startEasy2PayActivity(createPaymentArgs(request, result, PrineViaMainActivity.this.channel, request.getIsCombination()==1));
						break;
					case 71:
						// Types 71, 79 and 80 each open their own dialog fragment, given the trace
						// result.
						showBluePayPayment(result);
						break;
	                case 79:
						showFortumoPayment(result);
						break;
	                case 80:
	                	showMoPayPayment(result);
	                	break;
                    // Any other type only hides the loading dialog, so the screen shown before
                    // stays in place.
                    default: 	
                    	break;
	                }
				}
            }

            @Override
            protected void onError(NetworkException e) {
            	// A network failure logs the request and ends the session as a failed payment.
            	hideLoading();
            	logTraceFailure(request);
            	finishWithError(PaymentErrorCode.PAYMENT_FAILED);
            }
        };
        task.execute(traceRequest);
	}

	private void showFortumoPayment(TraceInfo result) {
		// The dialog receives the pre-order, the action code, the current channel, the order and
		// the trace reply. If it cannot be shown because the state was saved, it is treated as a
		// cancel, as in startPayment.
		Bundle arguments = new Bundle();
		arguments.putSerializable("preorder", preOrder);
		arguments.putInt("action_code", actionCode);
		arguments.putSerializable("channel", channel);
		arguments.putSerializable("order", order);
		arguments.putSerializable("trace", result);
		try {
			PaymentDialogFragment paymentDialogFragment = new PaymentDialogFragment();
			paymentDialogFragment.setArguments(arguments);
			paymentDialogFragment.show(getSupportFragmentManager(), "fortumoAPI");
		} catch (IllegalStateException e) {
			stateLossPending = true;
			finishWithError(PaymentErrorCode.USER_CANCELED);
		}
	}
	
	private void showMoPayPayment(TraceInfo result) {
		// Same arguments and the same state-loss handling as the other two channel dialogs, shown
		// under a different tag.
		Bundle arguments = new Bundle();
		arguments.putSerializable("preorder", preOrder);
		arguments.putInt("action_code", actionCode);
		arguments.putSerializable("channel", channel);
		arguments.putSerializable("order", order);
		arguments.putSerializable("trace", result);
		try {
			SmsConfirmDialog smsConfirmDialog = new SmsConfirmDialog();
			smsConfirmDialog.setArguments(arguments);
			smsConfirmDialog.show(getSupportFragmentManager(), "mopayAPI");
		} catch (IllegalStateException e) {
			stateLossPending = true;
			finishWithError(PaymentErrorCode.USER_CANCELED);
		}
	}
	
	private void showBluePayPayment(TraceInfo result) {
		// Same arguments and the same state-loss handling as the other two channel dialogs, shown
		// under a different tag.
		Bundle arguments = new Bundle();
		arguments.putSerializable("preorder", preOrder);
		arguments.putInt("action_code", actionCode);
		arguments.putSerializable("channel", channel);
		arguments.putSerializable("order", order);
		arguments.putSerializable("trace", result);
		try {
			PaymentWaitDialog paymentWaitDialog = new PaymentWaitDialog();
			paymentWaitDialog.setArguments(arguments);
			paymentWaitDialog.show(getSupportFragmentManager(), "bluePayAPI");
		} catch (IllegalStateException e) {
			stateLossPending = true;
			finishWithError(PaymentErrorCode.USER_CANCELED);
		}
	}
	
	private void logTraceFailure(TraceRequest request) {
		// Trace entries use type 103. With a network the request URL is logged, without one only
		// the error code.
		LogEntry entry = new LogEntry(103);
		if (DeviceInfo.isNetworkAvailable(getApplicationContext())) {
			entry.addParam(LogParam.ExceptionMsg,request.toUrl());
        }else {
        	entry.addParam(LogParam.IERR, ErrorInfo.START_MAKE_TRACE_TASK_FAILED);
        }
        LogCollector.getInstance().addEntry(entry);
	}
	
	public void startFortumoActivity(Bundle webpageArgs) {
		Intent intent = new Intent();
		intent.setClass(this, FortumoActivity.class);
		intent.putExtras(webpageArgs);
		// The current orientation is passed on, so the child activity can lock the screen the same
		// way onCreate does here.
		intent.putExtra("orientation", getResources().getConfiguration().orientation);
		startActivityForResult(intent, PrineVia.REQUEST_PAY_CODE);
	}
	
	public void startCreditCardActivity(Bundle webpageArgs) {
		Intent intent = new Intent();
		intent.setClass(this, CreditCardFragmentActivity.class);
		// Same as the Fortumo start, but the orientation is added before the payment arguments.
		intent.putExtra("orientation", getResources().getConfiguration().orientation);
		intent.putExtras(webpageArgs);
		startActivityForResult(intent, PrineVia.REQUEST_PAY_CODE);
	}
	
	public void startEasy2PayActivity(Bundle webpageArgs) {
		Intent intent = new Intent();
		intent.setClass(this, Easy2PayActivity.class);
		intent.putExtras(webpageArgs);
		// Same launch pattern as the Fortumo activity, with a different target class.
		intent.putExtra("orientation", getResources().getConfiguration().orientation);
		startActivityForResult(intent, PrineVia.REQUEST_PAY_CODE);
	}

	private void logTraceResult(TraceInfo result, int channel) {
		// 将SDK生成订单号的日记信息存入LogCollector
        LogEntry entry = new LogEntry(103);
        if (channel == Integer.MIN_VALUE) {
			entry.addParam(LogParam.ExceptionMsg,"startMakeTraceTask NumberFormatException");
		}
        entry.addParam(LogParam.SerialNumber,result.getSerialNumber());
        // Reads the type from the channel field, not from the int parameter of the same name.
        entry.addParam(LogParam.ChannelType,this.channel.getChannelType());
        LogCollector.getInstance().addEntry(entry);
	}

	@Override
	public void onPaymentError(Fragment fragment, PaymentErrorCode ec) {
		// Direct pay, an unconsumed payment or a screen in the background ends the session.
		// Otherwise a toast is shown and the channel list reopens. In top-up nothing is shown, and
		// only the fragment is removed.
		if (actionCode==PrineVia.ACTION_CODE_DIRECT_PAY||ec == PaymentErrorCode.PAYMENT_UNCONSUMED || paused) {
			finishWithError(ec);
		}else {
			if (actionCode!=PrineVia.ACTION_CODE_TOPUP) {
				showErrorAndResume(ec);
			}
		}
		// The fragment that reported the error is removed, allowing state loss because this can
		// run after onSaveInstanceState.
		if (fragment != null) {
			FragmentTransaction transaction = getSupportFragmentManager()
					.beginTransaction();
			transaction.remove(fragment);
			transaction.commitAllowingStateLoss();
		}
	}
}
