/*
 * init logs build info, starts analytics, stores the environment on the singleton, switches
 * ApiRequest to sandbox URLs and then checks for ads. The ad check keeps per-ad show counts in
 * SdkPreferences, keyed by serial id, and opens AdvertisementActivity with the ads still under the
 * limit. pay, payWithMobile and verifyOrder each pack an action code, the caller's orientation and
 * either an Order or a PaymentResult into the Intent.
 */
package com.prinevia.paysdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.Log;

import com.prinevia.advertisement.AdvertisementActivity;
import com.prinevia.paysdk.utils.Utils;
import com.prinevia.sdk.AdResponse;
import com.prinevia.sdk.AnalyticsManager;
import com.prinevia.sdk.ApiRequest;
import com.prinevia.sdk.CheckAdvertiseTask;
import com.prinevia.sdk.MessageRequest;
import com.prinevia.sdk.NetworkException;
import com.prinevia.sdk.PaymentOrder;
import com.prinevia.sdk.SdkPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Static entry points that launch PrineViaMainActivity for a result, plus the SDK-wide singleton
 * state.
 */
public class PrineVia {
	public static final String BUILD = "PRO-2.2.6.2951"; 
	public static final String BUILD_CODE = "8";
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss", Locale.US);

	private static final String TAG = PrineVia.class.getName();

	public static final String EXTRA_ACTION_CODE = "action_code";
	public static final String EXTRA_ORDER = "order";
	public static final String EXTRA_PRE_ORDER = "preorder";
	public static final String EXTRA_PRE_ORDER_DATA = "preorder_data";
	public static final String EXTRA_PAYMENT_RESULT = "result";
	/**
	 * Carries a Configuration orientation value, which AdvertisementActivity reads; the pay and
	 * verify launchers send the caller's current one.
	 */
	public static final String EXTRA_APP_ORIENTATION = "orientation";
	public static final String EXTRA_CHANNEL = "channel";
	public static final String EXTRA_TRACE = "trace";
	public static final String EXTRA_TRACE_BEAN = "trace_bean";
	public static final String EXTRA_ERROR_CODE = "ec";
	public static final String EXTRA_TARGET_PRICE = "price";
	public static final String EXTRA_FIRST_SHOW = "first_show";

	/**
	 * Request codes for startActivityForResult: pay and payWithMobile both use REQUEST_PAY_CODE,
	 * and verifyOrder uses REQUEST_VERIFY_ORDER.
	 */
	public static final int REQUEST_PAY_CODE = 1000;
	public static final int REQUEST_TOP_UP_CODE = 2000;
	public static final int REQUEST_USER_CENTER_CODE = 3000;
	public static final int REQUEST_USER_CENTER_CODE_LOGIN = 4000;
	public static final int REQUEST_VERIFY_ORDER = 5000;

	public static final int RESULT_PAY_CODE_SUCCESS = 200;
	public static final int RESULT_PAY_CODE_ERROR = 201;

	public static final String IMAGE_CACHE_DIR = "thumbs";

	/**
	 * Sent under EXTRA_ACTION_CODE: pay sends 0, verifyOrder 1 and payWithMobile 2.
	 */
	public static final int ACTION_CODE_PAY = 0;
	public static final int ACTION_CODE_VERIFY_ORDER = 1;
	public static final int ACTION_CODE_MOBILE = 2;
	public static final int ACTION_CODE_TOPUP = 3;
	public static final int ACTION_CODE_DIRECT_PAY = 4;

	// this is a singleton
	private static PrineVia instance;

	private Environment environment = Environment.LIVE;

	/**
	 * Each call runs a fresh ad check, so repeated calls can show ads again and raise their show
	 * counts.
	 */
	public static void init(Context context) {
		Environment env = Environment.LIVE;
		Log.v(TAG, "BUILD:" + BUILD);
		Log.v(TAG, "BUILD_CODE:" + BUILD_CODE);
		Log.v(TAG, "Environment:" + env.toString());
		AnalyticsManager.getInstance().init(context, true);
		PrineVia.getInstance().setEnvironment(env);
		ApiRequest.useSandboxUrls();
		//show advertisements
		showAdvertisements(context);
	}

