/*
 * Checks the channels whose payment runs in a separate activity or external library (Fortumo,
 * Easy2Pay and Mimopay) from the channel click to the result. Every test starts with a ready SIM
 * in "th" and an empty channel list, then payWith adds one channel and clicks it. runChild builds
 * whatever activity the SDK started from the recorded intent. The library classes are primed with
 * their next outcome before the child runs, and the backend order is marked paid when a success is
 * expected.
 */
package com.prinevia.paysdk;

import static com.prinevia.paysdk.SdkTestSupport.idle;
import static com.prinevia.paysdk.SdkTestSupport.idleFor;
import static com.prinevia.paysdk.SdkTestSupport.launch;
import static com.prinevia.paysdk.SdkTestSupport.text;
import static com.prinevia.paysdk.SdkTestSupport.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.android.easy2pay.Easy2Pay;
import com.mimopay.Mimopay;
import com.prinevia.backend.BackendStandIn;
import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.paysdk.channel.easy2pay.Easy2PayActivity;
import com.prinevia.paysdk.channel.fortumo.FortumoActivity;

import mp.PaymentActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OutsideSdkPaymentTest extends SdkTestSupport {

	private PrineViaMainActivity main;

	@Before
	public void setUp() throws Exception {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(tm).setSimCountryIso("th");
		backend.getChannels().clear();
	}

	/** Pays with the only channel listed and returns the SDK screen's dialog view. */
	private View payWith(JSONObject channel, Order order) {
		backend.addChannel(channel);
		PrineVia.pay(host, order);
		main = launch(host, PrineViaMainActivity.class);
		View dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("payment")).getDialog()
				.getWindow().getDecorView();
		((LinearLayout) view(dialog, "com_prinevia_paysdk_channels_1")).getChildAt(0).performClick();
		idle();
		return dialog;
	}

	/** Runs the payment activity that the SDK started and hands its result back. */
	private <T extends Activity> T runChild(Class<T> type) {
		// Builds the activity that main started for result, then idles so it finishes its flow
		// before the caller checks it.
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		T child = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		return child;
	}

	private JSONObject fortumo() throws Exception {
		return BackendStandIn.channel("17", "fortumo", "Fortumo", 1).put("pricePointId", "svc1|x|secret1")
				.put("other", "{\"S\":2,\"P\":2,\"D\":1000}");
	}

	@Test
	public void fortumoPaysAndItsStatusBroadcastArrivesAndTheNextPaymentUsesItAtOnce() throws Exception {
		payWith(fortumo(), SdkTestSupport.order());
		backend.markPaid(backend.lastOrder().orderId, BackendStandIn.FULL);
		// Primes the mp library's next billing status before the Fortumo activity runs.
		PaymentActivity.setNextBillingStatus(PaymentActivity.BILLING_BILLED);
		FortumoActivity fortumo = runChild(FortumoActivity.class);

		// The billing status must also reach the PaymentStatusReceiver, which logs
		// MESSAGE_STATUS_BILLED.
		assertTrue(ShadowLog.getLogsForTag("PaymentStatusReceiver").stream()
				.anyMatch(log -> log.msg.equals("MESSAGE_STATUS_BILLED")));
		handBack(fortumo, main);
		assertEquals(PrineVia.RESULT_PAY_CODE_SUCCESS, shadowOf(main).getResultCode());
		PaymentResult result = (PaymentResult) shadowOf(main).getResultIntent().getSerializableExtra("result");
		assertEquals("fortumo", result.getChannel().getChannelId());

		// the backend names the channel of the last paid order: the next payment goes there at once
		PrineVia.pay(host, SdkTestSupport.order());
		main = launch(host, PrineViaMainActivity.class);
		// The second payment starts FortumoActivity straight from launch, with no channel click.
		assertEquals(FortumoActivity.class.getName(),
				shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	@Test
	public void fortumoCancelledAndFailedPaymentsEndWithTheirCodes() throws Exception {
		payWith(fortumo(), SdkTestSupport.order());
		// No billing status is primed for this run, and it ends as USER_CANCELED.
		assertEquals(PaymentErrorCode.USER_CANCELED, errorOf(runChild(FortumoActivity.class)));

		payWith(fortumo(), SdkTestSupport.order());
		PaymentActivity.setNextBillingStatus(PaymentActivity.BILLING_FAILED);
		assertEquals(PaymentErrorCode.PAYMENT_FAILED, errorOf(runChild(FortumoActivity.class)));
	}

	private JSONObject easy2Pay() throws Exception {
		return BackendStandIn.channel("66", "easy2pay", "Easy2Pay", 1).put("channelKey", "payload")
				.put("other", "{\"times\":1,\"period\":1000,\"appId\":\"e2p\",\"maxPurchaseWaitingTime\":\"60\"}");
	}

	@Test
	public void easy2PayBuysThePriceIdOfTheAmountAndARefusalFails() throws Exception {
		Order order = SdkTestSupport.order();
		// 10.7 gives the Easy2Pay product id "10", as the assertion below checks.
		order.setAmount(10.7);
		payWith(easy2Pay(), order);
		backend.markPaid(backend.lastOrder().orderId, BackendStandIn.FULL);
		Easy2Pay.setNextPurchaseSucceeds(true);
		Easy2PayActivity easy2Pay = runChild(Easy2PayActivity.class);
		assertEquals("10", Easy2Pay.getLastProductId());
		handBack(easy2Pay, main);
		assertEquals(PrineVia.RESULT_PAY_CODE_SUCCESS, shadowOf(main).getResultCode());

		payWith(easy2Pay(), SdkTestSupport.order());
		// No successful purchase is primed this time, so the run ends with PAYMENT_FAILED.
		assertEquals(PaymentErrorCode.PAYMENT_FAILED, errorOf(runChild(Easy2PayActivity.class)));
	}

	@Test
	public void easy2PayRecreatedAfterThePurchaseStartedStillReturnsTheResult() throws Exception {
		payWith(easy2Pay(), SdkTestSupport.order());
		Easy2Pay.setNextPurchaseSucceeds(true);
		ActivityController<Easy2PayActivity> easy2Pay = Robolectric.buildActivity(Easy2PayActivity.class,
				shadowOf(main).getNextStartedActivityForResult().intent).setup();
		idle();
		// The order is paid only after the purchase started, and the activity is then recreated;
		// the recreated instance must still report success.
		backend.markPaid(backend.lastOrder().orderId, BackendStandIn.FULL);
		easy2Pay.recreate();
		idle();
		assertEquals(PrineVia.RESULT_PAY_CODE_SUCCESS, shadowOf(easy2Pay.get()).getResultCode());
	}

	@Test
	public void mimopayVoucherPaysAndARefusalReturnsToTheList() throws Exception {
		// checkType 1 puts the voucher field and its pay button inside the channel dialog.
		JSONObject mimopay = BackendStandIn.channel("13", "sevelin", "Sevelin", 1).put("checkType", 1)
				.put("merchantId", "mimo-app").put("environment", 1)
				.put("other", "{\"staging\":\"k-staging\",\"gateway\":\"k-gateway\"}");
		View dialog = payWith(mimopay, SdkTestSupport.order());
		View payButton = view(dialog, "com_prinevia_paysdk_pay_btn");
		EditText voucher = (EditText) view(dialog, "com_prinevia_paysdk_edit_with_paybtn");

		// An empty voucher makes the pay button do nothing visible, and the payment screen stays
		// open.
		payButton.performClick();
		idle();
		assertFalse(main.isFinishing());

		voucher.setText("VOUCHER-1");
		// The library reports an ERROR. The SDK shows a failure toast and returns to the channel
		// list, without ending the payment.
		Mimopay.setNextStatus("ERROR", "UserCancelled");
		payButton.performClick();
		idle();
		assertEquals("Payment failed, please try another method",
				text(ShadowToast.getLatestToast().getView(), "com_prinevia_paysdk_toast_content"));
		assertEquals(View.VISIBLE, view(dialog, "com_prinevia_paysdk_channels_info").getVisibility());
		assertFalse(main.isFinishing());

		((LinearLayout) view(dialog, "com_prinevia_paysdk_channels_1")).getChildAt(0).performClick();
		idle();
		voucher.setText("VOUCHER-1");
		backend.markPaid(backend.lastOrder().orderId, BackendStandIn.FULL);
		Mimopay.setNextStatus("SUCCESS", null);
		payButton.performClick();
		idle();
		assertEquals(PrineVia.RESULT_PAY_CODE_SUCCESS, shadowOf(main).getResultCode());

		// without its gateway keys the channel fails at once and the list shows again
		backend.getChannels().clear();
		// put changes the same JSONObject, so only the staging key remains. The channel then fails
		// at once, and the list shows again.
		dialog = payWith(mimopay.put("other", "{\"staging\":\"k-staging\"}"), SdkTestSupport.order());
		assertEquals(View.VISIBLE, view(dialog, "com_prinevia_paysdk_channels_info").getVisibility());
	}
}
