package com.prinevia.paysdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.prinevia.backend.BackendStandIn;
import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.utils.Utils;
import com.prinevia.sdk.ApiRequest;
import com.prinevia.sdk.SdkPreferences;

import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The merchant side of the tests: the backend stand-in, the app id and a host activity. */
abstract class SdkTestSupport {

	static final String APP_ID = "app-1";
	static final String APP_SECRET = "secret-1";

	protected BackendStandIn backend;
	protected Activity host;

	@Before
	public void startMerchantApp() throws Exception {
		backend = startBackend();
		host = host();
	}

	@After
	public void stopBackend() {
		backend.stop();
	}

	/** Starts the stand-in, points the SDK at it and runs the SDK's requests at once. */
	static BackendStandIn startBackend() throws Exception {
		BackendStandIn backend = new BackendStandIn();
		backend.registerApp(APP_ID, APP_SECRET);
		ApiRequest.apiBaseUrl = backend.getBaseUrl();
		ApiRequest.coreBaseUrl = backend.getBaseUrl();
		ApiRequest.monitorUrl = backend.getBaseUrl() + "/monitor/error";
		// Background tasks run inline on the calling thread; their results still need the main
		// looper drained.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// the SDK keeps its preferences in a singleton: a test starts with this application's
		Field preferences = SdkPreferences.class.getDeclaredField("instance");
		preferences.setAccessible(true);
		preferences.set(null, null);
		// The app id is written into the application's manifest metadata under Utils.META_APP_ID.
		PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
		info.applicationInfo.metaData = new Bundle();
		info.applicationInfo.metaData.putString(Utils.META_APP_ID, APP_ID);
		return backend;
	}

	/**
	 * A fixed order: 1.99 USD for country TH, flagged as the merchant's deal and carrying
	 * APP_SECRET; tests change single fields of it.
	 */
	static Order order() {
		Order order = new Order();
		order.setOrderID("cp-1");
		order.setProductName("100 Gems");
		order.setAmount(1.99);
		order.setCurrency("USD");
		order.setCountry("TH");
		order.setCpUserId("u1");
		order.setCpOrderTime("2026-12-15 10:00:00");
		order.setAppSecret(APP_SECRET);
		order.setIsCpDeal(true);
		return order;
	}

	static Activity host() {
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Starts the SDK activity that the host started last, as the system would. */
	static <T extends Activity> T launch(Activity host, Class<T> type) {
		return start(host, type).get();
	}

	/** As launch, keeping the activity's controller: a test recreates it as a rotation does. */
	static <T extends Activity> ActivityController<T> start(Activity host, Class<T> type) {
		// Takes the next intent off the host's queue; each call consumes one.
		Intent intent = shadowOf(host).getNextStartedActivity();
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		// Drains the looper after setup so requests started while the activity is created have
		// delivered their results before the test looks at the screen.
		idle();
		return controller;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	static View view(View root, String id) {
		// Ids are resolved by name in the package of the view's own context.
		return root.findViewById(root.getResources().getIdentifier(id, "id", root.getContext().getPackageName()));
	}

	static String text(View root, String id) {
		return ((TextView) view(root, id)).getText().toString();
	}

	/** The activity ended with 201: the error code it gave. */
	static PaymentErrorCode errorOf(Activity activity) {
		// Checks that the activity is finishing with code 201 and returns the PaymentErrorCode
		// under "ec".
		assertTrue(activity.isFinishing());
		assertEquals(PrineVia.RESULT_PAY_CODE_ERROR, shadowOf(activity).getResultCode());
		return (PaymentErrorCode) shadowOf(activity).getResultIntent().getSerializableExtra("ec");
	}

	/** The activity ended with 200: the payment result it gave. */
	static PaymentResult paidResult(Activity activity) {
		// Checks only code 200, not finishing, and returns the PaymentResult under "result".
		assertEquals(PrineVia.RESULT_PAY_CODE_SUCCESS, shadowOf(activity).getResultCode());
		return (PaymentResult) shadowOf(activity).getResultIntent().getSerializableExtra("result");
	}

	/** The text of the SDK's latest toast. */
	static String toastText() {
		// Reads the text view inside the latest toast's custom view.
		return text(ShadowToast.getLatestToast().getView(), "com_prinevia_paysdk_toast_content");
	}

	/** Hands a finished child activity's result to its caller, as the system would. */
	static void handBack(Activity child, Activity caller) {
		assertTrue(child.isFinishing());
		// Delivers the child's result code and data to the caller under an intent naming the
		// child's class, then drains the looper so the caller can react.
		shadowOf(caller).receiveResult(new Intent(caller, child.getClass()), shadowOf(child).getResultCode(),
				shadowOf(child).getResultIntent());
		idle();
	}
}
