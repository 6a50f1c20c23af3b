/*
 * Robolectric tests of card-code payments. Each test opens a channel's inline page in the payment
 * dialog, types a serial or PIN, presses pay, and then checks what the backend received and how
 * the main activity finished. setUp empties the channel list so each test sees only the channel it
 * adds.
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
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.prinevia.backend.BackendStandIn;
import com.prinevia.errorcode.PaymentErrorCode;
import com.prinevia.sdk.LogCollector;
import com.prinevia.sdk.MolPaymentResponse;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CardCodePaymentTest extends SdkTestSupport {

	/**
	 * openPage sets these two fields and type and pay reuse them, so openPage must run first in
	 * each test.
	 */
	private PrineViaMainActivity main;
	private View dialog;

	@Before
	public void setUp() throws Exception {
		backend.getChannels().clear();
	}

	/** Opens the channel's page inside the channel dialog (an inline page keeps the dialog). */
	private void openPage(JSONObject channel) throws Exception {
		// The channel is added with checkType 1 before pay starts, so the dialog lists it.
		// Clicking the first entry of the first channel row then opens its page.
		backend.addChannel(channel.put("checkType", 1));
		PrineVia.pay(host, SdkTestSupport.order());
		main = launch(host, PrineViaMainActivity.class);
		// The dialog belongs to the fragment tagged "payment"; every view lookup in this class
		// searches its decor view.
		dialog = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("payment")).getDialog()
				.getWindow().getDecorView();
		((LinearLayout) view(dialog, "com_prinevia_paysdk_channels_1")).getChildAt(0).performClick();
		idle();
	}

	private void type(String field, String text) {
		((EditText) view(dialog, field)).setText(text);
	}

	private void pay() {
		// idle after each press lets the request and its reply be handled before the assertions
		// run.
		view(dialog, "com_prinevia_paysdk_pay_btn").performClick();
		idle();
	}

	@Test
	public void nganLuongCardPaysThroughTheNotifyAndThePoll() throws Exception {
		// The first pay, with empty fields, must stop at the serial prompt and send no
		// notification. The second pay spends this voucher.
		backend.addVoucher("SER1", "PIN1", 20000);
		openPage(BackendStandIn.channel("10", "nganluong", "Ngan Luong", 1)
				.put("paymentUrl", backend.getBaseUrl() + "/nganluong/card.htm")
				.put("notifyUrl", backend.getBaseUrl() + "/nganluong/notify.htm")
				.put("other", new JSONObject().put("func", "CardCharge").put("version", "2.0")
						.put("merchant_id", "m1").put("merchant_account", "shop@example").put("ngv_password", "pw")
						.put("client_fullname", "Player").put("client_email", "p@example").put("client_mobile", "0900")
						.toString()));
		LinearLayout cardTypes = (LinearLayout) view(view(dialog, "container"), "com_prinevia_paysdk_channels_1");
		// The channel row shows four card types; picking the second one shows the embedded entry
		// form.
		assertEquals(4, cardTypes.getChildCount());
		cardTypes.getChildAt(1).performClick();
		assertEquals(View.VISIBLE, view(dialog, "com_prinevia_paysdk_embedui").getVisibility());

		pay();
		assertEquals("Please enter right serial of card", toastText());
		assertTrue(backend.getNotifications().isEmpty());

		type("com_prinevia_paysdk_edit", "SER1");
		type("com_prinevia_paysdk_edit_with_paybtn", "PIN1");
		// The order is marked fully paid before the real pay, so the status check after the
		// notification finds it paid. The notification carries status "00" and the voucher value
		// as double text.
		backend.markPaid(backend.lastOrder().orderId, BackendStandIn.FULL);
		pay();

		assertEquals("00", backend.getNotifications().get(0).get("status"));
		assertEquals("20000.0", backend.getNotifications().get(0).get("cash"));
		assertEquals(PaymentState.STATUS_FULL, paidResult(main).getPaymentState());
	}

	private JSONObject molChannel(String type) throws Exception {
		// Builds a channel of the given type pointed at the backend's verify and back paths, with
		// extra parameters stored in other as a JSON string.
		return BackendStandIn.channel(type, "mol-" + type, "MOL", 1).put("merchantId", "mol-m")
				.put("privateKey", "mol-secret").put("paymentUrl", backend.getBaseUrl() + "/mol/verify.htm")
				.put("notifyUrl", backend.getBaseUrl() + "/mol/back.htm")
				.put("other", new JSONObject().put("gameid", "g1").put("c", "v").put("r", "ref").toString());
	}

	@Test
	public void molPinPaysAndAWrongPinIsRefused() throws Exception {
		// The voucher has no serial, only a PIN, to match a channel whose serial field is hidden.
		backend.addVoucher(null, "1234567890", 50);
		openPage(molChannel("40"));
		// 12call takes only the card number
		assertEquals(View.GONE, view(dialog, "com_prinevia_paysdk_edit").getVisibility());

		type("com_prinevia_paysdk_edit_with_paybtn", "999");
		pay();
		assertEquals("Invalid voucher code", toastText());
		// A refused PIN shows a toast but leaves the activity open. openPage then launches afresh
		// and replaces main and dialog.
		assertFalse(main.isFinishing());

		openPage(molChannel("40"));
		type("com_prinevia_paysdk_edit_with_paybtn", "1234567890");
		backend.markPaid(backend.lastOrder().orderId, BackendStandIn.FULL);
		pay();
		assertEquals(PaymentState.STATUS_FULL, paidResult(main).getPaymentState());
		// the payment's log entry keeps the card's number to itself
		assertFalse(LogCollector.getInstance().toJson().contains("1234567890"));
		// and a gateway reply without its reason code is no success
		assertEquals(999, new MolPaymentResponse("{\"amount\":\"50\"}").getResultCode());
	}

	@Test
	public void indomogVoucherIsCheckedThenPolledUntilProcessing() throws Exception {
		// GOOD-CODE is the only voucher the backend holds, so BAD-CODE is refused with the failure
		// toast.
		backend.addVoucher(null, "GOOD-CODE", 10);
		openPage(BackendStandIn.channel("46", "indomog", "Indomog", 1));

		// an empty voucher sends nothing: the wrong one below is the first the backend sees
		pay();
		type("com_prinevia_paysdk_edit_with_paybtn", "BAD-CODE");
		pay();
		assertEquals("Payment failed, please try another method", toastText());

		type("com_prinevia_paysdk_edit_with_paybtn", "GOOD-CODE");
		pay();
		// Advances four seconds of simulated time for the status polling. Because the order was
		// never marked paid, the activity ends with RESULT_PAY_CODE_ERROR and PAYMENT_FAILED under
		// "ec", and the order's sdkStatus is 13.
		idleFor(4000);
		assertEquals(PrineVia.RESULT_PAY_CODE_ERROR, shadowOf(main).getResultCode());
		assertEquals(PaymentErrorCode.PAYMENT_FAILED, shadowOf(main).getResultIntent().getSerializableExtra("ec"));
		assertEquals(13, backend.lastOrder().sdkStatus);
	}
}
