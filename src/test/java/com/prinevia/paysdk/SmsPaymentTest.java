package com.prinevia.paysdk;

import static com.prinevia.paysdk.SdkTestSupport.idle;
import static com.prinevia.paysdk.SdkTestSupport.idleFor;
import static com.prinevia.paysdk.SdkTestSupport.launch;
import static com.prinevia.paysdk.SdkTestSupport.start;
import static com.prinevia.paysdk.SdkTestSupport.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.LinearLayout;

import com.prinevia.backend.BackendStandIn;
import com.prinevia.errorcode.PaymentErrorCode;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSmsManager.TextSmsParams;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SmsPaymentTest extends SdkTestSupport {

	/**
	 * The controller is kept so rotation tests can recreate the same activity.
	 */
	private ActivityController<PrineViaMainActivity> screen;

	@Before
	public void setUp() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// "th" matches the order's country TH; the last test shows that SMS channels are hidden
		// without it.
		simIn("th");
		// Cleared so awaitSms cannot pick up an SMS left over from an earlier test.
		shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
		backend.getChannels().clear();
	}

	private static void simIn(String country) {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimState(TelephonyManager.SIM_STATE_READY);
		shadowOf(tm).setSimCountryIso(country);
	}

	private JSONObject smsChannel(String type, String id) throws Exception {
		// Every SMS channel carries the same "other" settings and a last channel argument of 1,
		// while the web channel in the last test uses 0.
		return BackendStandIn.channel(type, id, "SMS " + type, 1).put("other", "{\"times\":2,\"period\":1000}");
	}

	private LinearLayout icons(PrineViaMainActivity main) {
		// The channel icons sit in the layout com_prinevia_paysdk_channels_1 of the dialog
		// fragment tagged "payment".
		DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("payment");
		return (LinearLayout) view(dialog.getDialog().getWindow().getDecorView(), "com_prinevia_paysdk_channels_1");
	}

	/** Pays the order with the only channel the pre-order lists. */
	private PrineViaMainActivity payWith(JSONObject channel) {
		backend.addChannel(channel);
		PrineVia.pay(host, SdkTestSupport.order());
		// start drains the looper, so the channel list has loaded before its first icon is
		// clicked.
		screen = start(host, PrineViaMainActivity.class);
		icons(screen.get()).getChildAt(0).performClick();
		idle();
		return screen.get();
	}

	/** The SMS the dialog sends on a thread of its own. */
	private static TextSmsParams awaitSms() throws Exception {
		// Draining the looper does not wait for the sending thread, so this polls every 20 ms and
		// fails after 5 seconds.
		long end = System.currentTimeMillis() + 5000;
		TextSmsParams sms;
		while ((sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams()) == null) {
			assertTrue("no SMS was sent", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
		return sms;
	}

	/** The phone reports the SMS sent; the dialog polls the order's status. */
	private static void sent(TextSmsParams sms) throws Exception {
		// Firing the sent PendingIntent and draining the looper runs the dialog's receiver, which
		// starts the status checks.
		sms.getSentIntent().send();
		idle();
	}

	@Test
	public void shortCodeSmsPaysTheOrder() throws Exception {
		// The keyword "PAY " and the shortcode "4545" come back as the SMS text "PAY TR1" and its
		// destination.
		PrineViaMainActivity main = payWith(smsChannel("71", "bluepay").put("shortcode", "4545").put("keyword", "PAY ")
				.put("paymentUrl", backend.getBaseUrl() + "/api/sms/shortCode.htm"));
		TextSmsParams sms = awaitSms();
		assertEquals("4545", sms.getDestinationAddress());
		assertEquals("PAY TR1", sms.getText());

		// The order is marked paid before the sent report, so the checks that follow already see
		// it as paid.
		backend.markPaid(backend.lastOrder().orderId, BackendStandIn.FULL);
		sent(sms);
		idleFor(3000);
		PaymentResult result = paidResult(main);
		assertEquals(PaymentState.STATUS_FULL, result.getPaymentState());
		// The result carries the channel type that was paid with, "71".
		assertEquals("71", result.getChannel().getChannelType());
	}

	@Test
	public void smsDetailsAreSentAfterTheUserConfirms() throws Exception {
		// With "confirm" true nothing is sent until the confirm button in the dialog fragment
		// tagged "fortumoAPI" is clicked.
		PrineViaMainActivity main = payWith(smsChannel("79", "operator").put("shortcode", "1234").put("keyword", "BUY")
				.put("confirm", true));
		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
		DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("fortumoAPI");
		view(dialog.getDialog().getWindow().getDecorView(), "confirm").performClick();
		TextSmsParams sms = awaitSms();
		assertEquals("1234", sms.getDestinationAddress());
		assertEquals("BUY TR1", sms.getText());

		backend.markPaid(backend.lastOrder().orderId, BackendStandIn.FULL);
		sent(sms);
		idleFor(3000);
		assertEquals(PaymentState.STATUS_FULL, paidResult(main).getPaymentState());
	}

	@Test
	public void aRotationBeforeTheUserConfirmsKeepsTheConfirmButton() throws Exception {
		payWith(smsChannel("79", "operator").put("shortcode", "1234").put("keyword", "BUY").put("confirm", true));
		// recreate stands in for a rotation; the restored dialog must still send the SMS when
		// confirm is clicked.
		screen.recreate();
		idle();
		DialogFragment dialog = (DialogFragment) screen.get().getSupportFragmentManager().findFragmentByTag("fortumoAPI");
		view(dialog.getDialog().getWindow().getDecorView(), "confirm").performClick();
		assertEquals("BUY TR1", awaitSms().getText());
	}

	@Test
	public void aRotationAfterTheSmsWentOutNeitherSendsItAgainNorLosesTheResult() throws Exception {
		// The same scenario runs for a channel-key channel ("80") and a short-code channel ("71").
		JSONObject[] channels = { smsChannel("80", "mopay").put("channelKey", "x|MOPAY|5555"),
				smsChannel("71", "bluepay").put("shortcode", "4545").put("keyword", "PAY ")
						.put("paymentUrl", backend.getBaseUrl() + "/api/sms/shortCode.htm") };
		for (JSONObject channel : channels) {
			// Each round lists only its own channel.
			backend.getChannels().clear();
			payWith(channel);
			sent(awaitSms());
			// Cleared after the send, so any second send after the rotation would show up here.
			shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
			screen.recreate();
			idle();
			// The order is paid only after recreate, so the full result must come from the
			// recreated activity.
			backend.markPaid(backend.lastOrder().orderId, BackendStandIn.FULL);
			idleFor(5000);
			// A real sleep gives the sending thread time to act, because the looper does not wait
			// for it.
			Thread.sleep(500);
			assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
			assertEquals(PaymentState.STATUS_FULL, paidResult(screen.get()).getPaymentState());
		}
	}

	@Test
	public void channelKeySmsStillUnpaidAfterThePollEndsAsProcessing() throws Exception {
		PrineViaMainActivity main = payWith(smsChannel("80", "mopay").put("channelKey", "x|MOPAY|5555"));
		TextSmsParams sms = awaitSms();
		assertEquals("5555", sms.getDestinationAddress());
		assertEquals("MOPAY_TR1", sms.getText());

		sent(sms);
		idleFor(10000);
		assertEquals(PrineVia.RESULT_PAY_CODE_ERROR, shadowOf(main).getResultCode());
		assertEquals(PaymentErrorCode.PAYMENT_FAILED, shadowOf(main).getResultIntent().getSerializableExtra("ec"));
		assertEquals(13, backend.lastOrder().sdkStatus);
	}

	@Test
	public void aFailedShortCodeCallReturnsToTheChannelList() throws Exception {
		PrineViaMainActivity main = payWith(smsChannel("71", "bluepay")
				.put("paymentUrl", backend.getBaseUrl() + "/api/sms/shortCode.htm"));
		// the backend's refusal shows on the dialog before it closes
		DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("bluePayAPI");
		assertEquals("Payment failed", SdkTestSupport.text(dialog.getDialog().getWindow().getDecorView(), "notice_title"));
		// After 2000 ms the dialog is gone and a toast points the user to another method, while
		// the activity keeps its one channel icon.
		idleFor(2000);

		assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
		assertTrue(!main.isFinishing());
		assertEquals("Payment failed, please try another method",
				SdkTestSupport.text(ShadowToast.getLatestToast().getView(), "com_prinevia_paysdk_toast_content"));
		assertEquals(1, icons(main).getChildCount());
		assertNull(main.getSupportFragmentManager().findFragmentByTag("bluePayAPI"));
	}

	@Test
	public void smsChannelsShowOnlyWithASimOfTheOrdersCountry() throws Exception {
		// A SIM from "us" does not match the order's TH, so only the web channel, the one built
		// with 0, is listed.
		simIn("us");
		backend.addChannel(smsChannel("80", "mopay").put("channelKey", "x|MOPAY|5555"));
		backend.addChannel(BackendStandIn.channel("30", "web", "Web page", 0));
		PrineVia.pay(host, SdkTestSupport.order());
		PrineViaMainActivity main = launch(host, PrineViaMainActivity.class);

		assertEquals(1, icons(main).getChildCount());
		assertEquals("Web page", icons(main).getChildAt(0).getContentDescription());
	}
}