	/**
	 * Builds the ad request from the app id and the country code of the device locale.
	 */
	private static void showAdvertisements(final Context context) {
		MessageRequest request = new MessageRequest();
		request.setAppId(Utils.getAppId(context));
		Configuration config = context.getResources().getConfiguration();
		String countryCode = config.locale.getCountry();
		request.setCountryCode(countryCode);
		CheckAdvertiseTask task = new CheckAdvertiseTask(context) {

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
			}

			@Override
			protected void onSuccess(AdResponse response) {
				super.onSuccess(response);
				// maxShowCount arrives as a string, and a non-numeric value makes parseInt throw
				// here.
				int maxShowCount = Integer.parseInt(response.getMaxShowCount());
				ArrayList<PaymentOrder> showList = new ArrayList<PaymentOrder>();
				for (int i = 0; i < response.getAds().size(); i++) {
					PaymentOrder order = response.getAds().get(i);
					int count = SdkPreferences.getInstance(getContext())
							.getIntPreference(order.getSerialId());
					// With a limit of 3, an ad whose stored count is 2 is shown and saved as 3,
					// then skipped on later checks. The count is saved before the screen opens, so
					// it rises even if the ad is closed at once.
					if (count >= maxShowCount) {
						continue;
					} else {
						count++;
						SdkPreferences.getInstance(getContext())
								.setIntPreference(order.getSerialId(), count);
						showList.add(order);
					}
				}
				// The screen opens only when at least one ad is under its limit.
				if (showList.size() > 0) {
					Intent intent = new Intent(getContext(),
							AdvertisementActivity.class);
					intent.putExtra("ads", showList);
					intent.putExtra("showtime", response.getShowTime());
					// Android requires FLAG_ACTIVITY_NEW_TASK to start an activity from a
					// non-Activity context.
					if (!(getContext() instanceof Activity)) {
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					}
					getContext().startActivity(intent);
				}
			}

			@Override
			protected void onError(NetworkException exception) {
				super.onError(exception);
			}
		};
		task.execute(request);
	}

	protected void setEnvironment(Environment environment) {
		this.environment = environment;
	}

	public Environment getEnvironment() {
		return environment;
	}

	/**
	 * synchronized ensures that concurrent first calls create just one instance.
	 */
	public synchronized static PrineVia getInstance() {
		if (null == instance) {
			instance = new PrineVia();
		}
		return instance;
	}

	public static void verifyOrder(final Activity activity,
			PaymentResult preResult) {
		Intent intent = new Intent();
		intent.setClass(activity, PrineViaMainActivity.class);
		intent.putExtra(PrineVia.EXTRA_ACTION_CODE, ACTION_CODE_VERIFY_ORDER);
		intent.putExtra(PrineVia.EXTRA_APP_ORIENTATION,
				activity.getResources().getConfiguration().orientation);
		intent.putExtra(PrineVia.EXTRA_PAYMENT_RESULT, preResult);
		// If PrineViaMainActivity is already in the task, the activities above it are finished.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivityForResult(intent, REQUEST_VERIFY_ORDER);
	}

	public static void pay(Activity activity, Order order) {
		startPayActivity(activity, order, ACTION_CODE_PAY);
	}

	public static void payWithMobile(Activity activity, Order order) {
		startPayActivity(activity, order, ACTION_CODE_MOBILE);
	}

	/**
	 * Shared by pay and payWithMobile, which differ only in the action code.
	 */
	private static void startPayActivity(Activity activity, Order order,
			int actionCode) {
		Intent intent = new Intent();
		intent.setClass(activity, PrineViaMainActivity.class);
		intent.putExtra(PrineVia.EXTRA_ACTION_CODE, actionCode);
		intent.putExtra(PrineVia.EXTRA_APP_ORIENTATION,
				activity.getResources().getConfiguration().orientation);
		intent.putExtra(PrineVia.EXTRA_ORDER, order);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivityForResult(intent, REQUEST_PAY_CODE);
	}

}
